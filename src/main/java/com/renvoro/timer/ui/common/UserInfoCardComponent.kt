/*
 * A FrameLayout card that shows the user's avatar, name and signature, a time-of-day greeting, and
 * a one-line notice bar that rotates through several messages; displayed text passes through
 * ChineseScriptUtil. updateVersionMarquee rebuilds the notice list from the cached update status,
 * PaymentManager state and the component-visibility preferences. It then drives a 5-second
 * rotation and a 1-second countdown ticker, and the rotation and the end-of-discount refresh share
 * marqueeSwitchHandler. The greeting is refreshed at the next period boundary, on clock or
 * timezone changes, and on window focus. Name and signature edits are trimmed by code point,
 * converted while typing, and reported to an OnUserDataChangedListener when the field loses focus.
 */
package com.renvoro.timer.ui.common

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.os.PowerManager
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import com.renvoro.timer.R
import com.renvoro.timer.ui.dialog.ImageZoomDialog
import com.renvoro.timer.util.ChineseScriptUtil
import com.renvoro.timer.utils.AppUpdateChecker
import com.renvoro.timer.utils.DebounceUtils
import com.renvoro.timer.utils.LogUtils
import com.renvoro.timer.utils.OemSettingsHelper
import com.renvoro.timer.utils.PaymentManager
import com.renvoro.timer.utils.TimePeriodUtils
import java.util.Calendar
import java.util.Date

/**
 * Construction inflates the layout, registers the broadcast and preference listeners and builds
 * the notice bar once. Attaching starts the greeting chain and rebuilds the notice bar. Detaching
 * stops every timer, animator and receiver this view started.
 */
class UserInfoCardComponent @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    // 窗口获得焦点时刷新问候语
    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        // The greeting Handler counts uptime, which pauses in deep sleep, so a scheduled greeting
        // refresh can fire late. Regaining focus refreshes the greeting at once. A non-null
        // greetingRefreshRunnable means the chain was started by onAttachedToWindow, so a focus
        // change before attach or after detach does nothing.
        super.onWindowFocusChanged(hasWindowFocus)
        if (hasWindowFocus) {
            // 当窗口获得焦点时，立即刷新问候语
            if (greetingRefreshRunnable != null) {
                refreshGreetingNowAndReschedule()
            }
        }
    }
    /**
     * Receives onUserNameChanged/onUserSignatureChanged followed by onUserDataSaved for each saved
     * edit, and onAvatarClick while editable; while it is null, edits still update
     * tempName/tempSignature but nobody is notified.
     */
    private var onUserDataChangedListener: OnUserDataChangedListener? = null
    // 数据变化类型
    enum class UserDataType {
        USER_NAME, SIGNATURE, AVATAR
    }
    /**
     * Written by setEditable and toggleEditMode; the focus listeners read it, so focus changes in
     * read-only mode never save anything.
     */
    private var isEditable = false
    // 顶部版本更新/未激活提示（跑马灯）
    private lateinit var versionUpdateMarquee: TextView

    // 监听应用更新状态变化，更新指定TextView文本
    private var appUpdateReceiver: BroadcastReceiver? = null
    // 首次着色就绪前保持透明的标记
    private var marqueeAwaitingFirstShader: Boolean = false

    // 监听组件可见性偏好变化
    private var componentPrefsListener: android.content.SharedPreferences.OnSharedPreferenceChangeListener? = null
    /**
     * The shader, its animator, its translation matrix and the pending layout listener are created
     * together by the gradient helpers; stopMarqueeGradient clears all four and removes the shader
     * from the TextView paint.
     */
    private var marqueeGradient: android.graphics.LinearGradient? = null
    private var marqueeGradientAnimator: android.animation.ValueAnimator? = null
    private var marqueeGradientMatrix: android.graphics.Matrix? = null
    private var marqueeGradientLayoutListener: View.OnLayoutChangeListener? = null

    /**
     * Both limits count Unicode code points rather than UTF-16 chars, so an emoji made of a
     * surrogate pair counts as one.
     */
    private val MAX_USERNAME_LENGTH = 10
    private val MAX_SIGNATURE_LENGTH = 30

    private lateinit var avatar: com.google.android.material.imageview.ShapeableImageView
    private lateinit var greetingPrefix: TextView
    private lateinit var userNameText: TextView
    private lateinit var userNameEdit: EditText
    private lateinit var userSignatureText: TextView
    private lateinit var userSignatureEdit: EditText

    /**
     * Always refers to the most recently posted greeting task, because scheduleNextGreetingRefresh
     * replaces it on every run; removing this one Runnable therefore cancels the whole chain.
     */
    private var greetingRefreshRunnable: Runnable? = null
    private var timeChangeReceiver: BroadcastReceiver? = null

    // 内部记录的当前值
    private var tempName: String = "朋友"
    private val DEFAULT_SIGNATURE: String = "声动每一刻 · 时间电量 · 一听即知 🌿"
    /**
     * tempName and tempSignature hold the raw values last saved or set; the views show them only
     * after cs() conversion.
     */
    private var tempSignature: String = DEFAULT_SIGNATURE
    private var tempAvatarUri: Uri? = null

    // 防连续Toast
    private var lastUsernameOverLimitToastAtMs: Long = 0L
    private var lastSignatureOverLimitToastAtMs: Long = 0L
    /**
     * Each field has its own timestamp, so a name warning does not suppress a signature warning.
     * Example: warnings at 0 ms and 1000 ms show once, and another at 1600 ms shows again.
     */
    private val OVER_LIMIT_TOAST_DEBOUNCE_MS: Long = 1500L
    // 简繁快速切换标志位，避免在文本变化回调中形成递归
    private var isApplyingUserNameScript = false
    private var isApplyingSignatureScript = false

    /**
     * Every string shown on this card goes through this helper, including the toast texts and the
     * text the watchers put back into the EditTexts.
     */
    private fun cs(text: String): String = ChineseScriptUtil.convertText(context, text)



    /**
     * Builds the notice list in priority order. A cached newer version yields only the three
     * update messages and stops the discount timers. Otherwise, an unpaid user in the discount
     * window gets the purchase prompt, a live countdown and follow-up prompts; any other user gets
     * the plain purchase prompt. The brand battery hint is appended in both non-update cases. Any
     * exception hides the bar.
     */
    private fun updateVersionMarquee() {
        try {
            val hasUpdate = AppUpdateChecker.hasUpdateCached(context)
            val latest = AppUpdateChecker.getLatestVersionCached(context)
            val updateMsg: String? = if (hasUpdate && latest.isNotBlank()) {
                "检测到新版本" + latest + ",可前往应用商店进行更新"
            } else {
                null
            }
            // 第二条：纯提示文案（不展示版本号）
            val updateTipExtra = "保持版本最新状态，享受优化和新功能体验"
            // 第三条：版本升级/卸载重装提示
            val updateTipPersist = "版本升级或者卸载重装不影响已激活软件的激活状态"

            // 未激活提示（显示开关与激活状态相关）
            val pm = PaymentManager.getInstance(context)
            // Each PaymentManager read falls back independently, so a failing query counts as not
            // paid, not temporarily activated and not in trial, rather than aborting the whole
            // rebuild.
            val isPaid = try { pm.isPaid() } catch (_: Exception) { false }
            val isTempActivated = try { pm.isTemporaryActivated() } catch (_: Exception) { false }
            // 判断是否处于试用期
            val isInFreeTrial = try { pm.isInFreeTrial() } catch (_: Exception) { false }
            // 判断是否为全局免费
            val isGlobalFree = !AppUpdateChecker.isPaymentRequiredCached(context)
            // 判断是否为限制用户（没有试用期、试用期过期、没有激活）
            val isLimitedUser = !isPaid && !isInFreeTrial && !isTempActivated
            // 计算新用户/活跃用户是否处于优惠时间窗口内，并生成剩余时间文案
            val userType = try { pm.getUserType() } catch (_: Exception) { 2 }
            // An empty string marks the discount window as closed or undeterminable; user types
            // other than 0 and 1 never have a window.
            val remainTextNow = when (userType) {
                0 -> getNewUserRemainText()
                1 -> getActiveUserRemainText()
                else -> ""
            }
            // The free trial does not enter shouldShowPurchase below; it only affects
            // isLimitedUser, which adds the stopped-feature notice.
            val isInDiscountWindow = (userType == 0 || userType == 1) && remainTextNow.isNotBlank()
            // 判断是否展示激活提示
            val shouldShowPurchase = !isPaid && !isTempActivated && !isGlobalFree
            
            // 判断是否为华为/荣耀设备
            val isHuaweiOrHonor = try {
                OemSettingsHelper.isHuaweiOrHonorDevice()
            } catch (_: Exception) {
                false
            }
            // 判断是否为OPPO设备
            val isOppo = try {
                OemSettingsHelper.isOppoDevice()
            } catch (_: Exception) {
                false
            }
            // 判断是否为vivo设备
            val isVivo = try {
                OemSettingsHelper.isVivoDevice()
            } catch (_: Exception) {
                false
            }
            // 判断是否为小米设备
            val isXiaomi = try {
                OemSettingsHelper.isXiaomiDevice()
            } catch (_: Exception) {
                false
            }

            // 根据品牌开关持久化：仅当开启才显示品牌提示（默认true）
            val shouldShowBrandBatteryCard = try {
                // Picks the preference key of the first matching brand check in order, else the
                // other-brand key; every key defaults to true, so the hint shows until the user
                // turns it off.
                val prefs = context.getSharedPreferences("ComponentVisibilityPrefs", Context.MODE_PRIVATE)
                when {
                    isHuaweiOrHonor -> prefs.getBoolean("show_huawei_battery_card", true)
                    isOppo -> prefs.getBoolean("show_oppo_battery_card", true)
                    isVivo -> prefs.getBoolean("show_vivo_battery_card", true)
                    isXiaomi -> prefs.getBoolean("show_xiaomi_battery_card", true)
                    else -> prefs.getBoolean("show_other_brand_battery_card", true)
                }
            } catch (_: Exception) {
                // A failure while reading the preferences hides the battery hint, while a missing
                // key shows it.
                false
            }
            
            val oemBatteryMsg: String? = if (shouldShowBrandBatteryCard) {
                "开启手机权限,否则无法后台锁屏报时"
            } else null

            // When shouldShowPurchase is true, user types 0 and 1 get their discount wording;
            // every other type gets the generic prompt, which is also the only prompt the regular
            // branch pairs with the stopped-feature notice.
            val purchaseMsg: String? = when {
                !shouldShowPurchase -> null
                // UserType=0：新用户优惠提示
                userType == 0 -> "新用户特价阶段激活软件最实惠,请勿错过"
                // UserType=1：活跃用户提示
                userType == 1 -> "活跃用户阶段激活软件有优惠,请勿错过"
                // 默认提示
                else -> "如果本软件对您有帮助,请激活软件吧~"
            }

            // 构造跑马灯文本列表
            val msgs = mutableListOf<String>()
            // Clears the countdown index and ticker before adding the update messages, so the
            // ticker cannot overwrite an entry of this new list.
            if (!updateMsg.isNullOrBlank()) {
                // 检测到新版本：只显示更新相关提示
                cancelDiscountWindowEndRefresh()
                discountRemainMessageIndex = -1
                stopDiscountRemainTicker()
                msgs.add(updateMsg)
                // 当检测到新版本时，另外增加两条提示按顺序展示
                msgs.add(updateTipExtra)
                msgs.add(updateTipPersist)
            } else {
                // Example: user type 0, unpaid, payment required, 10 hours left. The list becomes
                // the new-user prompt, the countdown ending in 10小时0分0秒 and the generic prompt.
                // The stopped-feature notice follows if the user is neither in trial nor
                // temporarily activated, and the battery hint follows if enabled.
                // discountRemainMessageIndex is 1.
                if (shouldShowPurchase && isInDiscountWindow) {
                    // 位于优惠窗口：不显示“优惠结束”，而是显示激活剩余时长
                    scheduleDiscountWindowEndRefresh()
                    if (!purchaseMsg.isNullOrBlank()) msgs.add(purchaseMsg)
                    if (remainTextNow.isNotBlank()) {
                        val userTypeLabel = when (userType) {
                            0 -> "新用户"
                            1 -> "活跃用户"
                            else -> ""
                        }
                        // 新标题：优惠激活有效倒计时
                        val remainMsg = "距离" + userTypeLabel + "特价结束还剩" + remainTextNow
                        // Recorded before the add, so it equals the countdown's position in msgs;
                        // the ticker later rewrites exactly this slot.
                        discountRemainMessageIndex = msgs.size
                        msgs.add(remainMsg)
                        lastRemainMessageText = remainMsg
                        startDiscountRemainTicker()
                        // 第二条：如果本软件对您有帮助,请激活软件吧~
                        msgs.add("如果本软件对您有帮助,请激活软件吧~")
                        // 第三条：仅当限制用户时显示
                        if (isLimitedUser) msgs.add("未激活软件,自动报时功能已停用")
                    } else {
                        // 无剩余时间：停止倒计时
                        discountRemainMessageIndex = -1
                        stopDiscountRemainTicker()
                    }
                } else {
                    // 非优惠窗口：按常规逻辑
                    cancelDiscountWindowEndRefresh()
                    discountRemainMessageIndex = -1
                    stopDiscountRemainTicker()
                    // Outside the window the countdown slot is -1 and no end-of-window refresh
                    // stays scheduled, so nothing mutates the list behind the rotation.
                    if (!purchaseMsg.isNullOrBlank()) {
                        msgs.add(purchaseMsg)
                        if (purchaseMsg == "如果本软件对您有帮助,请激活软件吧~" && isLimitedUser) {
                            msgs.add("未激活软件,自动报时功能已停用")
                        }
                    }
                }
                // 续接品牌电池提示（仅在开启时）
                if (!oemBatteryMsg.isNullOrBlank()) msgs.add(oemBatteryMsg)
            }

            // With nothing to show, the bar is hidden and every timer and animator is stopped. The
            // alpha is restored, so that a later non-empty list starts from a known state.
            if (msgs.isEmpty()) {
                marqueeAwaitingFirstShader = false
                // 恢复透明度
                versionUpdateMarquee.alpha = 0.9f
                marqueeMessages = emptyList()
                // 无内容：隐藏并停止跑马灯
                stopMarqueeRotation()
                versionUpdateMarquee.visibility = View.GONE
                versionUpdateMarquee.isSelected = false
                // 关闭渐变动画，恢复原文字样式
                stopMarqueeGradient()
            } else {
                // 有内容：根据内容决定是否需要启动跑马灯
                // 优化：只有当marqueeMessages发生变化时才重新设置文本，避免频繁重建导致的闪动
                val hadMarqueeContent = marqueeMessages.isNotEmpty()
                // Compares list contents, not identity. A rebuild that yields the same texts keeps
                // the current index, text, rotation and gradient running, which avoids a visible
                // restart every time a broadcast arrives.
                val messagesChanged = marqueeMessages != msgs
                // 更新跑马灯消息列表（总是更新列表以反映最新状态）
                marqueeMessages = msgs
                
                // 显示TextView
                versionUpdateMarquee.visibility = View.VISIBLE
                versionUpdateMarquee.isSelected = false
                
                // 只有当消息真正变化时才重新设置文本，避免不必要的重建
                if (messagesChanged) {
                    // A changed list restarts at its first message. If text was already shown, the
                    // old shader is dropped; on first content only a stale layout listener is
                    // removed.
                    marqueeIndex = 0
                    // 仅在消息发生变化时才停止渐变
                    if (hadMarqueeContent) {
                        stopMarqueeGradient()
                    } else {
                        removeMarqueeGradientLayoutListener()
                    }
                    // 默认显示：首次启动阶段保持透明，避免在宽度尚未就绪时看到“无着色的白色文本”
                    if (!hadMarqueeContent) {
                        // On first content the bar stays fully transparent until
                        // applyMarqueeGradientIfReady gets a real width and applies the shader,
                        // which then restores alpha 0.9.
                        marqueeAwaitingFirstShader = true
                        versionUpdateMarquee.alpha = 0f
                    }
                    // 确保单行+末尾省略号
                    try {
                        versionUpdateMarquee.isSingleLine = true
                        versionUpdateMarquee.ellipsize = android.text.TextUtils.TruncateAt.END
                    } catch (_: Exception) {}
                    // 设置第一条，并在消息数量大于1时启动轮播
                    switchMarqueeText(marqueeMessages[marqueeIndex], false)
                    startMarqueeRotation()
                } else {
                    // 消息未变化：若索引越界（例如列表缩短），将索引复位为0，其余不做改变，避免闪动
                    if (marqueeIndex >= marqueeMessages.size) {
                        // Keeps the rotation's next step inside the list when it has shrunk.
                        marqueeIndex = 0
                    }
                }
            }
        } catch (_: Exception) {
            // Clears the waiting flag and restores alpha, so a failure during first display cannot
            // leave the bar invisible the next time it is shown.
            marqueeAwaitingFirstShader = false
            versionUpdateMarquee.alpha = 0.9f
            // 异常：隐藏并停止动画
            versionUpdateMarquee.visibility = View.GONE
            versionUpdateMarquee.isSelected = false
            stopMarqueeGradient()
        }
    }

    /**
     * Asks PowerManager whether this package is exempt from battery optimization; the catch below
     * returns true on any failure.
     */
    private fun isIgnoringBatteryOptimizations(): Boolean {
        return try {
            val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            pm.isIgnoringBatteryOptimizations(context.packageName)
        } catch (_: Exception) {
            // 无法获取时保守返回true，避免误报（不阻塞主要功能）
            true
        }
    }

    // 优惠窗口结束时的UI刷新任务
    private var discountEndRunnable: Runnable? = null
    // 新用户/活跃用户：1s 定时刷新“优惠结束还剩……”文案
    private var discountRemainTickerHandler: android.os.Handler? = null
    private var discountRemainTickerRunnable: Runnable? = null
    
    /**
     * The first tick runs immediately through post, then every 1000 ms. Each tick re-reads the
     * payment state and remaining time. When the purchase prompt no longer applies or the time is
     * used up, the ticker stops without reposting and hands over to updateVersionMarquee.
     * Otherwise it rewrites the countdown slot of marqueeMessages in place.
     */
    private fun startDiscountRemainTicker() {
        try {
            stopDiscountRemainTicker()
            discountRemainTickerHandler = android.os.Handler(android.os.Looper.getMainLooper())
            discountRemainTickerRunnable = object : Runnable {
                override fun run() {
                    try {
                        val pm = PaymentManager.getInstance(context)
                        val userType = try { pm.getUserType() } catch (_: Exception) { 2 }
                        val isPaid = try { pm.isPaid() } catch (_: Exception) { false }
                        val isGlobalFree = !AppUpdateChecker.isPaymentRequiredCached(context)
                        val isTempActivated = try { pm.isTemporaryActivated() } catch (_: Exception) { false }
                        val shouldShowPurchase = !isPaid && !isTempActivated && !isGlobalFree
                        // Mirrors shouldShowPurchase in updateVersionMarquee; keep the two
                        // conditions identical, or the ticker and the rebuild will disagree about
                        // whether the countdown belongs in the list.
                        if (!shouldShowPurchase || (userType != 0 && userType != 1)) {
                            // 结束优惠窗口，停止计时器并切换显示
                            stopDiscountRemainTicker()
                            updateVersionMarquee()
                            return
                        }

                        val remainText = when (userType) {
                            0 -> getNewUserRemainText()
                            1 -> getActiveUserRemainText()
                            else -> ""
                        }

                        if (remainText.isBlank()) {
                            // 结束优惠窗口，停止计时器并切换显示
                            stopDiscountRemainTicker()
                            updateVersionMarquee()
                            return
                        }

                        val userTypeLabel = when (userType) {
                            0 -> "新用户"
                            else -> "活跃用户"
                        }
                        val newMsg = "距离" + userTypeLabel + "特价结束还剩" + remainText
                        // 更新列表中的剩余时间消息，无论当前正在显示第几条，都要更新列表
                        if (discountRemainMessageIndex >= 0 && discountRemainMessageIndex < marqueeMessages.size) {
                            val list = marqueeMessages.toMutableList()
                            list[discountRemainMessageIndex] = newMsg
                            marqueeMessages = list
                        }
                        
                        // 如果剩余时间消息当前正在显示，并且文本发生变化，才更新显示
                        // 优化：避免频繁重建导致的闪动
                        if (discountRemainMessageIndex == marqueeIndex && newMsg != lastRemainMessageText) {
                            setMarqueeText(newMsg)
                        }
                        
                        // 记录最后一条剩余时间消息，用于后续比较
                        lastRemainMessageText = newMsg
                    } catch (_: Exception) {
                    }
                    // Also reached after a swallowed exception, so one failing tick does not end
                    // the countdown. After stopDiscountRemainTicker the handler is null and this
                    // repost does nothing.
                    discountRemainTickerHandler?.postDelayed(this, 1000L)
                }
            }
            // Any previous ticker was stopped first, so at most one countdown chain runs at a
            // time.
            discountRemainTickerHandler?.post(discountRemainTickerRunnable!!)
        } catch (_: Exception) {}
    }

    private fun stopDiscountRemainTicker() {
        // The placeholder Runnable is never posted, so removing it is a no-op when no ticker
        // exists. Nulling both fields makes the repost in the tick body a no-op.
        try { discountRemainTickerHandler?.removeCallbacks(discountRemainTickerRunnable ?: Runnable{}) } catch (_: Exception) {}
        discountRemainTickerRunnable = null
        discountRemainTickerHandler = null
    }

    // 计算新用户优惠激活剩余时间文案（无法判定返回空串）
    private fun getNewUserRemainText(): String {
        // The window start is taken from the stored positive server creation time, else the stored
        // first-install string, else the package's firstInstallTime. The window is 48 hours. The
        // result lists days, hours, minutes and seconds, dropping leading zero units, and is empty
        // once the window has passed or no start can be found.
        return try {
            val pm = PaymentManager.getInstance(context)
            val sp = pm.getSharedPreferences()
            val serverCreateMs = try { sp.getLong("server_create_time_ms", 0L) } catch (_: Exception) { 0L }
            val firstInstallStr = sp.getString("first_install_time", null)
            val instDate: Date? = when {
                serverCreateMs > 0L -> Date(serverCreateMs)
                firstInstallStr.isNullOrEmpty() == false -> {
                    // DateFormat.parse(String) may stop before the end of the text, so the first
                    // pattern can also accept a value with milliseconds and drop them; the second
                    // pattern is tried only when the first throws or yields null.
                    val patterns = listOf("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm:ss.SSS")
                    var parsed: Date? = null
                    for (p in patterns) {
                        try {
                            parsed = java.text.SimpleDateFormat(p, java.util.Locale.getDefault()).parse(firstInstallStr)
                            if (parsed != null) break
                        } catch (_: Exception) {}
                    }
                    parsed
                }
                else -> null
            }
            // Also used when the stored string matches neither pattern; if the package lookup
            // fails too, the method returns an empty string.
            val installDate = instDate ?: try {
                val pkgInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                Date(pkgInfo.firstInstallTime)
            } catch (_: Exception) { null }
            if (installDate == null) return ""
            // 48 h is 172,800,000 ms.
            val windowMs = 48L * 60L * 60L * 1000L
            val endTime = installDate.time + windowMs
            val now = System.currentTimeMillis()
            val remain = endTime - now
            if (remain <= 0L) {
                ""
            } else {
                // Example: remain = 90,061,000 ms gives days 1, hours 1, minutes 1 and seconds 1.
                // The text is 1天1小时1分1秒. With remain = 59,500 ms only the seconds branch applies,
                // giving 59秒; leftover milliseconds are truncated.
                val days = remain / (24L * 60L * 60L * 1000L)
                val hours = (remain % (24L * 60L * 60L * 1000L)) / (60L * 60L * 1000L)
                val minutes = (remain % (60L * 60L * 1000L)) / (60L * 1000L)
                val seconds = (remain % (60L * 1000L)) / 1000L
                when {
                    days > 0L -> "${days}天${hours}小时${minutes}分${seconds}秒"
                    hours > 0L -> "${hours}小时${minutes}分${seconds}秒"
                    minutes > 0L -> "${minutes}分${seconds}秒"
                    else -> "${seconds}秒"
                }
            }
        } catch (_: Exception) { "" }
    }

    // 计算活跃用户快速激活剩余时间文案（无法判定返回空串）
    private fun getActiveUserRemainText(): String {
        // Same start-time lookup and formatting as getNewUserRemainText, measured from the same
        // start but over a 7-day window.
        return try {
            val pm = PaymentManager.getInstance(context)
            val sp = pm.getSharedPreferences()
            val serverCreateMs = try { sp.getLong("server_create_time_ms", 0L) } catch (_: Exception) { 0L }
            val firstInstallStr = sp.getString("first_install_time", null)
            val instDate: Date? = when {
                serverCreateMs > 0L -> Date(serverCreateMs)
                firstInstallStr.isNullOrEmpty() == false -> {
                    val patterns = listOf("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm:ss.SSS")
                    var parsed: Date? = null
                    for (p in patterns) {
                        try {
                            parsed = java.text.SimpleDateFormat(p, java.util.Locale.getDefault()).parse(firstInstallStr)
                            if (parsed != null) break
                        } catch (_: Exception) {}
                    }
                    parsed
                }
                else -> null
            }
            val installDate = instDate ?: try {
                val pkgInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                Date(pkgInfo.firstInstallTime)
            } catch (_: Exception) { null }
            if (installDate == null) return ""
            // 7 days is 604,800,000 ms. For example, a start 3 days ago leaves 4 days of window.
            val windowMs = 7L * 24L * 60L * 60L * 1000L
            val endTime = installDate.time + windowMs
            val now = System.currentTimeMillis()
            val remain = endTime - now
            if (remain <= 0L) {
                ""
            } else {
                val days = remain / (24L * 60L * 60L * 1000L)
                val hours = (remain % (24L * 60L * 60L * 1000L)) / (60L * 60L * 1000L)
                val minutes = (remain % (60L * 60L * 1000L)) / (60L * 1000L)
                val seconds = (remain % (60L * 1000L)) / 1000L
                when {
                    days > 0L -> "${days}天${hours}小时${minutes}分${seconds}秒"
                    hours > 0L -> "${hours}小时${minutes}分${seconds}秒"
                    minutes > 0L -> "${minutes}分${seconds}秒"
                    else -> "${seconds}秒"
                }
            }
        } catch (_: Exception) { "" }
    }

    // 优惠窗口结束时刷新跑马灯
    private fun scheduleDiscountWindowEndRefresh() {
        // Posts a single refresh for the moment the current user type's discount window ends, on
        // marqueeSwitchHandler, so stopMarqueeRotation and cancelDiscountWindowEndRefresh can
        // remove it. The start time comes from the same lookup as the remain-text helpers. If the
        // package lookup throws, nothing is scheduled.
        try {
            cancelDiscountWindowEndRefresh()
            val pm = PaymentManager.getInstance(context)
            // 优先使用服务器创建时间，其次本地install_time；都无则使用包安装时间
            val sp = pm.getSharedPreferences()
            val serverCreateMs = try { sp.getLong("server_create_time_ms", 0L) } catch (_: Exception) { 0L }
            val firstInstallStr = sp.getString("first_install_time", null)
            val startMs: Long = when {
                serverCreateMs > 0L -> serverCreateMs
                firstInstallStr.isNullOrEmpty() == false -> {
                    val patterns = listOf("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm:ss.SSS")
                    var parsed: Date? = null
                    for (p in patterns) {
                        try {
                            parsed = java.text.SimpleDateFormat(p, java.util.Locale.getDefault()).parse(firstInstallStr)
                            if (parsed != null) break
                        } catch (_: Exception) {}
                    }
                    // Unlike the remain-text helpers, a string that fails to parse goes straight
                    // to the package install time here.
                    if (parsed != null) parsed.time else context.packageManager.getPackageInfo(context.packageName, 0).firstInstallTime
                }
                else -> context.packageManager.getPackageInfo(context.packageName, 0).firstInstallTime
            }
            val userType = try { pm.getUserType() } catch (_: Exception) { 2 }
            // The two window lengths must match those in getNewUserRemainText and
            // getActiveUserRemainText, or the refresh fires before or after the countdown reaches
            // zero. Other user types return after the earlier cancel, leaving nothing scheduled.
            val windowMs = when (userType) {
                0 -> 48L * 60L * 60L * 1000L
                1 -> 7L * 24L * 60L * 60L * 1000L
                else -> return
            }
            val endTime = startMs + windowMs
            val remainMs = endTime - System.currentTimeMillis()
            // A window that has already ended gets an immediate rebuild instead of a post, so its
            // countdown slot is dropped now.
            if (remainMs <= 0L) {
                // 已过期，立即刷新UI
                try { updateVersionMarquee() } catch (_: Exception) {}
                return
            }
            discountEndRunnable = object : Runnable {
                override fun run() {
                    try {
                        // 到期后刷新一次marquee，重新判断是否仍在优惠期
                        updateVersionMarquee()
                    } catch (_: Exception) {}
                }
            }
            // remainMs can reach seven days. Handler delays count uptime, so deep sleep pushes the
            // refresh later; the countdown ticker also triggers a rebuild when the time runs out.
            marqueeSwitchHandler.postDelayed(discountEndRunnable!!, remainMs)
        } catch (_: Exception) {}
    }

    /**
     * Called at the start of every rebuild branch that leaves the window, and from
     * stopMarqueeRotation, so at most one end-of-window refresh is pending.
     */
    private fun cancelDiscountWindowEndRefresh() {
        try {
            discountEndRunnable?.let { marqueeSwitchHandler.removeCallbacks(it) }
            discountEndRunnable = null
        } catch (_: Exception) {}
    }

    // Marquee
    private var marqueeMessages: List<String> = emptyList()
    /**
     * Index into marqueeMessages of the message shown; the rotation advances it modulo the list
     * size.
     */
    private var marqueeIndex: Int = 0
    private val marqueeSwitchIntervalMs: Long = 5000L
    /**
     * Shared by the rotation and the end-of-window refresh. Kotlin runs property initializers and
     * init blocks in source order, and the init block calls updateVersionMarquee, which can use
     * these fields. This field and the other marquee fields must therefore stay above the init
     * block.
     */
    private val marqueeSwitchHandler = android.os.Handler(android.os.Looper.getMainLooper())
    private var textSwitchAnimator: android.animation.AnimatorSet? = null
    // 剩余时间专用：动态更新的消息索引与上一条文本
    private var discountRemainMessageIndex: Int = -1
    private var lastRemainMessageText: String = ""

    // 切换循环：轮播消息并刷新显示
    private val marqueeSwitchRunnable = object : Runnable {
        override fun run() {
            try {
                if (marqueeMessages.isEmpty()) return
                if (marqueeMessages.size > 1) {
                    marqueeIndex = (marqueeIndex + 1) % marqueeMessages.size
                    switchMarqueeText(marqueeMessages[marqueeIndex], false)
                    marqueeSwitchHandler.postDelayed(this, marqueeSwitchIntervalMs)
                }
            } catch (_: Exception) {}
        }
    }

    /**
     * Removes any pending step before posting, so repeated calls never run two rotations in
     * parallel. The first switch happens one interval after the first message is shown.
     */
    private fun startMarqueeRotation() {
        try {
            stopMarqueeRotation()
            if (marqueeMessages.size > 1) {
                marqueeSwitchHandler.postDelayed(marqueeSwitchRunnable, marqueeSwitchIntervalMs)
            }
        } catch (_: Exception) {}
    }

    /**
     * Also cancels the end-of-window refresh, so hiding the bar or detaching leaves no pending
     * rebuild on marqueeSwitchHandler.
     */
    private fun stopMarqueeRotation() {
        try {
            marqueeSwitchHandler.removeCallbacks(marqueeSwitchRunnable)
            textSwitchAnimator?.cancel()
            textSwitchAnimator = null
            cancelDiscountWindowEndRefresh()
        } catch (_: Exception) {}
    }

    // 直接设置文本（无动画）
    private fun setMarqueeText(text: String) {
        // 如果文本内容没有变化，就不更新，避免闪动
        val displayText = cs(text)
        // Compares the converted text, since that is what the TextView holds.
        val currentText = versionUpdateMarquee.text?.toString() ?: ""
        
        // 优化：如果文本内容相同且渐变动画已经在运行，就完全不处理，避免任何闪动
        if (currentText == displayText && marqueeGradientAnimator != null && marqueeGradientAnimator?.isRunning == true) {
            return
        }
        
        // 设置文本（到这里说明文本可能变化，或者动画需要重启）
        versionUpdateMarquee.text = displayText
        
        // 优化：如果动画已经在运行且文本已经设置完成，就直接返回，避免重复启动动画导致闪动
        if (marqueeGradientAnimator != null && marqueeGradientAnimator?.isRunning == true) {
            // The running shader was sized from the earlier width and is kept, even when the new
            // text differs.
            return
        }
        
        // 确保在主线程执行，并且TextView已经更新了文本和布局
        versionUpdateMarquee.post {
            // 重新应用跑马灯渐变效果
            startMarqueeGradient()
        }
    }

    // 带淡入+平移动画的切换
    private fun switchMarqueeText(nextText: String, animate: Boolean) {
        // When animate is true and the view has a height, the old text slides up and fades out
        // over 250 ms. The text is then swapped, the new text slides in from below over 250 ms,
        // and the gradient is rebuilt for the new layout. With no height yet, or on any animator
        // error, the text is set directly.
        if (!animate) {
            setMarqueeText(nextText)
            return
        }
        val h = versionUpdateMarquee.height
        if (h <= 0) {
            // 尺寸还未计算，退化为直接设置
            setMarqueeText(nextText)
            return
        }
        try {
            textSwitchAnimator?.cancel()
            // The in and out animators use the view's current height, so the text moves exactly
            // one line.
            val outTrans = ObjectAnimator.ofFloat(versionUpdateMarquee, View.TRANSLATION_Y, 0f, -h.toFloat())
            val outAlpha = ObjectAnimator.ofFloat(versionUpdateMarquee, View.ALPHA, 1f, 0f)
            val inTrans = ObjectAnimator.ofFloat(versionUpdateMarquee, View.TRANSLATION_Y, h.toFloat(), 0f)
            val inAlpha = ObjectAnimator.ofFloat(versionUpdateMarquee, View.ALPHA, 0f, 1f)
            outTrans.duration = 250
            outAlpha.duration = 250
            inTrans.duration = 250
            inAlpha.duration = 250
            textSwitchAnimator = AnimatorSet().apply {
                playTogether(outTrans, outAlpha)
                addListener(object : android.animation.AnimatorListenerAdapter() {
                    // The text swap happens here, after the exit animation, so the old text is
                    // never replaced while still fully visible.
                    override fun onAnimationEnd(animation: android.animation.Animator) {
                        // 切换文本
                        versionUpdateMarquee.text = cs(nextText)
                        // 进入动画
                        val enter = AnimatorSet()
                        enter.playTogether(inTrans, inAlpha)
                        enter.start()
                        // 重启跑马灯渐变效果（避免沿用旧宽度）
                        versionUpdateMarquee.post { startMarqueeGradient() }
                    }
                })
            }
            textSwitchAnimator?.start()
        } catch (_: Exception) {
            setMarqueeText(nextText)
        }
    }

    /**
     * The listener is removed at most once; the null check keeps repeated calls harmless.
     */
    private fun removeMarqueeGradientLayoutListener() {
        try {
            marqueeGradientLayoutListener?.let {
                versionUpdateMarquee.removeOnLayoutChangeListener(it)
                marqueeGradientLayoutListener = null
            }
        } catch (_: Exception) {}
    }

    // 尝试使用当前TextView宽度应用渐变；成功返回true，失败返回false
    private fun applyMarqueeGradientIfReady(): Boolean {
        // Needs a positive width, because the gradient spans exactly 0..width. It returns false
        // before layout, and startMarqueeGradient then waits for a layout change.
        return try {
            val w = versionUpdateMarquee.width
            if (w <= 0) {
                return false
            }

            // 七彩漫射渐变：红-紫-蓝-黑-蓝-紫-红，镜像TileMode与平移配合形成无缝循环
            val colors = intArrayOf(
                Color.parseColor("#FF5252"), // 亮红
                Color.parseColor("#9C27B0"), // 紫
                Color.parseColor("#2196F3"), // 蓝
                Color.parseColor("#000000"), // 黑
                Color.parseColor("#2196F3"), // 蓝
                Color.parseColor("#9C27B0"), // 紫
                Color.parseColor("#FF5252")  // 红（与首色一致，落在起始像素位，便于正向循环）
            )

            // 直接创建LinearGradient
            marqueeGradient = android.graphics.LinearGradient(
                0f, 0f, w.toFloat(), 0f,
                colors, null,
                android.graphics.Shader.TileMode.MIRROR
            )
            // The matrix is reused by every animation frame; only its translation changes.
            marqueeGradientMatrix = android.graphics.Matrix()
            versionUpdateMarquee.paint.shader = marqueeGradient

            marqueeGradientAnimator?.cancel()
            // 镜像模式下从0平移到宽度w，形成循环
            val start = 0f
            // The color list reads the same forwards and backwards, so a MIRROR-tiled copy looks
            // the same as the original and the pattern repeats every w pixels. Shifting by 0..w
            // and then restarting therefore loops with no visible jump.
            val end = (w.toFloat())
            marqueeGradientAnimator = android.animation.ValueAnimator.ofFloat(start, end)
            marqueeGradientAnimator?.apply {
                duration = 5000L
                repeatCount = android.animation.ValueAnimator.INFINITE
                interpolator = android.view.animation.LinearInterpolator()
                repeatMode = android.animation.ValueAnimator.RESTART
                addUpdateListener { a ->
                    val dx = a.animatedValue as Float
                    marqueeGradientMatrix?.setTranslate(dx, 0f)
                    marqueeGradient?.setLocalMatrix(marqueeGradientMatrix)
                    versionUpdateMarquee.invalidate()
                }
                start()
            }

            // 到这里表示着色已就绪，淡入显示
            if (marqueeAwaitingFirstShader) {
                // This is the only success path that ends the transparent first-display phase; the
                // catch below ends it on failure.
                marqueeAwaitingFirstShader = false
                versionUpdateMarquee.alpha = 0.9f
            }
            true
        } catch (_: Exception) {
            // 脏路径处理：确保不会卡在透明
            marqueeAwaitingFirstShader = false
            versionUpdateMarquee.alpha = 0.9f
            false
        }
    }

    /**
     * The outer post defers the width check until after any pending layout. If the width is still
     * zero, the listener applies the gradient on the first layout where the width is positive and
     * has changed, then removes itself.
     */
    private fun startMarqueeGradient() {
        // 确保在UI线程执行
        versionUpdateMarquee.post {
            try {
                if (applyMarqueeGradientIfReady()) {
                    // 已就绪，移除监听
                    removeMarqueeGradientLayoutListener()
                    return@post
                }
                // 尚未拿到有效宽度，挂载一次性布局监听
                removeMarqueeGradientLayoutListener()
                marqueeGradientLayoutListener = object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(
                        v: View?, left: Int, top: Int, right: Int, bottom: Int,
                        oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
                    ) {
                        val w = versionUpdateMarquee.width
                        // A layout pass that keeps the same width is ignored, so the listener
                        // stays attached until a real width change arrives.
                        if (w > 0 && (right - left) != (oldRight - oldLeft)) {
                            // 宽度变化了才应用，避免不必要重建
                            applyMarqueeGradientIfReady()
                            removeMarqueeGradientLayoutListener()
                        }
                    }
                }
                versionUpdateMarquee.addOnLayoutChangeListener(marqueeGradientLayoutListener)
            } catch (_: Exception) {}
        }
    }

    /**
     * Setting the paint's shader to null returns the text to its normal color.
     */
    private fun stopMarqueeGradient() {
        try {
            removeMarqueeGradientLayoutListener()
            marqueeGradientAnimator?.cancel()
            marqueeGradientAnimator = null
            marqueeGradientMatrix = null
            marqueeGradient = null
            versionUpdateMarquee.paint.shader = null
            versionUpdateMarquee.invalidate()
        } catch (_: Exception) {}
    }

    /**
     * Greeting refresh starts here rather than in init, because greetingRefreshHandler is declared
     * after the init block and the chain should only run while the view is attached.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        startGreetingRefresh()
        updateVersionMarquee()
    }

    /**
     * All timers and animators are stopped before super, while versionUpdateMarquee still exists.
     * The receiver and preference listener registered in init are unregistered here.
     */
    override fun onDetachedFromWindow() {
        stopGreetingRefresh()
        // 停止跑马灯相关的所有资源，防止在TextView销毁后继续操作导致崩溃
        marqueeAwaitingFirstShader = false
        stopMarqueeRotation()
        stopMarqueeGradient()
        cancelDiscountWindowEndRefresh()
        stopDiscountRemainTicker()
        // Forgetting the shown messages lets the next attach start the text, gradient and rotation anew.
        marqueeMessages = emptyList()
        
        // 移除所有监听器和接收器
        try {
            if (appUpdateReceiver != null) {
                context.unregisterReceiver(appUpdateReceiver)
                appUpdateReceiver = null
            }
            if (componentPrefsListener != null) {
                // Unregistered from the same preference file name the init block used.
                val compPrefs = context.getSharedPreferences("ComponentVisibilityPrefs", Context.MODE_PRIVATE)
                compPrefs.unregisterOnSharedPreferenceChangeListener(componentPrefsListener)
                componentPrefsListener = null
            }
        } catch (_: Exception) {}
        
        super.onDetachedFromWindow()
    }

    

    /**
     * Runs after the property initializers declared above it and before greetingRefreshHandler is
     * initialized. updateVersionMarquee here only queues view.post work, which runs once the view
     * is attached.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.layout_user_info_card, this, true)
        avatar = findViewById(R.id.avatar)
        greetingPrefix = findViewById(R.id.greeting_prefix)
        userNameText = findViewById(R.id.user_name_text)
        userNameEdit = findViewById(R.id.user_name_edit)
        userSignatureText = findViewById(R.id.user_signature_text)
        userSignatureEdit = findViewById(R.id.user_signature_edit)
        versionUpdateMarquee = findViewById(R.id.version_update_marquee)


        // 应用像素圆角（统一为0dp）
        val density = resources.displayMetrics.density

        // 设置头像跟随圆角（统一为0dp）
        avatar.shapeAppearanceModel = avatar.shapeAppearanceModel.toBuilder()
            .setAllCornerSizes(0f)
            .build()

        // 设置头像描边（统一为2dp）
        val strokeWidth = 2 * density
        avatar.strokeWidth = strokeWidth
        avatar.strokeColor = ColorStateList.valueOf(Color.WHITE)

        // 设置默认图片
        avatar.setImageResource(R.drawable.avatar)

        // 设置字体样式
        userNameText.setTypeface(null, android.graphics.Typeface.BOLD)
        userNameEdit.setTypeface(null, android.graphics.Typeface.BOLD)

        // 初始化跑马灯的显示
        updateVersionMarquee()

        // 开启监听应用更新状态变更（首页顶部提示条自动刷新）
        try {
            // Every listed action leads to a full updateVersionMarquee; only the user-status
            // action is logged first.
            val filter = IntentFilter().apply {
                addAction("com.renvoro.timer.ACTION_APP_UPDATE_STATUS_CHANGED")
                addAction("com.renvoro.timer.ACTION_PAYMENT_STATUS_CHANGED")
                addAction("com.renvoro.timer.ACTION_SYNC_USER_STATUS")
                // 用户状态变化广播
                addAction("com.renvoro.timer.ACTION_USER_STATUS_CHANGED")
                // 应用更新检查完成后刷新跑马灯
                addAction("com.renvoro.timer.ACTION_APP_UPDATE_CHECKED")
            }
            // Receives broadcasts only while registered, from construction until
            // onDetachedFromWindow.
            val appReceiver = object: BroadcastReceiver() {
                override fun onReceive(c: Context?, i: Intent?) {
                    when (i?.action) {
                        "com.renvoro.timer.ACTION_USER_STATUS_CHANGED" -> {
                            LogUtils.i("UserInfoCardComponent", "收到用户状态变化广播，立即刷新跑马灯")
                            updateVersionMarquee()
                        }
                        else -> updateVersionMarquee()
                    }
                }
            }
            appUpdateReceiver = appReceiver
            // From API 33 on, a runtime-registered receiver must be marked exported or not
            // exported. Here it is marked not exported, so only broadcasts from this app reach it.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(appReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                @Suppress("UnspecifiedRegisterReceiverFlag")
                context.registerReceiver(appReceiver, filter)
            }
            
        } catch (_: Exception) {}

        // 监听ComponentVisibilityPrefs偏好变化，品牌电池卡片偏好变化时刷新跑马灯文案
        try {
            val compPrefs = context.getSharedPreferences("ComponentVisibilityPrefs", Context.MODE_PRIVATE)
            // SharedPreferences keeps only a weak reference to change listeners, so this field
            // holds the listener and keeps it alive. Only the five battery-card keys trigger a
            // rebuild; other keys in the same file are ignored.
            componentPrefsListener = android.content.SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
                if (key == "show_huawei_battery_card" || key == "show_oppo_battery_card" || key == "show_vivo_battery_card" || key == "show_other_brand_battery_card" || key == "show_xiaomi_battery_card") {
                    try { updateVersionMarquee() } catch (_: Exception) {}
                }
            }
            compPrefs.registerOnSharedPreferenceChangeListener(componentPrefsListener)
        } catch (_: Exception) {}

        // 初始化焦点监听：失焦自动保存并切换到展示态
        setupFocusListeners()
        setupTextWatchers()

        // Also sets the avatar to non-clickable and clears its listener, so
        // setReadOnlyClickHandlers must be called after this to take effect.
        setEditable(false) // 默认只读
    }

    /**
     * Replaces any previous listener; only one listener is held.
     */
    fun setOnUserDataChangedListener(listener: OnUserDataChangedListener) {
        onUserDataChangedListener = listener
    }

    // 设置只读模式下的点击回调
    fun setReadOnlyClickHandlers(onNameClick: (() -> Unit)? = null, onSignatureClick: (() -> Unit)? = null) {
        // Name and signature clicks use a 2000 ms DebounceUtils interval and the avatar zoom uses
        // 1000 ms. A null callback makes that text view non-clickable. A later setEditable call
        // replaces or clears the avatar listener set here.
        try {
            // 设置用户名点击处理
            userNameText.isClickable = onNameClick != null
            userNameText.isFocusable = false
            if (onNameClick != null) DebounceUtils.setOnClickListener(userNameText, 2000L) { onNameClick() } else userNameText.setOnClickListener(null)

            // 设置签名点击处理
            userSignatureText.isClickable = onSignatureClick != null
            userSignatureText.isFocusable = false
            if (onSignatureClick != null) DebounceUtils.setOnClickListener(userSignatureText, 2000L) { onSignatureClick() } else userSignatureText.setOnClickListener(null)

            // 设置头像点击缩放事件
            avatar.isClickable = true
            avatar.isFocusable = false
            DebounceUtils.setOnClickListener(avatar, 1000L) { showAvatarZoom() }
        } catch (_: Exception) {}
    }

    /**
     * Passes the drawable currently shown, so the dialog shows the default image when no custom
     * avatar was set.
     */
    private fun showAvatarZoom() {
        try {
            val current = avatar.drawable
            ImageZoomDialog(context, imageDrawable = current).show()
        } catch (_: Exception) {}
    }

    /**
     * Swaps both text views for their EditTexts and routes avatar clicks to onAvatarClick. In
     * read-only mode it clears the avatar click entirely, including a zoom handler.
     */
    fun setEditable(editable: Boolean) {
        this.isEditable = editable
        if (editable) {
            userNameText.visibility = View.GONE
            userNameEdit.visibility = View.VISIBLE
            userSignatureText.visibility = View.GONE
            userSignatureEdit.visibility = View.VISIBLE
            userNameEdit.setTypeface(null, android.graphics.Typeface.BOLD)
            avatar.isClickable = true
            avatar.isFocusable = true

            avatar.setOnClickListener {
                onUserDataChangedListener?.onAvatarClick()
            }
        } else {
            userNameText.visibility = View.VISIBLE
            userNameEdit.visibility = View.GONE
            userSignatureText.visibility = View.VISIBLE
            userSignatureEdit.visibility = View.GONE
            userNameText.setTypeface(null, android.graphics.Typeface.BOLD)
            
            avatar.isClickable = false
            avatar.isFocusable = false
            avatar.setOnClickListener(null)
        }
    }

    /**
     * Stores the raw values and shows converted text. Setting the EditTexts fires their watchers,
     * so overlong input is trimmed in the EditText while tempName and tempSignature keep the full
     * value. A null URI, or a failure while loading it, shows the bundled default avatar.
     */
    fun setUserData(name: String, signature: String, avatarUri: Uri?) {
        // Hard bind core data
        tempName = name
        tempSignature = signature
        tempAvatarUri = avatarUri
        userNameText.text = cs(name)
        userNameEdit.setText(cs(name))
        userNameText.setTypeface(null, android.graphics.Typeface.BOLD)
        userNameEdit.setTypeface(null, android.graphics.Typeface.BOLD)
        userSignatureText.text = cs(signature)
        userSignatureEdit.setText(cs(signature))
        if (avatarUri != null) {
            try {
                // Clearing the drawable first resets the ImageView's remembered URI, so passing
                // the same URI again still reloads the image.
                avatar.setImageDrawable(null)
                avatar.invalidate()
                avatar.setImageURI(avatarUri)
            } catch (_: Exception) {
                avatar.setImageResource(R.drawable.avatar)
            }
        } else {
            avatar.setImageResource(R.drawable.avatar)
        }
    }

    // 更新问候语
    private fun updateGreeting() {
        // Uses the device's current time zone and 24-hour clock; TimePeriodUtils maps the hour to
        // the greeting text.
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        val greeting = TimePeriodUtils.getGreeting(hour)
        greetingPrefix.text = cs(greeting)
    }

    // 计算距离下一个时间段切换的毫秒数
    private fun computeNextGreetingChangeDelayMs(): Long {
        // Finds the next period boundary and returns the milliseconds until that hour starts.
        val now = Calendar.getInstance()
        val h = now.get(Calendar.HOUR_OF_DAY)
        // 计算下一个分界时刻（24表示明天0点）
        val nextBoundary = TimePeriodUtils.getNextPeriodBoundaryHour(h)

        val next = Calendar.getInstance()
        // Example: if the helper returns 12 at 11:30:15, next is 12:00:00.000 today and the delay
        // is 1,785,000 ms. A return of 24 means midnight tomorrow.
        if (nextBoundary == 24) {
            next.add(Calendar.DAY_OF_YEAR, 1)
            next.set(Calendar.HOUR_OF_DAY, 0)
        } else {
            next.set(Calendar.HOUR_OF_DAY, nextBoundary)
        }
        next.set(Calendar.MINUTE, 0)
        next.set(Calendar.SECOND, 0)
        next.set(Calendar.MILLISECOND, 0)

        val diff = next.timeInMillis - now.timeInMillis
        // A zero or negative difference becomes 1 s, so the chain never spins with an immediate
        // repost.
        return diff.coerceAtLeast(1000L)
    }

    // 立即刷新问候语并重新调度下一次刷新
    private fun refreshGreetingNowAndReschedule() {
        // 取消现有的定时任务
        val oldRunnable = greetingRefreshRunnable
        // Removing the old task first keeps a single greeting chain when this runs from focus,
        // time or timezone events.
        if (oldRunnable != null) {
            greetingRefreshHandler.removeCallbacks(oldRunnable)
        }
        // 立即更新问候语显示
        updateGreeting()
        // 重新调度下一次的定时刷新
        scheduleNextGreetingRefresh()
        
    }

    private val greetingRefreshHandler = android.os.Handler(android.os.Looper.getMainLooper())

    private fun registerTimeChangeReceiver() {
        // Registering twice would deliver each event twice; unregisterTimeChangeReceiver resets
        // this field so a later attach can register again.
        if (timeChangeReceiver != null) return
        timeChangeReceiver = object: android.content.BroadcastReceiver() {
            override fun onReceive(c: Context?, i: Intent?) {
                when (i?.action) {
                    Intent.ACTION_TIME_CHANGED,
                    Intent.ACTION_TIMEZONE_CHANGED -> refreshGreetingNowAndReschedule()
                }
            }
        }
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_TIME_CHANGED)
            addAction(Intent.ACTION_TIMEZONE_CHANGED)
        }
        try {
            // Android 13+ 使用 RECEIVER_NOT_EXPORTED 注册
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(timeChangeReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                @Suppress("UnspecifiedRegisterReceiverFlag")
                context.registerReceiver(timeChangeReceiver, filter)
            }
        } catch (_: Exception) { }
    }

    private fun unregisterTimeChangeReceiver() {
        timeChangeReceiver?.let {
            try { context.unregisterReceiver(it) } catch (_: Exception) {}
        }
        timeChangeReceiver = null
    }

    /**
     * Stopping first makes a repeated attach start from a clean state, with one receiver and one
     * chain.
     */
    private fun startGreetingRefresh() {
        stopGreetingRefresh()
        registerTimeChangeReceiver()
        refreshGreetingNowAndReschedule()
    }

    /**
     * Each run replaces greetingRefreshRunnable with a fresh task for the following boundary, so
     * the greeting changes at each period edge.
     */
    private fun scheduleNextGreetingRefresh() {
        val delay = computeNextGreetingChangeDelayMs()
        greetingRefreshRunnable = Runnable {
            updateGreeting()
            scheduleNextGreetingRefresh()
        }
        greetingRefreshHandler.postDelayed(greetingRefreshRunnable!!, delay)
    }

    /**
     * Clearing the field also stops onWindowFocusChanged from refreshing while the view is
     * detached.
     */
    private fun stopGreetingRefresh() {
        unregisterTimeChangeReceiver()
        greetingRefreshRunnable?.let { greetingRefreshHandler.removeCallbacks(it) }
        greetingRefreshRunnable = null
    }

    /**
     * Returns silently while the last name warning is less than OVER_LIMIT_TOAST_DEBOUNCE_MS old;
     * the displayed limit comes from MAX_USERNAME_LENGTH.
     */
    private fun showUsernameOverLimitToast() {
        val now = System.currentTimeMillis()
        if (now - lastUsernameOverLimitToastAtMs < OVER_LIMIT_TOAST_DEBOUNCE_MS) return
        lastUsernameOverLimitToastAtMs = now
        Toast.makeText(context, cs("用户名最多支持${MAX_USERNAME_LENGTH}个汉字"), Toast.LENGTH_SHORT).show()
    }

    private fun showSignatureOverLimitToast() {
        val now = System.currentTimeMillis()
        if (now - lastSignatureOverLimitToastAtMs < OVER_LIMIT_TOAST_DEBOUNCE_MS) return
        lastSignatureOverLimitToastAtMs = now
        Toast.makeText(context, cs("个性签名最多支持${MAX_SIGNATURE_LENGTH}个汉字"), Toast.LENGTH_SHORT).show()
    }

    // 按 Unicode code point 裁剪，避免 surrogate pair 被拆开
    private fun trimByCodePoint(text: String, maxCodePoints: Int): String {
        // Example: "ab😀c" has 4 code points; with a limit of 3, offsetByCodePoints(0, 3) returns
        // 4, so the result is "ab😀" and the surrogate pair is kept whole.
        if (text.codePointCount(0, text.length) <= maxCodePoints) return text
        val endIndex = text.offsetByCodePoints(0, maxCodePoints)
        return text.substring(0, endIndex)
    }

    private fun setupFocusListeners() {
        // On focus loss in edit mode the trimmed name is saved. Empty input becomes the default
        // name, too-long input is cut to MAX_USERNAME_LENGTH, and otherwise the name is saved only
        // if it differs from tempName. Each save fires onUserNameChanged and then onUserDataSaved.
        // The read-only view always shows tempName afterwards.
        userNameEdit.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus && isEditable) {
                var name = userNameEdit.text.toString().trim()
                // 字数限制
                if (name.isEmpty()) {
                    name = "朋友"
                    userNameEdit.setText(cs(name))
                    tempName = name
                    onUserDataChangedListener?.onUserNameChanged(tempName)
                    onUserDataChangedListener?.onUserDataSaved(UserDataType.USER_NAME, tempName)
                } else if (name.codePointCount(0, name.length) > MAX_USERNAME_LENGTH) {
                    name = trimByCodePoint(name, MAX_USERNAME_LENGTH)
                    userNameEdit.setText(cs(name))
                    userNameEdit.setSelection(name.length)
                    tempName = name
                    showUsernameOverLimitToast()
                    onUserDataChangedListener?.onUserNameChanged(tempName)
                    onUserDataChangedListener?.onUserDataSaved(UserDataType.USER_NAME, tempName)
                } else if (name != tempName) {
                    tempName = name
                    onUserDataChangedListener?.onUserNameChanged(tempName)
                    onUserDataChangedListener?.onUserDataSaved(UserDataType.USER_NAME, tempName)
                }
                // 回显
                userNameText.setTypeface(null, android.graphics.Typeface.BOLD)
                userNameEdit.setTypeface(null, android.graphics.Typeface.BOLD)
                userNameText.text = cs(tempName)
            }
        }

        // Gaining focus clears the field only when it holds the unconverted default signature
        // exactly, so the user starts from an empty field. Losing focus follows the same three
        // cases as the name, with the default signature as the empty value.
        userSignatureEdit.setOnFocusChangeListener { _, hasFocus ->
            if (isEditable) {
                val defaultSig = DEFAULT_SIGNATURE
                if (hasFocus) {
                    if (userSignatureEdit.text.toString() == defaultSig) {
                        userSignatureEdit.setText("")
                    }
                } else {
                    // Trimming here means a signature of only spaces counts as empty and is
                    // replaced by the default.
                    var signature = userSignatureEdit.text.toString().trim()
                    if (signature.isEmpty()) {
                        // 仅在为空时设置默认值
                        userSignatureEdit.setText(cs(defaultSig))
                        tempSignature = defaultSig
                        onUserDataChangedListener?.onUserSignatureChanged(tempSignature)
                        onUserDataChangedListener?.onUserDataSaved(UserDataType.SIGNATURE, tempSignature)
                    } else if (signature.codePointCount(0, signature.length) > MAX_SIGNATURE_LENGTH) {
                        signature = trimByCodePoint(signature, MAX_SIGNATURE_LENGTH)
                        userSignatureEdit.setText(cs(signature))
                        // 将光标移动到末尾
                        userSignatureEdit.setSelection(signature.length)
                        tempSignature = signature
                        showSignatureOverLimitToast()
                        onUserDataChangedListener?.onUserSignatureChanged(tempSignature)
                        onUserDataChangedListener?.onUserDataSaved(UserDataType.SIGNATURE, tempSignature)
                    } else if (signature != tempSignature) {
                        tempSignature = signature
                        onUserDataChangedListener?.onUserSignatureChanged(tempSignature)
                        onUserDataChangedListener?.onUserDataSaved(UserDataType.SIGNATURE, tempSignature)
                    }
                }
            }
        }
    }

    /**
     * Both watchers remove themselves around their own setText calls, so the correction does not
     * re-enter the watcher. The script conversion instead relies on the isApplying flags, because
     * it runs through the watcher-attached path.
     */
    private fun setupTextWatchers() {
        // 用户名限制与简繁转换
        userNameEdit.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: android.text.Editable?) {
                // Set by applyScriptToEditText while it rewrites this field, so the change it
                // causes is not limited or converted a second time.
                if (isApplyingUserNameScript) return
                if (s != null && s.toString().codePointCount(0, s.length) > MAX_USERNAME_LENGTH) {
                    val trimmed = trimByCodePoint(s.toString(), MAX_USERNAME_LENGTH)
                    // 避免递归：先移除监听，再设置，再恢复
                    userNameEdit.removeTextChangedListener(this)
                    userNameEdit.setText(cs(trimmed))
                    userNameEdit.setSelection(trimmed.length)
                    userNameEdit.addTextChangedListener(this)
                    showUsernameOverLimitToast()
                }
                // 应用简繁转换（若需要）
                applyScriptToEditText(userNameEdit, true)
            }
        })

        // 个性签名限制与简繁转换
        userSignatureEdit.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: android.text.Editable?) {
                if (isApplyingSignatureScript) return
                // 禁止换行：移除换行符
                if (s != null && s.contains('\n')) {
                    // Returns right after removing newlines, so the length limit and the
                    // conversion are applied on the next change or at focus loss.
                    val replaced = s.toString().replace("\n", "")
                    userSignatureEdit.removeTextChangedListener(this)
                    userSignatureEdit.setText(cs(replaced))
                    userSignatureEdit.setSelection(replaced.length.coerceAtMost(userSignatureEdit.text.length))
                    userSignatureEdit.addTextChangedListener(this)
                    return
                }
                // Example: pasting 35 code points leaves the first 30, puts the cursor at the end
                // and shows a warning unless one appeared in the last 1500 ms.
                if (s != null && s.toString().codePointCount(0, s.length) > MAX_SIGNATURE_LENGTH) {
                    val trimmed = trimByCodePoint(s.toString(), MAX_SIGNATURE_LENGTH)
                    userSignatureEdit.removeTextChangedListener(this)
                    userSignatureEdit.setText(cs(trimmed))
                    userSignatureEdit.setSelection(trimmed.length)
                    userSignatureEdit.addTextChangedListener(this)
                    showSignatureOverLimitToast()
                }
                // 应用简繁转换（若需要）
                applyScriptToEditText(userSignatureEdit, false)
            }
        })
    }

    // 在输入时应用简繁转换
    private fun applyScriptToEditText(editText: EditText, isUserName: Boolean) {
        // Rewrites the field only when conversion changes the text; this also ends the recursion,
        // since converted text converts to itself.
        val current = editText.text?.toString() ?: return
        val converted = cs(current)
        if (current == converted) return
        // 避免递归与光标跳动：保存选择位置，并在回调中暂停后续递归处理
        val selectionPos = editText.selectionStart.coerceAtLeast(0)
        // The flag makes the watcher triggered by setText return at once. finally clears it even
        // if setText throws, so typing is not left unconverted. Example: cursor at 5 and converted
        // length 4 puts the cursor at 4.
        if (isUserName) isApplyingUserNameScript = true else isApplyingSignatureScript = true
        try {
            editText.setText(converted)
            // 恢复光标位置
            val newPos = selectionPos.coerceAtMost(converted.length)
            try { editText.setSelection(newPos) } catch (_: Exception) {}
        } finally {
            if (isUserName) isApplyingUserNameScript = false else isApplyingSignatureScript = false
        }
    }

    /**
     * Unlike setEditable, this only swaps the name views, shows or hides the keyboard and updates
     * isEditable; the signature views and avatar click are left as they are.
     */
    fun toggleEditMode(isEditable: Boolean) {
        this.isEditable = isEditable
        editModeSwitch(isEditable)
    }

    /**
     * Entering edit mode reloads the name from tempName and focuses it. Leaving it shows tempName,
     * which the name focus listener has already updated when focus moved away.
     */
    private fun editModeSwitch(isEditable: Boolean) {
        if (isEditable) {
            // 切换到编辑模式
            userNameText.visibility = View.GONE
            userNameEdit.visibility = View.VISIBLE
            userNameEdit.setText(cs(tempName))
            userNameEdit.requestFocus()
            // 弹出键盘
            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as android.view.inputmethod.InputMethodManager
            imm.showSoftInput(userNameEdit, android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT)
        } else {
            // 切换到展示模式
            userNameText.visibility = View.VISIBLE
            userNameEdit.visibility = View.GONE
            userNameText.text = cs(tempName)
            userNameText.setTypeface(null, android.graphics.Typeface.BOLD)
            userNameEdit.setTypeface(null, android.graphics.Typeface.BOLD)
            // 隐藏键盘
            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as android.view.inputmethod.InputMethodManager
            imm.hideSoftInputFromWindow(userNameEdit.windowToken, 0)
        }
    }

    /**
     * For every saved edit the card calls the specific change callback first and then
     * onUserDataSaved with the same value.
     */
    interface OnUserDataChangedListener {
        fun onUserNameChanged(name: String)
        fun onUserSignatureChanged(signature: String)
        fun onAvatarClick()

        fun onUserDataSaved(dataType: UserDataType, value: String)
    }
}
