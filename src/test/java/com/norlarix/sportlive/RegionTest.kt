/*
 * Checks that a region in the install referrer decides where the app opens. With region=th, the
 * region is stored under homepage_region, and both the start page and the side menu take a -th
 * suffix. With no Play Store referrer service, nothing is stored and the side menu is the plain
 * one.
 */
package com.norlarix.sportlive

import android.content.Context.MODE_PRIVATE
import android.view.View
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.InstallReferrerService

@RunWith(RobolectricTestRunner::class)
class RegionTest {
    @Test
    fun referrerRegionOpensItsHomeAndSideMenu() {
        // Installed before the activity is built, so the referrer is available while the activity
        // starts.
        InstallReferrerService("utm_source=store&region=th").install(RuntimeEnvironment.getApplication())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = activity.findViewById<WebView>(R.id.webView)

        assertEquals("th", activity.getSharedPreferences("prefs", MODE_PRIVATE).getString("homepage_region", null))
        assertEquals("https://www.media-hub.example/main-page-blank-th", shadowOf(webView).lastLoadedUrl)
        // The hamburger icon loads the side menu into the same main WebView.
        activity.findViewById<View>(R.id.hamburger_icon).performClick()
        assertEquals("https://www.media-hub.example/side-menu-th", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun withoutPlayStoreTheDefaultsApply() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = activity.findViewById<WebView>(R.id.webView)

        assertNull(activity.getSharedPreferences("prefs", MODE_PRIVATE).getString("homepage_region", null))
        activity.findViewById<View>(R.id.hamburger_icon).performClick()
        assertEquals("https://www.media-hub.example/side-menu", shadowOf(webView).lastLoadedUrl)
    }
}
