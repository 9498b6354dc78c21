package com.renvoro.timer.ui.common

import android.content.Context
import android.content.Intent
import android.graphics.drawable.AnimatedImageDrawable
import android.net.Uri
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentActivity
import com.google.android.material.button.MaterialButton
import com.renvoro.timer.R
import com.renvoro.timer.ui.AboutActivity
import com.renvoro.timer.ui.dialog.VideoDialog
import com.renvoro.timer.ui.webview.WebViewActivity
import com.renvoro.timer.utils.ActivationTransferDialog
import com.renvoro.timer.utils.LogUtils
import com.renvoro.timer.utils.PaymentManager

class OtherSettingsComponent @JvmOverloads constructor(
    context: Context,
    private val attrs: AttributeSet? = null
) : ConstraintLayout(context, attrs) {

    private lateinit var feedbackIcon: ImageView
    private lateinit var feedbackItem: LinearLayout
    
    private lateinit var appInfoItem: LinearLayout
    private lateinit var tvDeviceId: TextView
    private lateinit var tvOrderNo: TextView
    
    private lateinit var llBindEmail: LinearLayout
    private lateinit var tvBindEmail: TextView
    private lateinit var tvActivationTransferMore: TextView
    
    private lateinit var btnPlayVideo: TextView
    
    private lateinit var aboutItem: LinearLayout
    
    private lateinit var tvWebsiteSettings: TextView
    private lateinit var btnBuyFullVersion: MaterialButton
    
    // 复制按钮
    private lateinit var btnCopyAppInfo: ImageView

    // 隐私条款/收集清单/共享清单/用户协议入口
    private lateinit var privacyItem: LinearLayout
    private lateinit var infoCollectionItem: LinearLayout
    private lateinit var infoSharingItem: LinearLayout
    private lateinit var userAgreementItem: LinearLayout

    private var paymentManager: PaymentManager? = null

    companion object {
        // 保留首尾分段，中间部分打码
        private fun maskCore(raw: String): String {
            // Blank input is returned as is rather than masked.
            if (raw.isBlank()) {
                return raw
            }
            val firstDash = raw.indexOf('-')
            val lastDash = raw.lastIndexOf('-')
            // Needs at least two dashes. A value with one dash or none is returned unchanged,
            // unmasked.
            if (firstDash >= 0 && firstDash < lastDash) {
                // Keeps the first segment through its dash and the last dash onward, and replaces
                // only the middle with six asterisks. For example, "ab-cd-ef" becomes
                // "ab-******-ef" and "ab-cd-ef-gh" becomes "ab-******-gh".
                return raw.substring(0, firstDash + 1) + "******" + raw.substring(lastDash)
            }
            return raw
        }
    }

    private fun setupClickListeners() {
        // 反馈按钮点击事件
        feedbackItem.setOnClickListener { toggleFeedback() }
        
        // 尝试启动反馈图标动画（若原生 ANIMATED_WEBP 支持）
        tryStartFeedbackIconAnimation()
        
        // 应用信息折叠功能
        appInfoItem.setOnClickListener { toggleAppInfo() }

        // 复制应用信息功能
        btnCopyAppInfo.setOnClickListener { copyAppInfoToClipboard() }
        
        // 设备ID点击复制
        tvDeviceId.setOnClickListener { copyDeviceIdToClipboard() }

        // 订单编号点击复制
        tvOrderNo.setOnClickListener { copyOrderNoToClipboard() }

        // 绑定邮箱点击事件（避免重复注册，先检测已绑定邮箱）
        val bindEmailClick = View.OnClickListener {
            try {
                val sp = context.getSharedPreferences("email_registration", Context.MODE_PRIVATE)
                val hasEmail = sp.getBoolean("email_registered", false)
                val savedEmail = sp.getString("registered_email", "") ?: ""
                // Both the flag and a non-empty saved email are required. A flag left true with an
                // empty email still goes to registration.
                if (hasEmail && savedEmail.isNotEmpty()) {
                    // 已绑定邮箱 -> 打开UUID列表
                    openUUIDListDialog()
                } else {
                    // 未绑定 -> 打开邮箱注册
                    openEmailRegisterDialog()
                }
            } catch (e: Exception) {
                // 异常时作为兜底进入邮箱注册
                openEmailRegisterDialog()
            }
        }
        // The row and its text share one listener so both routes behave identically.
        llBindEmail.setOnClickListener(bindEmailClick)
        tvBindEmail.setOnClickListener(bindEmailClick)

        // 激活转移（更多）点击事件
        tvActivationTransferMore.setOnClickListener {
            try {
                // When no manager has been assigned, the shared instance is used.
                val pm = paymentManager ?: PaymentManager.getInstance(context)
                // On completion the host is finished only when the context is a FragmentActivity.
                // Otherwise nothing closes.
                val dialog = ActivationTransferDialog(context, pm) {
                    try {
                        (context as? FragmentActivity)?.finish()
                    } catch (e: Exception) {
                    }
                }
                dialog.show()
            } catch (e: Exception) {
                android.widget.Toast.makeText(context, cs("无法打开激活转移"), android.widget.Toast.LENGTH_SHORT).show()
            }
        }

        // 用户服务/隐私条款入口
        privacyItem.setOnClickListener {
            openWebPageWithFallback(
                "隐私条款",
                "https://www.timer-app.example/app/timer/php-api/privacy_policy.html",
                "privacy_policy.html"
            )
        }
        infoCollectionItem.setOnClickListener {
            openWebPageWithFallback(
                "个人信息收集清单",
                "https://www.timer-app.example/app/timer/php-api/info_collection.html",
                "info_collection.html"
            )
        }
        infoSharingItem.setOnClickListener {
            openWebPageWithFallback(
                "第三方信息共享清单",
                "https://www.timer-app.example/app/timer/php-api/info_sharing.html",
                "info_sharing.html"
            )
        }
        userAgreementItem.setOnClickListener {
            openWebPageWithFallback(
                "用户服务协议",
                "https://www.timer-app.example/app/timer/php-api/user_agreement.html",
                "user_agreement.html"
            )
        }


        
        // 播放视频点击事件
        btnPlayVideo.setOnClickListener { 
            try {
                val pm = paymentManager ?: PaymentManager.getInstance(context)
                // The payment process is marked active before the dialog opens and cleared only in
                // the dismiss listener, so the flag stays set for as long as the video dialog is
                // showing.
                pm.setPaymentProcessActive(true)
                // Prefers the activity behind the context as the dialog host and falls back to the
                // plain context.
                val host = getActivity(context) ?: context
                val dlg = VideoDialog(host)
                dlg.setOnDismissListener { 
                    try { pm.setPaymentProcessActive(false) } catch (_: Exception) {}
                }
                dlg.show()
            } catch (e: Exception) {
                android.widget.Toast.makeText(context, cs("无法播放视频"), android.widget.Toast.LENGTH_SHORT).show()
            }
        }
        
        // 关于折叠项点击事件
        aboutItem.setOnClickListener { toggleAbout() }
        
        // 打赏列表点击事件
        val sponsorItem = findViewById<android.widget.LinearLayout>(R.id.sponsor_item)
        sponsorItem?.setOnClickListener { showSponsorDialog() }
        // Visibility is refreshed only when the sponsor row exists in this layout.
        sponsorItem?.let { updateSponsorItemVisibility() }
        
        // 关于页面点击事件
        val aboutRenvoroItem = findViewById<android.widget.LinearLayout>(R.id.about_renvoro_item)
        aboutRenvoroItem?.setOnClickListener { 
            val intent = Intent(context, AboutActivity::class.java)
            context.startActivity(intent)
        }
        
        // 网站设置点击事件 - 打开官网
        tvWebsiteSettings.setOnClickListener {
            try {
                // 尝试打开HTTPS链接
                val httpsIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.timer-app.example"))
                context.startActivity(httpsIntent)
            } catch (e: Exception) {
                try {
                    // 如果HTTPS失败，尝试HTTP链接
                    val httpIntent = Intent(Intent.ACTION_VIEW, Uri.parse("http://www.timer-app.example"))
                    context.startActivity(httpIntent)
                } catch (e2: Exception) {
                    // 如果都失败了，显示错误提示
                    android.widget.Toast.makeText(context, cs("无法打开网站，请稍后重试"), android.widget.Toast.LENGTH_SHORT).show()
                    // Only the second failure is logged; the HTTPS error is dropped.
                    LogUtils.e("OtherSettingsComponent", "打开网站失败: ${e2.message}")
                }
            }
        }
        
        // 购买完整功能点击事件
        btnBuyFullVersion.setOnClickListener {
            showPaymentDialog()
        }
    }

    // 打开Web页面（优先远程，异常回退到assets）
    private fun openWebPageWithFallback(title: String, url: String, fallbackAssetPath: String) {
        try {
            // The extras are plain string keys and must match the names the receiving activity
            // reads.
            val intent = Intent(context, WebViewActivity::class.java).apply {
                putExtra("title", title)
                putExtra("url", url)
                putExtra("fallbackAssetPath", fallbackAssetPath)
            }
            context.startActivity(intent)
        } catch (e: Exception) {
            // 打开失败时显示错误提示
            android.widget.Toast.makeText(context, cs("无法打开页面，请稍后重试"), android.widget.Toast.LENGTH_SHORT).show()
            LogUtils.e("OtherSettingsComponent", "打开页面失败: $url", e)
        }
    }

    /**
     * 尝试在原生 ANIMATED_WEBP 情况下启动动画
     */
    private fun tryStartFeedbackIconAnimation() {
        try {
            // AnimatedImageDrawable exists only from API 28 (P). On older versions, or with a
            // non-animated drawable, the icon stays static.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val d = feedbackIcon.drawable
                if (d is AnimatedImageDrawable) {
                    d.start()
                }
            }
        } catch (_: Exception) { /* 忽略动画异常 */ }
    }
}
