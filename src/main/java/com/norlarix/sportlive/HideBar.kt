package com.norlarix.sportlive

import android.app.Activity
import android.webkit.WebView
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

class HideBar(private val activity: Activity) {
    // Hides the status and navigation bars; a swipe shows them again for a moment
    fun hidethenav(webView: WebView) {
        WindowInsetsControllerCompat(activity.window, webView).apply {
            systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            // systemBars() covers both status and navigation bars, which StartTest expects hidden
            // after start.
            hide(WindowInsetsCompat.Type.systemBars())
        }
    }
}
