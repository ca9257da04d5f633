// Stand-in for the part of the WebView engine (Chromium's WebViewFactoryProvider) that the app reaches
// outside a WebView: WebChromeClient.FileChooserParams.parseResult. Robolectric has no engine behind
// it; install() puts this one in as the provider, so that a chooser's result becomes the page's files.
package stubs

import android.app.Activity
import android.content.Intent
import android.webkit.WebViewFactory
import android.webkit.WebViewFactoryProvider
import java.lang.reflect.Proxy

object WebViewEngine {
    fun install() {
        val statics = proxy(WebViewFactoryProvider.Statics::class.java) { name, args ->
            val uri = (args?.get(1) as Intent?)?.data
            if (name == "parseFileChooserResult" && args!![0] == Activity.RESULT_OK && uri != null) arrayOf(uri) else null
        }
        // Every provider method but getStatics returns null, unlike a real engine.
        val provider = proxy(WebViewFactoryProvider::class.java) { name, _ -> if (name == "getStatics") statics else null }
        WebViewFactory::class.java.getDeclaredField("sProviderInstance").apply { isAccessible = true }.set(null, provider)
    }

    private fun <T> proxy(type: Class<T>, answer: (String, Array<Any?>?) -> Any?): T =
        type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args -> answer(method.name, args) })
}
