package com.renvoro.timer.ui.common

import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import com.renvoro.timer.util.ChineseScriptUtil
import com.renvoro.timer.utils.AppUpdateChecker
import com.renvoro.timer.utils.LogUtils
import com.renvoro.timer.utils.PaymentDialog
import com.renvoro.timer.utils.PaymentManager
import kotlinx.coroutines.launch

class OtherSettingsComponent @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    // 反馈相关组件
    private var feedbackComponent: FeedbackComponent? = null  // 反馈组件

    // 应用信息相关视图
    private lateinit var appInfoHeader: LinearLayout
    private lateinit var tvAppVersion: TextView
    private lateinit var tvUsageTime: TextView
    private lateinit var appInfoArrow: ImageView
    private lateinit var appInfoContainer: LinearLayout
    private lateinit var feedbackIcon: ImageView  // 反馈图标
    private var paymentStatusReceiver: android.content.BroadcastReceiver? = null
    /**
     * The default is expanded, so the updater is expected to run as soon as the view is shown.
     */
    private var isAppInfoExpanded = true  // 应用信息是否展开，默认展开

    // 自动报时次数更新相关
    private var usageTimeUpdateRunnable: Runnable? = null
    private val handler = Handler(Looper.getMainLooper())
    private val USAGE_TIME_UPDATE_INTERVAL: Long
    
    // 关于区域相关视图
    private lateinit var aboutHeader: LinearLayout
    private lateinit var aboutArrow: ImageView
    private lateinit var aboutContainer: LinearLayout
    private var isAboutExpanded = false  // 关于区域是否展开，默认折叠

    private var buyButtonGradientAnimator: android.animation.ValueAnimator? = null
    private var playVideoAnimatedBorder: com.renvoro.timer.ui.common.AnimatedBorderDrawable? = null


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

        // Animators are cancelled and cleared on detach so they do not keep running for a view
        // that is gone.
        try {
            buyButtonGradientAnimator?.cancel()
            buyButtonGradientAnimator = null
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

    companion object {
        private fun maskCore(raw: String): String {
            // Blank input is returned as is, with no masking.
            if (raw.isBlank()) return raw
            // 找到第一个 '-' 和最后一个 '-'，遮盖中间部分
            val firstDash = raw.indexOf('-')
            val lastDash = raw.lastIndexOf('-')
            // Masks the text between the first and last '-', keeping both dashes. For "AB-123-XY",
            // firstDash is 2 and lastDash is 6, giving "AB-" + "******" + "-XY". With no dash or
            // only one dash the range check fails and the input comes back unchanged.
            if (firstDash in 0..(lastDash - 1)) {
                val prefix = raw.substring(0, firstDash + 1)
                val suffix = raw.substring(lastDash)
                return prefix + "******" + suffix
            }
            return raw
        }
    }
}
