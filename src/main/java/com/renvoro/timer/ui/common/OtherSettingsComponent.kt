package com.renvoro.timer.ui.common

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.BroadcastReceiver
import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.button.MaterialButton
import com.renvoro.timer.R
import com.renvoro.timer.data.FeedbackRepository
import com.renvoro.timer.util.ChineseScriptUtil
import com.renvoro.timer.utils.DeviceInfoManager
import com.renvoro.timer.utils.PaymentManager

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
    private var isAppInfoExpanded = true
    private var isAboutExpanded = false
    
    // 用户反馈组件
    private lateinit var feedbackComponent: FeedbackComponent

    // 设备信息管理器
    private lateinit var deviceInfoManager: DeviceInfoManager
    
    // 支付管理器
    private lateinit var paymentManager: PaymentManager
    
    // 反馈仓库
    private lateinit var feedbackRepository: FeedbackRepository
    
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
                strokePx = 1f * dm, // 1dp 细线
                radiusPx = 3f * dm,
                colors = intArrayOf(
                    Color.parseColor("#FF9800"),
                    Color.parseColor("#FFEB3B"),
                    Color.parseColor("#9C27B0")
                ),
                cycleMs = 3000L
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
}
