/*
 * Drives the handlers that MainActivity puts on its WebView under Robolectric, with no page
 * loaded. The download listener saves base64 PNG data links to the gallery and hands other links
 * to DownloadManager, and the chrome client handles the file chooser and media permission
 * requests. NotificationHelper is called directly. Each test gets a fresh activity from the field
 * initialisers, and results are read back from Robolectric shadows of toasts, the content
 * resolver, DownloadManager, the activity's started intents and NotificationManager.
 */
package com.norlarix.sportlive

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.app.NotificationManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import android.util.Base64
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.FileChooserParams
import android.webkit.WebView
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowToast
import stubs.WebViewEngine
import unnamed.NotificationHelper

@RunWith(RobolectricTestRunner::class)
class DeviceJobsTest {
    /**
     * setup() takes the activity through create, start and resume, so the WebView already carries
     * the listener and client that the fields below read from its shadow.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val webView = activity.findViewById<WebView>(R.id.webView)
    private val download = shadowOf(webView).downloadListener
    private val chrome = shadowOf(webView).webChromeClient

    /**
     * A real 3 by 2 PNG, so the saved bytes can be decoded again and their width of 3 checked.
     */
    private val png = ByteArrayOutputStream().also {
        Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()
    /**
     * NO_WRAP keeps the base64 on one line, as a data URL needs.
     */
    private val pngLink = "data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP)

    @Test
    fun pngLinkIsSavedToTheGallery() {
        download.onDownloadStart(pngLink, "", "", "image/png", 0)

        val toast = ShadowToast.getTextOfLatestToast()
        // The toast ends with the content URI of the new gallery item; stripping the fixed prefix
        // leaves the URI to read back.
        val uri = Uri.parse(toast.removePrefix("Image saved to gallery: "))
        // single() also asserts that exactly one row was inserted.
        val saved = shadowOf(activity.contentResolver).insertStatements.single().contentValues
        assertEquals("QR.png", saved.getAsString(MediaStore.Images.Media.DISPLAY_NAME))
        val written = activity.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        assertEquals(3, BitmapFactory.decodeByteArray(written, 0, written.size).width)
    }

    @Test
    fun noGalleryUriMeansFailure() {
        // A provider registered under the MediaStore authority whose insert returns null, so the
        // save gets no URI to write to.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, object : ContentProvider() {
            override fun onCreate() = true
            override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
            override fun getType(u: Uri): String? = null
            override fun insert(u: Uri, v: ContentValues?): Uri? = null
            override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
            override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        })
        download.onDownloadStart(pngLink, "", "", "image/png", 0)
        assertEquals("Failed to save image", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun otherDownloadsGoToDownloadManager() {
        val url = "https://files.example/report.pdf"
        // The title is taken from the filename in Content-Disposition, and the request keeps the
        // URL unchanged.
        download.onDownloadStart(url, "agent", "attachment; filename=\"report.pdf\"", "application/pdf", 10)
        val downloads = shadowOf(activity.getSystemService(DownloadManager::class.java))
        assertEquals(1, downloads.requestCount)
        val request = downloads.getRequest(0)
        assertEquals("report.pdf", shadowOf(request).title)
        assertEquals(Uri.parse(url), shadowOf(request).uri)
        assertEquals("Downloading File", ShadowToast.getTextOfLatestToast())

        // A blob URL is not queued, so the request count stays at 1.
        download.onDownloadStart("blob:https://www.main-portal.example/1f2e", "agent", "", "application/pdf", 10)
        assertEquals(1, downloads.requestCount)
    }

    @Test
    fun fileChooserResultOrCancelReachesThePage() {
        // FileChooserParams.parseResult goes through the WebView engine provider, which
        // Robolectric lacks. This installs one that returns the intent's data URI on RESULT_OK and
        // null otherwise.
        WebViewEngine.install()
        val received = mutableListOf<Array<Uri>?>()
        val params = object : FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        val file = Uri.parse("content://files/photo.jpg")
        // Two rounds on the same activity: first a chosen file, then a cancel with no intent. Each
        // round's callback value is appended to received.
        for (result in listOf(Intent().setData(file), null)) {
            chrome.onShowFileChooser(webView, ValueCallback { received.add(it) }, params)
            val chooser = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.action)
            // Delivers the result to the chooser intent the activity started, as the system would
            // after the user picks a file or cancels.
            shadowOf(activity).receiveResult(chooser.intent, if (result != null) Activity.RESULT_OK else Activity.RESULT_CANCELED, result)
        }
        assertArrayEquals(arrayOf(file), received[0])
        assertNull(received[1])
    }

    @Test
    fun pageMediaRequestIsAnsweredOnceAndGrantedForHeldPermissionsOnOwnSitesOnly() {
        val video = PermissionRequest.RESOURCE_VIDEO_CAPTURE
        val audio = PermissionRequest.RESOURCE_AUDIO_CAPTURE
        val answers = mutableListOf<Any>()
        fun request(origin: String) = chrome.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin() = Uri.parse(origin)
            override fun getResources() = arrayOf(video, audio)
            override fun grant(resources: Array<String>) { answers.add(resources.toList()) }
            override fun deny() { answers.add("denied") }
        })
        // Four requests, each answered exactly once. With both permissions held, an own site gets
        // both resources. An outside origin is denied even though both are held. With only CAMERA
        // held, the main portal gets video alone. With neither held, the request is denied.
        val app = shadowOf(activity.application)
        app.grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        request("https://www.media-hub.example")
        request("https://outside.example")
        app.denyPermissions(Manifest.permission.RECORD_AUDIO)
        request("https://h5.main-portal.example")
        app.denyPermissions(Manifest.permission.CAMERA)
        request("https://www.media-hub.example")
        assertEquals(listOf(listOf(video, audio), "denied", listOf(video), "denied"), answers)
    }

    @Test
    fun notificationIsPostedOnItsChannelAndReplaced() {
        val notifications = activity.getSystemService(NotificationManager::class.java)
        val manager = shadowOf(notifications)
        NotificationHelper.createNotification(activity, "Kick-off", "Match starts", "matches")
        assertEquals("Kick-off", manager.allNotifications.single().extras.getString("android.title"))
        assertEquals("Match starts", manager.allNotifications.single().extras.getString("android.text"))

        // The second post with null texts replaces the first, since only one notification remains.
        // It falls back to the default title and body on the matches channel, which now exists.
        NotificationHelper.createNotification(activity, null, null, "matches")
        val shown = manager.allNotifications.single()
        assertEquals("matches", shown.channelId)
        assertNotNull(notifications.getNotificationChannel("matches"))
        assertEquals("Default Title", shown.extras.getString("android.title"))
        assertEquals("Default Body", shown.extras.getString("android.text"))
    }
}
