/*
 * Runs the start-up WebView version check against the local version API and checks its effect. A
 * newer served version clears the WebView cache, reloads once, drops the portal's cookie and
 * stores the new version. An equal version changes none of these, and a server error keeps the
 * stored version.
 */
package com.norlarix.sportlive

import android.content.Context.MODE_PRIVATE
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import stubs.WebViewVersionApi

@RunWith(RobolectricTestRunner::class)
class WebViewVersionTest {
    /**
     * The preferences where the app keeps the last applied version, as a Float under
     * webview_version, while the API serves a number read here as a Double.
     */
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("WebViewPrefs", MODE_PRIVATE)
    private val portal = "https://www.main-portal.example"

    // Starts the app with the stored and the served version, and waits for the check's outcome.
    private fun startWith(stored: Float, latest: Double, status: Int = 200): WebView {
        WebViewVersionApi.latestVersionCode = latest
        WebViewVersionApi.status = status
        prefs.edit().putFloat("webview_version", stored).commit()
        CookieManager.getInstance().setCookie(portal, "user_token=old")
        ShadowLog.clear()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // These log phrases under the WebViewUpdate tag mark the end of the check. The loop idles
        // the main looper and sleeps until one of them appears, and fails after 10 seconds.
        val outcome = Regex("update complete|up to date|Server returned")
        val deadline = System.currentTimeMillis() + 10_000
        while (ShadowLog.getLogsForTag("WebViewUpdate").none { outcome.containsMatchIn(it.msg) }) {
            assertTrue("no outcome of the version check", System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        // One more idle runs anything the check posted to the main thread around its log line.
        shadowOf(Looper.getMainLooper()).idle()
        return activity.findViewById(R.id.webView)
    }

    @Test
    fun newVersionClearsTheWebViewAndIsStored() {
        val webView = startWith(1.0f, 2.0)

        assertTrue(shadowOf(webView).wasClearCacheCalled())
        assertEquals(1, shadowOf(webView).reloadInvocations)
        assertNull(CookieManager.getInstance().getCookie(portal))
        assertEquals(2.0f, prefs.getFloat("webview_version", 0f))
    }

    @Test
    fun sameVersionOrServerErrorChangesNothing() {
        // A stored 2.1 equals the served 2.1, so no clearing or reload happens and the old cookie
        // stays.
        val same = startWith(2.1f, 2.1)
        assertFalse(shadowOf(same).wasClearCacheCalled())
        assertEquals(0, shadowOf(same).reloadInvocations)
        assertEquals("user_token=old", CookieManager.getInstance().getCookie(portal))

        // A 500 reply carries no version, so the stored 1.0 is kept.
        startWith(1.0f, 2.0, status = 500)
        assertEquals(1.0f, prefs.getFloat("webview_version", 0f))
    }
}
