/*
 * Keeps a home URL, first the portal home page and later whatever updateHomeUrl sets. It makes the
 * Home item of a bottom bar load the URL held at the moment of each tap into the given WebView.
 */
package com.norlarix.sportlive

import android.app.Activity
import android.webkit.WebView
import com.google.android.material.bottomnavigation.BottomNavigationView

class BottomNavigationBar(private val activity: Activity) {
    private var homeUrl = "https://h5.main-portal.example/home"

    fun setupBottomNavigation(bottomNavigationView: BottomNavigationView, webView: WebView) {
        // Home loads the current home URL, also when it is already selected
        bottomNavigationView.setOnItemSelectedListener { item ->
            if (item.itemId == R.id.nav_home) webView.loadUrl(homeUrl)
            // Returning true marks any tapped item as selected, not only Home.
            true
        }
        bottomNavigationView.setOnItemReselectedListener { item ->
            if (item.itemId == R.id.nav_home) webView.loadUrl(homeUrl)
        }
    }

    fun updateHomeUrl(url: String) {
        homeUrl = url
    }
}
