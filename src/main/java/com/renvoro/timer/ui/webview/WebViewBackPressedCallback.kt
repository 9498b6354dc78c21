/*
 * Registered enabled; it is switched off once back history runs out or the web view is not yet
 * set.
 */
package com.renvoro.timer.ui.webview

import android.webkit.WebView
import androidx.activity.OnBackPressedCallback

/**
 * WebView 可后退时后退，否则关闭此回调并交给默认的返回处理。
 */
class WebViewBackPressedCallback(private val activity: WebViewActivity) : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() {
        // webView 尚未初始化时视为不可后退
        val view: WebView? = try {
            activity.webView
        } catch (e: UninitializedPropertyAccessException) {
            null
        }
        if (view != null && view.canGoBack()) {
            activity.webView.goBack()
        } else {
            // Disabled first, otherwise the dispatcher would route this press straight back to
            // this callback.
            isEnabled = false
            activity.onBackPressedDispatcher.onBackPressed()
        }
    }
}
