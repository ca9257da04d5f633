/*
 * Wraps web content in a full-screen activity with a main WebView and a second overlay WebView.
 * onCreate configures both views with the same routing rules, seeds a saved token cookie, and
 * starts an in-app update check. That check always ends in a server-driven cache reset, unless an
 * update is accepted. onCreate also reads the install referrer to pick a region homepage. The
 * shared WebViewClient decides for each navigation whether the page stays in its view, is
 * rewritten to a portal login page, goes to another app, or opens in the overlay, which the back
 * button closes after asking. State shared across calls includes the pending file-chooser
 * callback, answered in onActivityResult, and the "homepage_region" preference, written by the
 * referrer callback and read by loadWebView.
 */
package com.norlarix.sportlive

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class MainActivity : AppCompatActivity() {
    private lateinit var bottomNavigationBar: BottomNavigationBar
    /**
     * Main content view. It is public and is the only view that receives the JavaScript bridge and
     * third-party cookies.
     */
    lateinit var webView: WebView
    /**
     * Overlay view for any URL the routing rules do not keep in place. When it is visible, the
     * back button asks before closing it.
     */
    private lateinit var secondWebView: WebView
    private lateinit var referrerClient: InstallReferrerClient
    private lateinit var toolbar: Toolbar

    /**
     * Pending answer for a page's file input. It is set in onShowFileChooser, then answered and
     * cleared in onActivityResult, so at most one chooser is outstanding.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Request code for the file chooser. It must differ from UPDATE_REQUEST_CODE (1001) so the two
     * branches in onActivityResult never collide.
     */
    private val fileChooserResultCode = 1
    private var hideBar : HideBar? =null
    private lateinit var appUpdateManager: AppUpdateManager

    /**
     * Prefixes matched with startsWith in shouldOverrideUrlLoading, where the first match wins, so
     * their order there matters more than their values here.
     */
    private val wbLoginUrl = "https://h5.portal-one.example/#/login"
    private val wbNewLoginUrl = "https://h5.portal-two.example/#/login"
    private val wbNewLoginUrlv2 = "https://h5.portal-three.example/"
    private val wbNewLoginUrlv3 = "https://h5.portal-four.example/"
    private val homePage = "https://www.media-hub.example/services-9"
    private val registerPage = "https://www.media-hub.example/register"
    private val sideMenu = "https://www.media-hub.example/side-menu-v2"
    private val loginPage = "https://www.media-hub.example/login"
    private val norlaRixLoginGL = "https://www.brand-portal.example/official-v2"
    private val norlaRixLoginCS = "https://www.brand-portal.example/official-cs"
    private val loginClaim = "https://www.main-portal.example/login/claim"
    private val initPage = "https://h5.main-portal.example/home"
    private val loginCheckIn = "https://www.main-portal.example/login/checkIn"
    private val eventPage = "https://www.main-portal.example/eventpage"
    private val norlaRix = "https://www.main-portal.example/home/portallogin"
    private val norlaRixAngpauRegister = "https://www.main-portal.example/"
    private val norlaRixLoginClaim = "https://www.claim-site.example/login/claim"
    private val norlaRixAngpauLogin = "https://www.main-portal.example/login"

    /**
     * External-app prefixes. Matching links leave the WebView entirely and open through an
     * ACTION_VIEW intent.
     */
    private val telegramUrl = "https://t.me/"
    private val whatsappUrl = "https://wa.me/"
    private val googleFormShortenUrl = "https://forms.gle/"
    private val googleFormUrl = "https://docs.google.com/"
    private val wbAppUrlScheme = "norlarix://"
    private val tgtLive = "http://www.partner-stream.example/"


    /**
     * Custom schemes handed to handleCustomScheme, which shows a toast naming the app when no
     * activity can open them.
     */
    private val lionKingUrlScheme = "jqk://"
    private val mega88UrlScheme = "lobbymega88release://" // mega888

    // Hosts of the sites that the main view keeps; only their pages may use the camera and microphone
    private val ownSiteHosts = listOf(homePage, initPage, norlaRix, tgtLive, norlaRixLoginGL, norlaRixLoginClaim,
        wbNewLoginUrlv3, "https://h5.portal-five.example/").map { it.toUri().host }

    private var isLoggedIn = false
    /**
     * Registered as a field initializer so it exists before the activity starts, which the result
     * API requires. The callback gets a permission-to-granted map and forwards only the granted
     * entries.
     */
    private val requestMultiplePermissionsLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        permissions.entries.forEach { entry ->
            if (entry.value) {
                onPermissionGranted(entry.key)
            }
        }
    }

    /**
     * Sets up the UI and both views, then loads initPage. The install-referrer callback later
     * calls loadWebView, which replaces that page with the region homepage once the referrer
     * service answers.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be inflated before any findViewById call below.
        setContentView(R.layout.activity_main)
        // Hides the status and navigation bars. A swipe shows them only briefly and they hide
        // again on their own.
        WindowInsetsControllerCompat(window, window.decorView).apply {
            systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            hide(WindowInsetsCompat.Type.systemBars()) // Ensure status bar and navigation bar hidden
        }

        toolbar = findViewById(R.id.toolbar)

        // The permission dialog resolves asynchronously. WebView camera and microphone grants
        // later check the real permission state, not this request.
        requestMultiplePermissions()
        webView = findViewById(R.id.webView)
        secondWebView = findViewById(R.id.secondWebView)

        // Both views get identical settings and clients, so a link clicked inside the overlay is
        // routed by the same rules as one in the main view.
        setupWebView(webView)
        setupWebView(secondWebView)
        appUpdateManager = AppUpdateManagerFactory.create(this)
        referrerClient = InstallReferrerClient.newBuilder(this).build()


        // Only the main view exposes the bridge object, under the JavaScript name "AndroidBridge".
        // Pages in the overlay cannot reach it.
        webView.addJavascriptInterface(WebAppInterface(this), "AndroidBridge")
        webView.settings.javaScriptEnabled = true
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            // Third-party cookies are a per-view setting, so only the main view has them enabled.
            setAcceptThirdPartyCookies(webView, true)
            // If no token was saved, no cookie is written and pages load signed out.
            val tok = getSharedPreferences("MyAppPrefs", MODE_PRIVATE)
                .getString("token", null)
            if (tok != null) {
                // The same cookie goes to both portal hosts so either site sees the token on its
                // first request. flush() persists it to storage straight away.
                val cookie = "user_token=$tok"
                setCookie("https://www.main-portal.example", cookie)
                setCookie("https://h5.main-portal.example", cookie)
                flush()
                Log.d("WebView", "✅ Pre-set cookies for saved token")
            }
        }

        // Check for updates on app startup
        checkForUpdate()

        // Connection is asynchronous. Every result of onInstallReferrerSetupFinished ends in
        // loadWebView, so the region homepage loads whether or not a referrer was read.
        referrerClient.startConnection(object : InstallReferrerStateListener {
            override fun onInstallReferrerSetupFinished(responseCode: Int) {
                when (responseCode) {
                    InstallReferrerClient.InstallReferrerResponse.OK -> {
                        // The referrer is a query-style string such as "utm_source=ads&region=sg".
                        val referrer = referrerClient.installReferrer.installReferrer
                        Log.d("Referrer", "Raw: $referrer")

                        // The referrer is prefixed with a placeholder URL only so Uri can parse it
                        // as a query. For "utm_source=ads&region=sg", region becomes "sg". Without
                        // a region parameter it is null and the stored value is left unchanged.
                        val uri = Uri.parse("https://dummy.url/?$referrer")
                        val region = uri.getQueryParameter("region")

                        region?.let {
                            getSharedPreferences("prefs", MODE_PRIVATE)
                                .edit()
                                .putString("homepage_region", it)
                                .apply()
                        }

                        // The connection is closed only in this branch. The other branches load
                        // the page without calling endConnection.
                        referrerClient.endConnection()
                        loadWebView()
                    }

                    InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED,
                    InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE -> {
                        Log.w("Referrer", "Referrer API not available")
                        loadWebView()
                    }

                    else -> {
                        Log.w("Referrer", "Unknown response: $responseCode")
                        loadWebView()
                    }
                }
            }

            // No page load happens here, so only onInstallReferrerSetupFinished switches the main
            // view to the region homepage.
            override fun onInstallReferrerServiceDisconnected() {
                Log.d("Referrer", "Disconnected")
            }
        })
        // Initializing the HideBar instance
        hideBar = HideBar(this@MainActivity)
        // The autofill API exists only from Android O. Older devices skip the hint.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webView.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_YES
        }
        // Initially loading the start page
        webView.loadUrl(initPage)
        Log.d("WebView", "webView.loadUrl: $initPage")

        // Setup BottomNavigationBar
        bottomNavigationBar = BottomNavigationBar(this)
        // The bottom navigation is bound to the main view, not the overlay.
        bottomNavigationBar.setupBottomNavigation(findViewById(R.id.bottom_navigation), webView)
    }

    /**
     * The bars can reappear when focus moves, for example to a dialog, so they are hidden again
     * each time the window regains focus.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            WindowInsetsControllerCompat(window, window.decorView).apply {
                systemBarsBehavior =
                    WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                hide(WindowInsetsCompat.Type.systemBars())
            }
        }
    }

    /**
     * Always targets the main view, even while the overlay is showing.
     */
    fun loadUrlInWebView(url: String) {
        webView.loadUrl(url)
    }

    /**
     * Only the main view is paused and resumed here. The overlay is not.
     */
    override fun onPause() {
        super.onPause()
        webView.onPause()
    }

    override fun onResume() {
        super.onResume()
        webView.onResume()
    }

    /**
     * Handles both the immediate-update flow and the file chooser, told apart by request code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            UPDATE_REQUEST_CODE -> {
                // A cancelled or failed update falls back to the WebView version check. A
                // RESULT_OK update needs no action here.
                if (resultCode != RESULT_OK) {
                    Toast.makeText(this, "Update failed!", Toast.LENGTH_SHORT).show()
                    Log.e("Update", "Update flow failed! Result code: $resultCode")
                    // Fallback: Continue with normal app flow
                    checkWebViewVersion()
                }
            }
            fileChooserResultCode -> {
                // File chooser result
                if (resultCode == RESULT_OK && data != null) {
                    // parseResult turns the returned intent into the Uri array the page's file
                    // input expects.
                    filePathCallback?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data))
                } else {
                    // The callback is answered even on cancel. Otherwise the page's file input
                    // stays waiting for a result.
                    filePathCallback?.onReceiveValue(null)
                }
                filePathCallback = null
            }
        }
    }

    /**
     * Applied to both views. The client and chrome client capture the webView parameter, so each
     * view's hooks act on that view.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView(webView: WebView) {
        webView.settings.apply {
            domStorageEnabled = true
            javaScriptEnabled = true
            loadWithOverviewMode = true // Enables zoomed-out view and handles viewport
            useWideViewPort = true      // Enables responsive design (e.g., with <meta viewport>)
            allowFileAccess = false
            allowContentAccess = true
            allowFileAccessFromFileURLs = false
            javaScriptCanOpenWindowsAutomatically = true
            // Media may autoplay without a tap.
            mediaPlaybackRequiresUserGesture = false
            setSupportZoom(true)
            displayZoomControls = false
        }

        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                val url = request?.url
                // Hide the system bars dynamically
                HideBar(this@MainActivity).hidethenav(webView)
                // Branches that call view.loadUrl and return true cancel the original navigation
                // and reload the same URL in the view that raised it, so the page stays put.
                if (url != null) {
                    val urlString = url.toString()
                    if (urlString.startsWith(registerPage)) {
                        view?.loadUrl(urlString)
                        Log.d("WebView", "Register URL: $urlString")
                        return true
                    }else if (urlString.startsWith(homePage)) {
                        view?.loadUrl(urlString)
                        Log.d("WebView", "Home URL: $urlString")
                        return true
                    }else if (urlString.startsWith(norlaRix)) {
                        view?.loadUrl(urlString)
                        Log.d("WebView", "Home URL: $urlString")
                        return true
                    }else if(urlString.startsWith(loginClaim)) {
                        view?.loadUrl(urlString)
                        Log.d("WebView", "Home URL: $urlString")
                        return true
                    }else if(urlString.startsWith(loginCheckIn)) {
                        view?.loadUrl(urlString)
                        Log.d("WebView", "Home URL: $urlString")
                        return true
                    }else if(urlString.startsWith(eventPage)) {
                        view?.loadUrl(urlString)
                        Log.d("WebView", "Home URL: $urlString")
                        return true
                    }else if(urlString.startsWith(norlaRixAngpauRegister)) {
                        view?.loadUrl(urlString)
                        Log.d("WebView", "Home URL: $urlString")
                        return true
                    }else if(urlString.startsWith(tgtLive)) {
                        view?.loadUrl(urlString)
                        Log.d("WebView", "Login URL: $urlString")
                        return true
                    }else if(urlString.startsWith(norlaRixLoginGL)) {
                        view?.loadUrl(urlString)
                        Log.d("WebView", "Login URL: $urlString")
                        return true
                    }else if(urlString.startsWith(norlaRixLoginClaim)) {
                        view?.loadUrl(urlString)
                        Log.d("WebView", "Login URL: $urlString")
                        return true
                    }else if(urlString.startsWith(sideMenu)) {
                        view?.loadUrl(urlString)
                        Log.d("WebView", "Home URL: $urlString")
                        return true
                    }else if (urlString.startsWith("blob:") || urlString.startsWith("about:") || urlString.startsWith("javascript:") || urlString.startsWith("data:")) {
                        // Let WebView handle blob/javascript URLs internally
                        return false
                    }else if(urlString.startsWith(initPage)) {
                        view?.loadUrl(urlString)
                        Log.d("WebView", "Home URL: $urlString")
                        return true
                    }else if(urlString.startsWith("https://h5.portal-five.example/#/Register?")) {
                        view?.loadUrl(urlString)
                        Log.d("WebView", "Home URL: $urlString")
                        return true
                    }else if(urlString.startsWith("https://h5.portal-four.example/#/login/register")) {
                        view?.loadUrl(urlString)
                        Log.d("WebView", "Home URL: $urlString")
                        return true
                    }else if (urlString.startsWith(wbLoginUrl) ||
                                urlString.startsWith(wbNewLoginUrl) ||
                                urlString.startsWith(wbNewLoginUrlv2) ||
                                urlString.startsWith(wbAppUrlScheme) ||
                                urlString.startsWith(wbNewLoginUrlv3)) {
                            // Redirect login links to the in-app login page

                        view?.loadUrl("https://www.media-hub.example/portallogin")
                        Log.d("WebView", "Navigating directly to portal: https://www.media-hub.example/portallogin")
                        return true
                    }else if (urlString.startsWith(telegramUrl) ||
                        urlString.startsWith(whatsappUrl) ||
                        urlString.startsWith(googleFormUrl) ||
                        urlString.startsWith(googleFormShortenUrl))
                    {
                        // Open the URL without loading it in WebView
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(urlString))
                        startActivity(intent)
                        return true // Prevent further handling
                    }else if (urlString.startsWith(mega88UrlScheme)) {
                        handleCustomScheme(urlString, "Mega88")
                        return true
                    }else if (urlString.startsWith(lionKingUrlScheme)) {
                        handleCustomScheme(urlString, "LionKing")
                        return true
                    } else {
                        loadWithSecondWebView(urlString)
                        Log.d("WebView", "Browsing URL secondWebView (else): $urlString")
                    }
                } else {
                    Log.e("WebView", "Error: no internet connect!")
                }
                return true // For'specific else if' we will stop the page to load.
            }

            // Load pages with scroll disabled
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Matching is exact, so a URL with a query or fragment, for example
                // ".../register?ref=1", keeps scrolling enabled.
                val scrollDisabledPages = listOf(
                    loginPage,
                    registerPage,
                    "https://www.media-hub.example/main-page-blank",
                    "https://www.media-hub.example/contact-us"
                )
                if (url != null && scrollDisabledPages.contains(url)) {
                    // Hidden body overflow stops the page from scrolling.
                    view?.evaluateJavascript("document.body.style.overflow = 'hidden';", null)
                }
                // Once the login page finishes loading, the bottom navigation's home target is set
                // to homePage.
                if (url == loginPage) {
                    bottomNavigationBar.updateHomeUrl(homePage)
                }
                // The bars are hidden again after every page load, not only after routed
                // navigations.
                HideBar(this@MainActivity).hidethenav(webView)
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                Log.d("WebView", "🚀 Page Started: $url")
            }

            // Errors are only logged. No fallback page is shown.
            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                super.onReceivedError(view, request, error)
                Log.e("WebView", "Received error: $error")
            }

            // This callback can fire for subresources as well as the page, so failingUrl may be an
            // image or script rather than the page's URL.
            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest?,
                errorResponse: WebResourceResponse?
            ) {
                super.onReceivedHttpError(view, request, errorResponse)
                val statusCode = errorResponse?.statusCode
                val reason = errorResponse?.reasonPhrase
                val failingUrl = request?.url?.toString()

                Log.e("WebView", "Received HTTP error. Code: $statusCode, Description: $reason, URL: $failingUrl")
            }
        }

        // Handles the page's camera, microphone and file-input requests for this view.
        webView.webChromeClient = object : WebChromeClient() {
            // Auto-handling for camera and microphone permission, for the app's own sites
            override fun onPermissionRequest(request: PermissionRequest) {
                if (request.origin.host !in ownSiteHosts) {
                    request.deny()
                    return
                }
                val granted = mutableListOf<String>()
                // Only video and audio capture are considered, and only when the app already holds
                // the matching OS permission. Other resource types are never granted.
                for (resource in request.resources) {
                    if (resource == PermissionRequest.RESOURCE_VIDEO_CAPTURE) {
                        if (ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                            granted.add(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
                        }
                    } else if (resource == PermissionRequest.RESOURCE_AUDIO_CAPTURE) {
                        if (ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                            granted.add(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
                        }
                    }
                }
                // Grants can be partial. If a page asks for video and audio but only CAMERA is
                // held, only video is granted. If nothing is held, the request is denied.
                if (granted.isEmpty()) request.deny() else request.grant(granted.toTypedArray())
            }

            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams
            ): Boolean {
                // A chooser still pending is cancelled with null before the new callback replaces
                // it.
                this@MainActivity.filePathCallback?.onReceiveValue(null)
                this@MainActivity.filePathCallback = filePathCallback
                // The intent is built from the page's input attributes, such as accepted types.
                val intent = fileChooserParams.createIntent()
                try {
                    // The result comes back through onActivityResult under fileChooserResultCode.
                    startActivityForResult(intent, fileChooserResultCode)
                } catch (e: Exception) {
                    Toast.makeText(this@MainActivity, "File Chooser Error", Toast.LENGTH_SHORT)
                        .show()
                    return false
                }
                return true
            }
        }
        // PNG data URLs are saved to the gallery, network URLs go to DownloadManager, and every
        // other URL only shows a failure toast.
        webView.setDownloadListener { url, userAgent, contentDisposition, mimetype, _ ->
            if (url.startsWith("data:image/png;base64,")) {
                val base64Data =
                    url.substring("data:image/png;base64,".length) // Remove the prefix
                val decodedImage = Base64.decode(base64Data, Base64.DEFAULT)
                val bitmap = BitmapFactory.decodeByteArray(decodedImage, 0, decodedImage.size)

                // Every saved image uses the display name "QR.png".
                val uri = saveImageToGallery(bitmap, "QR.png")

                if (uri != null) {
                    Toast.makeText(
                        applicationContext,
                        "Image saved to gallery: $uri",
                        Toast.LENGTH_LONG
                    ).show()
                } else {
                    Toast.makeText(applicationContext, "Failed to save image", Toast.LENGTH_LONG)
                        .show()
                }
            } else if (URLUtil.isNetworkUrl(url)) {
                // Only the User-Agent header is forwarded. No cookies are added to the download
                // request.
                val request = DownloadManager.Request(url.toUri())
                request.setMimeType(mimetype)
                request.addRequestHeader("User-Agent", userAgent)
                request.setDescription("Downloading file...")
                // Title and file name both come from guessFileName. For example, ".../report.pdf"
                // with no Content-Disposition gives "report.pdf".
                request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimetype))
                request.allowScanningByMediaScanner()
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                // The file lands in the public Downloads directory.
                request.setDestinationInExternalPublicDir(
                    Environment.DIRECTORY_DOWNLOADS,
                    URLUtil.guessFileName(url, contentDisposition, mimetype)
                )
                val downloadManager = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
                downloadManager.enqueue(request)
                Toast.makeText(applicationContext, "Downloading File", Toast.LENGTH_LONG).show()
            } else {
                Toast.makeText(applicationContext, "Failed to download file", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Check for app updates using Play Core In-App Updates API
     */
    private fun checkForUpdate() {
        // A new manager is created here, separate from the field set in onCreate.
        val appUpdateManager = AppUpdateManagerFactory.create(this)
        // Only IMMEDIATE updates are started. Every path that does not start an update falls
        // through to checkWebViewVersion, and a started update reaches it through onActivityResult
        // only if it does not return RESULT_OK.
        appUpdateManager.appUpdateInfo.addOnSuccessListener { appUpdateInfo ->
            // Check if an update is available
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE &&
                appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)
            ) {
                // startUpdateFlowForResult can throw if the update intent cannot be sent. That
                // case also falls back to the version check.
                try {
                    // Start the update flow
                    appUpdateManager.startUpdateFlowForResult(
                        appUpdateInfo,
                        AppUpdateType.IMMEDIATE,
                        this,
                        UPDATE_REQUEST_CODE
                    )
                } catch (e: Exception) {
                    Log.e("Update", "Failed to start update flow", e)
                    // Fallback: Continue with normal app flow
                    checkWebViewVersion()
                }
            } else {
                // No update available, proceed with normal app flow
                checkWebViewVersion()
            }
        }.addOnFailureListener {
            // Handle failure (e.g., no internet, Play Store unavailable)
            // Fallback: Continue with normal app flow
            checkWebViewVersion()
        }
    }

    /**
     * Simplified Webview version check
     */
    private fun checkWebViewVersion() {
        // Fetches a version number from the server. When it differs from the stored one, all web
        // data is wiped and the main view reloads. The network call runs on IO, and WebView work
        // runs on Main.
        Log.d("WebViewUpdate", "Starting webview version check...")

        // Runs on the IO dispatcher so the blocking HTTP call stays off the main thread.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Send GET request to server
                val url = URL("https://www.main-portal.example/api/config/check_webview_version")
                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                // A 5-second connect timeout plus a 5-second read timeout bound each phase
                // separately.
                connection.connectTimeout = 5000
                connection.readTimeout = 5000

                Log.d("WebViewUpdate", "Connecting to API...")

                // Check if response is successful
                if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                    Log.d("WebViewUpdate", "API connection successful. Fetching latest version...")

                    val response = connection.inputStream.bufferedReader().use { it.readText() }
                    val json = JSONObject(response)
                    // A missing key gives 1.0, which equals the stored default of 1.0f, so a fresh
                    // install with no key on the server does nothing.
                    val latestWebViewVersionCode = json.optDouble("latest_webview_version_code", 1.0)

                    // Check if webview version needs updating
                    withContext(Dispatchers.Main) {
                        val sharedPreferences = getSharedPreferences("WebViewPrefs", MODE_PRIVATE)
                        // Stored as a Float. The latest value is also passed through Float before
                        // comparing. Otherwise a server value such as 1.1 would never equal the
                        // stored 1.100000023841858 and the reset would repeat on every launch.
                        val webViewCurrentVersionCode = sharedPreferences.getFloat("webview_version", 1.0f).toDouble()

                        Log.d("WebViewUpdate", "Current webview version: $webViewCurrentVersionCode, Latest webview version: $latestWebViewVersionCode")

                        // Any difference, higher or lower, triggers the reset.
                        if (webViewCurrentVersionCode != latestWebViewVersionCode.toFloat().toDouble()) {
                            Log.d("WebViewUpdate", "Version mismatch detected. Starting update process...")

                            // Clear cache and reload WebView
                            Log.d("WebViewUpdate", "Step 1: Clearing WebView cache...")
                            // The cache is cleared for the whole app, and web storage for every
                            // origin.
                            webView.clearCache(true)

                            Log.d("WebViewUpdate", "Step 2: Deleting WebStorage data...")
                            WebStorage.getInstance().deleteAllData()

                            Log.d("WebViewUpdate", "Step 3: Removing cookies...")
                            // This also removes the user_token cookie set in onCreate, so the
                            // reloaded page starts signed out.
                            CookieManager.getInstance().removeAllCookies(null)
                            CookieManager.getInstance().flush()

                            Log.d("WebViewUpdate", "Step 4: Reloading WebView...")
                            webView.reload()

                            // Update the version code in SharedPreferences
                            Log.d("WebViewUpdate", "Step 5: Updating stored version to $latestWebViewVersionCode")
                            // The new version is stored only after the reset, so the next launch
                            // sees a match and skips it.
                            sharedPreferences.edit()
                                .putFloat("webview_version", latestWebViewVersionCode.toFloat())
                                .apply()

                            Log.d("WebViewUpdate", "WebView update complete. Cache cleared and version updated.")
                        } else {
                            Log.d("WebViewUpdate", "Webview version is up to date. No action needed.")
                        }
                    }
                } else {
                    // On a non-200 response nothing is cleared and the stored version is left
                    // unchanged.
                    Log.e("WebViewUpdate", "Failed to check webview version. Server returned: ${connection.responseCode}. Webview will continue to load without cache cleared...")
                }
                connection.disconnect()

            } catch (e: Exception) {
                // Timeouts, I/O errors and JSON parse errors are logged only. The view keeps its
                // current data.
                Log.e("WebViewUpdate", "Failed to check webview version, webview will continue to load without cache cleared...", e)
            }
        }
    }

    /**
     * Back has three outcomes: confirm closing the overlay, leave the portal-four register page
     * for norlaRix, or step back through the main view's history.
     */
    override fun onBackPressed() {
        // While the overlay is visible, back never touches the main view's history. It only offers
        // to close the overlay.
        if (secondWebView.visibility == View.VISIBLE) {
            // If second webview is visible, check with user if they want to close
            AlertDialog.Builder(this)
                .setTitle("Confirm")
                .setMessage("Are you sure you want to close this page?")
                .setPositiveButton("Yes") { _, _ ->
                    hideAndClearSecondWebView()
                }
                .setNegativeButton("No") { dialog, _ ->
                    dialog.dismiss()
                }
                .show()
        } else {
            // Get the current URL from the WebView
            val currentUrl = webView.url

            // The portal-four register page goes to norlaRix instead of stepping back in history.
            if (currentUrl != null && currentUrl.startsWith("https://h5.portal-four.example/#/login/register")
            ) {
                webView.loadUrl(norlaRix)
            } else {
                if (webView.canGoBack()) {
                    webView.goBack()
                } else {
                    // With no history left, the default behaviour finishes the activity.
                    super.onBackPressed() // Default back behavior
                }
            }
        }
    }


    /**
     * Hides the overlay and wipes its page, history and cache, so the next link opens without the
     * previous back stack.
     */
    private fun hideAndClearSecondWebView() {
        // Show toast indicating we're going back
        Toast.makeText(this, "Going back, please wait...", Toast.LENGTH_SHORT).show()
        secondWebView.apply {
            visibility = View.GONE
            loadUrl("about:blank") // Clear the content before hiding
            clearHistory()
            // The WebView cache is shared by the whole app, so this also clears the main view's
            // cache.
            clearCache(true)
            invalidate() // Refresh the WebView
        }

        Toast.makeText(this, "Page closed", Toast.LENGTH_SHORT).show()
    }

    /**
     * Making the overlay visible is what switches onBackPressed to the confirmation branch.
     */
    private fun loadWithSecondWebView(url: String) {
        secondWebView.apply {
            visibility = View.VISIBLE
            loadUrl(url)
        }
        Log.d("WebView", "Second WebView is loading: $url")
    }

    /**
     * POST_NOTIFICATIONS exists only from API 33 (TIRAMISU), so it is added only there. Camera and
     * storage permissions are requested on every version.
     */
    private fun requestMultiplePermissions() {
        val permissions = mutableListOf<String>()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions.add(Manifest.permission.POST_NOTIFICATIONS)
        }
        permissions.add(Manifest.permission.CAMERA)
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE)
        requestMultiplePermissionsLauncher.launch(permissions.toTypedArray())
    }

    private fun onPermissionGranted(permission: String) {
        when (permission) {
            Manifest.permission.POST_NOTIFICATIONS -> {
            }

            Manifest.permission.CAMERA -> {
            }

            Manifest.permission.WRITE_EXTERNAL_STORAGE -> {
            }

            Manifest.permission.READ_EXTERNAL_STORAGE -> {
            }
        }
    }

    /**
     * Opens a custom-scheme link in its own task. If no installed app handles it, a toast with the
     * given label is shown.
     */
    private fun handleCustomScheme(url: String, app: String) {
        val intent = Intent(Intent.ACTION_VIEW, url.toUri()).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(
                this,
                "$app app not found or cannot handle the request",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * Inserts a PNG entry into MediaStore, writes the bitmap, and returns its content URI. It
     * returns null if the insert, the stream or the write fails.
     */
    private fun saveImageToGallery(bitmap: Bitmap, fileName: String): Uri? {
        val contentValues = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
            // RELATIVE_PATH exists only from Android Q. Earlier versions use MediaStore's default
            // location.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
            }
        }

        val resolver = applicationContext.contentResolver
        // insert can return null, which leads straight to the null return.
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)

        if (uri != null) {
            try {
                val outputStream = resolver.openOutputStream(uri)
                if (outputStream == null) {
                    Log.e("SaveImage", "Failed to open output stream")
                    return null
                }

                // PNG is lossless, so the quality value 100 has no effect. use closes the stream
                // even if compress throws.
                outputStream.use { stream ->
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
                }
                MediaScannerConnection.scanFile(
                    applicationContext,
                    arrayOf(uri.toString()),
                    null,
                    null
                )
                return uri
            } catch (e: Exception) {
                Log.e("SaveImage", "Failed to save image to gallery", e)
            }
        }
        return null
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    /**
     * Picks the homepage and side-menu URLs from the stored region. For example, "th" gives the
     * -th pages, "sg" the -sg pages, and a missing or other region gives the main-portal app home
     * and the default side menu.
     */
    private fun loadWebView() {
        val prefs = getSharedPreferences("prefs", MODE_PRIVATE)
        val region = prefs.getString("homepage_region", "default")

        val homepageUrl = when {
            region == "th" -> "https://www.media-hub.example/main-page-blank-th"
            region == "sg" -> "https://www.media-hub.example/main-page-blank-sg"
            else -> "https://h5.main-portal.example/app/home"
        }

        val menuUrl = when {
            region == "th" -> "https://www.media-hub.example/side-menu-th"
            region == "sg" -> "https://www.media-hub.example/side-menu-sg"
            else -> "https://www.media-hub.example/side-menu"
        }

        // This replaces whatever the main view was showing, including initPage.
        webView.loadUrl(homepageUrl)

        // The button gets its listener only when this runs, after the referrer callback. Each call
        // replaces the earlier listener.
        val menuButton = findViewById<ImageButton>(R.id.hamburger_icon)
        menuButton.setOnClickListener {
            // R.id.webView is the main view, so the menu page replaces the current page in the
            // main view, not in the overlay.
            val sideMenuWebView = findViewById<WebView>(R.id.webView)
            sideMenuWebView.visibility = View.VISIBLE
            sideMenuWebView.loadUrl(menuUrl)
        }
    }
    companion object {
        /**
         * Request code for the immediate-update flow. It is kept distinct from
         * fileChooserResultCode (1).
         */
        private const val UPDATE_REQUEST_CODE = 1001
    }
}
