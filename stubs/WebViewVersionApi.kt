// Stand-in for the portal's WebView-version API (GET
// https://www.main-portal.example/api/config/check_webview_version), which can't be reached here: a
// loopback HTTP server that answers that path with the version, or the error status, that its caller
// set, and 404 elsewhere. Once per JVM (on first use), https URLs to the portal's host are sent to it.
package stubs

import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler

object WebViewVersionApi {
    private const val HOST = "www.main-portal.example"

    @Volatile var latestVersionCode = 1.0
    @Volatile var status = 200

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            val found = exchange.requestURI.path == "/api/config/check_webview_version"
            val body = if (found && status == 200) {
                "{\"latest_webview_version_code\": $latestVersionCode}".toByteArray()
            } else {
                ByteArray(0)
            }
            exchange.sendResponseHeaders(if (found) status else 404, if (body.isEmpty()) -1 else body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }

    init {
        URL.setURLStreamHandlerFactory { protocol ->
            if (protocol != "https") null else object : URLStreamHandler() {
                override fun openConnection(url: URL): URLConnection {
                    // Other https hosts fail with IOException here, where a device would connect.
                    if (url.host != HOST) throw IOException("No network for ${url.host}")
                    return URL("http", "127.0.0.1", server.address.port, url.file).openConnection()
                }
            }
        }
    }
}
