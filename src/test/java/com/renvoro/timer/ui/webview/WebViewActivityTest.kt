package com.renvoro.timer.ui.webview

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView

import com.renvoro.timer.R
import com.renvoro.timer.net.Net
import com.renvoro.timer.util.ChineseScriptUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The in-app web page, opened with the extras the privacy rows of the other-settings card send. */
@RunWith(RobolectricTestRunner::class)
class WebViewActivityTest {

    private val pageUrl = "https://www.timer-app.example/app/timer/php-api/privacy_policy.html"
    private val context: Context = RuntimeEnvironment.getApplication()
    private val cm = context.getSystemService(ConnectivityManager::class.java)

    private fun open(): WebView {
        val intent = Intent(context, WebViewActivity::class.java)
            .putExtra("title", "隐私条款").putExtra("url", pageUrl).putExtra("fallbackAssetPath", "privacy_policy.html")
        return Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get().findViewById(R.id.webView)
    }

    private fun online() {
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }

    private fun traditional() = context.getSharedPreferences("font_scale_prefs", Context.MODE_PRIVATE).edit()
        .putString("font_chinese_style", "traditional").commit()

    @Test
    fun offlineShowsTheAssetPage() {
        shadowOf(cm).setActiveNetworkInfo(null)
        assertEquals("file:///android_asset/web/privacy_policy.html", shadowOf(open()).lastLoadedUrl)
    }

    @Test
    fun traditionalScriptReadsTheAssetPageItself() {
        shadowOf(cm).setActiveNetworkInfo(null)
        traditional()
        val data = shadowOf(open()).lastLoadDataWithBaseURL
        assertEquals("file:///android_asset/web/privacy_policy.html", data.historyUrl)
        assertTrue(data.data, data.data.contains("privacy_policy.html"))
    }

    @Test
    fun onlineLoadsThePageAndFallsBackOnAServerError() {
        online()
        val webView = open()
        assertEquals(pageUrl, shadowOf(webView).lastLoadedUrl)

        val notFound = WebResourceResponse("text/html", "utf-8", 404, "Not Found", emptyMap(), null)
        shadowOf(webView).webViewClient.onReceivedHttpError(webView, request(pageUrl), notFound)
        assertEquals("file:///android_asset/web/privacy_policy.html", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun offlineATappedLinkToAnotherSitePageOpensItsBundledCopy() {
        shadowOf(cm).setActiveNetworkInfo(null)
        val webView = open()
        val link = request("https://www.sitehost.example/app/lsummertimer/php-api/user_agreement.html")
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, link))
        assertEquals("file:///android_asset/web/user_agreement.html", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun traditionalScriptConvertsASitePageInTheCharsetItIsServedIn() {
        online()
        traditional()
        val webView = open()
        val html = "<p>简体中文的页面</p>"
        val page = Net.plainHttpServer("text/html; charset=GBK", html.toByteArray(charset("GBK"))) + "/page.html"
        val response = shadowOf(webView).webViewClient.shouldInterceptRequest(webView, request(page))!!
        assertEquals(ChineseScriptUtil.convertText(context, html), response.data.readBytes().toString(charset(response.encoding)))
    }
}
