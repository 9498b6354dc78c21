package com.renvoro.timer.ui.common

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import com.renvoro.timer.util.ChineseScriptUtil
import com.renvoro.timer.utils.LogUtils
import com.renvoro.timer.utils.PaymentManager
import com.renvoro.timer.utils.PersonalInfoNetworkGuard
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class OtherSettingsComponent @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    // 反馈相关视图
    private lateinit var feedbackItem: LinearLayout
    private lateinit var feedbackArrow: ImageView
    private lateinit var feedbackContainer: FrameLayout
    private var isFeedbackExpanded = false

    // 激活时间显示
    private lateinit var tvActivationTime: TextView
    private lateinit var tvActivationMethod: TextView

    private var paymentManager: PaymentManager? = null

    /**
     * Companion state is shared by every instance in the process, so a second component does not
     * load again.
     */
    companion object {
        /**
         * 本进程内仅拉取一次支付信息补全（强制刷新除外）。
         */
        private var hasLoadedPaymentInfoThisSession = false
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
                    val deviceId = deviceIdManager.deviceId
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

}
