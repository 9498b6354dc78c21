/*
 * Acts purely as a redirect to WebViewActivity, passing a converted title, a remote page URL and a
 * local asset fallback path.
 */
package com.renvoro.timer.ui

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.renvoro.timer.ui.webview.WebViewActivity
import com.renvoro.timer.util.ChineseScriptUtil

/**
 * 用户保障页面
 * 直接跳转到WebViewActivity显示
 */
class UserGuaranteeActivity : AppCompatActivity() {
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 直接跳转到WebViewActivity
        val intent = Intent(this, WebViewActivity::class.java).apply {
            putExtra("title", ChineseScriptUtil.convertText(this@UserGuaranteeActivity, "用户保障"))
            putExtra("url", "https://www.stopwatch-app.example/app/stopwatch/php-api/user_guarantee.html")
            putExtra("fallbackAssetPath", "user_guarantee.html")
        }
        startActivity(intent)
        // Finishing right after startActivity keeps this layout-less activity off the back stack,
        // so Back from the page skips it.
        finish()
    }
    
}
