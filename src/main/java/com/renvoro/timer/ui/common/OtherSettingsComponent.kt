package com.renvoro.timer.ui.common

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.AnimatedImageDrawable
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.view.ContextThemeWrapper
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import com.google.android.material.button.MaterialButton
import com.renvoro.timer.R
import com.renvoro.timer.data.FeedbackRepository
import com.renvoro.timer.ui.AboutActivity
import com.renvoro.timer.ui.dialog.UUIDListDialog
import com.renvoro.timer.ui.dialog.VideoDialog
import com.renvoro.timer.ui.webview.WebViewActivity
import com.renvoro.timer.util.ChineseScriptUtil
import com.renvoro.timer.utils.ActivationTransferDialog
import com.renvoro.timer.utils.AdminRoleManager
import com.renvoro.timer.utils.ApiConfig
import com.renvoro.timer.utils.AppUpdateChecker
import com.renvoro.timer.utils.DeviceBindApi
import com.renvoro.timer.utils.DeviceInfoManager
import com.renvoro.timer.utils.EmailRegisterDialog
import com.renvoro.timer.utils.EmailRegistrationCallback
import com.renvoro.timer.utils.LogUtils
import com.renvoro.timer.utils.NetworkHelper
import com.renvoro.timer.utils.PaymentDialog
import com.renvoro.timer.utils.PaymentManager
import com.renvoro.timer.utils.PersonalInfoNetworkGuard
import com.renvoro.timer.utils.SponsorDialog
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 其他设置和信息组件
 * 
 * 管理其他设置和信息的UI和逻辑，包括：
 * - 完整版激活按钮
 * - 设备号、订单号的显示、隐藏与复制
 *
 * Every lateinit view must be bound before initializeAppInfo runs. The outer catch block writes to
 * those same views, so an unbound view would throw again from inside the catch.
 */
class OtherSettingsComponent @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    companion object {
        private const val MASK = "******"
        /**
         * These flags live in the companion object, so they are shared by every instance and last
         * for the whole process. They reset only when the process restarts.
         */
        private var hasLoadedPaymentInfoThisSession = false
        private var hasSyncedThisSession = false

        // 保留第一个“-”之前和最后一个“-”之后的部分，中间用掩码替换
        private fun maskCore(raw: String): String {
            // Blank input comes back as is. With no dash, or only one dash (first and last index
            // equal), nothing is masked and the raw value is returned.
            if (raw.isBlank()) return raw
            val firstDash = raw.indexOf('-')
            val lastDash = raw.lastIndexOf('-')
            if (firstDash >= 0 && firstDash < lastDash) {
                // Both outer dashes are kept. For example, "AB-12-34-CD" becomes "AB-******-CD",
                // and "AB-12-CD" becomes "AB-******-CD".
                return raw.substring(0, firstDash + 1) + MASK + raw.substring(lastDash)
            }
            return raw
        }
    }

    // 反馈相关
    private lateinit var feedbackItem: LinearLayout
    private lateinit var feedbackIcon: ImageView
    private lateinit var feedbackArrow: ImageView
    private lateinit var feedbackContainer: FrameLayout
    
    // 关于应用相关
    private lateinit var appInfoItem: LinearLayout
    private lateinit var appInfoArrow: ImageView
    private lateinit var appInfoContainer: LinearLayout
    
    // 应用信息视图
    private lateinit var tvDeviceIdLabel: TextView
    private lateinit var tvDeviceId: TextView
    internal lateinit var tvBindDeviceId: TextView
    private lateinit var llBindEmail: LinearLayout
    private lateinit var tvBindEmail: TextView
    private lateinit var tvFirstInstallTime: TextView
    private lateinit var tvActivationTransferTip: TextView
    private lateinit var tvUsageCount: TextView
    private lateinit var tvUsageTime: TextView
    private lateinit var tvActivationStatus: TextView
    private lateinit var tvActivationTransferMore: TextView
    internal lateinit var tvActivationMethod: TextView
    internal lateinit var tvActivationTime: TextView
    private lateinit var tvOrderNo: TextView
    private lateinit var tvActivationNote: TextView
    private lateinit var btnCopyAppInfo: ImageView
    private lateinit var btnToggleDeviceId: ImageView
    private lateinit var btnToggleOrderNo: ImageView
    private lateinit var btnPlayVideo: TextView
    private var playVideoAnimatedBorder: AnimatedBorderDrawable? = null
    private lateinit var btnBuyFullVersion: MaterialButton
    private var buyButtonGradientAnimator: ValueAnimator? = null
    // 激活状态“更多”按钮的动画引用（透明度/缩放）
    private var activationMoreBadgeAlphaAnimator: ObjectAnimator? = null
    private var activationMoreBadgeScaleXAnimator: ObjectAnimator? = null
    private var activationMoreBadgeScaleYAnimator: ObjectAnimator? = null

    // 设备ID/订单号显示控制
    private var rawDeviceId: String = ""
    /**
     * Empty means no raw value is stored, and the copy falls back to the view text.
     */
    private var rawOrderId: String = ""
    /**
     * Device ID and order number start out masked.
     */
    private var deviceMasked = true
    private var orderMasked = true
    
    // 隐私与使用
    private lateinit var privacyItem: LinearLayout
    private lateinit var infoCollectionItem: LinearLayout
    private lateinit var infoSharingItem: LinearLayout
    private lateinit var userAgreementItem: LinearLayout
    
    // 关于我们
    private lateinit var aboutItem: LinearLayout
    private lateinit var aboutArrow: ImageView
    private lateinit var aboutContainer: LinearLayout
    
    // 网站设置
    private lateinit var tvWebsiteSettings: TextView
    
    // 展开状态
    private var isFeedbackExpanded = false
    /**
     * Expanded by default, so the updater is expected to run as soon as the view is shown.
     */
    private var isAppInfoExpanded = true
    private var isAboutExpanded = false
    
    // 用户反馈组件
    private var feedbackComponent: FeedbackComponent? = null

    // 设备信息管理器
    private var deviceInfoManager: DeviceInfoManager? = null
    
    // 支付管理器
    private var paymentManager: PaymentManager? = null
    
    // 反馈仓库
    private var feedbackRepository: FeedbackRepository? = null
    
    // 用于使用时长实时更新的Handler和Runnable
    private val handler = Handler(Looper.getMainLooper())
    private var usageTimeUpdateRunnable: Runnable? = null
    // 更新间隔：1秒
    private val USAGE_TIME_UPDATE_INTERVAL = 1000L
    
    // 支付状态广播接收器
    private var paymentStatusReceiver: BroadcastReceiver? = null
    
    // 繁体支持：统一转换与应用
    private fun cs(text: String): String {
        return ChineseScriptUtil.convertText(context, text)
    }
    private fun applyScript() {
        // If conversion fails, the text stays in its original script and construction carries on.
        try { ChineseScriptUtil.applySavedStyleToVisibleText(this, context) } catch (_: Exception) {}
    }

    /**
     * The layout must be inflated before initViews(), because every findViewById() there needs it.
     * Script conversion runs last, so the view tree is complete when it is applied.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.layout_renvoro_card, this, true)
        initViews()
        setupClickListeners()
        applyScript()
        post(AppInfoInitializer(this))
    }

    /**
     * 根据 SharedPreferences 中的配置，控制各卡片可见性
     */
    fun applyComponentVisibilityFromPrefs() {
        try {
            val prefs = context.getSharedPreferences("ComponentVisibilityPrefs", Context.MODE_PRIVATE)
            val showAppInfo = prefs.getBoolean("show_app_info_card", true)
            val showNotice = prefs.getBoolean("show_software_notice_info", true)

            // 使用 PaymentManager 判断临时激活状态
            val pm = com.renvoro.timer.utils.PaymentManager.getInstance(context)
            // If the temporary activation check throws, this stays false, so the app info card is
            // shown.
            var isTempActivated = false
            try {
                isTempActivated = pm.isTemporaryActivated()
            } catch (_: Exception) {}

            // 应用信息容器: 临时激活时隐藏
            try {
                // The card shows only when the preference allows it and the app is not temporarily
                // activated. When shown, the body follows the current expanded flag.
                if (showAppInfo && !isTempActivated) {
                    appInfoItem.visibility = View.VISIBLE
                    appInfoContainer.visibility = if (isAppInfoExpanded) View.VISIBLE else View.GONE
                } else {
                    appInfoItem.visibility = View.GONE
                    appInfoContainer.visibility = View.GONE
                }
            } catch (_: Exception) {}

            // “观看视频”按钮：当前固定隐藏
            try { btnPlayVideo.visibility = View.GONE } catch (_: Exception) {}
        } catch (_: Exception) { }
    }
    
    /**
     * 初始化视图
     */
    private fun initViews() {
        // 反馈相关
        feedbackItem = findViewById(R.id.feedback_item)
        feedbackIcon = findViewById(R.id.feedback_icon)
        feedbackArrow = findViewById(R.id.feedback_arrow)
        feedbackContainer = findViewById(R.id.feedback_container)
        
        // 关于应用相关
        appInfoItem = findViewById(R.id.app_info_item)
        appInfoArrow = findViewById(R.id.app_info_arrow)
        appInfoContainer = findViewById(R.id.app_info_container)
        // This starting state must match isAppInfoExpanded = true. The 180° arrow marks the
        // expanded state.
        appInfoContainer.visibility = View.VISIBLE
        appInfoArrow.rotation = 180f
        
        // 应用信息视图
        tvDeviceIdLabel = findViewById(R.id.tv_device_id_label)
        tvDeviceId = findViewById(R.id.tv_device_id)
        tvBindDeviceId = findViewById(R.id.tv_bind_device_id)
        llBindEmail = findViewById(R.id.ll_bind_email)
        tvBindEmail = findViewById(R.id.tv_bind_email)
        tvFirstInstallTime = findViewById(R.id.tv_first_install_time)
        tvActivationTransferTip = findViewById(R.id.tv_activation_transfer_tip)
        tvUsageCount = findViewById(R.id.tv_usage_count)
        tvUsageTime = findViewById(R.id.tv_usage_time)
        tvActivationStatus = findViewById(R.id.tv_activation_status)
        tvActivationTransferMore = findViewById(R.id.tv_activation_transfer_more)
        tvActivationMethod = findViewById(R.id.tv_activation_method)
        tvActivationTime = findViewById(R.id.tv_activation_time)
        tvOrderNo = findViewById(R.id.tv_order_no)
        tvActivationNote = findViewById(R.id.tv_activation_note)
        btnCopyAppInfo = findViewById(R.id.btn_copy_app_info)
        btnToggleDeviceId = findViewById(R.id.btn_toggle_device_id)
        btnToggleOrderNo = findViewById(R.id.btn_toggle_order_no)

        // 绑定切换事件
        btnToggleDeviceId.setOnClickListener { toggleDeviceIdVisibility() }
        btnToggleOrderNo.setOnClickListener { toggleOrderNoVisibility() }
        
        // 隐私与使用
        privacyItem = findViewById(R.id.privacy_item)
        infoCollectionItem = findViewById(R.id.info_collection_item)
        infoSharingItem = findViewById(R.id.info_sharing_item)
        userAgreementItem = findViewById(R.id.user_agreement_item)
        
        // 关于我们
        aboutItem = findViewById(R.id.about_item)
        aboutArrow = findViewById(R.id.about_arrow)
        aboutContainer = findViewById(R.id.about_container)
        
        // 网站设置
        tvWebsiteSettings = findViewById(R.id.tv_website_settings)
        // 观看视频按钮（动画边框）
        btnPlayVideo = findViewById(R.id.btn_play_video)
        try {
            // Converts dp to px. At density 3 the stroke is 3px and the corner radius is 9px.
            val dm = resources.displayMetrics.density
            val border = AnimatedBorderDrawable(
                strokeWidthPx = 1f * dm, // 1dp 细线
                cornerRadiusPx = 3f * dm,
                colors = intArrayOf(
                    Color.parseColor("#FF9800"),
                    Color.parseColor("#FFEB3B"),
                    Color.parseColor("#9C27B0")
                ),
                animationDurationMs = 3000L
            )
            btnPlayVideo.foreground = border
            border.start()
            // The border is stored only after start() succeeds. If anything above throws, the
            // field stays null and the button keeps no border.
            playVideoAnimatedBorder = border
        } catch (_: Exception) { }
        // OR-ing in the flag adds the underline without clearing any existing paint flags.
        tvWebsiteSettings.paintFlags = tvWebsiteSettings.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        
        // 创建并添加一键购买完整版按钮
        createBuyFullVersionButton()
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

    private fun createBuyFullVersionButton() {
        // 尝试复用外部已有资源风格，这里直接生成一个 MaterialButton 并复用渐变动画
        val density = resources.displayMetrics.density
        val wrapper = ContextThemeWrapper(context, com.renvoro.timer.R.style.ThemeOverlay_RenvoRoTimer_AppInfoCtaMaterialButton)
        btnBuyFullVersion = MaterialButton(wrapper).apply {
            id = View.generateViewId()
            text = "激活软件"
            isAllCaps = false
            setTextColor(ContextCompat.getColor(context, android.R.color.black))
            setBackgroundResource(com.renvoro.timer.R.drawable.button_primary_background)
            cornerRadius = (16 * density).toInt()
            setIconResource(com.renvoro.timer.R.drawable.ic_shopping_cart)
            iconTint = ColorStateList.valueOf(Color.BLACK)
            iconSize = (20 * density).toInt()
            iconPadding = (10 * density).toInt()
            iconGravity = MaterialButton.ICON_GRAVITY_TEXT_START
            
            // 设置布局参数
            val marginVertical = resources.getDimensionPixelSize(com.renvoro.timer.R.dimen.app_info_cta_button_margin_vertical)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(0, marginVertical, 0, marginVertical)
            }
            
            // 设置内边距
            val paddingH = resources.getDimensionPixelSize(com.renvoro.timer.R.dimen.app_info_cta_button_padding_horizontal)
            val paddingV = resources.getDimensionPixelSize(com.renvoro.timer.R.dimen.app_info_cta_button_padding_vertical)
            setPadding(paddingH, paddingV, paddingH, paddingV)
            
            visibility = View.GONE
        }

        // 将按钮放置在 tvFirstInstallTime 下方
        val index = appInfoContainer.indexOfChild(tvFirstInstallTime)
        // Puts the button right after tvFirstInstallTime. If that view is not a child of the
        // container, the button is appended at the end.
        val insertAt = if (index >= 0) index + 1 else appInfoContainer.childCount
        appInfoContainer.addView(btnBuyFullVersion, insertAt)

        try {
            val animated = AnimatedHorizontalGradientDrawable.forAppInfoCtaGradient(resources)
            btnBuyFullVersion.apply {
                try {
                    // Clears the Material tint so it does not color over the animated gradient. A
                    // failure here is ignored, and the gradient is still applied.
                    backgroundTintList = null
                    backgroundTintMode = null
                } catch (_: Exception) { }
                // Replaces the background resource set when the button was built. If creating the
                // gradient throws, that resource stays and no animation starts.
                background = animated
            }

            // Cancels any earlier animator first, so calling this again never leaves an extra
            // infinite animator running.
            buyButtonGradientAnimator?.cancel()
            buyButtonGradientAnimator = android.animation.ValueAnimator.ofFloat(0f, 1f).apply {
                duration = 5000L
                repeatCount = android.animation.ValueAnimator.INFINITE
                repeatMode = android.animation.ValueAnimator.RESTART
                interpolator = LinearInterpolator()
                addUpdateListener { anim ->
                    val width = btnBuyFullVersion.width.toFloat()
                    // Width is 0 before layout, so frames are skipped until the button is
                    // measured.
                    if (width > 0f) {
                        val value = anim.animatedValue as Float
                        // The shift runs from 0 to the full width every 5 seconds. For example,
                        // width 300 at value 0.5 gives 150 px.
                        val dx = width * value
                        animated.setTranslateX(dx)
                    }
                }
            }
            buyButtonGradientAnimator?.start()
        } catch (_: Exception) { }
    }

    /** 供外部更新订单号显示，兼容占位文案 */
    fun updateOrderNoDisplay(rawOrder: String) {
        val cleaned = rawOrder.trim()
        // These placeholder texts, and blank input, count as having no order number.
        val placeholder = cleaned == "无" || cleaned == "加载中..." || cleaned == "加载失败" || cleaned == "未知" || cleaned.isEmpty()
        if (placeholder) {
            // Clearing the raw value makes toggle and copy do nothing for a placeholder.
            rawOrderId = ""
            // Resets masking so the next real order number starts hidden.
            orderMasked = true
            btnToggleOrderNo.visibility = View.GONE
            ChineseScriptUtil.setStyledText(tvOrderNo, context, "订单号: $cleaned")
        } else {
            rawOrderId = cleaned
            // A real value keeps the current masked state rather than resetting it.
            renderOrderNo()
        }
    }

    private fun renderDeviceId() {
        val hasRaw = rawDeviceId.isNotBlank()
        if (hasRaw) {
            tvDeviceId.text = if (deviceMasked) maskCore(rawDeviceId) else rawDeviceId
            btnToggleDeviceId.visibility = View.VISIBLE
            // The open-eye icon is shown while the value is masked.
            val iconRes = if (deviceMasked) com.renvoro.timer.R.drawable.ic_eye_open else com.renvoro.timer.R.drawable.ic_eye_closed
            btnToggleDeviceId.setImageResource(iconRes)
        } else {
            btnToggleDeviceId.visibility = View.GONE
        }
    }

    private fun renderOrderNo() {
        val hasRaw = rawOrderId.isNotBlank()
        if (hasRaw) {
            val content = if (orderMasked) maskCore(rawOrderId) else rawOrderId
            ChineseScriptUtil.setStyledText(tvOrderNo, context, "订单号: $content")
            btnToggleOrderNo.visibility = View.VISIBLE
            val iconRes = if (orderMasked) com.renvoro.timer.R.drawable.ic_eye_open else com.renvoro.timer.R.drawable.ic_eye_closed
            btnToggleOrderNo.setImageResource(iconRes)
        } else {
            // 无订单号可切换
            btnToggleOrderNo.visibility = View.GONE
            // A blank order number always shows the loading text, whatever the input was.
            ChineseScriptUtil.setStyledText(tvOrderNo, context, "订单号: 加载中...")
        }
    }

    private fun toggleDeviceIdVisibility() {
        // 无设备号可切换
        if (rawDeviceId.isBlank()) return
        deviceMasked = !deviceMasked
        renderDeviceId()
    }

    private fun toggleOrderNoVisibility() {
        // 无订单号可切换
        if (rawOrderId.isBlank()) return
        orderMasked = !orderMasked
        renderOrderNo()
    }

    private fun copyDeviceIdToClipboard() {
        try {
            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // If no raw device ID is stored, the displayed text is copied instead.
            val toCopy = if (rawDeviceId.isNotBlank()) rawDeviceId else tvDeviceId.text.toString().trim()
            val clip = android.content.ClipData.newPlainText(cs("本机设备号"), toCopy)
            clipboard.setPrimaryClip(clip)
            Toast.makeText(context, cs("本机设备号已复制到剪贴板"), Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            LogUtils.e("OtherSettingsComponent", "复制设备号失败", e)
            Toast.makeText(context, cs("复制失败，请重试"), Toast.LENGTH_SHORT).show()
        }
    }

    private fun copyOrderNoToClipboard() {
        try {
            // 兼容占位文案，直接读取原始值，不从UI文本解析
            val raw = rawOrderId
            // A blank order number shows a toast and leaves the clipboard unchanged.
            if (raw.isBlank()) {
                Toast.makeText(context, cs("暂无可用订单号"), Toast.LENGTH_SHORT).show()
                return
            }
            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = android.content.ClipData.newPlainText(cs("订单号"), raw)
            clipboard.setPrimaryClip(clip)
            Toast.makeText(context, cs("订单号已复制到剪贴板"), Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            LogUtils.e("OtherSettingsComponent", "复制订单号失败", e)
            Toast.makeText(context, cs("复制失败，请重试"), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * 复制应用信息到剪贴板
     */
    private fun copyAppInfoToClipboard() {
        try {
            // A failed cast or service lookup throws here and is handled by the catch below.
            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            
            // 构建完整的应用信息文本
            // 从TextView中提取值（去掉前缀标签）
            val sb = StringBuilder()
            
            // 应用信息
            sb.append("===== 应用信息 =====\n\n")
            
            // 本机设备号 - 优先使用原始设备号
            val deviceIdValue = rawDeviceId.ifBlank {
                // A blank rawDeviceId falls back to the displayed text, which carries no label to
                // strip.
                tvDeviceId.text.toString().trim()
            }
            sb.append("本机设备号: $deviceIdValue\n")
            
            // 受邀人设备号 - 从TextView中提取值（去掉前缀标签）
            val bindDeviceIdValue = tvBindDeviceId.text.toString()
                .replace("受邀人设备号: \n", "")
                .replace("受邀人设备号: ", "")
                .trim()
            // Both label forms are removed because the bound-ID display puts a line break after
            // the label. trim clears any leftover newline.
            sb.append("受邀人设备号: $bindDeviceIdValue\n")
            
            // 绑定邮箱 - 从TextView中提取值（去掉前缀标签）
            val bindEmailValue = tvBindEmail.text.toString()
                .replace("绑定邮箱: ", "")
                .trim()
            sb.append("绑定邮箱: $bindEmailValue\n")
            
            // 软件打开次数 - 从TextView中提取值（去掉前缀标签）
            val usageCountValue = tvUsageCount.text.toString()
                .replace("软件打开次数: ", "")
                .trim()
            sb.append("软件打开次数: $usageCountValue\n")
            
            // 自动报时次数 - 从TextView中提取值（去掉前缀标签）
            val usageTimeValue = tvUsageTime.text.toString()
                .replace("自动报时次数: ", "")
                .trim()
            sb.append("自动报时次数: $usageTimeValue\n")
            
            // 激活状态 - 从TextView中提取值（去掉前缀标签）
            val activationStatusValue = tvActivationStatus.text.toString()
                .replace("激活状态: ", "")
                .trim()
            sb.append("激活状态: $activationStatusValue\n")

            // 其他激活信息（仅在可见时复制）
            if (tvActivationMethod.visibility == View.VISIBLE) {
                val activationMethodValue = tvActivationMethod.text.toString()
                    .replace("激活方式: ", "")
                    .trim()
                sb.append("激活方式: $activationMethodValue\n")
            }
            if (tvActivationTime.visibility == View.VISIBLE) {
                val activationTimeValue = tvActivationTime.text.toString()
                    .replace("激活时间: ", "")
                    .trim()
                sb.append("激活时间: $activationTimeValue\n")
            }
            if (tvOrderNo.visibility == View.VISIBLE) {
                // 如果存在原始订单号，使用原始值
                val orderNoValue = if (rawOrderId.isNotBlank()) {
                    // A non-blank rawOrderId is used over the displayed order number. The view
                    // text is only a fallback.
                    rawOrderId
                } else {
                    // 从TextView中提取值（去掉前缀标签和可能的空格）
                    tvOrderNo.text.toString()
                        .replace("订单号: ", "")
                        .trim()
                }
                sb.append("订单号: $orderNoValue\n")
            }
            if (tvActivationNote.visibility == View.VISIBLE) {
                val activationNoteValue = tvActivationNote.text.toString()
                    .replace("备注: ", "")
                    .trim()
                sb.append("备注: $activationNoteValue\n")
            }
            
            // 首次安装时间 - 从TextView中提取值（去掉前缀标签）
            val firstInstallTimeValue = tvFirstInstallTime.text.toString()
                .replace("首次安装时间: ", "")
                .trim()
            sb.append("首次安装时间: $firstInstallTimeValue\n")

            // 如果已经激活，追加温馨提示
            if (activationStatusValue.contains("已激活")) {
                // The tip is appended only when the status text contains "已激活". Any status wording
                // that includes it, however worded, triggers the tip.
                sb.append("\n")
                sb.append(cs("温馨提示:请务必保存好本机设备号和订单号,以便更换手机后可以免费进行激活转移."))
                sb.append("\n")
            }
            
            // 创建ClipData并复制
            val clipData = ClipData.newPlainText(cs("应用信息"), cs(sb.toString()))
            clipboard.setPrimaryClip(clipData)
            
            // 显示成功提示
            Toast.makeText(context, cs("应用信息已复制到剪贴板"), Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            // Any failure while reading views or setting the clip ends here. Nothing is copied and
            // the user is asked to retry.
            LogUtils.e("OtherSettingsComponent", "复制应用信息失败", e)
            Toast.makeText(context, cs("复制失败，请重试"), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * 更新绑定设备号显示（公开方法，供外部调用）
     */
    fun updateBindDeviceDisplay() {
        try {
            val prefs = context.getSharedPreferences("device_bind_prefs", Context.MODE_PRIVATE)
            val hasBindDevice = prefs.getBoolean("has_bind_device", false)
            val bindDeviceId = prefs.getString("bind_device_id", "") ?: ""
            
            // Both the flag and a non-empty ID are required. A true flag with an empty ID still
            // shows "无".
            if (hasBindDevice && bindDeviceId.isNotEmpty()) {
                // 使用金色显示绑定设备号
                val deviceIdText = createGoldenDeviceIdText("受邀人设备号: \n", bindDeviceId)
                tvBindDeviceId.text = deviceIdText
            } else {
                ChineseScriptUtil.setStyledText(tvBindDeviceId, context, "受邀人设备号: 无")
            }
        } catch (e: Exception) {
            // Errors reading prefs show the same "无" text as having no binding.
            ChineseScriptUtil.setStyledText(tvBindDeviceId, context, "受邀人设备号: 无")
        }
    }

    fun initializeFeedbackComponent(repository: FeedbackRepository, coroutineScope: CoroutineScope) {
        feedbackRepository = repository
        // The child component is created and added to the container only once. Later calls replace
        // feedbackRepository, but the component keeps the repository and scope from the first
        // call.
        if (feedbackComponent == null) {
            feedbackComponent = FeedbackComponent(context).also { component ->
                feedbackContainer.addView(component)
                component.initialize(repository, coroutineScope)
            }
        }
    }

    /**
     * forceRefreshPayment only reaches loadPaymentInfoAsync, which is called only for a paid
     * activation that is neither sponsor nor special-group. Every other state ignores it.
     */
    fun initializeAppInfo(forceRefreshPayment: Boolean = false) {
        try {
            // 初始化管理器
            deviceInfoManager = DeviceInfoManager(context)
            paymentManager = PaymentManager.getInstance(context)

            // 获取设备信息
            val deviceId = deviceInfoManager?.getDeviceId() ?: "未知"
            
            // 更新设备号标签
            ChineseScriptUtil.setStyledText(tvDeviceIdLabel, context, "本机设备号:")
            // 获取到有效设备号时，记住并显示；否则使用占位文本
            val validDeviceId = deviceId.takeIf { it.isNotBlank() && it != "未知" }
            // rawDeviceId is empty whenever no usable id exists. The "未知" placeholder and blank
            // ids both count as unusable.
            rawDeviceId = validDeviceId ?: ""
            if (validDeviceId != null) {
                renderDeviceId()
            } else {
                // Without a real id there is nothing to mask or reveal, so the toggle is hidden
                // and the placeholder text is shown directly.
                btnToggleDeviceId.visibility = View.GONE
                tvDeviceId.text = deviceId
            }
            
            // 加载引导绑定信息（本机作为受邀人）
            val bindPrefs = context.getSharedPreferences("device_bind_prefs", Context.MODE_PRIVATE)
            val inviterDeviceId = bindPrefs.getBoolean("has_bind_device", false) to bindPrefs.getString("bind_device_id", "")
            // Both the bound flag and a non-empty stored id are required. A flag left true with an
            // empty id still shows "无".
            if (inviterDeviceId.first && !inviterDeviceId.second.isNullOrEmpty()) {
                val prefix = "受邀人设备号: \n"
                tvBindDeviceId.text = createGoldenDeviceIdText(prefix, inviterDeviceId.second!!)
            } else {
                ChineseScriptUtil.setStyledText(tvBindDeviceId, context, "受邀人设备号: 无")
            }
            
            // 加载引导用户信息（本机作为邀请人）
            updateBindEmailDisplay()
            
            // 加载首次安装时间（优先使用服务器创建日期，其次缓存，最后回退到系统记录的首次安装时间）
            runCatching {
                val paymentPrefs = (paymentManager ?: PaymentManager.getInstance(context)).getSharedPreferences()
                // getLong throws ClassCastException if this key was stored with another type.
                // Falling back to 0 treats that case as "no server time", so the cached string and
                // then PackageManager are tried next.
                val serverCreateMs = try { paymentPrefs.getLong("server_create_time_ms", 0L) } catch (_: Exception) { 0L }
                val firstInstallTime = paymentPrefs.getString("first_install_time", null)
                // Precedence is server creation time, then the cached install string, then
                // PackageManager's firstInstallTime. A server time of 0 or less counts as absent.
                val displayFirstInstall = if (serverCreateMs > 0L) {
                    // Formatted with the default locale and the device's current time zone.
                    java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault()).format(java.util.Date(serverCreateMs))
                } else if (!firstInstallTime.isNullOrEmpty()) {
                    firstInstallTime
                } else {
                    // 最终回退：从PackageManager获取首次安装时间
                    try {
                        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                        java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault()).format(
                            java.util.Date(packageInfo.firstInstallTime)
                        )
                    } catch (_: Exception) {
                        "未知"
                    }
                }
                ChineseScriptUtil.setStyledText(tvFirstInstallTime, context, "首次安装时间: $displayFirstInstall")
            }.onFailure {
                ChineseScriptUtil.setStyledText(tvFirstInstallTime, context, "首次安装时间: 加载失败")
            }
            
            // 显示软件打开次数（自动计数）
            val loginCount = paymentManager?.getLoginCount() ?: 0
            ChineseScriptUtil.setStyledText(tvUsageCount, context, "软件打开次数: ${loginCount}次")

            // 显示自动报时次数
            updateAutoTimerCountDisplay()
            
            // 显示激活状态
            val isActivated = paymentManager?.isPaid() ?: false
            val isTemporaryActivated = paymentManager?.isTemporaryActivated() ?: false
            val isSpecialGroupDevice = paymentManager?.isSpecialGroupDevice() ?: false
            
            // 显示"激活转移"菜单标签：非临时激活且非赞助打赏激活时显示
            try {
                val isSponsor = paymentManager?.isSponsorRewardActivation() == true
                // The condition only excludes temporary and sponsor activations, so the label also
                // shows on devices that are not activated.
                tvActivationTransferMore.visibility = if (!isTemporaryActivated && !isSponsor) View.VISIBLE else View.GONE
                if (tvActivationTransferMore.visibility == View.VISIBLE) startActivationMoreBadgeAnimation() else stopActivationMoreBadgeAnimation()
            } catch (_: Exception) {
                tvActivationTransferMore.visibility = View.GONE
                stopActivationMoreBadgeAnimation()
            }

            // Temporary is checked before paid, so a device reporting both flags is shown as
            // temporary.
            val status = if (isTemporaryActivated) "已激活(临时)" else if (isActivated) "已激活(永久)" else "未激活"
            ChineseScriptUtil.setStyledText(tvActivationStatus, context, "激活状态: $status")
            
            // 根据激活状态和特殊群体设备显示相应信息
            if (isSpecialGroupDevice && isActivated) {
                // 特殊群体永久免费设备，显示备注信息
                ChineseScriptUtil.setStyledText(tvActivationNote, context, "备注: 本软件对特殊人群永久免费")
                tvActivationNote.visibility = View.VISIBLE
                tvActivationMethod.visibility = View.GONE
                tvActivationTime.visibility = View.GONE
                tvOrderNo.visibility = View.GONE
            } else if (isActivated && paymentManager?.isSponsorRewardActivation() == true) {
                // 赞助打赏激活：显示激活方式，隐藏激活时间与订单号
                tvActivationNote.visibility = View.GONE
                tvActivationMethod.visibility = View.VISIBLE
                tvActivationTime.visibility = View.GONE
                tvOrderNo.visibility = View.GONE
                // Falls back to the default label when no method is stored or it is blank after
                // trimming.
                val method = paymentManager?.let { pm ->
                    pm.getSharedPreferences()?.getString("activation_method", null)?.trim()?.takeIf { it.isNotEmpty() }
                } ?: "赞助打赏激活"
                ChineseScriptUtil.setStyledText(tvActivationMethod, context, "激活方式: $method")
            } else if (isActivated) {
                // 已付费激活设备，显示详细信息
                tvActivationNote.visibility = View.GONE
                tvActivationMethod.visibility = View.VISIBLE
                tvActivationTime.visibility = View.VISIBLE
                tvOrderNo.visibility = View.VISIBLE

                // 预填充缓存信息
                run {
                    val prefs = paymentManager?.getSharedPreferences()
                    val cachedMethod = prefs?.getString("activation_method", null)
                    val cachedPayWay = prefs?.getString("cached_pay_way", null)
                    val cachedTime = prefs?.getString("cached_payment_time", null)
                        ?: prefs?.getString("last_payment_time", null)
                    val cachedOrderId = prefs?.getString("cached_order_id", null)
                        ?: prefs?.getString("order_id", null)

                    // An admin pay way overrides any cached activation method. The comparison
                    // trims, so surrounding spaces don't matter.
                    if (cachedPayWay?.isNotBlank() == true && cachedPayWay.trim() == "管理员激活") {
                        ChineseScriptUtil.setStyledText(tvActivationMethod, context, "激活方式: 免付费特权激活")
                    } else {
                        if (cachedMethod != null) ChineseScriptUtil.setStyledText(tvActivationMethod, context, "激活方式: $cachedMethod")
                        else ChineseScriptUtil.setStyledText(tvActivationMethod, context, "激活方式: 加载中...")
                    }

                    // "未知" is treated as missing, the same as null or empty.
                    if (!cachedTime.isNullOrEmpty() && cachedTime != "未知") ChineseScriptUtil.setStyledText(tvActivationTime, context, "激活时间: $cachedTime")
                    else ChineseScriptUtil.setStyledText(tvActivationTime, context, "激活时间: 加载中...")

                    // "无" is treated as missing, the same as null or empty.
                    if (!cachedOrderId.isNullOrEmpty() && cachedOrderId != "无") updateOrderNoDisplay(cachedOrderId)
                    else updateOrderNoDisplay("加载中...")
                }

                // 异步加载支付信息
                if (!isSpecialGroupDevice) {
                    loadPaymentInfoAsync(forceRefreshPayment)
                }
            } else {
                // 未激活设备，隐藏所有额外信息
                tvActivationNote.visibility = View.GONE
                tvActivationMethod.visibility = View.GONE
                tvActivationTime.visibility = View.GONE
                tvOrderNo.visibility = View.GONE
            }

            // 显示温馨提示（激活转移）：仅在"已付费激活且非赞助打赏激活"时显示
            try {
                // Shown only for permanent paid activations that are neither special-group nor
                // sponsor.
                if (isActivated && !isTemporaryActivated && !isSpecialGroupDevice && paymentManager?.isSponsorRewardActivation() != true) {
                    val tipText = cs("温馨提示:请务必保存好本机设备号和订单号,以便更换手机后可以免费进行激活转移.")
                    tvActivationTransferTip.text = highlightKeywords(tipText, listOf(
                        cs("温馨提示"),
                        cs("本机设备号"),
                        cs("订单号"),
                        cs("免费"),
                        cs("激活转移")
                    ))
                    tvActivationTransferTip.visibility = View.VISIBLE
                } else {
                    tvActivationTransferTip.visibility = View.GONE
                }
            } catch (_: Exception) {
                tvActivationTransferTip.visibility = View.GONE
            }

            // 控制购买按钮显隐：若全局免费开关开启，则强制隐藏购买按钮
            val isPaymentRequired = AppUpdateChecker.isPaymentRequiredCached(context)
            // Only read in the unactivated branch below. There it hides the buy button when the
            // cached payment-required flag is off.
            val shouldShowBuy = when {
                isActivated -> false
                isTemporaryActivated -> false
                !isPaymentRequired -> false // 全局免费开关开启时隐藏
                else -> true
            }

            // 读取问题反馈显隐
            val fbStateGlobal = context.getSharedPreferences("feedback_state", Context.MODE_PRIVATE)
            val fbReachedLimit = fbStateGlobal.getBoolean("feedback_limit_reached", false)
            
            // 根据激活状态调整界面布局（已激活隐藏购买，未激活按条件显示购买）
            if (isActivated) {
                // 已激活用户：显示激活信息，隐藏购买按钮
                
                // 根据不同的激活类型设置标签的显示/隐藏状态
                if (isSpecialGroupDevice) {
                    // 特殊群体：只显示激活备注
                    tvActivationNote.visibility = View.VISIBLE
                    // Repeats visibility already set in the first activation block for the same
                    // cases. Because these writes come later, they are the ones that stand if the
                    // two blocks ever differ.
                    tvActivationMethod.visibility = View.GONE
                    tvActivationTime.visibility = View.GONE
                    tvOrderNo.visibility = View.GONE
                } else if (paymentManager?.isSponsorRewardActivation() == true) {
                    // 赞助打赏激活：显示激活方式，隐藏其他标签
                    tvActivationNote.visibility = View.GONE
                    tvActivationMethod.visibility = View.VISIBLE
                    tvActivationTime.visibility = View.GONE
                    tvOrderNo.visibility = View.GONE
                } else {
                    // 普通激活：显示激活方式、时间和订单号，隐藏激活备注
                    tvActivationNote.visibility = View.GONE
                    tvActivationMethod.visibility = View.VISIBLE
                    tvActivationTime.visibility = View.VISIBLE
                    tvOrderNo.visibility = View.VISIBLE
                }
                
                // 购买功能移至"激活转移"
                btnBuyFullVersion.visibility = View.GONE
                // 观看视频按钮始终隐藏
                run {
                    val prefs0 = context.getSharedPreferences("ComponentVisibilityPrefs", Context.MODE_PRIVATE)
                    prefs0.getBoolean("show_software_notice_info", true)
                    btnPlayVideo.visibility = View.GONE
                }
                
                // 应用信息为可折叠卡片：仅根据前缀键控制
                run {
                    val prefs0 = context.getSharedPreferences("ComponentVisibilityPrefs", Context.MODE_PRIVATE)
                    val showCard = prefs0.getBoolean("show_app_info_card", true)
                    appInfoItem.visibility = if (showCard) View.VISIBLE else View.GONE
                    // The container shows only when the card itself is visible and expanded.
                    // isAppInfoExpanded starts true, so it is open until collapsed.
                    appInfoContainer.visibility = if (appInfoItem.visibility == View.VISIBLE && isAppInfoExpanded) View.VISIBLE else View.GONE
                }
                // 问题反馈：达到上限后隐藏
                feedbackItem.visibility = if (fbReachedLimit) View.GONE else View.VISIBLE
                // 设置激活用户的背景样式
                appInfoContainer.setBackgroundResource(R.drawable.app_info_container_background)
            } else if (isTemporaryActivated) {
                // 限时激活用户：隐藏激活详情与购买
                tvActivationNote.visibility = View.GONE
                tvActivationMethod.visibility = View.GONE
                tvActivationTime.visibility = View.GONE
                tvOrderNo.visibility = View.GONE
                btnBuyFullVersion.visibility = View.GONE
                btnPlayVideo.visibility = View.GONE
                // 限时激活用户隐藏应用信息
                appInfoItem.visibility = View.GONE
                appInfoContainer.visibility = View.GONE
                // 问题反馈：达到上限后隐藏
                feedbackItem.visibility = if (fbReachedLimit) View.GONE else View.VISIBLE
                // 设置非激活用户的背景样式
                appInfoContainer.setBackgroundResource(R.drawable.app_info_container_background_inactive)
            } else {
                // 未激活用户：隐藏激活相关信息，显示购买按钮（若全局免费开关已开启，则强制隐藏购买）
                tvActivationNote.visibility = View.GONE
                tvActivationMethod.visibility = View.GONE
                tvActivationTime.visibility = View.GONE
                tvOrderNo.visibility = View.GONE
                btnBuyFullVersion.visibility = if (shouldShowBuy) View.VISIBLE else View.GONE
                // 观看视频按钮始终隐藏
                run {
                    val prefs0 = context.getSharedPreferences("ComponentVisibilityPrefs", Context.MODE_PRIVATE)
                    prefs0.getBoolean("show_software_notice_info", true)
                    btnPlayVideo.visibility = View.GONE
                }
                
                // 应用信息为可折叠卡片：未激活用户仅根据前缀键控制
                run {
                    val prefs0 = context.getSharedPreferences("ComponentVisibilityPrefs", Context.MODE_PRIVATE)
                    val showCard = prefs0.getBoolean("show_app_info_card", true)
                    appInfoItem.visibility = if (showCard) View.VISIBLE else View.GONE
                    appInfoContainer.visibility = if (appInfoItem.visibility == View.VISIBLE && isAppInfoExpanded) View.VISIBLE else View.GONE
                }
                // 问题反馈：达到上限后隐藏
                feedbackItem.visibility = if (fbReachedLimit) View.GONE else View.VISIBLE
                // 设置非激活用户的背景样式
                appInfoContainer.setBackgroundResource(R.drawable.app_info_container_background_inactive)
            }

            // 根据前缀偏好隐藏特定组件（不改变其他显隐逻辑）
            try { applyComponentVisibilityFromPrefs() } catch (_: Exception) {}
        } catch (e: Exception) {
            // Any failure above lands here. rawDeviceId is cleared so no earlier id stays behind
            // the toggle, and the buy button is shown whatever the real activation state is.
            LogUtils.e("OtherSettingsComponent", "初始化应用信息失败", e)
            ChineseScriptUtil.setStyledText(tvDeviceIdLabel, context, "本机设备号:")
            rawDeviceId = ""
            btnToggleDeviceId.visibility = View.GONE
            tvDeviceId.text = "加载失败"
            ChineseScriptUtil.setStyledText(tvFirstInstallTime, context, "首次安装时间: 加载失败")
            ChineseScriptUtil.setStyledText(tvUsageCount, context, "软件打开次数: 加载失败")
            ChineseScriptUtil.setStyledText(tvUsageTime, context, "自动报时次数: 加载失败")
            ChineseScriptUtil.setStyledText(tvActivationStatus, context, "激活状态: 加载失败")
            ChineseScriptUtil.setStyledText(tvActivationMethod, context, "激活方式: 加载失败")
            ChineseScriptUtil.setStyledText(tvActivationTime, context, "激活时间: 加载失败")
            updateOrderNoDisplay("加载失败")
            ChineseScriptUtil.setStyledText(tvActivationNote, context, "备注: 加载失败")
            // UI更新失败，确保购买按钮显示
            btnBuyFullVersion.visibility = View.VISIBLE
            // 异常情况下使用默认背景（未激活用户样式）
            appInfoContainer.setBackgroundResource(R.drawable.app_info_container_background_inactive)
        }

        // 尝试与服务器同步绑定状态
        try {
            // Runs outside the main try, so a bind-status sync is attempted even when
            // initialisation failed. Its exceptions are dropped.
            maybeSyncBindStatusFromServer()
        } catch (_: Exception) {}
        // Last step, reached on both success and failure, after every text above has been set.
        applyScript()
    }

    /**
     * 异步加载支付信息：先用本地缓存显示，再在后台查询服务端支付信息。
     *
     * - 非强制刷新时每个进程仅执行一次，并受 PersonalInfoNetworkGuard 限制
     * - 查询失败时回退显示本地缓存
     */
    private fun loadPaymentInfoAsync(forceRefresh: Boolean = false) {
        // Returns before the session flag is set and before the cached display, so these
        // activations leave the labels untouched.
        if (paymentManager?.isSponsorRewardActivation() == true) {
            return
        }

        if (!forceRefresh) {
            if (hasLoadedPaymentInfoThisSession) {
                return
            }
            if (!PersonalInfoNetworkGuard.tryAcquire(
                    "check_payment_ui",
                    PersonalInfoNetworkGuard.Tier.APP_LAUNCH
                )
            ) {
                return
            }
        }
        // The flag is set before the background query starts, so a query that fails or finds
        // nothing still counts as this process's one load. After that, only forceRefresh reaches
        // the server again.
        hasLoadedPaymentInfoThisSession = true

        // 先用SharedPreferences中的缓存快速显示基础激活信息
        val sp = paymentManager?.getSharedPreferences()
        val cachedMethod = sp?.getString("activation_method", null)
        val cachedPayWay = sp?.getString("cached_pay_way", null)
        val cachedTime =
            sp?.getString("cached_payment_time", null)
                ?: sp?.getString("last_payment_time", null)
        val cachedOrderId =
            sp?.getString("cached_order_id", null) ?: sp?.getString("order_id", null)

        // "未知" and "无" are placeholder values and are treated like absent ones. The block runs if
        // any one field is usable.
        if (cachedMethod != null ||
            !cachedTime.isNullOrEmpty() && cachedTime != "未知" ||
            !cachedOrderId.isNullOrEmpty() && cachedOrderId != "无"
        ) {
            val sponType = cachedPayWay?.trim()
            ChineseScriptUtil.setStyledText(
                tvActivationMethod, context,
                when {
                    // This pay way replaces the stored method in the label only here. The later
                    // updates print the method itself.
                    sponType == "管理员激活" -> "激活方式: 免付费特权激活"
                    cachedMethod != null -> "激活方式: $cachedMethod"
                    else -> "激活方式: 加载中..."
                }
            )

            if (!cachedTime.isNullOrEmpty() && cachedTime != "未知") {
                ChineseScriptUtil.setStyledText(tvActivationTime, context, "激活时间: $cachedTime")
            }

            if (!cachedOrderId.isNullOrEmpty() && cachedOrderId != "无") {
                updateOrderNoDisplay(cachedOrderId)
            }
        }

        // 后台查询服务端支付信息
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Returns without any UI step, leaving whatever the cached block above displayed.
                if (paymentManager?.isSpecialGroupDevice() == true) {
                    return@launch
                }

                // 尝试通过deviceId查询支付信息
                var paymentStatus: com.renvoro.timer.utils.PaymentManager.PaymentInfo? = null
                try {
                    val deviceIdManager =
                        com.renvoro.timer.utils.DeviceInfoManager(context)
                    val deviceId = deviceIdManager.getDeviceId()
                    paymentStatus = paymentManager?.getPaymentInfoByDeviceId(deviceId)
                } catch (e: Exception) {
                    LogUtils.d("OtherSettingsComponent", "通过deviceId查询支付信息失败: ${e.message}")
                }

                // 如果deviceId查询失败，尝试通过email查询
                if (paymentStatus == null) {
                    val emailSp = context.getSharedPreferences(
                        "email_registration",
                        Context.MODE_PRIVATE
                    )
                    val isEmailRegistered = emailSp.getBoolean("email_registered", false)
                    val registeredEmail = emailSp.getString("registered_email", "") ?: ""
                    if (isEmailRegistered && registeredEmail.isNotEmpty()) {
                        paymentStatus = paymentManager?.getPaymentInfoByEmail(registeredEmail)
                    }
                }

                paymentStatus?.let { paymentData ->
                    // 服务端支付时间不早于本地时，用服务端订单号、激活时间、激活方式覆盖本地缓存
                    try {
                        val prefs = paymentManager?.getSharedPreferences()
                        val localPaidTime = prefs?.getString("cached_payment_time", null)
                            ?: prefs?.getString("last_payment_time", null)
                        if (isPaidTimeNotOlder(paymentData.paidTime, localPaidTime)) {
                            prefs?.edit()?.apply {
                                if (!paymentData.orderId.isNullOrEmpty()) {
                                    putString("cached_order_id", paymentData.orderId)
                                    putString("order_id", paymentData.orderId)
                                }
                                if (!paymentData.paidTime.isNullOrEmpty() && paymentData.paidTime != "未知") {
                                    // Both time keys are written, as are both order keys, so
                                    // either read path (cached key first, then the fallback) sees
                                    // the new value.
                                    putString("cached_payment_time", paymentData.paidTime)
                                    putString("last_payment_time", paymentData.paidTime)
                                }
                                if (!paymentData.activationMethod.isNullOrEmpty()) {
                                    putString("activation_method", paymentData.activationMethod)
                                }
                                paymentData.payWay?.takeIf { it.isNotEmpty() }?.let { putString("cached_pay_way", it) }
                                apply()
                            }
                            LogUtils.d("OtherSettingsComponent", "已用服务端订单号/激活时间覆盖本地缓存: orderId=${paymentData.orderId}, paidTime=${paymentData.paidTime}")
                        } else {
                            LogUtils.d("OtherSettingsComponent", "服务端支付时间不晚于本地，保留本地订单号: server=${paymentData.paidTime}, local=$localPaidTime")
                        }
                    } catch (e: Exception) {
                        LogUtils.e("OtherSettingsComponent", "落盘服务端支付信息失败: ${e.message}", e)
                    }
                }

                // 切换到主线程更新UI
                withContext(Dispatchers.Main) {
                    // Server values are shown whenever they are non-empty, even when the time
                    // check above kept the local cache. The screen can therefore show data the
                    // preferences do not hold.
                    val paymentData = paymentStatus
                    val method = paymentData?.activationMethod?.takeIf { it.isNotEmpty() } ?: cachedMethod
                    val time = paymentData?.paidTime?.takeIf { it.isNotEmpty() && it != "未知" } ?: cachedTime
                    val orderId = paymentData?.orderId?.takeIf { it.isNotEmpty() } ?: cachedOrderId
                    if (method != null) {
                        ChineseScriptUtil.setStyledText(tvActivationMethod, context, "激活方式: $method")
                    }
                    if (!time.isNullOrEmpty() && time != "未知") {
                        ChineseScriptUtil.setStyledText(tvActivationTime, context, "激活时间: $time")
                    }
                    if (!orderId.isNullOrEmpty() && orderId != "无") {
                        updateOrderNoDisplay(orderId)
                    }
                }
            } catch (e: Exception) {
                // Any failure outside the inner catches falls back to the cached values read
                // before launch.
                LogUtils.e("OtherSettingsComponent", "加载支付信息失败: ${e.message}", e)
                withContext(Dispatchers.Main) {
                    if (cachedMethod != null) {
                        ChineseScriptUtil.setStyledText(tvActivationMethod, context, "激活方式: $cachedMethod")
                    }
                    if (!cachedTime.isNullOrEmpty() && cachedTime != "未知") {
                        ChineseScriptUtil.setStyledText(tvActivationTime, context, "激活时间: $cachedTime")
                    }
                    if (!cachedOrderId.isNullOrEmpty() && cachedOrderId != "无") {
                        updateOrderNoDisplay(cachedOrderId)
                    }
                }
            }
        }
    }

    /** 服务端 paidTime 是否不早于本地保存的支付时间；本地时间缺失或无法解析时视为不早于 */
    private fun isPaidTimeNotOlder(serverPaidTime: String?, localPaidTime: String?): Boolean {
        // A missing or "未知" server time never overwrites. A missing, "未知" or unparseable local
        // time always lets the server win. Equal times count as not older, so the same record
        // rewrites the cache.
        if (serverPaidTime.isNullOrEmpty() || serverPaidTime == "未知") return false
        if (localPaidTime.isNullOrEmpty() || localPaidTime == "未知") return true
        return try {
            // Text that does not match this pattern throws, and the catch below also returns true.
            val fmt = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault())
            val serverMs = fmt.parse(serverPaidTime)?.time
            val localMs = fmt.parse(localPaidTime)?.time
            if (serverMs != null && localMs != null) serverMs >= localMs else true
        } catch (_: Exception) { true }
    }

    private fun toggleFeedback() {
        isFeedbackExpanded = !isFeedbackExpanded
        val rotation = if (isFeedbackExpanded) 180f else 0f

        // Starting from the current rotation lets a toggle during a running animation reverse
        // without jumping.
        val animator = android.animation.ObjectAnimator.ofFloat(
            feedbackArrow,
            "rotation",
            feedbackArrow.rotation,
            rotation
        )
        animator.duration = 300
        animator.interpolator = android.view.animation.AccelerateDecelerateInterpolator()
        animator.start()

        // Visibility changes at once; only the arrow animates.
        feedbackContainer.visibility = if (isFeedbackExpanded) VISIBLE else GONE
    }

    fun openFeedback() {
        // Does nothing when already open, including no scroll.
        if (!isFeedbackExpanded) {
            isFeedbackExpanded = true
            val rotation = 180f

            val animator = android.animation.ObjectAnimator.ofFloat(
                feedbackArrow,
                "rotation",
                feedbackArrow.rotation,
                rotation
            )
            animator.duration = 300
            animator.interpolator = android.view.animation.AccelerateDecelerateInterpolator()
            animator.start()

            feedbackContainer.visibility = VISIBLE

            // 使用 post 确保在下一帧执行，此时布局已完成
            post {
                // Scrolls only when the direct parent is a NestedScrollView. The offset is
                // feedbackItem.top in its parent's coordinates.
                val scrollView = parent as? NestedScrollView
                scrollView?.smoothScrollTo(0, feedbackItem.top)
            }
        }
    }

    /**
     * 切换应用信息展开/折叠状态
     */
    private fun toggleAppInfo() {
        isAppInfoExpanded = !isAppInfoExpanded

        // 创建动画
        val rotation = if (isAppInfoExpanded) 180f else 0f
        // Starts from the arrow's current angle, so a quick second toggle reverses smoothly
        // instead of jumping. 180 degrees means expanded.
        val rotationAnimator = ObjectAnimator.ofFloat(appInfoArrow, "rotation", appInfoArrow.rotation, rotation)
        rotationAnimator.duration = 300
        rotationAnimator.interpolator = AccelerateDecelerateInterpolator()
        rotationAnimator.start()

        // 显示/隐藏内容
        appInfoContainer.visibility = if (isAppInfoExpanded) View.VISIBLE else View.GONE

        // 管理自动报时次数更新任务
        if (isAppInfoExpanded) {
            // 展开时初始化应用信息并启动自动报时次数更新
            initializeAppInfo()
            // Safe to call repeatedly because startUsageTimeUpdater skips when a chain already
            // exists.
            startUsageTimeUpdater()
        } else {
            // 折叠时停止自动报时次数更新
            stopUsageTimeUpdater()
        }
    }
    
    /**
     * 切换关于区域展开/折叠状态
     */
    private fun toggleAbout() {
        isAboutExpanded = !isAboutExpanded
        
        // 创建动画
        val rotation = if (isAboutExpanded) 180f else 0f
        val rotationAnimator = ObjectAnimator.ofFloat(aboutArrow, "rotation", aboutArrow.rotation, rotation)
        rotationAnimator.duration = 300
        rotationAnimator.interpolator = AccelerateDecelerateInterpolator()
        rotationAnimator.start()
        
        // 显示/隐藏内容
        aboutContainer.visibility = if (isAboutExpanded) View.VISIBLE else View.GONE
    }

    /**
     * 启动自动报时次数更新定时任务
     */
    fun startUsageTimeUpdater() {
        // 如果已经有任务在运行，跳过重复启动
        if (usageTimeUpdateRunnable != null) {
            LogUtils.d("OtherSettingsComponent", "自动报时次数更新任务已在运行，跳过重复启动")
            return
        }

        LogUtils.d("OtherSettingsComponent", "==== 开始自动报时次数更新定时任务 ====")

        usageTimeUpdateRunnable = object : Runnable {
            override fun run() {
                try {
                    // 检查应用信息是否仍在展开状态和可见
                    if (isAppInfoExpanded && appInfoContainer.visibility == View.VISIBLE) {
                        updateAutoTimerCountDisplay()
                        // 安排下一次更新
                        handler.postDelayed(this, USAGE_TIME_UPDATE_INTERVAL)
                    } else {
                        LogUtils.d("OtherSettingsComponent", "应用信息已关闭，停止自动报时次数更新任务")
                        // Not reposting ends the chain. Clearing the field lets a later start
                        // build a new one.
                        stopUsageTimeUpdater()
                    }
                } catch (e: Exception) {
                    LogUtils.e("OtherSettingsComponent", "自动报时次数更新任务异常: ", e)
                }
            }
        }

        // 立即更新一次
        updateAutoTimerCountDisplay()

        // 开始定时更新
        handler.postDelayed(usageTimeUpdateRunnable!!, USAGE_TIME_UPDATE_INTERVAL)

        LogUtils.d("OtherSettingsComponent", "自动报时次数更新定时任务已启动")
    }

    /**
     * 停止自动报时次数更新定时任务
     */
    private fun stopUsageTimeUpdater() {
        usageTimeUpdateRunnable?.let {
            // Drops any pending post before the reference is cleared; otherwise a queued run could
            // still fire.
            handler.removeCallbacks(it)
            usageTimeUpdateRunnable = null
            LogUtils.d("OtherSettingsComponent", "自动报时次数更新定时任务已停止")
        }
    }

    /**
     * 更新自动报时次数显示
     */
    private fun updateAutoTimerCountDisplay() {
        try {
            val paymentManager = PaymentManager.getInstance(context)
            val autoTimerCount = paymentManager.autoTimerCount
            ChineseScriptUtil.setStyledText(tvUsageTime, context, "自动报时次数: ${autoTimerCount}次")
        } catch (e: Exception) {
            // Shows a fallback text instead of leaving a stale count when reading the count fails.
            ChineseScriptUtil.setStyledText(tvUsageTime, context, "自动报时次数: 加载失败")
        }
    }
    
    /**
     * 重置反馈输入框的焦点状态
     */
    fun resetFocusState() {
        feedbackComponent?.resetFocusState()
    }
    
    /**
     * 保存当前输入内容（在activity暂停时调用）
     */
    fun saveCurrentInput() {
        feedbackComponent?.saveCurrentInput()
    }
    
    /**
     * 处理可见性变化，抑制lint警告
     */
    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        @Suppress("RedundantSuperCall")
        super.onVisibilityChanged(changedView, visibility)
        // 检查自动报时次数任务状态
        if (visibility == View.VISIBLE && isAppInfoExpanded) {
            // 如果可见且应用信息展开，检查是否需要重新启动自动报时次数更新任务
            if (appInfoContainer.visibility == View.VISIBLE) {
                startUsageTimeUpdater()
            } else {
                stopUsageTimeUpdater()
            }
        } else {
            // 如果不可见或折叠，停止自动报时次数更新任务
            stopUsageTimeUpdater()
        }

        // GIF 播放控制：可见才播放，隐藏停止
        try {
            // AnimatedImageDrawable exists only from API 28. The GIF plays only while this view is
            // reported visible.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                val d = feedbackIcon.drawable
                if (d is android.graphics.drawable.AnimatedImageDrawable) {
                    if (visibility == View.VISIBLE) d.start() else d.stop()
                }
            }
        } catch (_: Exception) {}
    }
    
    /**
     * 处理从窗口分离，抑制lint警告
     */
    override fun onDetachedFromWindow() {
        @Suppress("RedundantSuperCall")
        super.onDetachedFromWindow()
        // 清理资源
        stopUsageTimeUpdater()
        
        // 停止GIF动画
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                val d = feedbackIcon.drawable
                if (d is android.graphics.drawable.AnimatedImageDrawable) {
                    d.stop()
                }
            }
        } catch (_: Exception) {}

        // 注销广播接收器，避免泄漏
        try {
            // Unregistering a receiver that is not registered throws. Clearing the field lets the
            // next attach register again.
            paymentStatusReceiver?.let { context.unregisterReceiver(it) }
            paymentStatusReceiver = null
        } catch (_: Exception) {}

        // Animators are cancelled on detach so they do not keep running for a view that is gone.
        try {
            buyButtonGradientAnimator?.cancel()
        } catch (_: Exception) {}


        try {
            playVideoAnimatedBorder?.stop()
            playVideoAnimatedBorder = null
        } catch (_: Exception) {}

        stopActivationMoreBadgeAnimation()
        
        // 自动报时次数更新已在上面的stopUsageTimeUpdater()中处理
    }
    
    /**
     * 处理附加到窗口，抑制lint警告
     */
    override fun onAttachedToWindow() {
        @Suppress("RedundantSuperCall")
        super.onAttachedToWindow()

        try {
            buyButtonGradientAnimator?.let { if (!it.isStarted) it.start() }
        } catch (_: Exception) {}

        // 在后台线程异步检查更新
        try {
            // The check runs on the IO dispatcher so attaching does not wait on it. The callback
            // is empty because no result is used here.
            kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.IO).launch {
                AppUpdateChecker.checkNow(context, false) { }
            }
        } catch (e: Exception) {
            LogUtils.e("OtherSettingsComponent", "强制刷新更新检查失败: ${e.message}", e)
        }

        // 注册支付状态变更广播，保证从前台切入也能即时刷新
        try {
            // Skips registration if a receiver is still held, so repeated attaches never register
            // twice.
            if (paymentStatusReceiver == null) {
                val filter = android.content.IntentFilter().apply {
                    addAction("com.renvoro.timer.ACTION_PAYMENT_STATUS_CHANGED")
                    addAction("com.renvoro.timer.ACTION_SYNC_USER_STATUS")
                    addAction("com.renvoro.timer.ACTION_USER_STATUS_CHANGED")
                    addAction("com.renvoro.timer.ACTION_EMAIL_STATUS_CHANGED")
                }
                paymentStatusReceiver = object : android.content.BroadcastReceiver() {
                    override fun onReceive(context: Context, intent: Intent?) {
                        try {
                            // A null intent or a null action is ignored.
                            val action = intent?.action ?: return
                            if (
                                action == "com.renvoro.timer.ACTION_PAYMENT_STATUS_CHANGED" ||
                                action == "com.renvoro.timer.ACTION_SYNC_USER_STATUS" ||
                                action == "com.renvoro.timer.ACTION_USER_STATUS_CHANGED" ||
                                action == "com.renvoro.timer.ACTION_EMAIL_STATUS_CHANGED"
                            ) {
                                // Defers the work through the view's message queue, so UI changes
                                // run on the main thread after onReceive returns.
                                this@OtherSettingsComponent.post {
                                    if (action == "com.renvoro.timer.ACTION_EMAIL_STATUS_CHANGED") {
                                        updateBindEmailDisplay()
                                    } else {
                                        // Any payment or user-status broadcast makes the whole
                                        // component visible again.
                                        visibility = View.VISIBLE
                                        // Only a payment status change passes forceRefreshPayment
                                        // as true; sync and user-status actions pass false.
                                        initializeAppInfo(forceRefreshPayment = action == "com.renvoro.timer.ACTION_PAYMENT_STATUS_CHANGED")
                                    }
                                }
                            }
                        } catch (_: Exception) {}
                    }
                }
                // From API 33 the flag is passed explicitly, so the receiver is not exported to
                // other apps.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    context.registerReceiver(paymentStatusReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
                } else {
                    @Suppress("UnspecifiedRegisterReceiverFlag")
                    context.registerReceiver(paymentStatusReceiver, filter)
                }
            }
        } catch (_: Exception) {}
    }

    /**
     * 显示支付弹窗
     */
    private fun showPaymentDialog() {
        // 检查用户是否已经付费，避免重复申请
        val paymentManager = PaymentManager.getInstance(context)
        // The checks run in order: already paid, then payment not required, then a dialog already
        // showing. Any one of them suppresses the dialog.
        if (paymentManager.isPaid) {
            LogUtils.d("OtherSettingsComponent", "用户已付费，不显示激活软件弹窗")
            return
        }

        // 全员免费模式下不显示支付弹窗
        if (!AppUpdateChecker.isPaymentRequiredCached(context)) {
            LogUtils.d("OtherSettingsComponent", "全员免费期间，不显示激活软件弹窗")
            return
        }

        // 尝试获取Activity上下文
        val activity = getActivity(context)

        // 避免重复显示支付弹窗
        if (PaymentDialog.isReallyShowing()) {
            LogUtils.d("OtherSettingsComponent", "已有激活软件弹窗显示中，不再创建新弹窗")
            return
        }

        // With no Activity in the context chain the dialog cannot be created, so the user gets a
        // toast instead.
        if (activity != null) {
            val paymentDialog = PaymentDialog(activity)
            paymentDialog.showFromButton { success ->
                if (success) {
                    // 支付成功后刷新应用信息显示
                    initializeAppInfo()
                }
            }
        } else {
            LogUtils.e("OtherSettingsComponent", "无法获取Activity上下文，无法启动支付")
            Toast.makeText(context, cs("无法启动支付，请稍后重试"), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * 从Context获取Activity
     */
    private fun getActivity(context: Context): Activity? {
        if (context is Activity) {
            return context
        } else if (context is ContextWrapper) {
            // Unwraps nested ContextWrapper layers until an Activity is found. An application
            // context or any other non-wrapper ends the search with null.
            return getActivity(context.baseContext)
        }
        return null
    }

    /**
     * 检查设备绑定状态
     */
    private fun checkDeviceBindStatus(deviceId: String): Pair<Boolean, String> {
        val context = context
        val sharedPreferences = context.getSharedPreferences("device_bind_prefs", Context.MODE_PRIVATE)
        val cachedHasBindDevice = sharedPreferences.getBoolean("has_bind_device", false)
        val cachedBindDeviceId = sharedPreferences.getString("bind_device_id", "") ?: ""
        val lastCheckTime = sharedPreferences.getLong("last_check_time", 0)
        val currentTime = System.currentTimeMillis()
        // Cached bind info is trusted for one hour
        if (cachedHasBindDevice && cachedBindDeviceId.isNotEmpty() && 
            (currentTime - lastCheckTime) < 3600000) {
            LogUtils.d("OtherSettingsComponent", "使用本地缓存的绑定设备信息: $cachedBindDeviceId")
            return Pair(true, cachedBindDeviceId)
        }
        try {
            val apiUrl = ApiConfig.API_CHECK_DEVICE_BIND
            LogUtils.d("OtherSettingsComponent", "检查设备绑定状态: deviceId=$deviceId, apiUrl=$apiUrl")
            val testUrl = NetworkHelper.ensureHttpsUrl(apiUrl)
            // Opens a JSON POST connection to the given URL
            fun createConnection(targetUrl: String): HttpURLConnection {
                val url = URL(targetUrl)
                val connection = url.openConnection() as HttpURLConnection
                
                connection.instanceFollowRedirects = true
                connection.requestMethod = "POST"
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                connection.setRequestProperty("Accept", "application/json")
                connection.doOutput = true
                connection.doInput = true
                connection.connectTimeout = 10000
                connection.readTimeout = 10000
                connection.connect()
                
                return connection
            }
            
            // Try HTTPS first, fall back to the original HTTP URL if that fails
            var connection = try {
                createConnection(testUrl).also {
                    LogUtils.d("OtherSettingsComponent", "使用 HTTPS 请求: $testUrl")
                }
            } catch (e: Exception) {
                if (testUrl != apiUrl && apiUrl.startsWith("http://", ignoreCase = true)) {
                    LogUtils.d("OtherSettingsComponent", "HTTPS 连接失败，回退到 HTTP: ${e.message}")
                    createConnection(apiUrl).also {
                        LogUtils.d("OtherSettingsComponent", "使用 HTTP 回退: $apiUrl")
                    }
                } else {
                    throw e
                }
            }
            
            val requestBody = JSONObject().apply {
                put("device_id", deviceId)
            }.toString()
            
            LogUtils.d("OtherSettingsComponent", "请求体: $requestBody")
            
            val outputStreamWriter = OutputStreamWriter(connection.outputStream)
            outputStreamWriter.write(requestBody)
            outputStreamWriter.flush()
            
            val responseCode = connection.responseCode
            LogUtils.d("OtherSettingsComponent", "API响应码: $responseCode")
            if (responseCode == 301 || responseCode == 302 || responseCode == 303) {
                val originalRedirectUrl = connection.getHeaderField("Location")
                LogUtils.d("OtherSettingsComponent", "检测到重定向，原始URL: $originalRedirectUrl")
                
                if (originalRedirectUrl != null) {
                    val candidateRedirectUrl = if (originalRedirectUrl.startsWith("http://", ignoreCase = true)) {
                        val httpsUrl = originalRedirectUrl.replace("http://", "https://", ignoreCase = true)
                        LogUtils.d("OtherSettingsComponent", "重定向URL为HTTP，优先尝试HTTPS: $httpsUrl")
                        httpsUrl
                    } else {
                        originalRedirectUrl
                    }
                    connection.disconnect()
                    
                    connection = try {
                        createConnection(candidateRedirectUrl).also {
                            LogUtils.d("OtherSettingsComponent", "使用 HTTPS 重定向: $candidateRedirectUrl")
                        }
                    } catch (e: Exception) {
                        if (candidateRedirectUrl != originalRedirectUrl && 
                            originalRedirectUrl.startsWith("http://", ignoreCase = true)) {
                            LogUtils.d("OtherSettingsComponent", "HTTPS 重定向失败，回退到 HTTP: ${e.message}")
                            createConnection(originalRedirectUrl).also {
                                LogUtils.d("OtherSettingsComponent", "使用 HTTP 重定向回退: $originalRedirectUrl")
                            }
                        } else {
                            throw e
                        }
                    }
                    
                    val newOutputStreamWriter = OutputStreamWriter(connection.outputStream)
                    newOutputStreamWriter.write(requestBody)
                    newOutputStreamWriter.flush()
                    newOutputStreamWriter.close()
                    
                    val newResponseCode = connection.responseCode
                    LogUtils.d("OtherSettingsComponent", "重定向后响应码: $newResponseCode")
                    
                    if (newResponseCode == 200) {
                        val reader = BufferedReader(InputStreamReader(connection.inputStream))
                        val response = StringBuilder()
                        var line: String?
                        
                        while (reader.readLine().also { line = it } != null) {
                            response.append(line)
                        }
                        reader.close()
                        
                        val responseStr = response.toString()
                        LogUtils.d("OtherSettingsComponent", "重定向后API响应: $responseStr")
                        
                        try {
                            val jsonResponse = JSONObject(extractJsonFromResponse(responseStr))
                            val hasBindDevice = jsonResponse.optBoolean("has_bind", false)
                            var bindDeviceId = if (jsonResponse.has("bind_device_id")) {
                                jsonResponse.optString("bind_device_id", "")
                            } else if (jsonResponse.has("reply_device_id")) {
                                jsonResponse.optString("reply_device_id", "")
                            } else if (jsonResponse.has("device_id")) {
                                jsonResponse.optString("device_id", "")
                            } else {
                                ""
                            }
                            
                            LogUtils.d("OtherSettingsComponent", "重定向后解析结果: hasBindDevice=$hasBindDevice, bindDeviceId=$bindDeviceId")
                            
                            if (hasBindDevice && bindDeviceId.isEmpty()) {
                                bindDeviceId = "已绑定"
                                LogUtils.d("OtherSettingsComponent", "API表示已绑定但未返回设备号，使用默认值: $bindDeviceId")
                            }
                            if (hasBindDevice) {
                                LogUtils.d("OtherSettingsComponent", "检测到绑定设备: $bindDeviceId")
                                sharedPreferences.edit().apply {
                                    putBoolean("has_bind_device", true)
                                    putString("bind_device_id", bindDeviceId)
                                    putLong("last_check_time", currentTime)
                                    apply()
                                }
                                return Pair(true, bindDeviceId)
                            }
                        } catch (e: Exception) {
                            LogUtils.e("OtherSettingsComponent", "解析JSON响应时出错: ${e.message}", e)
                        }
                    }
                    connection.disconnect()
                    sharedPreferences.edit().apply {
                        putBoolean("has_bind_device", false)
                        putString("bind_device_id", "")
                        putLong("last_check_time", currentTime)
                        apply()
                    }
                    return Pair(false, "")
                }
            }
            
            if (responseCode == 200) {
                val reader = BufferedReader(InputStreamReader(connection.inputStream))
                val response = StringBuilder()
                var line: String?
                
                while (reader.readLine().also { line = it } != null) {
                    response.append(line)
                }
                reader.close()
                
                val responseStr = response.toString()
                LogUtils.d("OtherSettingsComponent", "API响应: $responseStr")
                
                try {
                    val jsonResponse = JSONObject(extractJsonFromResponse(responseStr))
                    val keys = jsonResponse.keys()
                    while (keys.hasNext()) {
                        val key = keys.next()
                        val value = jsonResponse.opt(key)
                        LogUtils.d("OtherSettingsComponent", "JSON字段: $key = $value")
                    }
                    val hasBindDevice = jsonResponse.optBoolean("has_bind", false)
                    var bindDeviceId = if (jsonResponse.has("bind_device_id")) {
                        jsonResponse.optString("bind_device_id", "")
                    } else if (jsonResponse.has("reply_device_id")) {
                        jsonResponse.optString("reply_device_id", "")
                    } else if (jsonResponse.has("device_id")) {
                        jsonResponse.optString("device_id", "")
                    } else {
                        ""
                    }
                    
                    LogUtils.d("OtherSettingsComponent", "解析结果: hasBindDevice=$hasBindDevice, bindDeviceId=$bindDeviceId")
                    
                    if (hasBindDevice && bindDeviceId.isEmpty()) {
                        bindDeviceId = "已绑定"
                        LogUtils.d("OtherSettingsComponent", "API表示已绑定但未返回设备号，使用默认值: $bindDeviceId")
                    }
                    if (hasBindDevice) {
                        LogUtils.d("OtherSettingsComponent", "检测到绑定设备: $bindDeviceId")
                        sharedPreferences.edit().apply {
                            putBoolean("has_bind_device", true)
                            putString("bind_device_id", bindDeviceId)
                            putLong("last_check_time", currentTime)
                            apply()
                        }
                        return Pair(true, bindDeviceId)
                    }
                } catch (e: Exception) {
                    LogUtils.e("OtherSettingsComponent", "解析JSON响应时出错: ${e.message}", e)
                }
            } else {
                LogUtils.e("OtherSettingsComponent", "API请求失败，响应码: $responseCode")
                if (responseCode != -1) {
                    try {
                        val errorStream = connection.errorStream
                        val reader = BufferedReader(InputStreamReader(errorStream))
                        val errorResponse = StringBuilder()
                        var line: String?
                        while (reader.readLine().also { line = it } != null) {
                            errorResponse.append(line)
                        }
                        LogUtils.e("OtherSettingsComponent", "错误响应: $errorResponse")
                    } catch (e: Exception) {
                        LogUtils.e("OtherSettingsComponent", "读取错误响应失败: ${e.message}")
                    }
                }
            }
                
            connection.disconnect()
        } catch (e: Exception) {
            LogUtils.e("OtherSettingsComponent", "检查设备绑定时出错: ${e.message}", e)
        }
        sharedPreferences.edit().apply {
            putBoolean("has_bind_device", false)
            putString("bind_device_id", "")
            putLong("last_check_time", currentTime)
            apply()
        }
        return Pair(false, "")
    }

    /**
     * 后台同步设备绑定状态，不显示UI提示
     */
    private fun maybeSyncBindStatusFromServer() {
        try {
            if (deviceInfoManager == null) {
                deviceInfoManager = DeviceInfoManager(context)
            }
            val deviceId = deviceInfoManager!!.getDeviceId()

            // 检查是否需要执行后台请求
            val prefs = context.getSharedPreferences("device_bind_prefs", Context.MODE_PRIVATE)
            val lastCheckTime = prefs.getLong("last_check_time", 0)
            val now = System.currentTimeMillis()
            val cachedBindDeviceId = prefs.getString("bind_device_id", "") ?: ""
            val cachedHasBindDevice = prefs.getBoolean("has_bind_device", false)
            // The skip applies only when the cache says a device is bound. With an unbound cache,
            // a request is made on every first call of a session. The window is 3,600,000 ms, and
            // a clock moved backwards gives a negative difference that still counts as inside the
            // hour.
            val shouldSkipBackground = cachedHasBindDevice && 
                                      cachedBindDeviceId.isNotEmpty() && 
                                      (now - lastCheckTime < 60 * 60 * 1000L) // 1小时内不再请求

            if (shouldSkipBackground || hasSyncedThisSession) {
                return
            }

            // 标记本次会话已同步
            hasSyncedThisSession = true
            
            // 后台同步绑定状态
            checkDeviceBindStatusForced(deviceId)
            
        } catch (e: Exception) {
            LogUtils.e("OtherSettingsComponent", "后台同步绑定状态失败: ${e.message}", e)
        }
    }

    /**
     * 强制检查设备绑定状态（后台同步使用）
     */
    private fun checkDeviceBindStatusForced(deviceId: String, forceUserAction: Boolean = false) {
        // This scope is not tied to the view, so the request and applyBindResult can still run
        // after the view is detached.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val result = DeviceBindApi.checkDeviceBind(context, deviceId, forceUserAction)
                // A null result writes nothing, so last_check_time keeps its old value.
                if (result != null) {
                    // 保存绑定状态到缓存
                    val prefs = context.getSharedPreferences("device_bind_prefs", Context.MODE_PRIVATE)
                    val editor = prefs.edit()
                    editor.putBoolean("has_bind_device", result.hasBindDevice)
                    if (result.hasBindDevice) {
                        editor.putString("bind_device_id", result.bindDeviceId)
                    } else {
                        // The id is cleared when unbound so the skip check in
                        // maybeSyncBindStatusFromServer fails next time.
                        editor.putString("bind_device_id", "")
                    }
                    editor.putLong("last_check_time", System.currentTimeMillis())
                    editor.apply()
                    
                    // 切换到主线程应用绑定结果
                    withContext(Dispatchers.Main) {
                        applyBindResult(result, this@OtherSettingsComponent)
                    }
                }
            } catch (e: Exception) {
                LogUtils.e("OtherSettingsComponent", "检查绑定设备失败: ${e.message}", e)
            }
        }
    }

    /**
     * 在主线程应用绑定结果（更新受邀人设备号显示）
     */
    private suspend fun CoroutineScope.applyBindResult(result: DeviceBindApi.BindResult, component: OtherSettingsComponent) {
        DeviceBindStatusUpdate(result, component).invoke(this)
    }

    /**
     * 创建黄金设备ID文本（带样式）
     */
    fun createGoldenDeviceIdText(prefix: String, deviceId: String): SpannableString {
        val fullText = prefix + deviceId
        return SpannableString(fullText).apply {
            // indexOf finds the first match, which lands inside the prefix if the prefix contains
            // deviceId. An empty deviceId gives index 0 and zero-length spans. With prefix "ID: "
            // and deviceId "abc", the spans cover 4 to 7.
            val deviceIdStart = fullText.indexOf(deviceId)
            if (deviceIdStart != -1) {
                // 设置颜色
                setSpan(
                    ForegroundColorSpan(Color.parseColor("#F44482")),
                    deviceIdStart,
                    deviceIdStart + deviceId.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                
                // 设置斜体
                setSpan(
                    StyleSpan(Typeface.ITALIC),
                    deviceIdStart,
                    deviceIdStart + deviceId.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        }
    }

    /**
     * 更新绑定邮箱显示
     */
    fun updateBindEmailDisplay() {
        try {
            val prefs = context.getSharedPreferences("email_registration", Context.MODE_PRIVATE)
            val isRegistered = prefs.getBoolean("email_registered", false)
            val registeredEmail = prefs.getString("registered_email", "") ?: ""
            
            // Both the flag and a non-empty address are required. Either one alone shows the
            // unbound text.
            if (isRegistered && registeredEmail.isNotEmpty()) {
                // 显示已绑定的邮箱，使用蓝色加下划线
                setBindEmailStyledText(registeredEmail)
            } else {
                // 显示未绑定状态
                setBindEmailStyledText(cs("未绑定"))
            }
        } catch (e: Exception) {
            LogUtils.e("OtherSettingsComponent", "更新绑定邮箱显示失败: ${e.message}", e)
            setBindEmailStyledText(cs("未绑定"))
        }
    }



    /**
     * 启动激活转移more标签闪烁+缩放动画
     */
    private fun startActivationMoreBadgeAnimation() {
        try {
            // 如果已经有动画在运行，先停止
            stopActivationMoreBadgeAnimation()
            
            // 创建缩放动画
            activationMoreBadgeScaleXAnimator = ObjectAnimator.ofFloat(
                tvActivationTransferMore, 
                "scaleX", 
                1.0f, 1.15f, 1.0f
            ).apply {
                duration = 800 // 动画持续800ms
                repeatCount = ObjectAnimator.INFINITE // 无限重复
                repeatMode = ObjectAnimator.RESTART // 重新开始
                interpolator = AccelerateDecelerateInterpolator() // 使用加速减速插值器
            }

            activationMoreBadgeScaleYAnimator = ObjectAnimator.ofFloat(
                tvActivationTransferMore, 
                "scaleY", 
                1.0f, 1.15f, 1.0f
            ).apply {
                duration = 800 // 动画持续800ms
                repeatCount = ObjectAnimator.INFINITE // 无限重复
                repeatMode = ObjectAnimator.RESTART // 重新开始
                interpolator = AccelerateDecelerateInterpolator() // 使用加速减速插值器
            }

            // 创建闪烁动画（alpha变化）
            activationMoreBadgeAlphaAnimator = ObjectAnimator.ofFloat(
                tvActivationTransferMore, 
                "alpha", 
                1.0f, 0.7f, 1.0f
            ).apply {
                duration = 800 // 动画持续800ms
                repeatCount = ObjectAnimator.INFINITE // 无限重复
                repeatMode = ObjectAnimator.RESTART // 重新开始
                interpolator = AccelerateDecelerateInterpolator() // 使用加速减速插值器
            }
            
            // 启动所有动画
            activationMoreBadgeScaleXAnimator?.start()
            activationMoreBadgeScaleYAnimator?.start()
            activationMoreBadgeAlphaAnimator?.start()
            
        } catch (e: Exception) {
            LogUtils.e("OtherSettingsComponent", "启动激活转移more标签动画失败: ${e.message}")
        }
    }

    /**
     * 停止激活转移more标签闪烁+缩放动画
     */
    private fun stopActivationMoreBadgeAnimation() {
        try {
            // 停止缩放动画
            activationMoreBadgeScaleXAnimator?.cancel()
            activationMoreBadgeScaleXAnimator = null
            
            activationMoreBadgeScaleYAnimator?.cancel()
            activationMoreBadgeScaleYAnimator = null
            
            // 停止闪烁动画
            activationMoreBadgeAlphaAnimator?.cancel()
            activationMoreBadgeAlphaAnimator = null
        } catch (e: Exception) {
            LogUtils.e("OtherSettingsComponent", "停止激活转移more标签动画失败: ${e.message}")
        }
    }

    /**
     * 设置绑定邮箱StyledText，翻译前缀走脚本，值保留原文
     */
    private fun setBindEmailStyledText(rawValue: String) {
        val prefix = cs("绑定邮箱: ")
        val fullText = prefix + rawValue
        val spannable = SpannableString(fullText)
        val valueStart = prefix.length
        val valueEnd = fullText.length
        // This check skips styling only when rawValue is empty. The translated unbound text is a
        // value here, so it is coloured and underlined too.
        if (valueStart < valueEnd) {
            spannable.setSpan(
                ForegroundColorSpan(Color.parseColor("#1565C0")),
                valueStart,
                valueEnd,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            spannable.setSpan(
                UnderlineSpan(),
                valueStart,
                valueEnd,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        tvBindEmail.text = spannable
    }

    /**
     * 高亮文本中的关键字
     */
    private fun highlightKeywords(text: String, keywords: List<String>): SpannableString {
        val spannableString = SpannableString(text)
        val highlightColor = Color.parseColor("#9C27B0") // 紫色
        
        keywords.forEach { keyword ->
            if (keyword.isNotBlank()) {
                var startIndex = text.indexOf(keyword)
                while (startIndex >= 0) {
                    val endIndex = startIndex + keyword.length
                    
                    // 设置颜色
                    spannableString.setSpan(
                        ForegroundColorSpan(highlightColor),
                        startIndex,
                        endIndex,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    
                    // 设置粗体
                    spannableString.setSpan(
                        StyleSpan(android.graphics.Typeface.BOLD),
                        startIndex,
                        endIndex,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    
                    // 查找下一个匹配
                    startIndex = text.indexOf(keyword, endIndex)
                }
            }
        }
        
        return spannableString
    }

    /**
     * 打开邮箱注册弹窗
     */
    private fun openEmailRegisterDialog() {
        try {
            EmailRegisterDialog.show(context, object : EmailRegistrationCallback {
                override fun onRegistrationSuccess(email: String) {
                    // The display is re-read from preferences, not built from the email argument,
                    // so it shows only what the dialog saved.
                    updateBindEmailDisplay()
                    Toast.makeText(context, cs("邮箱绑定成功"), Toast.LENGTH_SHORT).show()
                }
                
                override fun onRegistrationCancelled() {
                    // 用户取消，不需要特殊处理
                }
                
                override fun onRegistrationError(error: String) {
                    // The error text is shown as given, without translation through cs.
                    Toast.makeText(context, error, Toast.LENGTH_SHORT).show()
                }
            })
        } catch (e: Exception) {
            LogUtils.e("OtherSettingsComponent", "打开绑定邮箱弹窗失败: ${e.message}", e)
            Toast.makeText(context, cs("打开绑定邮箱弹窗失败"), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * 打开已绑定设备列表弹窗（UUIDListDialog）
     */
    private fun openUUIDListDialog() {
        try {
            // 检查是否已注册邮箱
            val prefs = context.getSharedPreferences("email_registration", Context.MODE_PRIVATE)
            val registeredEmail = prefs.getString("registered_email", "") ?: ""
            
            // Only the address is checked here, not the email_registered flag that
            // updateBindEmailDisplay also requires.
            if (registeredEmail.isEmpty()) {
                Toast.makeText(context, cs("请先绑定邮箱"), Toast.LENGTH_SHORT).show()
                return
            }
            
            // 尝试从 context 获取 Activity
            val activity = getActivity(context)
            if (activity != null) {
                // 直接显示 UUIDListDialog，传入邮箱参数
                val dialog = UUIDListDialog(activity, registeredEmail)
                dialog.show()
            } else {
                Toast.makeText(context, cs("无法打开设备列表"), Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            LogUtils.e("OtherSettingsComponent", "打开UUID列表弹窗失败: ${e.message}", e)
            Toast.makeText(context, cs("打开设备列表失败"), Toast.LENGTH_SHORT).show()
        }
    }

    private fun openAppStoreForRating() {
        val packageName = context.packageName
        var marketPackage: String? = null
        // Lowercasing with Locale.ROOT keeps brand matching independent of the device language.
        val brand = android.os.Build.BRAND?.lowercase(Locale.ROOT).orEmpty()
        var marketUri = ""

        when (brand) {
            "huawei", "honor" -> {
                // 特殊处理华为市场
                if (openHuaweiMarket(packageName)) {
                    return
                }
                marketUri = "appmarket://details?id="
                marketPackage = "com.huawei.appmarket"
            }
            
            "xiaomi", "redmi" -> {
                marketUri = "mimarket://details?id="
                marketPackage = "com.xiaomi.market"
            }
            
            "oppo", "realme", "oneplus" -> {
                marketUri = "oppomarket://details?packagename="
                // 针对新型号OPPO系统
                marketPackage = if (android.os.Build.VERSION.SDK_INT >= 29) {
                    "com.heytap.market"
                } else {
                    "com.oppo.market"
                }
            }
            
            "vivo", "iqoo" -> {
                marketUri = "vivoMarket://details?id="
                marketPackage = "com.bbk.appstore"
            }
        }

        // 如果无法确定品牌，使用通用方式
        if (TextUtils.isEmpty(marketUri)) {
            marketUri = "market://details?id="
        }

        // 尝试直接打开品牌应用商店
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(marketUri + packageName))
        // The context may not be an Activity, so starting an activity from it needs a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Pinning the package makes the launch fail if that store is missing, which sends control
        // to the fallbacks below.
        marketPackage?.let { intent.setPackage(it) }

        try {
            context.startActivity(intent)
        } catch (e: Exception) {
            LogUtils.e("OtherSettingsComponent", "品牌市场打开失败，尝试通用市场", e)
            // 回退方案一：通用应用商店
            try {
                // The first fallback has no package, so any app handling market URIs may take it.
                val fallbackIntent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=$packageName")
                )
                fallbackIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(fallbackIntent)
            } catch (e2: Exception) {
                // 回退方案二：Google Play
                try {
                    // The second fallback uses a web URL that a browser can open when no store app
                    // is installed.
                    val googlePlayIntent = Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
                    )
                    googlePlayIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(googlePlayIntent)
                } catch (e3: Exception) {
                    // 最终回退方案：显示提示信息
                    Toast.makeText(
                        context, 
                        cs("无法打开应用市场，请手动搜索${context.getString(R.string.app_name)}进行评价"), 
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
    }

    /**
     * 华为市场特殊处理
     */
    private fun openHuaweiMarket(packageName: String): Boolean {
        return try {
            val intent = Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse("appmarket://details?id=$packageName")
                setPackage("com.huawei.appmarket")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
            true
        } catch (e: Exception) {
            LogUtils.e("OtherSettingsComponent", "打开华为应用市场失败: ${e.message}")
            false
        }
    }

    /**
     * Returns the text from the first '{' or '[' to the end, or the input unchanged if it has
     * neither; for example, "ok: {"a":1}" yields "{"a":1}".
     */
    private fun extractJsonFromResponse(response: String): String {
        // 已经以JSON开头时直接返回去除空白后的内容
        if (response.trim().startsWith("{") || response.trim().startsWith("[")) {
            return response.trim()
        }

        // 找到第一个{或[的位置
        val startIndex = response.indexOfFirst { it == '{' || it == '[' }

        return if (startIndex >= 0) {
            response.substring(startIndex)
        } else {
            response
        }
    }
    
    /**
     * 显示赞助打赏对话框
     */
    private fun showSponsorDialog() {
        val paymentManager = PaymentManager.getInstance(context)
        // Temporary activation is checked first, so it blocks the dialog even for admins.
        if (paymentManager.isTemporaryActivated()) {
            // 临时激活状态下不显示赞助打赏
            LogUtils.d("OtherSettingsComponent", "临时激活状态下，不显示赞助打赏")
            Toast.makeText(
                context,
                cs("临时激活期内暂不开放赞助功能"),
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        // 服务器开关关闭时仅管理员可用
        val serverEnabled = AppUpdateChecker.isSponsorEnabledCached(context)
        val isAdmin = AdminRoleManager.isAdminCached(context.applicationContext)
        // These checks match the rules in updateSponsorItemVisibility, so a hidden item also
        // refuses to open.
        if (!serverEnabled && !isAdmin) {
            LogUtils.d("OtherSettingsComponent", "服务器配置关闭赞助打赏功能")
            Toast.makeText(
                context,
                cs("赞助功能暂未开放"),
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        val activity = getActivity(context)

        if (activity != null) {
            val callback = object : SponsorDialog.SponsorCallback {
                override fun onWeChatPaySelected(amount: Double) {
                    // 微信支付处理逻辑
                    handleSponsorPayment("wechat", amount)
                }

                override fun onAlipaySelected(amount: Double) {
                    // 支付宝支付处理逻辑
                    handleSponsorPayment("alipay", amount)
                }

                override fun onCancel() {
                    LogUtils.d("OtherSettingsComponent", "用户取消赞助")
                }
            }

            // The activity must also implement LifecycleOwner for this cast to succeed.
            SponsorDialog(context, activity as LifecycleOwner, callback).show()
        } else {
            Toast.makeText(context, cs("当前页面不支持赞助，请返回主界面重试"), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * 处理赞助支付
     */
    private fun handleSponsorPayment(paymentMethod: String, amount: Double) {
        LogUtils.d("OtherSettingsComponent", "赞助支付处理: $paymentMethod, 金额: $amount")
    }
    
    /**
     * 更新赞助打赏项的可见性
     *
     * 显示逻辑：
     * 1. 临时激活状态下：始终隐藏
     * 2. 服务器配置关闭：隐藏（Admin例外）
     * 3. 其他情况：显示
     */
    private fun updateSponsorItemVisibility() {
        try {
            val paymentManager = PaymentManager.getInstance(context)
            val isTemporaryActivated = paymentManager.isTemporaryActivated()
            val serverEnabled = AppUpdateChecker.isSponsorEnabledCached(context)
            val isAdmin = AdminRoleManager.isAdminCached(context.applicationContext)

            // 临时激活状态下不显示赞助打赏
            val shouldShow = !isTemporaryActivated && (serverEnabled || isAdmin)

            // The safe call below leaves nothing changed when this layout has no sponsor_item.
            val sponsorItem = findViewById<LinearLayout>(R.id.sponsor_item)

            sponsorItem?.visibility = if (shouldShow) VISIBLE else GONE

            LogUtils.d(
                "OtherSettingsComponent",
                "赞助打赏项可见性更新: 临时激活=$isTemporaryActivated, 服务器配置=$serverEnabled, 最终显示=$shouldShow"
            )

        } catch (e: Exception) {
            LogUtils.e("OtherSettingsComponent", "更新赞助打赏项可见性失败: ${e.message}", e)
            // 出错时不影响其他功能正常显示
        }
    }
}
