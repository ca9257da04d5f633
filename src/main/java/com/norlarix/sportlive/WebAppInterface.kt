/*
 * Gives page scripts three calls into the app: keeping a token in the private MyAppPrefs
 * preferences, loading a URL in the activity's WebView, and posting a notification on
 * NotificationHelper's default channel.
 */
package com.norlarix.sportlive

import android.content.Context
import android.webkit.JavascriptInterface
import unnamed.NotificationHelper

// What the pages call on AndroidBridge
class WebAppInterface(private val activity: MainActivity) {
    @JavascriptInterface
    fun saveToken(token: String) {
        activity.getSharedPreferences("MyAppPrefs", Context.MODE_PRIVATE)
            .edit()
            .putString("token", token)
            .apply()
    }

    @JavascriptInterface
    fun loadUrl(url: String) {
        // Bridge calls arrive on a WebView worker thread, and a WebView may only be used on the UI
        // thread, so the load is posted there.
        activity.runOnUiThread { activity.loadUrlInWebView(url) }
    }

    @JavascriptInterface
    fun showNotification(title: String?, body: String?) {
        NotificationHelper.createNotification(activity, title, body, NotificationHelper.DEFAULT_CHANNEL_ID)
    }
}
