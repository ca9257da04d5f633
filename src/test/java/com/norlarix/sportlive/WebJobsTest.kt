/*
 * Exercises the main WebView's client, back handling and JavaScript bridge inside a fully started
 * MainActivity. Links are fed to shouldOverrideUrlLoading as main-frame GET taps. Own portal pages
 * stay in the main WebView, messenger links and custom schemes leave the app, and other sites open
 * in the second WebView with the system bars hidden. Page-finished events, back presses and bridge
 * calls are checked through WebView URLs, the last evaluated JavaScript, started intents, toasts
 * and posted notifications.
 */
package com.norlarix.sportlive

import android.app.AlertDialog
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.InsetsController
import android.view.View
import android.view.WindowInsets
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WebJobsTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val webView = activity.findViewById<WebView>(R.id.webView)
    private val secondWebView = activity.findViewById<WebView>(R.id.secondWebView)
    private val client = shadowOf(webView).webViewClient

    /**
     * Wraps a URL as a main-frame GET with a gesture and returns the client's answer; true means
     * the app dealt with the link itself.
     */
    private fun route(url: String) = client.shouldOverrideUrlLoading(webView, object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    })

    /**
     * Non-zero while the status or navigation bars are requested visible.
     */
    private fun systemBarsShown() =
        (activity.window.insetsController as InsetsController).requestedVisibleTypes and (WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())

    @Test
    fun linksAreRouted() {
        assertTrue(route("https://www.media-hub.example/register"))
        assertEquals("https://www.media-hub.example/register", webView.url)
        // A login link on another portal host is rewritten to the media hub's portallogin page.
        route("https://h5.portal-one.example/#/login")
        assertEquals("https://www.media-hub.example/portallogin", webView.url)

        assertTrue(route("https://t.me/channel"))
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://t.me/channel", view.dataString)
        assertEquals("https://www.media-hub.example/portallogin", webView.url)

        // From here Robolectric only starts intents that some activity resolves, so the custom
        // scheme below fails and the not-found toast appears.
        shadowOf(activity.application).checkActivities(true)
        assertTrue(route("jqk://lobby"))
        assertEquals("LionKing app not found or cannot handle the request", ShadowToast.getTextOfLatestToast())
        // A data URL is left for the WebView to load itself.
        assertFalse(route("data:text/html,hi"))

        // The bars are shown first, so the 0 below proves that opening the second page hid them.
        activity.window.insetsController!!.show(WindowInsets.Type.systemBars())
        assertTrue(route("https://news.example/story"))
        assertEquals(View.VISIBLE, secondWebView.visibility)
        assertEquals("https://news.example/story", secondWebView.url)
        assertEquals(0, systemBarsShown())
    }

    @Test
    fun loginPageTurnsScrollingOffAndSetsTheHome() {
        // A page other than login leaves scrolling alone and keeps Home on the default home page.
        client.onPageFinished(webView, "https://www.media-hub.example/services-9")
        assertNull(shadowOf(webView).lastEvaluatedJavascript)
        activity.findViewById<View>(R.id.nav_home).performClick()
        assertEquals("https://h5.main-portal.example/home", webView.url)

        // After the login page finishes, scrolling is cut off and Home leads to services-9, the
        // page that finished before it.
        client.onPageFinished(webView, "https://www.media-hub.example/login")
        assertEquals("document.body.style.overflow = 'hidden';", shadowOf(webView).lastEvaluatedJavascript)
        activity.findViewById<View>(R.id.nav_home).performClick()
        assertEquals("https://www.media-hub.example/services-9", webView.url)
    }

    @Test
    fun backClosesTheSecondPageThenLeavesRegisterThenCloses() {
        route("https://news.example/story")
        // With the second page open, back asks for confirmation. Idling the main looper runs work
        // posted from the dialog button before the checks.
        activity.onBackPressed()
        ShadowAlertDialog.getLatestDialog().let { it as AlertDialog }.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, secondWebView.visibility)
        assertEquals("about:blank", secondWebView.url)

        // On a register page, back goes to the portal's login page instead of leaving; only the
        // next back finishes the activity.
        webView.loadUrl("https://h5.portal-four.example/#/login/register")
        activity.onBackPressed()
        assertEquals("https://www.main-portal.example/home/portallogin", webView.url)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun bridgeReachesTheApp() {
        val bridge = shadowOf(webView).getJavascriptInterface("AndroidBridge") as WebAppInterface
        // The call is made on the main thread here, so runOnUiThread loads at once and the URL can
        // be checked right away.
        bridge.loadUrl("https://www.media-hub.example/services-9")
        assertEquals("https://www.media-hub.example/services-9", webView.url)
        bridge.showNotification("Goal", "2-1")
        val posted = shadowOf(activity.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Goal", posted.extras.getString("android.title"))

        // The token is only stored at this point. It becomes the user_token cookie for the main
        // portal once another MainActivity starts.
        bridge.saveToken("abc123")
        assertNotEquals("user_token=abc123", CookieManager.getInstance().getCookie("https://www.main-portal.example"))
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals("user_token=abc123", CookieManager.getInstance().getCookie("https://www.main-portal.example"))
    }
}
