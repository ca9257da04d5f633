/*
 * Starts MainActivity from the launcher intent, as a tap on the app icon would, and checks the
 * first screen. The main WebView shows the portal home page, the activity is still running, the
 * status and navigation bars are hidden, and every permission requested at start is declared in
 * the manifest. It then moves away and checks that Home brings the home page back.
 */
package com.norlarix.sportlive

import android.content.pm.PackageManager
import android.view.InsetsController
import android.view.View
import android.view.WindowInsets
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launcherStartsTheShellOnTheStartPage() {
        val context = RuntimeEnvironment.getApplication()
        // !! fails the test when the package has no launcher activity.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val webView = activity.findViewById<WebView>(R.id.webView)

        assertEquals("https://h5.main-portal.example/home", shadowOf(webView).lastLoadedUrl)
        assertFalse(activity.isFinishing)
        val shown = (activity.window.insetsController as InsetsController).requestedVisibleTypes
        assertEquals(0, shown and (WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars()))
        val declared = context.packageManager
            .getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!.toList()
        assertTrue(declared.containsAll(shadowOf(activity).lastRequestedPermission.requestedPermissions.toList()))

        // Leaving the page first means the last assertion shows that the Home tap reloaded it.
        webView.loadUrl("about:blank")
        activity.findViewById<View>(R.id.nav_home).performClick()
        assertEquals("https://h5.main-portal.example/home", shadowOf(webView).lastLoadedUrl)
    }
}
