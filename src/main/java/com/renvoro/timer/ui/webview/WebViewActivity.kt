package com.renvoro.timer.ui.webview

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.renvoro.timer.R
import com.renvoro.timer.util.ChineseScriptUtil
import com.renvoro.timer.utils.AssetDecryptor
import java.io.ByteArrayInputStream
import java.net.HttpURLConnection
import java.net.URL

class WebViewActivity : AppCompatActivity() {

    lateinit var webView: WebView
    private var initialUrl: String = ""
    private var fallbackAssetPath: String = ""
    private var isLoadingFallbackPage = false
    /**
     * Lazy, so the callback is built on first use, after webView has been assigned in onCreate.
     */
    private val backPressedCallback by lazy {
        object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // The system back press walks the WebView history first and closes the screen only
                // when there is no page to return to.
                if (webView.canGoBack()) {
                    webView.goBack()
                } else {
                    finish()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)

        val rawTitle = intent.getStringExtra("title") ?: "详情"
        val title = ChineseScriptUtil.convertText(this, rawTitle)
        val url = intent.getStringExtra("url") ?: ""
        initialUrl = url
        fallbackAssetPath = intent.getStringExtra("fallbackAssetPath") ?: ""
        val showCloseButton = intent.getBooleanExtra("showCloseButton", false)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        if (showCloseButton) {
            toolbar.visibility = View.VISIBLE
            setSupportActionBar(toolbar)
            supportActionBar?.apply {
                setDisplayHomeAsUpEnabled(true)
                // Blank action bar title, so only the centred TextView added below shows the
                // title.
                this.title = ""
            }
            // Tinting is deferred to a later turn of the message loop. If the navigation icon is
            // still null then, nothing is tinted.
            toolbar.post {
                toolbar.navigationIcon?.setTint(Color.WHITE)
            }
            val titleTextView = TextView(this).apply {
                text = title
                setTextColor(Color.WHITE)
                textSize = 18f
                setTypeface(null, android.graphics.Typeface.BOLD)
                layoutParams = Toolbar.LayoutParams(
                    Toolbar.LayoutParams.WRAP_CONTENT,
                    Toolbar.LayoutParams.WRAP_CONTENT
                ).apply {
                    gravity = Gravity.CENTER
                }
            }
            toolbar.addView(titleTextView)
        } else {
            toolbar.visibility = View.GONE
            supportActionBar?.apply {
                setDisplayHomeAsUpEnabled(true)
                this.title = title
            }
        }

        webView = findViewById(R.id.webView)
        setupWebView()
        onBackPressedDispatcher.addCallback(this, backPressedCallback)
        // An empty url leaves the WebView blank and skips both network and fallback loading.
        if (url.isNotEmpty()) {
            loadInitialPage(url)
        }
    }

    private fun loadInitialPage(url: String) {
        isLoadingFallbackPage = false
        val directFallbackAssetPath = resolveFallbackAssetPath(url)
        // The bundled page is shown up front only for http(s) URLs that have a fallback while the
        // device reports no internet.
        if (shouldLoadFallbackDirectly(url, directFallbackAssetPath)) {
            loadFallbackPage(directFallbackAssetPath)
            return
        }
        webView.loadUrl(url)
    }

    private fun shouldLoadFallbackDirectly(url: String, assetPath: String): Boolean {
        if (assetPath.isBlank()) return false
        if (!url.startsWith("http://") && !url.startsWith("https://")) return false
        return !isNetworkAvailable()
    }

    private fun isNetworkAvailable(): Boolean {
        return try {
            // Any missing service, network or capability, or any exception, counts as offline,
            // which favours the bundled page.
            val cm = getSystemService(ConnectivityManager::class.java) ?: return false
            val network = cm.activeNetwork ?: return false
            val caps = cm.getNetworkCapabilities(network) ?: return false
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        } catch (_: Exception) {
            false
        }
    }

    private fun loadFallbackPage(assetPath: String) {
        // Once a fallback load has started, later error callbacks are ignored. Only
        // loadInitialPage and a tapped link to another bundled page clear this flag.
        if (assetPath.isBlank() || isLoadingFallbackPage) return
        isLoadingFallbackPage = true
        if (::webView.isInitialized) {
            webView.stopLoading()
        }
        // The traditional style needs the HTML text in memory to convert it. Otherwise the asset
        // URL is loaded as is.
        if (isTraditionalStyle()) {
            loadStyledAssetPage(assetPath)
        } else {
            webView.loadUrl("file:///android_asset/web/$assetPath")
        }
    }

    private fun tryLoadFallbackForRequest(request: WebResourceRequest?, httpStatusCode: Int? = null) {
        // Only main-frame failures swap in a fallback. Failing images, scripts and iframes are
        // ignored.
        if (request?.isForMainFrame != true) return
        // Transport errors pass null and always proceed. HTTP responses count only at status 400
        // and above.
        if (httpStatusCode != null && httpStatusCode < 400) return

        val requestUrl = request.url.toString()
        val fallbackPath = resolveFallbackAssetPath(requestUrl)
        if (fallbackPath.isNotBlank()) {
            loadFallbackPage(fallbackPath)
        }
    }

    private fun isTraditionalStyle(): Boolean {
        return ChineseScriptUtil.getSavedStyle(this) == "traditional"
    }

    private fun loadStyledAssetPage(assetPath: String) {
        try {
            val assetFullPath = "web/$assetPath"
            val html = AssetDecryptor.open(this, assetFullPath).bufferedReader().use { it.readText() }
            val convertedHtml = ChineseScriptUtil.convertText(this, html)
            val baseUrl = "file:///android_asset/web/"
            // The base URL keeps relative links resolving inside web/. The history URL records the
            // asset path rather than a data: URL.
            webView.loadDataWithBaseURL(
                baseUrl,
                convertedHtml,
                "text/html",
                "utf-8",
                baseUrl + assetPath
            )
            return
        } catch (_: Exception) {
            // fallback to direct asset URL
        }
        // Reached when reading or converting the asset throws. The page then shows unconverted.
        webView.loadUrl("file:///android_asset/web/$assetPath")
    }

    private fun shouldConvertMainHtmlRequest(request: WebResourceRequest?, requestUrl: String): Boolean {
        if (!isTraditionalStyle()) return false
        if (request?.isForMainFrame != true) return false
        if (!requestUrl.startsWith("http://") && !requestUrl.startsWith("https://")) return false
        // Only GET, because the page is fetched again as a plain GET with no body.
        if (request.method != "GET") return false
        return true
    }

    private fun getCharsetFromContentType(contentType: String?): String {
        if (contentType.isNullOrBlank()) return "utf-8"
        val charsetMarker = "charset="
        // Takes everything after "charset=": "text/html; charset=GBK" gives "GBK". A missing or
        // blank value gives "utf-8".
        val idx = contentType.lowercase().indexOf(charsetMarker)
        if (idx < 0) return "utf-8"
        val charset = contentType.substring(idx + charsetMarker.length).trim()
        return charset.ifBlank { "utf-8" }
    }

    private fun fetchAndConvertHtmlResponse(requestUrl: String): WebResourceResponse? {
        var conn: HttpURLConnection? = null
        return try {
            val uri = URL(requestUrl)
            conn = (uri.openConnection() as HttpURLConnection).apply {
                instanceFollowRedirects = true
                requestMethod = "GET"
                connectTimeout = 20000
                readTimeout = 20000
            }
            val status = conn.responseCode
            // A null return falls through in shouldInterceptRequest, and the WebView then loads
            // the URL itself.
            if (status !in 200..299) return null

            val contentType = conn.contentType ?: ""
            // Either an HTML content type or ".html" anywhere in the URL is enough to convert.
            if (!contentType.contains("text/html", ignoreCase = true) &&
                !requestUrl.lowercase().contains(".html")
            ) {
                return null
            }

            val charsetName = getCharsetFromContentType(contentType)
            val originalHtml = conn.inputStream.bufferedReader(charset(charsetName)).use { it.readText() }
            val convertedHtml = ChineseScriptUtil.convertText(this, originalHtml)
            WebResourceResponse(
                "text/html",
                charsetName,
                ByteArrayInputStream(convertedHtml.toByteArray(charset(charsetName)))
            )
        } catch (_: Exception) {
            null
        } finally {
            try {
                conn?.disconnect()
            } catch (_: Exception) {}
        }
    }

    private fun resolveFallbackAssetPath(url: String): String {
        // The configured fallback applies only to the exact initial URL. Any other URL must match
        // the site's path pattern.
        if (fallbackAssetPath.isNotBlank() && url == initialUrl) {
            return fallbackAssetPath
        }
        return extractRenvoroPhpApiHtmlAssetPath(url)
    }

    private fun extractRenvoroPhpApiHtmlAssetPath(url: String): String {
        return try {
            val uri = Uri.parse(url)
            val host = uri.host.orEmpty().lowercase()
            if (host != "www.sitehost.example" && !host.endsWith(".sitehost.example")) return ""
            val segments = uri.pathSegments
            if (segments.size < 3) return ""
            if (segments[0] != "app" || segments[1] != "lsummertimer" || segments[2] != "php-api") return ""
            val fileName = segments.lastOrNull().orEmpty()
            if (!fileName.endsWith(".html", ignoreCase = true)) return ""
            fileName
        } catch (_: Exception) {
            ""
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        val settings: WebSettings = webView.settings
        settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            loadsImagesAutomatically = true
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            // No cached copy is used, so offline loads fail and rely on the asset fallback.
            cacheMode = WebSettings.LOAD_NO_CACHE
            setSupportZoom(true)
            builtInZoomControls = true
            displayZoomControls = false
        }
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                val targetUrl = request?.url?.toString().orEmpty()
                val fallbackPath = resolveFallbackAssetPath(targetUrl)
                // Returning true cancels the WebView's own navigation in favour of the bundled
                // page.
                if (shouldLoadFallbackDirectly(targetUrl, fallbackPath)) {
                    isLoadingFallbackPage = false
                    loadFallbackPage(fallbackPath)
                    return true
                }
                return super.shouldOverrideUrlLoading(view, request)
            }

            override fun shouldInterceptRequest(
                view: WebView?,
                request: WebResourceRequest?
            ): WebResourceResponse? {
                val reqUrl = request?.url?.toString().orEmpty()

                if (shouldConvertMainHtmlRequest(request, reqUrl)) {
                    // A null result, from a fetch failure or non-HTML content, continues to the ad
                    // check and the default load.
                    fetchAndConvertHtmlResponse(reqUrl)?.let { return it }
                }

                // An empty response with a null body stops the request without a network call.
                if (shouldBlockAds(initialUrl, reqUrl)) {
                    return WebResourceResponse("text/plain", "utf-8", null)
                }
                return super.shouldInterceptRequest(view, request)
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                super.onReceivedError(view, request, error)
                tryLoadFallbackForRequest(request)
            }

            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest?,
                errorResponse: WebResourceResponse?
            ) {
                super.onReceivedHttpError(view, request, errorResponse)
                tryLoadFallbackForRequest(request, errorResponse?.statusCode)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                val loadedUrl = url.orEmpty()
                // After any bundled page finishes, the flag stays set so that errors cannot
                // trigger another fallback.
                if (loadedUrl.startsWith("file:///android_asset/web/")) {
                    isLoadingFallbackPage = true
                }
                if (shouldBlockAds(initialUrl, loadedUrl)) {
                    injectAdBlockCss()
                }
            }
        }
        // Page scripts call these as window.Android.goBack() and
        // window.Android.copyShareLink(url). They run off the UI thread, hence runOnUiThread.
        webView.addJavascriptInterface(object : Any() {
            @JavascriptInterface
            fun goBack() {
                runOnUiThread {
                    if (webView.canGoBack()) {
                        webView.goBack()
                    } else {
                        finish()
                    }
                }
            }

            @JavascriptInterface
            fun copyShareLink(url: String) {
                runOnUiThread {
                    // A blank argument falls back to the initial URL. If both are blank, nothing
                    // is copied and no toast shows.
                    val shareUrl = url.trim().ifEmpty { initialUrl }
                    if (shareUrl.isBlank()) return@runOnUiThread
                    val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    cm.setPrimaryClip(ClipData.newPlainText("share_link", shareUrl))
                    Toast.makeText(this@WebViewActivity, ChineseScriptUtil.convertText(this@WebViewActivity, "链接已复制"), Toast.LENGTH_SHORT).show()
                }
            }
        }, "Android")
    }

    private fun injectAdBlockCss() {
        val js = """
            (function() {
              try {
                var css = `
                  iframe[src*="ads"], iframe[id*="ad"], iframe[class*="ad"] { display:none !important; }
                  [id*="ad-"], [id^="ad_"], [id*="ads"], [class*="ad-"], [class^="ad_"], [class*="ads"] { display:none !important; }
                  .adsbygoogle, ins.adsbygoogle { display:none !important; }
                  [class*="banner"], [id*="banner"] { display:none !important; }
                `;
                var style = document.getElementById('__renvoro_adblock_style__');
                if (!style) {
                  style = document.createElement('style');
                  style.id = '__renvoro_adblock_style__';
                  style.type = 'text/css';
                  style.appendChild(document.createTextNode(css));
                  document.head.appendChild(style);
                }
              } catch (e) {}
            })();
        """.trimIndent()
        webView.evaluateJavascript(js, null)
    }

    private fun shouldBlockAds(initialUrl: String, requestUrl: String): Boolean {
        // Blocking depends on where the screen started. When the initial URL is on the site, every
        // later request is checked, third-party ones included.
        if (!isRenvoroDomain(initialUrl)) return false
        return isAdLikeRequest(requestUrl)
    }

    private fun isRenvoroDomain(url: String): Boolean {
        return try {
            val host = Uri.parse(url).host.orEmpty().lowercase()
            host == "www.sitehost.example" || host.endsWith(".sitehost.example")
        } catch (_: Exception) {
            false
        }
    }

    private fun isAdLikeRequest(url: String): Boolean {
        val u = url.lowercase()
        if (u.isBlank()) return false
        val suspiciousPathOrQuery = listOf(
            "ads?", "/ads/", "adserver", "doubleclick",
            "googlesyndication", "pagead", "google-analytics",
            "googletagmanager", "umeng", "cnzz", "baidu.com/hm.js",
            "tongji", "analytics", "pop", "popup", "interstitial",
            "promote", "promotion", "banner"
        )
        // This is a plain substring test over the whole lowercased URL, so for example any URL
        // containing "pop" or "banner" matches.
        if (suspiciousPathOrQuery.any { u.contains(it) }) return true

        val suspiciousHosts = listOf(
            "doubleclick.net", "googlesyndication.com", "googleadservices.com",
            "googletagmanager.com", "google-analytics.com", "adservice.google.",
            "adsystem.com", "adnxs.com", "taboola.com", "outbrain.com"
        )
        return suspiciousHosts.any { u.contains(it) }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        // 恢复onPause中暂停的WebView及其全局JS定时器
        try {
            webView.onResume()
            webView.resumeTimers()
        } catch (_: Exception) {}
    }

    override fun onPause() {
        super.onPause()
        // 切到后台/退出页面时暂停WebView
        try {
            webView.onPause()
            webView.pauseTimers()
        } catch (_: Exception) {}
    }

    /**
     * Loading is stopped before destroy. super runs last, once the WebView is torn down.
     */
    override fun onDestroy() {
        // 彻底销毁WebView
        try {
            webView.stopLoading()
            webView.destroy()
        } catch (_: Exception) {}
        super.onDestroy()
    }
}
