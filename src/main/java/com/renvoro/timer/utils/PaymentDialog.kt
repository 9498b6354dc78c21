package com.renvoro.timer.utils

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Paint
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout

import com.renvoro.timer.R
import com.renvoro.timer.payment.AlipayHelper
import com.renvoro.timer.payment.PaymentCallback
import com.renvoro.timer.payment.PaymentMethodDialog
import com.renvoro.timer.payment.QRPaymentDialog
import com.renvoro.timer.payment.WeChatPayHelper

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * 付费弹窗管理器
 */
class PaymentDialog(internal val context: Context) {
    internal val TAG = "PaymentDialog"
    internal val paymentManager = PaymentManager.getInstance(context)
    /**
     * Every user-visible sentence goes through ChineseScriptUtil.convertText with this context
     * before it reaches a view or toast. Amounts and the currency sign are concatenated inside the
     * argument, so whole sentences are converted at once.
     */
    internal fun cs(text: String): String {
        return com.renvoro.timer.util.ChineseScriptUtil.convertText(context, text)
    }

    // 设备信息管理器
    private val deviceInfoManager = DeviceInfoManager(context)
    
    // 当前显示的对话框
    private var dialog: Dialog? = null
    
    // 主线程Handler
    private val handler = Handler(Looper.getMainLooper())
    
    // 用户是否点击了“稍后再说”
    private var userClickedLater = false
    
    // 特价倒计时
    private var countdownHandler: Handler? = null
    /**
     * Handler and Runnable pair for the once-per-second countdown started by
     * setupNewUserCountdown. Both are nulled when the countdown stops because a binding appeared,
     * and again in dismiss().
     */
    private var countdownRunnable: Runnable? = null

    // 设备绑定状态缓存
    internal var cachedHasBindDevice: Boolean? = null   

    // 周期性更新任务（当前未启动）
    private var updateJob: kotlinx.coroutines.Job? = null

    // 微信支付助手实例
    private val weChatPayHelper by lazy {
        // Created on first access, which is the first WeChat payment; init(context) runs once at
        // that moment with this dialog's context. alipayHelper below is obtained lazily the same
        // way, but without an init call.
        WeChatPayHelper.getInstance().apply {
            init(context)
        }
    }
    
    // 支付宝支付助手实例
    private val alipayHelper by lazy { AlipayHelper.getInstance() }

    // 本地偏好：回退缓存“是否绑定设备”
    private val PREF_NAME = "payment_dialog_prefs"
    /**
     * Stored as an Int rather than a Boolean so three states fit: 1 means bound, 0 means unbound,
     * and the missing-key default -1 means never recorded.
     */
    private val KEY_LAST_KNOWN_BIND_DEVICE = "last_known_bind_device"
    /**
     * Resolved through getSharedPreferences on every access instead of being kept in a field; both
     * the read and the write helpers below go through this getter.
     */
    private val prefs: SharedPreferences
        get() = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    /**
     * Maps the stored Int back to the tri-state used by cachedHasBindDevice. For example, 1 gives
     * true, 0 gives false, and -1 or any other value gives null, which callers treat as unknown.
     */
    private fun readLastKnownBindDevice(): Boolean? {
        val flag = prefs.getInt(KEY_LAST_KNOWN_BIND_DEVICE, -1)
        return when (flag) {
            1 -> true
            0 -> false
            else -> null
        }
    }
    /**
     * apply() commits asynchronously, and any exception from the editor is swallowed. A failed
     * save only means a later cold read through readLastKnownBindDevice returns null.
     */
    internal fun saveLastKnownBindDevice(hasBind: Boolean) {
        try {
            prefs.edit().putInt(KEY_LAST_KNOWN_BIND_DEVICE, if (hasBind) 1 else 0).apply()
        } catch (e: Exception) {
            // 忽略持久化错误
        }
    }

    /**
     * Automatic entry point, with guards in a fixed order: paid or globally free, free trial,
     * payment in progress, session mark, real-showing check, 60-second spacing, then the instance
     * check. Each guard returns silently without calling paymentCallback. The callback is called
     * later from the buttons or the payment flow, and only after every guard passes and the dialog
     * is built.
     */
    fun show(paymentCallback: (Boolean) -> Unit) {
        // 防御性复核：若当前无需收费（全员免费）或已付费，拦截显示
        try {
            // isPaymentRequiredCached returning false means no one needs to pay. Exceptions from
            // either check fall through to the normal flow instead of blocking the dialog.
            val isGlobalFree = !AppUpdateChecker.isPaymentRequiredCached(context)
            if (paymentManager.isPaid() || isGlobalFree) {
                LogUtils.d(TAG, "状态无需弹窗：已付费=${paymentManager.isPaid()}，全员免费=$isGlobalFree，拦截显示")
                return
            }
        } catch (e: Exception) {
            // 忽略异常，保持常规流程
        }
        // 试用期内不显示
        try {
            // The dialog stays hidden while PaymentManager reports a free trial; showFromButton
            // does not make this check.
            if (paymentManager.isInFreeTrial()) {
                LogUtils.d(TAG, "用户仍在试用期内，不自动显示激活软件弹窗")
                return
            }
        } catch (e: Exception) {
            // 忽略异常
        }
        // 支付进行中则抑制激活提示
        try {
            // Returns while PaymentManager reports a payment in progress; processPurchase brackets
            // its own flow with setPaymentProcessActive(true) and setPaymentProcessActive(false).
            if (paymentManager.isInPaymentProcess) {
                LogUtils.d(TAG, "正在支付流程中，抑制激活软件弹窗显示")
                return
            }
        } catch (_: Exception) {}
        // 标记当前会话已显示
        markShownInSession()
        // 首先检查是否已有对话框在显示，如果有则直接返回
        if (isReallyShowing()) {
            // markShownInSession has already run before this check. A call rejected here, or by
            // the later guards, still sets the session mark and restarts its 60-second reset
            // timer.
            LogUtils.d(TAG, "已有对话框正在显示，不再创建新对话框")
            return
        }
        
         // 检查距离上次关闭是否已超过1分钟（防止频繁弹出）
         val currentTime = System.currentTimeMillis()
         // The dismiss listener writes lastDismissTime. Example: a dialog dismissed at t = 0 and a
         // call at t = 45,000 ms gives 45,000 < 60,000, so the call returns; at t = 61,000 ms it
         // proceeds. Because lastDismissTime starts at 0, the first call in a process passes this
         // check.
         if (currentTime - lastDismissTime < MIN_DIALOG_INTERVAL) {
             return
         }
         
         // 再次检查dialog实例，确保安全
         val currentDialog = dialog
         // Covers this instance's own dialog even when the companion flags were reset or point at
         // another PaymentDialog.
         if (currentDialog != null && currentDialog.isShowing) {
             LogUtils.d(TAG, "对话框实例已在显示中，不再创建新对话框")
             return
         }
         
         try {
             LogUtils.d(TAG, "开始创建付费对话框")
             
             // 先设置标志
             isShowingDialog = true
             // Claims the global slot before any work, so a second call in the meantime sees it
             // through isReallyShowing. The early returns below undo both fields, and the final
             // catch clears isShowingDialog. A flag left set is later cleared by isReallyShowing's
             // stale-state check.
             currentDialogInstance = this
             
             // 检查Activity是否有效 - 使用ContextWrapper处理包装上下文
             var activityContext = context
             // Unwraps ContextWrapper layers until it reaches an Activity or a context that is not
             // a wrapper. An Application context ends the loop without an Activity, so activity
             // becomes null and display is skipped.
             while (activityContext is ContextWrapper && activityContext !is Activity) {
                 activityContext = activityContext.baseContext
             }
             
             val activity = activityContext as? Activity
             // Showing a Dialog on a finishing or destroyed Activity's window fails, typically
             // with WindowManager.BadTokenException, so both states abort here with the flags
             // released.
             if (activity == null || activity.isFinishing || activity.isDestroyed) {
                 LogUtils.w(TAG, "Activity无效或已销毁，跳过显示付费对话框")
                 isShowingDialog = false
                 currentDialogInstance = null
                 currentDialogInstance = null
                 return
             }
             
             // 先读取缓存的设备绑定状态，再在后台预加载（仅当尚无结果时）
             try {
                 // Seeds cachedHasBindDevice from disk: first a device check under an hour old,
                 // else the last known value. A hit is written back as the last known value so
                 // both stores agree. On a miss the field keeps its previous value, which may be
                 // null.
                 val best = getBestEffortBindStatusCached()
                 if (best != null) {
                     cachedHasBindDevice = best
                     saveLastKnownBindDevice(best)
                     LogUtils.d(TAG, "从缓存加载到设备绑定状态: $best")
                 }
             } catch (_: Exception) {}
             // Starts a background server check only if cachedHasBindDevice is still null after
             // the seed. When the check finishes, it sets the field and repaints the price views.
             preloadDeviceBindStatusSync()
            
            // 创建全新的Dialog实例，不重用
            val newDialog = Dialog(context, R.style.DialogTheme)
            // requestWindowFeature must be called before setContentView on a Dialog, so these two
            // calls cannot be swapped.
            newDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            newDialog.setContentView(R.layout.dialog_payment)
            // 显示时对可见文字应用已保存的简繁体设置
            newDialog.setOnShowListener {
                try {
                    // Runs once the window is visible and restyles the visible text in the decor
                    // view to the saved script setting. Failures are ignored so the dialog still
                    // shows.
                    com.renvoro.timer.util.ChineseScriptUtil.applySavedStyleToVisibleText(newDialog.window?.decorView, newDialog.context)
                } catch (_: Exception) {}
            }
            // With both set to false, back presses and outside taps cannot close the dialog. It
            // closes only through its buttons, dismiss(), dismissAll() or the pay flow.
            newDialog.setCancelable(false)
            newDialog.setCanceledOnTouchOutside(false)


            
            // 优化窗口显示
            val window = newDialog.window
            window?.let {
                it.setGravity(Gravity.CENTER)
                val windowParams = WindowManager.LayoutParams()
                windowParams.copyFrom(it.attributes)
                // The width is the screen width minus 30 dp. Example: widthPixels 1080 at density
                // 3.0 gives 1080 − 90 = 990 px; the height wraps the content.
                windowParams.width = (newDialog.context.resources.displayMetrics.widthPixels  - 30 * newDialog.context.resources.displayMetrics.density).toInt()
                windowParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                it.attributes = windowParams
                // Replaces the theme's window background with transparency, so only the layout's
                // own views are drawn.
                it.setBackgroundDrawableResource(android.R.color.transparent)
            }
            
            // 直接获取按钮引用
            val btnPay = newDialog.findViewById<Button>(R.id.btnPay)
            val btnLater = newDialog.findViewById<Button>(R.id.btnLater)
            // Wires the help icon; a layout without ivWhyHelp is skipped inside setupWhyHelpIcon.
            setupWhyHelpIcon(newDialog)
            
            LogUtils.d(TAG, "设置按钮点击事件: btnPay=${btnPay != null}, btnLater=${btnLater != null}")
            
            // Pay flow: an email-binding gate when the config requires it, then a device-binding
            // check if the status is still unknown, then processPurchase. processPurchase closes
            // this dialog and opens the payment method picker.
            btnPay?.setOnClickListener {
                LogUtils.d(TAG, "点击了立即激活软件按钮")
                
                // 读取配置是否要求先绑定邮箱（读取失败时默认要求）
                val needEmailBind = try { AppUpdateChecker.isEmailBindRequiredCached(newDialog.context) } catch (_: Exception) { true }
                // A failed config read counts as requiring email binding, so on error the email
                // dialog is shown rather than skipped.
                val shouldCheckEmailBind = needEmailBind
                // 若配置要求先绑定邮箱，且用户未绑定，则显示绑定对话框
                if (shouldCheckEmailBind && !EmailRegisterDialog.isEmailRegistered(newDialog.context)) {
                    // The payment dialog is dismissed first, which fires its dismiss listener and
                    // records lastDismissTime. PaymentEmailRegistrationCallback then receives this
                    // instance, the caller's callback and the closed dialog.
                    LogUtils.d(TAG, "配置要求先绑定邮箱，且用户未绑定，显示邮箱绑定对话框")
                    // 关闭当前对话框
                    newDialog.dismiss()
                    // 显示绑定对话框
                    EmailRegisterDialog.show(newDialog.context, PaymentEmailRegistrationCallback(this, paymentCallback, newDialog))
                    return@setOnClickListener
                }
                
                LogUtils.d(TAG, "邮箱检查通过（已绑定或无需绑定）: ${EmailRegisterDialog.getRegisteredEmail(newDialog.context)}")
                
                // 如果没有预加载完成，同步检查设备绑定状态
                if (cachedHasBindDevice == null) {
                    // checkDeviceBindStatusSync blocks on network I/O, so it runs on a plain
                    // Thread; Android rejects network calls on the main thread. The result is
                    // stored before processPurchase is posted back to the main looper, so
                    // getCurrentPayAmount sees it there.
                    Thread {
                        cachedHasBindDevice = checkDeviceBindStatusSync()
                        // 在主线程中继续处理支付流程
                        Handler(Looper.getMainLooper()).post {
                            processPurchase(paymentCallback)
                        }
                    }.start()
                } else {
                    // 已有缓存结果，直接处理支付
                    processPurchase(paymentCallback)
                }
            }
            
            // Later flow: closes the dialog, then picks a follow-up from the persisted binding
            // status. In both branches it ends by calling paymentCallback(false).
            btnLater?.setOnClickListener {
                LogUtils.d(TAG, "点击了稍后再说按钮")
                // Set for this instance, and cleared again whenever show() or showFromButton()
                // builds a new dialog.
                userClickedLater = true
                
                // 先清理
                newDialog.dismiss()
                
                // 读取缓存的绑定状态
                val hasBindDevice = getBestEffortBindStatusCached()
                // Reads the persisted status through getBestEffortBindStatusCached rather than the
                // in-memory cachedHasBindDevice.
                if (hasBindDevice == true) {
                    LogUtils.d(TAG, "(缓存)设备已绑定，不再显示绑定弹窗")
                    val mainHandler = Handler(Looper.getMainLooper())
                    // Schedules one re-prompt after LATER_BUTTON_DELAY (60 s) if the user is still
                    // unpaid and no dialog is flagged. Because it calls show(), the trial,
                    // payment-in-progress and 60-second spacing guards still apply and may
                    // suppress it.
                    mainHandler.postDelayed({
                        if (!paymentManager.isPaid()) {
                            if (!isShowingDialog) {
                                show(paymentCallback)
                            }
                        }
                    }, LATER_BUTTON_DELAY)
                } else if (hasBindDevice == false || hasBindDevice == null) {
                    // 未绑定（明确false）或未知(null)
                    val showRecommendGift = ShowRecommendGiftAction(newDialog, this, paymentCallback)
                    // Both follow-up actions are built up front, so either can run at once or be
                    // handed to the config refresh callback below.
                    val showGoodReview = ShowGoodReviewAction(newDialog, this, paymentCallback)
                    val appCtx = newDialog.context.applicationContext

                    // When isGoodReviewWelfareEnabledCached is already true, showGoodReview runs
                    // at once. Otherwise checkNow refreshes the server config and
                    // AppUpdateResultCallback receives both actions together with the application
                    // context.
                    if (AppUpdateChecker.isGoodReviewWelfareEnabledCached(appCtx)) {
                        showGoodReview()
                    } else {
                        // 先刷新一次服务器配置，再决定展示内容
                        AppUpdateChecker.checkNow(appCtx, onResult = AppUpdateResultCallback(appCtx, showGoodReview, showRecommendGift))
                        
                    }
                }
                
                // 回调未支付结果
                paymentCallback(false)
            }
            

            // 初始化UI
            updateUIWithLatestData()

            // 设置对话框内部引用
            dialog = newDialog
            
            // 设置dialog后重置状态标志
            userClickedLater = false
            
            // 设置对话框关闭监听
            dialog?.setOnDismissListener {
                // Fires for every close of this dialog, including button clicks and dismiss(). It
                // stops periodic updates, stamps lastDismissTime for the 60-second spacing and
                // releases the global slot.
                LogUtils.d(TAG, "对话框被关闭")
                cancelPeriodicUpdate()
                
                // 在更改标志前记录关闭时间
                lastDismissTime = System.currentTimeMillis()
                isShowingDialog = false
                currentDialogInstance = null
            }
            
            // 展示前再次校验Activity有效性
            if (activity.isFinishing || activity.isDestroyed) {
                // Checked again because building the dialog takes time, during which the Activity
                // may have started finishing. The flags are released, but the dialog field keeps
                // its reference.
                LogUtils.w(TAG, "展示前Activity已无效，取消显示付费对话框")
                isShowingDialog = false
                currentDialogInstance = null
                return
            }
            // 安全地显示对话框
            dialog?.show()
            // 展示后校验一次
            val shown = dialog?.isShowing == true
            // show() can leave the dialog hidden without throwing; in that case the global slot is
            // freed so later calls are not blocked.
            if (!shown) {
                LogUtils.w(TAG, "付费对话框 show() 后未处于显示状态,复位标记")
                isShowingDialog = false
                currentDialogInstance = null
            }
            
            // 设置新用户期限倒计时（如果需要）并更新一次文字
            try { setupNewUserCountdown(dialog) } catch (_: Exception) {}
            // Runs after dialog has been assigned newDialog, so it targets the new views.
            // setupNewUserCountdown starts the per-second tip only for user types 0 and 1.
            try { updatePriceDisplay() } catch (_: Exception) {}
            
            LogUtils.d(TAG, "付费对话框已显示")
        } catch (e: Exception) {
            // A failure during construction clears only isShowingDialog; currentDialogInstance may
            // stay set until isReallyShowing or resetShowingFlag clears it.
            LogUtils.e(TAG, "创建付费对话框时出错: ${e.message}", e)
            isShowingDialog = false
        }
    }
    
    /**
     * 显示支付方式选择对话框
     */
    private fun showPaymentMethodDialog(paymentCallback: (Boolean) -> Unit) {
        // The picker is given the same amount getCurrentPayAmount yields for the price label. The
        // payment routines, however, receive the finalAmount the picker reports back, not this
        // figure.
        val currentPrice = getCurrentPayAmount()

        // 将价格转为字符串传给对话框
        val paymentAmount = currentPrice.toString()
        val productName = "浅夏报时软件激活"
        
        // The amount is passed as Double.toString, so 37.0 becomes "37.0" rather than a
        // two-decimal string.
        LogUtils.d(TAG, "显示支付方式选择对话框: 金额=$paymentAmount, 产品名称=$productName")
        
        // 显示支付方式选择对话框
        val paymentMethodDialog = PaymentMethodDialog(context, paymentAmount, productName, object : PaymentMethodDialog.PaymentMethodCallback {
            // Each picker callback forwards to its processor with the chosen amount. The
            // processors report through paymentCallback, which here is processPurchase's lambda
            // that clears the payment-process flag.
            override fun onWeChatPaySelected(finalAmount: Double) {
                // 传递最终价格
                LogUtils.d(TAG, "用户选择了微信支付，最终价格=$finalAmount（原始价格=$paymentAmount）")
                processWechatPayment(paymentCallback, finalAmount)
            }
            
            override fun onAlipaySelected(finalAmount: Double) {
                LogUtils.d(TAG, "用户选择了支付宝支付，最终价格=$finalAmount（原始价格=$paymentAmount）")
                processAlipayPayment(paymentCallback, finalAmount)
            }

            override fun onQRPaySelected(finalAmount: Double) {
                LogUtils.d(TAG, "用户选择了扫码支付(微信)，最终价格=$finalAmount（原始价格=$paymentAmount）")
                processQRPayment(paymentCallback, finalAmount)
            }

            // Closing the picker counts as not paid and ends the flow through the same callback.
            override fun onCancel() {
                // 用户取消支付
                LogUtils.d(TAG, "用户取消了支付方式选择")
                paymentCallback(false)
            }
        })
        
        // 显示对话框
        paymentMethodDialog.show()
    }

    // 获取当前应付金额
    private fun getCurrentPayAmount(): Double {
        // Source of the payable amount for the price label, the tip text, the method picker and
        // processPurchase. Tiers are tried in order: paid, device bound, email bound, red packet,
        // then base price. Each tier returns, so a device-bound user never also gets the email
        // price.
        val originalPrice = getBaseOriginalPrice()
        val isPaid = try { paymentManager.isPaid() } catch (_: Exception) { false }
        val isEmailBound = try { EmailRegisterDialog.isEmailRegistered(context) } catch (_: Exception) { false }
        val userType = getUserType()
        val redPacketEnabled = AppUpdateChecker.isRedPacketEnabledCached(context)
        // Red-packet deduction for user types other than 0 and 1; types 0 and 1 get 5.0 instead.
        val redPacketAmount = 8.0

        // 优先级：已付费 > 绑定设备 > 绑定邮箱 > 红包立减 > 原价
        if (isPaid) {
            // Paid users get the base price for their user type, with no deduction.
            return originalPrice
        }
        // Only an explicit true counts; null (unknown) falls through to the email and base tiers.
        // Example: a type 2 user with the red packet on gets 45.0 − 8.0 = 37.0.
        if (cachedHasBindDevice == true) {
            // 根据用户类型确定特价
            var serverPrice = when (userType) {
                0 -> 35.0  // 新用户
                1 -> 40.0  // 活跃用户
                else -> 45.0  // 非活跃用户
            }
            // 启用红包时立减
            if (redPacketEnabled) {
                val redPacket = when(userType) {
                    0 -> 5.0
                    1 -> 5.0
                    else -> redPacketAmount
                }
                // coerceAtLeast keeps the amount at or above 0.01; with the figures shown here the
                // result stays well above that floor.
                serverPrice = (serverPrice - redPacket).coerceAtLeast(0.01)
            }
            return serverPrice
        }
        // Example: a type 0 user with an email bound and the red packet on gets 38.0 − 5.0 = 33.0;
        // with the red packet off, 38.0.
        if (isEmailBound) {
            // 根据用户类型确定特价
            var serverPrice = when (userType) {
                0 -> 38.0  // 新用户
                1 -> 43.0  // 活跃用户
                else -> 48.0  // 非活跃用户
            }
            // 启用红包时立减
            if (redPacketEnabled) {
                val redPacket = when(userType) {
                    0 -> 5.0
                    1 -> 5.0
                    else -> redPacketAmount
                }
                serverPrice = (serverPrice - redPacket).coerceAtLeast(0.01)
            }
            return serverPrice
        }
        // 红包立减：基于原价计算
        if (!isPaid && redPacketEnabled) {
            // Unbound users with the red packet on: type 1 gets 45.0 − 5.0 = 40.0, and type 2 gets
            // 50.0 − 8.0 = 42.0.
            val redPacket = when(userType) {
                0 -> 5.0
                1 -> 5.0
                else -> redPacketAmount
            }
            val price = (originalPrice - redPacket).coerceAtLeast(0.01)
            return price
        }
        // No binding and no red packet gives the base price, for example 40.0 for a type 0 user.
        return originalPrice
    }

    // 基础原价（根据用户类型）
    private fun getBaseOriginalPrice(): Double {
        // Base price by user type: 0 → 40.0, 1 → 45.0, and anything else, including the error
        // fallback 2 → 50.0.
        return when (getUserType()) {
            0 -> 40.0  // 新用户
            1 -> 45.0  // 活跃用户
            else -> 50.0  // 非活跃用户
        }
    }

    // 安全获取新用户期状态（避免在异常时抛出导致显示流程中断）
    private fun isWithinNewUserWindow(): Boolean {
        // An exception reads as outside the new-user window, which in updatePriceDisplay allows
        // the red-packet or binding hint to appear.
        return try { paymentManager.isWithinNewUserWindow() } catch (_: Exception) { false }
    }

    // 安全获取活跃用户状态（避免在异常时抛出导致显示流程中断）
    private fun isActiveUser(): Boolean {
        return try { paymentManager.isActiveUser() } catch (_: Exception) { false }
    }

    // 安全获取用户类型（0=新用户, 1=活跃用户, 2=非活跃用户）
    private fun getUserType(): Int {
        // Any failure maps to type 2, which gets the highest prices and no countdown.
        return try { paymentManager.getUserType() } catch (_: Exception) { 2 }
    }
    
    /**
     * 检查设备绑定状态
     * @param callback 回调函数，返回是否已绑定设备号
     */
    private fun checkDeviceBindStatus(callback: (Boolean) -> Unit) {
        // 在协程中调用挂起函数
        CoroutineScope(Dispatchers.IO).launch {
            // Callback variant of the binding check, run on an IO-dispatched coroutine. Success
            // posts to the main thread, sets cachedHasBindDevice and returns early via
            // return@launch. Every other path ends in callback(false), so the callback runs once.
            // Unlike checkDeviceBindStatusSync, it writes nothing to SharedPreferences.
            try {
                val deviceId = deviceInfoManager.getDeviceId()
                val url = ApiConfig.API_CHECK_DEVICE_BIND
                
                LogUtils.d(TAG, "检查设备绑定状态: $deviceId")
                
                // 确保使用 HTTPS
                val secureUrl = NetworkHelper.ensureHttpsUrl(url)
                
                // 尝试使用 HTTPS，如果失败则回退到 HTTP
                var connection: HttpURLConnection? = null
                try {
                    connection = URL(secureUrl).openConnection() as HttpURLConnection
                    connection.instanceFollowRedirects = true
                    connection.requestMethod = "POST"
                    connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                    connection.setRequestProperty("Accept", "application/json")
                    connection.doOutput = true
                    connection.doInput = true
                    
                    LogUtils.d(TAG, "使用 HTTPS 请求: $secureUrl")
                } catch (e: Exception) {
                    // HTTPS 失败，回退到 HTTP（如果原始URL是HTTP）
                    if (secureUrl != url && url.startsWith("http://", ignoreCase = true)) {
                        LogUtils.d(TAG, "HTTPS 连接失败，回退到 HTTP: ${e.message}")
                        connection = URL(url).openConnection() as HttpURLConnection
                        connection.instanceFollowRedirects = true
                        connection.requestMethod = "POST"
                        connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                        connection.setRequestProperty("Accept", "application/json")
                        connection.doOutput = true
                        connection.doInput = true
                        
                        LogUtils.d(TAG, "使用 HTTP 回退: $url")
                    } else {
                        throw e
                    }
                }
                
                // 发送设备ID
                val jsonParam = JSONObject()
                jsonParam.put("device_id", deviceId)
                
                // The body is one JSON object holding device_id. It is flushed before responseCode
                // is read, and reading responseCode completes the exchange.
                val os = OutputStreamWriter(connection!!.outputStream)
                os.write(jsonParam.toString())
                os.flush()
                
                // 检查响应代码并处理重定向
                val responseCode = connection.responseCode
                LogUtils.d(TAG, "API响应码: $responseCode")
                
                // HttpURLConnection does not follow redirects between http and https by itself, so
                // 301, 302 and 303 can surface here. One hop is followed by hand, re-sending the
                // same POST body.
                if (responseCode == HttpURLConnection.HTTP_MOVED_PERM || 
                    responseCode == HttpURLConnection.HTTP_MOVED_TEMP ||
                    responseCode == HttpURLConnection.HTTP_SEE_OTHER) {
                    // 获取重定向 URL 并重新请求（保持 POST 请求）
                    val originalRedirectUrl = connection.getHeaderField("Location")
                    var redirectUrl = originalRedirectUrl
                    LogUtils.d(TAG, "检测到重定向，原始URL: $originalRedirectUrl")
                    
                    // 处理重定向 URL：应用 HTTPS 策略
                    if (redirectUrl != null && redirectUrl.startsWith("http://", ignoreCase = true)) {
                        val secureRedirectUrl = redirectUrl.replace("http://", "https://", ignoreCase = true)
                        redirectUrl = secureRedirectUrl
                        LogUtils.d(TAG, "重定向URL为HTTP，优先尝试HTTPS: $redirectUrl")
                    }
                    
                    // The first connection is closed before the redirect request is opened.
                    connection.disconnect()
                    
                    if (redirectUrl != null) {
                        // 尝试使用 HTTPS，如果失败则回退到 HTTP
                        var redirectConnection: HttpURLConnection? = null
                        try {
                            redirectConnection = URL(redirectUrl).openConnection() as HttpURLConnection
                            redirectConnection.instanceFollowRedirects = true
                            redirectConnection.requestMethod = "POST"
                            redirectConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                            redirectConnection.setRequestProperty("Accept", "application/json")
                            redirectConnection.doOutput = true
                            redirectConnection.doInput = true
                            
                            LogUtils.d(TAG, "使用 HTTPS 重定向: $redirectUrl")
                        } catch (e: Exception) {
                            // HTTPS 失败，回退到 HTTP（如果原始重定向URL是HTTP）
                            if (redirectUrl != originalRedirectUrl && originalRedirectUrl != null &&
                                originalRedirectUrl.startsWith("http://", ignoreCase = true)) {
                                LogUtils.d(TAG, "HTTPS 重定向失败，回退到 HTTP: ${e.message}")
                                redirectConnection = URL(originalRedirectUrl).openConnection() as HttpURLConnection
                                redirectConnection.instanceFollowRedirects = true
                                redirectConnection.requestMethod = "POST"
                                redirectConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                                redirectConnection.setRequestProperty("Accept", "application/json")
                                redirectConnection.doOutput = true
                                redirectConnection.doInput = true
                                
                                LogUtils.d(TAG, "使用 HTTP 重定向回退: $originalRedirectUrl")
                            } else {
                                throw e
                            }
                        }
                        
                        if (redirectConnection != null) {
                            // 重新发送请求
                            val redirectOs = OutputStreamWriter(redirectConnection.outputStream)
                            // The redirected request carries the identical JSON body.
                            redirectOs.write(jsonParam.toString())
                            redirectOs.flush()
                            redirectOs.close()
                            
                            val redirectResponseCode = redirectConnection.responseCode
                            LogUtils.d(TAG, "重定向后响应码: $redirectResponseCode")
                            
                            if (redirectResponseCode == HttpURLConnection.HTTP_OK) {
                                val reader = BufferedReader(InputStreamReader(redirectConnection.inputStream))
                                val responseBuilder = StringBuilder()
                                var line: String?
                                
                                while (reader.readLine().also { line = it } != null) {
                                    responseBuilder.append(line)
                                }
                                reader.close()
                                
                                val responseStr = responseBuilder.toString()
                                LogUtils.d(TAG, "重定向后API响应: $responseStr")
                                
                                try {
                                    // 提取JSON内容并解析
                                    val extractedJson = extractJsonFromResponse(responseStr)
                                    val response = JSONObject(extractedJson)
                                    // A missing has_bind field reads as false.
                                    val hasBindDevice = response.optBoolean("has_bind", false)
                                    
                                    // 切回主线程执行回调
                                    withContext(Dispatchers.Main) {
                                        // The field is written on the main thread together with
                                        // the callback, so UI code running after the callback sees
                                        // the new value.
                                        cachedHasBindDevice = hasBindDevice
                                        callback(hasBindDevice)
                                    }
                                    return@launch
                                } catch (e: Exception) {
                                    LogUtils.e(TAG, "解析JSON响应时出错: ${e.message}", e)
                                }
                            }
                            redirectConnection.disconnect()
                        }
                    }
                    // 重定向失败，默认为未绑定
                    withContext(Dispatchers.Main) {
                        // Any redirect that does not end in a parsable 200 response reports
                        // unbound.
                        callback(false)
                    }
                    return@launch
                }
                
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    // 读取响应
                    val reader = BufferedReader(InputStreamReader(connection.inputStream))
                    val response = StringBuilder()
                    var line: String?
                    
                    while (reader.readLine().also { line = it } != null) {
                        response.append(line)
                    }
                    reader.close()
                    
                    val responseStr = response.toString()
                    LogUtils.d(TAG, "API响应: $responseStr")
                    
                    try {
                        // 提取JSON内容（处理可能存在的额外文本）
                        val extractedJson = extractJsonFromResponse(responseStr)
                        
                        val jsonResponse = JSONObject(extractedJson)
                        val hasBindDevice = jsonResponse.optBoolean("has_bind", false)
                        
                        // 切回主线程执行回调
                        withContext(Dispatchers.Main) {
                            cachedHasBindDevice = hasBindDevice
                            callback(hasBindDevice)
                        }
                        return@launch
                    } catch (e: Exception) {
                        LogUtils.e(TAG, "解析JSON响应时出错: ${e.message}", e)
                    }
                }
                
                connection.disconnect()
            } catch (e: Exception) {
                LogUtils.e(TAG, "检查设备绑定时出错: ${e.message}", e)
            }
            
            // 如果有任何错误，默认为未绑定，调用回调方法
            withContext(Dispatchers.Main) {
                // Shared tail for parse failures, non-200 codes and exceptions: all report
                // unbound.
                callback(false)
            }
        }
    }
    
    /**
     * 刷新UI价格显示
     * @param originalPrice 原价（默认按用户类型取基础原价）
     */
    private fun updatePriceUI(originalPrice: Double = getBaseOriginalPrice()) {
        // Paints the price views from its own copy of the tier rules instead of calling
        // getCurrentPayAmount. originalPrice is used only for paid users and the type 2 branches.
        // In every branch that shows a tag, the struck original price reads 50.00.
        dialog?.let { dlg ->
            // 直接获取文本视图
             val tvPrice = dlg.findViewById<TextView>(R.id.tvPrice)
             val tvOriginPrice = dlg.findViewById<TextView>(R.id.tvOriginPrice)
             val tvDiscountTag = dlg.findViewById<TextView>(R.id.tvDiscountTag)
            
            // 判断是否已付费
            val isPaid = try {
                paymentManager.isPaid()
            } catch (e: Exception) {
                false
            }
            
            val isEmailBound = try {
                EmailRegisterDialog.isEmailRegistered(context)
            } catch (e: Exception) {
                false
            }
            
            val userType = getUserType()
            val redPacketEnabled = AppUpdateChecker.isRedPacketEnabledCached(context)
            // Deduction used for types 0 and 1 in this method; other types use 8.0. Example: a
            // device-bound type 1 user with the red packet on sees 40.0 − 5.0 = 35.00.
            val redPacketAmount = 5.0  // 红包立减5元
            
            if (isPaid) {
                // 已付费：按传入原价显示，不显示任何标签
                val formattedFinalPrice = String.format(Locale.getDefault(), "%.2f", originalPrice)
                
                tvPrice?.text = "¥${formattedFinalPrice}"
                
                tvOriginPrice?.visibility = View.GONE
                tvDiscountTag?.visibility = View.GONE
            } else if (cachedHasBindDevice == true) {
                // 绑定设备特价，根据用户类型确定价格
                val serverPrice = when (userType) {
                    0 -> 35.0  // 新用户
                    1 -> 40.0  // 活跃用户
                    else -> 45.0  // 非活跃用户
                }
                
                // 启用红包时立减
                var currentPayAmount = serverPrice
                if (redPacketEnabled) {
                    val redPacket = when(userType) {
                        0 -> redPacketAmount
                        1 -> redPacketAmount
                        else -> 8.0
                    }
                    currentPayAmount = (currentPayAmount - redPacket).coerceAtLeast(0.01)
                }
                val formattedFinalPrice = String.format(Locale.getDefault(), "%.2f", currentPayAmount)
                val formattedOriginalPrice = String.format(Locale.getDefault(), "%.2f", 50.0)
                
                tvPrice?.text = "¥${formattedFinalPrice}"
                
                // 绑定设备特价：显示标签和原价（划线）
                tvOriginPrice?.visibility = View.VISIBLE
                tvOriginPrice?.text = cs("原价¥${formattedOriginalPrice}")
                tvDiscountTag?.visibility = View.VISIBLE
                tvDiscountTag?.text = cs("绑定设备特价")
                // 启用原价删除线
                tvOriginPrice?.apply { paintFlags = paintFlags or Paint.STRIKE_THRU_TEXT_FLAG }
            } else if (isEmailBound) {
                // 绑定邮箱特价，根据用户类型确定价格
                val serverPrice = when (userType) {
                    0 -> 38.0  // 新用户
                    1 -> 43.0  // 活跃用户
                    else -> 48.0  // 非活跃用户
                }
                
                // 启用红包时立减
                var currentPayAmount = serverPrice
                if (redPacketEnabled) {
                    val redPacket = when(userType) {
                        0 -> redPacketAmount
                        1 -> redPacketAmount
                        else -> 8.0
                    }
                    currentPayAmount = (currentPayAmount - redPacket).coerceAtLeast(0.01)
                }
                val formattedOriginalPrice = String.format(Locale.getDefault(), "%.2f", 50.0)
                
                tvPrice?.text = "¥${String.format(Locale.getDefault(), "%.2f", currentPayAmount)}"

                // 绑定邮箱：显示标签和原价（划线）
                tvOriginPrice?.visibility = View.VISIBLE
                tvOriginPrice?.text = cs("原价¥${formattedOriginalPrice}")
                tvDiscountTag?.visibility = View.VISIBLE
                tvDiscountTag?.text = cs("绑定邮箱特价")
                tvOriginPrice?.apply { paintFlags = paintFlags or Paint.STRIKE_THRU_TEXT_FLAG }
            } else {
                // Unbound users of types 0 and 1 always see a struck 50.00 and a tag. The tag
                // switches from the type's special price to the time-limited deduction when the
                // red packet is on. Example: type 0 with the red packet on shows 40.0 − 5.0 =
                // 35.00.
                when (userType) {
                    0 -> {
                        // 新用户
                        var currentPayAmount = getBaseOriginalPrice()
                        val formattedOriginalPrice = String.format(Locale.getDefault(), "%.2f", 50.0)
                        
                        if (redPacketEnabled) {
                            currentPayAmount = (currentPayAmount - redPacketAmount).coerceAtLeast(0.01)
                            val formattedFinalPrice = String.format(Locale.getDefault(), "%.2f", currentPayAmount)
                            tvPrice?.text = "¥${formattedFinalPrice}"
                            tvOriginPrice?.visibility = View.VISIBLE
                            tvOriginPrice?.text = cs("原价¥${formattedOriginalPrice}")
                            tvDiscountTag?.visibility = View.VISIBLE
                            tvDiscountTag?.text = cs("限时立减")
                        } else {
                            val formattedFinalPrice = String.format(Locale.getDefault(), "%.2f", currentPayAmount)
                            tvPrice?.text = "¥${formattedFinalPrice}"
                            tvOriginPrice?.visibility = View.VISIBLE
                            tvOriginPrice?.text = cs("原价¥${formattedOriginalPrice}")
                            tvDiscountTag?.visibility = View.VISIBLE
                            tvDiscountTag?.text = cs("新用户特价")
                        }
                        tvOriginPrice?.apply { paintFlags = paintFlags or Paint.STRIKE_THRU_TEXT_FLAG }
                    }
                    1 -> {
                        // 活跃用户
                        var currentPayAmount = getBaseOriginalPrice()
                        val formattedOriginalPrice = String.format(Locale.getDefault(), "%.2f", 50.0)
                        
                        if (redPacketEnabled) {
                            currentPayAmount = (currentPayAmount - redPacketAmount).coerceAtLeast(0.01)
                            val formattedFinalPrice = String.format(Locale.getDefault(), "%.2f", currentPayAmount)
                            tvPrice?.text = "¥${formattedFinalPrice}"
                            tvOriginPrice?.visibility = View.VISIBLE
                            tvOriginPrice?.text = cs("原价¥${formattedOriginalPrice}")
                            tvDiscountTag?.visibility = View.VISIBLE
                            tvDiscountTag?.text = cs("限时立减")
                        } else {
                            val formattedFinalPrice = String.format(Locale.getDefault(), "%.2f", currentPayAmount)
                            tvPrice?.text = "¥${formattedFinalPrice}"
                            tvOriginPrice?.visibility = View.VISIBLE
                            tvOriginPrice?.text = cs("原价¥${formattedOriginalPrice}")
                            tvDiscountTag?.visibility = View.VISIBLE
                            tvDiscountTag?.text = cs("活跃用户特价")
                        }
                        tvOriginPrice?.apply { paintFlags = paintFlags or Paint.STRIKE_THRU_TEXT_FLAG }
                    }
                    else -> {
                        if (redPacketEnabled) {
                            // Type 2 with the red packet on: originalPrice − 8.0, so the default
                            // 50.0 gives 42.00.
                            val currentPayAmount = (originalPrice - 8.0).coerceAtLeast(0.01)
                            val formattedFinalPrice = String.format(Locale.getDefault(), "%.2f", currentPayAmount)
                            val formattedOriginalPrice = String.format(Locale.getDefault(), "%.2f", 50.0)
                            tvPrice?.text = "¥${formattedFinalPrice}"
                            tvOriginPrice?.visibility = View.VISIBLE
                            tvOriginPrice?.text = cs("原价¥${formattedOriginalPrice}")
                            tvDiscountTag?.visibility = View.VISIBLE
                            tvDiscountTag?.text = cs("限时立减")
                            tvOriginPrice?.apply { paintFlags = paintFlags or Paint.STRIKE_THRU_TEXT_FLAG }
                        } else {
                            // 普通情况：原价显示，不显示标签和原价（划线）
                            val formattedOriginalPrice = String.format(Locale.getDefault(), "%.2f", originalPrice)
                            tvPrice?.text = "¥${formattedOriginalPrice}"
                            // Plain price, with neither a tag nor a struck price.
                            tvOriginPrice?.visibility = View.GONE
                            tvDiscountTag?.visibility = View.GONE
                        }
                    }
                }
            }
        }
    }
    
    /**
     * 处理微信支付
     * @param paymentCallback 付款回调函数
     * @param currentPrice 当前应付的价格
     */
    private fun processWechatPayment(paymentCallback: (Boolean) -> Unit, currentPrice: Double) {
        // 生成订单信息
        val orderId = paymentManager.generateOrderId()
        val productId = "com.renvoro.timer.full_version"
        // Double.toString gives the amount text, for example 33.0 → "33.0". The same string goes
        // to the helper and, parsed back, to saveLastOrderInfo.
        val price = currentPrice.toString()
        val productName = "浅夏报时软件激活"
        
        LogUtils.d(TAG, "开始微信支付: 订单ID=$orderId, 产品ID=$productId, 价格=$price, 产品名称=$productName")
        
        // 获取Activity上下文（处理ContextWrapper问题）
        var activityContext = context
        // Same unwrap as in show(), because WeChatPayHelper.doPay needs an Activity.
        while (activityContext is ContextWrapper && activityContext !is Activity) {
            activityContext = activityContext.baseContext
        }
        
        val activity = activityContext as? Activity
        // With no Activity, a toast suggests another method and the caller gets false. Both go
        // through runOnUiThread, so the toast is created on the main thread.
        if (activity == null) {
            LogUtils.e(TAG, "无法获取Activity上下文，无法启动微信支付")
            runOnUiThread {
                Toast.makeText(context, cs("微信支付暂不可用,请使用支付宝支付"), Toast.LENGTH_SHORT).show()
                paymentCallback(false)
            }
            return
        }
        
        // 使用微信支付帮助类处理支付
        val payCallback = object : PaymentCallback {
            // Helper results are posted to the UI thread and handled by WechatPaymentSuccess,
            // WechatPaymentFailure or WechatPaymentCancelled, each given this dialog and the
            // caller's callback.
            override fun onPaymentSuccess() {
                LogUtils.d(TAG, "微信支付成功")
                runOnUiThread(WechatPaymentSuccess(this@PaymentDialog, paymentCallback))
            }

            override fun onPaymentFailure(errorCode: Int, errorMsg: String) {
                LogUtils.e(TAG, "微信支付失败: 错误码=$errorCode, 错误信息=$errorMsg")
                runOnUiThread(WechatPaymentFailure(this@PaymentDialog, paymentCallback))
            }

            override fun onPaymentCancelled() {
                LogUtils.d(TAG, "用户取消了微信支付")
                runOnUiThread(WechatPaymentCancelled(this@PaymentDialog, paymentCallback))
            }
        }

        // 保存订单信息
        try {
            // Records the order before payment starts. If the Float parse throws, it retries
            // through Double, and a second failure is ignored so payment still starts.
            paymentManager.saveLastOrderInfo(orderId, price.toFloat())
        } catch (e: Exception) {
            // 解析失败时改用 Double 解析再转换
            try { paymentManager.saveLastOrderInfo(orderId, price.toDouble().toFloat()) } catch (_: Exception) {}
        }

        // 调用微信支付
        weChatPayHelper.doPay(activity, orderId, productId, price, productName, payCallback)
    }

    /**
     * 处理扫码支付：在App内弹窗展示支付二维码
     */
    private fun processQRPayment(_paymentCallback: (Boolean) -> Unit, currentPrice: Double) {
        // 获取Activity上下文（处理ContextWrapper问题）
        var activityContext = context
        // The QR path needs an Activity only to host QRPaymentDialog; no order id is generated or
        // saved here.
        while (activityContext is ContextWrapper && activityContext !is Activity) {
            activityContext = activityContext.baseContext
        }
        val activity = activityContext as? Activity
        if (activity == null) {
            LogUtils.e(TAG, "无法获取Activity上下文，无法启动扫码支付")
            runOnUiThread {
                Toast.makeText(context, cs("扫码支付暂不可用,请使用其他支付方式"), Toast.LENGTH_SHORT).show()
                _paymentCallback(false)
            }
            return
        }

        val payCallback = object : PaymentCallback {
            override fun onPaymentSuccess() {
                LogUtils.d(TAG, "扫码支付成功")
                runOnUiThread(QRPaymentSuccess(this@PaymentDialog, _paymentCallback))
            }
            override fun onPaymentFailure(errorCode: Int, errorMsg: String) {
                LogUtils.e(TAG, "扫码支付失败: 错误码=$errorCode, 错误信息=$errorMsg")
                runOnUiThread(QRPaymentFailure(this@PaymentDialog, _paymentCallback))
            }
            override fun onPaymentCancelled() {
                LogUtils.d(TAG, "用户取消了扫码支付")
                runOnUiThread(QRPaymentCancelled(this@PaymentDialog, _paymentCallback))
            }
        }

        val price = currentPrice.toString()
        val productName = "浅夏报时软件激活"
        // QRPaymentDialog receives the amount as text and reports through payCallback, which
        // routes to the QRPayment handlers on the UI thread.
        QRPaymentDialog(activity, price, productName, payCallback).show()
    }
    
    /**
     * 处理支付宝支付
     * @param paymentCallback 付款回调函数
     * @param currentPrice 当前应付的价格
     */
    private fun processAlipayPayment(paymentCallback: (Boolean) -> Unit, currentPrice: Double) {
        // 生成订单信息
        val orderId = paymentManager.generateOrderId()
        val productId = "com.renvoro.timer.full_version"
        // Like the WeChat path, but productId is only logged; AlipayHelper.doPay takes the
        // description instead.
        val price = currentPrice.toString()
        val productName = "浅夏报时软件激活"
        val productDesc = "激活浅夏报时软件" // 产品描述
        
        LogUtils.d(TAG, "开始支付宝支付: 订单ID=$orderId, 产品ID=$productId, 价格=$price, 产品名称=$productName")
        
        // 获取Activity上下文（处理ContextWrapper问题）
        var activityContext = context
        while (activityContext is ContextWrapper && activityContext !is Activity) {
            activityContext = activityContext.baseContext
        }
        
        val activity = activityContext as? Activity
        if (activity == null) {
            LogUtils.e(TAG, "无法获取Activity上下文，无法启动支付宝支付")
            runOnUiThread {
                Toast.makeText(context, cs("支付宝支付暂不可用,请使用微信支付"), Toast.LENGTH_SHORT).show()
                paymentCallback(false)
            }
            return
        }
        
        // 使用支付宝支付帮助类处理支付
        val payCallback = object : PaymentCallback {
            // Results are forwarded on the UI thread to the AlipayPayment handlers, together with
            // this dialog and the caller's callback.
            override fun onPaymentSuccess() {
                LogUtils.d(TAG, "支付宝支付成功")
                runOnUiThread(AlipayPaymentSuccess(this@PaymentDialog, paymentCallback))
            }

            override fun onPaymentFailure(errorCode: Int, errorMsg: String) {
                LogUtils.e(TAG, "支付宝支付失败: 错误码=$errorCode, 错误信息=$errorMsg")
                runOnUiThread(AlipayPaymentFailure(this@PaymentDialog, paymentCallback))
            }

            override fun onPaymentCancelled() {
                LogUtils.d(TAG, "用户取消了支付宝支付")
                runOnUiThread(AlipayPaymentCancelled(this@PaymentDialog, paymentCallback))
            }
        }

        // 保存订单信息
        try {
            // Same order bookkeeping and Double retry as the WeChat path.
            paymentManager.saveLastOrderInfo(orderId, price.toFloat())
        } catch (e: Exception) {
            // 解析失败时改用 Double 解析再转换
            try { paymentManager.saveLastOrderInfo(orderId, price.toDouble().toFloat()) } catch (_: Exception) {}
        }

        // 调用支付宝支付
        alipayHelper.doPay(activity, orderId, price, productName, productDesc, payCallback)
    }
    
    /**
     * 在主线程执行操作
     * @param action 要执行的操作
     */
    private fun runOnUiThread(action: () -> Unit) {
        // Checks only whether context itself is an Activity, not a wrapped one.
        // Activity.runOnUiThread runs the action immediately when already on the main thread,
        // while the Handler path always posts, so the action runs later even from the main thread.
        if (context is Activity) {
            (context as Activity).runOnUiThread {
                action()
            }
        } else {
            // 使用主线程Handler作为替代
            Handler(Looper.getMainLooper()).post {
                action()
            }
        }
    }
    
    /**
     * UI更新和初始化
     */
    private fun updateUIWithLatestData() {
        // Acts on the current dialog field: sets button text colours, starts a fade-in and
        // refreshes prices. Every error is logged, not thrown.
        dialog?.let { dlg ->
            try {

                // 直接获取按钮引用
                val btnPay = dlg.findViewById<Button>(R.id.btnPay)
                val btnLater = dlg.findViewById<Button>(R.id.btnLater)
                
                // 设置按钮文字颜色
                btnPay?.setTextColor(Color.parseColor("#FFFFFF"))  // 主按钮白色文字
                btnLater?.setTextColor(Color.parseColor("#777777"))  // 次按钮灰色文字
                
                // 应用淡入动画
                val container = dlg.findViewById<ConstraintLayout>(R.id.dialogContainer)
                // A missing dialogContainer makes startAnimation throw inside this try. That is
                // logged as an animation failure, and the price refresh still runs.
                try {
                    val fadeIn = android.view.animation.AnimationUtils.loadAnimation(
                        context, 
                        android.R.anim.fade_in
                    )
                    container.startAnimation(fadeIn)
                } catch (e: Exception) {
                    LogUtils.e(TAG, "加载动画失败: ${e.message}")
                }
                
                // 更新价格与辅助提示
                updatePriceDisplay()
                
                LogUtils.d(TAG, "UI已初始化")
            } catch (e: Exception) {
                LogUtils.e(TAG, "更新UI时出错: ${e.message}", e)
            }
        }
    }

    /**
     * 设置新用户期限倒计时显示（根据首次创建时间计算）
     * - 仅对 RFS=0/1 且未绑定设备/邮箱 情况显示
     * - 每秒刷新一次
     */
    private fun setupNewUserCountdown(d: Dialog?) {
        // Starts a main-thread ticker that updates tvHolidayTip every second, for user types 0 and
        // 1 only. It stops itself when a device or email binding appears (after repainting prices)
        // or when the special window has ended (hiding the tip). Otherwise it reposts every 1000
        // ms until dismiss() removes it.
        val dlg = d ?: this.dialog ?: return
        // 非活跃用户（RFS=2）不显示倒计时
        val rfs = getUserType()
        if (rfs != 0 && rfs != 1) return
        
        // 清理旧计时
        try {
            // Removes any previous ticker. When countdownRunnable is null, the !! throws and the
            // catch ignores it, so a first start goes ahead.
            countdownHandler?.removeCallbacks(countdownRunnable!!)
        } catch (_: Exception) {}
        countdownHandler = Handler(Looper.getMainLooper())
        countdownRunnable = object : Runnable {
            override fun run() {
                // Paid and binding status are read again on every tick, so binding an email while
                // the dialog is open ends the countdown within a second.
                val isPaid = try { paymentManager.isPaid() } catch (_: Exception) { false }
                val isEmailBound = try { EmailRegisterDialog.isEmailRegistered(context) } catch (_: Exception) { false }
                try {
                    // 未付费且已绑定设备或邮箱：刷新价格后停止倒计时
                    if (!isPaid && (cachedHasBindDevice == true || isEmailBound)) {
                        try {
                            updatePriceDisplay()
                        } catch (_: Exception) {}
                        // 停止后续计时
                        try {
                            countdownHandler?.removeCallbacks(this)
                        } catch (_: Exception) {}
                        countdownRunnable = null
                        countdownHandler = null
                        return
                    }

                    // 使用 rfs（0新用户/1活跃用户）
                    val rfs = getUserType()
                    // User type is read again on every tick; a type other than 0 or 1 yields empty
                    // text and takes the ended branch.
                    val remain = when (rfs) {
                        0 -> getNewUserRemainText()
                        1 -> getActiveUserRemainText()
                        else -> ""
                    }

                    // Looked up on each tick from the captured dialog. A missing view makes the
                    // tick write nothing, and it still reposts.
                    val tip = dlg.findViewById<TextView>(R.id.tvHolidayTip)
                    if (remain.isNotEmpty()) {
                        val userLabel = if (rfs == 0) {
                            "新用户"
                        } else {
                            "活跃用户"
                        }
                        // After the tip text is set, the tick falls through to the 1000 ms repost.
                        // Any exception inside the try is swallowed and also leads to the repost.
                        tip?.text = cs("距离${userLabel}特价结束还剩$remain")
                        tip?.visibility = TextView.VISIBLE
                    } else {
                        // 特价期已结束：隐藏倒计时，刷新价格后停止计时
                        tip?.visibility = TextView.GONE
                        // The ended branch returns without reposting, so the ticker stops here.
                        // countdownHandler and countdownRunnable stay set until the next start or
                        // dismiss().
                        try {
                            updatePriceDisplay()
                        } catch (_: Exception) {}
                        return
                    }
                } catch (_: Exception) {}

                // 每秒刷新
                countdownHandler?.postDelayed(this, 1000)
            }
        }
        // 启动计时
        countdownHandler?.post(countdownRunnable!!)
    }

    /**
     * Remaining time in the 2-day new-user window, measured from the server creation time if one
     * is stored, else from the install time. Returns empty when no base time exists, the window
     * has passed, or anything throws.
     */
    private fun getNewUserRemainText(): String {
        return try {
            val prefs = paymentManager.getSharedPreferences()
            // A stored value of 0 or less counts as absent; a value of the wrong type throws and
            // reads as 0.
            val serverCreateMs = try { prefs.getLong("server_create_time_ms", 0L) } catch (_: Exception) { 0L }
            val firstInstallRaw = prefs.getString("first_install_time", null)
            val base: Date? = if (serverCreateMs > 0L) Date(serverCreateMs) else parseFirstInstallOrFallback(firstInstallRaw)
            val createTime = base ?: return ""

            // 2 days = 172,800,000 ms, added to the base time to get the end of the window.
            val windowMs = 2 * 24 * 60 * 60 * 1000L
            val endTime = createTime.time + windowMs
            val now = System.currentTimeMillis()
            val remain = endTime - now
            if (remain <= 0) return ""

            // Splits the remainder by integer division. Example: remain = 90,061,000 ms gives 1
            // day, 1 hour, 1 minute and 1 second. Leading zero units are dropped, so 61,000 ms
            // shows only minutes and seconds.
            val days = remain / (24 * 60 * 60 * 1000)
            val hours = (remain % (24 * 60 * 60 * 1000)) / (60 * 60 * 1000)
            val minutes = (remain % (60 * 60 * 1000)) / (60 * 1000)
            val seconds = (remain % (60 * 1000)) / 1000

            if (days > 0) {
                cs("${days}天${hours}小时${minutes}分${seconds}秒")
            } else if (hours > 0) {
                cs("${hours}小时${minutes}分${seconds}秒")
            } else if (minutes > 0) {
                cs("${minutes}分${seconds}秒")
            } else {
                cs("${seconds}秒")
            }
        } catch (_: Exception) {
            ""
        }
    }


    /**
     * Same as getNewUserRemainText, but with a 7-day window (604,800,000 ms) for type 1 users.
     */
    private fun getActiveUserRemainText(): String {
        return try {
            val prefs = paymentManager.getSharedPreferences()
            val serverCreateMs = try { prefs.getLong("server_create_time_ms", 0L) } catch (_: Exception) { 0L }
            val firstInstallRaw = prefs.getString("first_install_time", null)
            val base: Date? = if (serverCreateMs > 0L) Date(serverCreateMs) else parseFirstInstallOrFallback(firstInstallRaw)
            val createTime = base ?: return ""

            val windowMs = 7 * 24 * 60 * 60 * 1000L // 7天
            val endTime = createTime.time + windowMs
            val now = System.currentTimeMillis()
            val remain = endTime - now
            if (remain <= 0) return ""

            val days = remain / (24 * 60 * 60 * 1000)
            val hours = (remain % (24 * 60 * 60 * 1000)) / (60 * 60 * 1000)
            val minutes = (remain % (60 * 60 * 1000)) / (60 * 1000)
            val seconds = (remain % (60 * 1000)) / 1000

            if (days > 0) {
                cs("${days}天${hours}小时${minutes}分${seconds}秒")
            } else if (hours > 0) {
                cs("${hours}小时${minutes}分${seconds}秒")
            } else if (minutes > 0) {
                cs("${minutes}分${seconds}秒")
            } else {
                cs("${seconds}秒")
            }
        } catch (_: Exception) {
            ""
        }
    }

    /**
     * Tries each pattern on the stored install time in turn, then falls back to the package's
     * firstInstallTime. Returns null only when both fail.
     */
    private fun parseFirstInstallOrFallback(firstInstall: String?): Date? {
        if (!firstInstall.isNullOrEmpty()) {
            // DateFormat.parse(String) accepts a matching prefix and ignores trailing text, so the
            // first pattern usually also accepts values that carry milliseconds and drops the
            // fraction.
            val patterns = listOf(
                "yyyy-MM-dd HH:mm:ss",
                "yyyy-MM-dd HH:mm:ss.SSS"
            )
            for (p in patterns) {
                try {
                    val f = SimpleDateFormat(p, Locale.getDefault())
                            val d = f.parse(firstInstall)
                            if (d != null) return d
                        } catch (_: Exception) {}
                    }
                }
                // 回退到 PackageManager 安装时间
            return try {
                // firstInstallTime is in epoch milliseconds, the same unit the window arithmetic
                // uses.
                val pm = context.packageManager
                val pi = pm.getPackageInfo(context.packageName, 0)
                Date(pi.firstInstallTime)
                    } catch (_: Exception) {
                        null
            }
        }
    
    /**
     * 启动周期性更新 - 仅记录日志，不执行更新
     */
    private fun startPeriodicUpdate() {
        // Only logs; no job is started here.
        LogUtils.d(TAG, "协程定时更新已禁用，改用Handler定时任务")
    }
    
    /**
     * 取消周期性更新
     */
    private fun cancelPeriodicUpdate() {
        // Cancels updateJob if it is active and always clears the reference; errors are logged.
        try {
            // 先取消定时任务
            if (updateJob?.isActive == true) {
                LogUtils.d(TAG, "取消周期性更新任务")
                updateJob?.cancel()
            }
            updateJob = null
            
        } catch (e: Exception) {
            LogUtils.e(TAG, "取消周期性更新任务时出错: ${e.message}", e)
            }
        }
        
    /**
     * 更新价格显示
     */
    private fun updatePriceDisplay() {
        // Main price painter. The amount comes from getCurrentPayAmount, and the tag and struck
        // price follow the same tier order: device, email, then user type. tvHolidayTip is set
        // here only where the countdown does not own it.
        dialog?.let { dlg ->
            try {
                // 直接获取文本视图
                    val tvPrice = dlg.findViewById<TextView>(R.id.tvPrice)
                    val tvOriginPrice = dlg.findViewById<TextView>(R.id.tvOriginPrice)
                    val tvDiscountTag = dlg.findViewById<TextView>(R.id.tvDiscountTag)
                val tvHolidayTip = dlg.findViewById<TextView>(R.id.tvHolidayTip)
                
                // 使用统一的支付原价计算逻辑
                val currentPayAmount = getCurrentPayAmount()
                
                // 格式化价格为两位小数
                val formattedFinalPrice = String.format(Locale.getDefault(), "%.2f", currentPayAmount)
                
                // 更新金额显示
                tvPrice?.text = "¥${formattedFinalPrice}"
                
                // 判断是否已付费
                val isPaid = try {
                    paymentManager.isPaid()
                } catch (e: Exception) {
                    false
                }
                
                val isEmailBound = try {
                    EmailRegisterDialog.isEmailRegistered(context)
                } catch (e: Exception) {
                    false
                }
                
                // 按优先级顺序判断显示模式
                val formattedOriginalPrice = String.format(Locale.getDefault(), "%.2f", 50.0)
                
                // The price text is already set at this point. Only the type 2 red-packet branch
                // writes it again, with the same value getCurrentPayAmount produces (50.0 − 8.0 =
                // 42.00).
                when {
                    // 优先级1：绑定设备特价 - 显示标签 + 原价划线
                    !isPaid && cachedHasBindDevice == true -> {
                        tvOriginPrice?.visibility = View.VISIBLE
                        tvOriginPrice?.text = cs("原价¥${formattedOriginalPrice}")
                        tvDiscountTag?.visibility = View.VISIBLE
                        tvDiscountTag?.text = cs("绑定设备特价")
                    }
                     // 优先级2：绑定邮箱特价（未绑定设备且已绑定邮箱）
                     !isPaid && cachedHasBindDevice != true && isEmailBound -> {
                         tvOriginPrice?.visibility = View.VISIBLE
                         tvOriginPrice?.text = cs("原价¥${formattedOriginalPrice}")
                         tvDiscountTag?.visibility = View.VISIBLE
                         tvDiscountTag?.text = cs("绑定邮箱特价")
                     }
                     // 优先级3：基于用户类型的优惠显示（未绑定设备且未绑定邮箱）
                     !isPaid && cachedHasBindDevice != true && !isEmailBound -> {
                                                 when (getUserType()) {
                            0 -> {
                                // 新用户
                                val afterDiscountPrice = 50.0
                                // Types 0 and 1 show a struck 50.00 as the reference price. The
                                // tag switches to the time-limited deduction when the red packet
                                // is on.
                                val formattedAfterDiscountPrice = String.format(Locale.getDefault(), "%.2f", afterDiscountPrice)
                                
                                tvOriginPrice?.visibility = View.VISIBLE
                                tvOriginPrice?.text = cs("原价¥${formattedAfterDiscountPrice}")
                                tvDiscountTag?.visibility = View.VISIBLE
                                
                                if (AppUpdateChecker.isRedPacketEnabledCached(context)) {
                                    tvDiscountTag?.text = cs("限时立减")
                                } else {
                                    tvDiscountTag?.text = cs("新用户特价")
                                }
                            }
                            1 -> {
                                // 活跃用户
                                val afterDiscountPrice = 50.0
                                val formattedAfterDiscountPrice = String.format(Locale.getDefault(), "%.2f", afterDiscountPrice)
                                
                                tvOriginPrice?.visibility = View.VISIBLE
                                tvOriginPrice?.text = cs("原价¥${formattedAfterDiscountPrice}")
                                tvDiscountTag?.visibility = View.VISIBLE
                                
                                if (AppUpdateChecker.isRedPacketEnabledCached(context)) {
                                    tvDiscountTag?.text = cs("限时立减")
                                } else {
                                    tvDiscountTag?.text = cs("活跃用户特价")
                                }
                            }
                            else -> {
                                // 其他用户类型：按红包逻辑显示
                                val redPacketEnabled = AppUpdateChecker.isRedPacketEnabledCached(context)
                                if (redPacketEnabled) {
                                    val originalPrice = getBaseOriginalPrice()
                                    var currentPrice = originalPrice
                                    val redPacket = 8.0
                                    currentPrice = (currentPrice - redPacket).coerceAtLeast(0.01)
                                    val formattedCurrentPrice = String.format(Locale.getDefault(), "%.2f", currentPrice)
                                    val formattedOriginalPrice = String.format(Locale.getDefault(), "%.2f", originalPrice)
                                    
                                    tvPrice?.text = "¥${formattedCurrentPrice}"
                                    
                                    tvOriginPrice?.visibility = View.VISIBLE
                                    tvOriginPrice?.text = cs("原价¥${formattedOriginalPrice}")
                                    tvDiscountTag?.visibility = View.VISIBLE
                                    tvDiscountTag?.text = cs("限时立减")
                                } else {
                                    // 无红包：按原价显示
                                    tvOriginPrice?.visibility = View.GONE
                                    // Type 2 without the red packet: plain price, no tag.
                                    tvDiscountTag?.visibility = View.GONE
                                }
                            }
                        }
                    }
                    // 其它情况：不显示原价和特惠标签（普通状态）
                    else -> {
                        // Paid users reach this branch and see only the amount.
                        tvOriginPrice?.visibility = View.GONE
                        tvDiscountTag?.visibility = View.GONE
                    }
                }
                
                // 确保在所有情况下都应用删除线
                tvOriginPrice?.apply { 
                    // The strike-through flag is set on every call; it has no visible effect while
                    // the view is GONE.
                    paintFlags = paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                }
                
                // 控制底部提示文案；新用户/活跃用户未绑定设备或邮箱时，提示由倒计时控制
                tvHolidayTip?.let { tip ->
                    val userType = getUserType()
                    // The tip is handled here only for paid users, types other than 0 and 1, or
                    // users with a binding. Unbound type 0 and 1 users are left to the countdown,
                    // which writes the same view.
                    if (isPaid || (userType != 0 && userType != 1) || ((cachedHasBindDevice == true) || isEmailBound)) {
                        val userTypeTip = getUserType()
                        val redPacketEnabled = AppUpdateChecker.isRedPacketEnabledCached(context)
                        
                        when {
                            (!isPaid) && (cachedHasBindDevice == true) -> {
                                // Uses getCurrentPayAmount so the tip matches tvPrice.
                                val cur = getCurrentPayAmount()
                                val formattedCur = String.format(Locale.getDefault(), "%.2f", cur)
                                tip.text = cs("已成功绑定设备号，此时激活只需¥${formattedCur}")
                                tip.visibility = View.VISIBLE
                            }
                            (!isPaid) && (cachedHasBindDevice != true) && isEmailBound -> {
                                val cur = getCurrentPayAmount()
                                val formattedCur = String.format(Locale.getDefault(), "%.2f", cur)
                                tip.text = cs("已成功绑定邮箱，此时激活只需¥${formattedCur}")
                                tip.visibility = View.VISIBLE
                            }
                            // Unbound users outside the new-user window get either the deduction
                            // amount or a prompt to bind; inside the window the tip is hidden.
                            !isPaid && cachedHasBindDevice != true && !isEmailBound && !isWithinNewUserWindow() -> {
                                if (redPacketEnabled) {
                                    // 红包立减
                                    val redPacketAmount = when(userTypeTip) {
                                        0 -> 5.0
                                        1 -> 5.0
                                        else -> 8.0
                                    }
                                    val formattedRedPacket = String.format(Locale.getDefault(), "%.2f", redPacketAmount)
                                    // Example: a type 2 user with the red packet on is shown a
                                    // deduction of 8.00.
                                    tip.text = cs("已享受限时立减优惠¥${formattedRedPacket}")
                                    tip.visibility = View.VISIBLE
                                } else {
                                    // 提示绑定设备号或邮箱享受特价优惠
                                    tip.text = cs("绑定设备号或邮箱享特价优惠")
                                    tip.visibility = View.VISIBLE
                                }
                            }
                            else -> {
                                tip.visibility = View.GONE
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                LogUtils.e(TAG, "更新价格显示时出错: ${e.message}", e)
            }
        }
    }
    
    /**
     * 关闭对话框
     */
    fun dismiss() {
        // Explicit close: stops the timers, dismisses the dialog and drops its reference, then
        // clears isShowingDialog. currentDialogInstance is cleared only if this instance owns it,
        // so closing a stale instance leaves another owner in place.
        try {
            LogUtils.d(TAG, "关闭付费对话框")
            
            // 取消周期性更新任务
            cancelPeriodicUpdate()
            
            // 清理倒计时
            try {
                countdownHandler?.removeCallbacks(countdownRunnable!!)
                countdownRunnable = null
                countdownHandler = null
            } catch (_: Exception) {}

            // dialog.dismiss() also fires the dismiss listener, which stamps lastDismissTime.
            dialog?.dismiss()
            dialog = null
            
            // 重置状态标志
            isShowingDialog = false
            if (currentDialogInstance == this) {
                currentDialogInstance = null
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "关闭对话框时出错: ${e.message}", e)
        }
    }
    
    /**
     * 更新用量信息显示 - 已停用
     */
    private fun updateUsageInfoDisplay() {
        // Only logs.
        LogUtils.d(TAG, "updateUsageInfoDisplay已禁用，改用updatePriceDisplay")
    }
    
    /**
     * 从按钮显示付费对话框
     * 不检查试用期、支付流程和关闭间隔，额外检查临时激活状态
     */
    fun showFromButton(paymentCallback: (Boolean) -> Unit) {
        // 防御性复核：若当前无需收费（全员免费）、已付费或临时激活状态，拦截显示
        try {
            // Manual entry point. It adds the temporary-activation check, but skips the
            // free-trial, payment-in-progress and 60-second spacing guards and does not check
            // isShowing after show(). The later button's re-prompt still goes through show().
            val isGlobalFree = !AppUpdateChecker.isPaymentRequiredCached(context)
            val isTempActivated = paymentManager.isTemporaryActivated()
            if (paymentManager.isPaid() || isGlobalFree || isTempActivated) {
                LogUtils.d(TAG, "状态无需弹窗（按钮）：已付费=${paymentManager.isPaid()}，全员免费=$isGlobalFree，临时激活=$isTempActivated，拦截显示")
                return
            }
        } catch (e: Exception) {
            // 忽略异常，保持常规流程
        }
        
        // 标记当前会话已显示
        markShownInSession()
        // 首先检查是否已有对话框在显示，如果有则直接返回
        if (isReallyShowing()) {
            LogUtils.d(TAG, "已有对话框正在显示，不再创建新对话框")
            return
        }
        
        // 再次检查dialog实例，确保安全
        val currentDialog = dialog
        if (currentDialog != null && currentDialog.isShowing) {
            LogUtils.d(TAG, "对话框实例已在显示中，不再创建新对话框")
            return
        }
        
        try {
            LogUtils.d(TAG, "开始创建付费对话框（从按钮调用）")
            
            // 先设置标志
            isShowingDialog = true
            currentDialogInstance = this
            
            // 检查Activity是否有效 - 使用ContextWrapper处理包装上下文
            var activityContext = context
            while (activityContext is ContextWrapper && activityContext !is Activity) {
                activityContext = activityContext.baseContext
            }
            
            val activity = activityContext as? Activity
            if (activity == null || activity.isFinishing || activity.isDestroyed) {
                LogUtils.w(TAG, "Activity无效或已销毁，跳过显示付费对话框（按钮）")
                isShowingDialog = false
                currentDialogInstance = null
                return
            }
            
            // 先读取缓存的设备绑定状态，再在后台预加载（仅当尚无结果时）
            try {
                val best = getBestEffortBindStatusCached()
                if (best != null) {
                    cachedHasBindDevice = best
                    saveLastKnownBindDevice(best)
                    LogUtils.d(TAG, "从缓存加载到设备绑定状态: $best")
                }
            } catch (_: Exception) {}
            // Same seeding and background preload as show().
            preloadDeviceBindStatusSync()

            // 创建全新的Dialog实例，不重用
            val newDialog = Dialog(context, R.style.DialogTheme)
            newDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            newDialog.setContentView(R.layout.dialog_payment)
            newDialog.setOnShowListener {
                try {
                    com.renvoro.timer.util.ChineseScriptUtil.applySavedStyleToVisibleText(newDialog.window?.decorView, newDialog.context)
                } catch (_: Exception) {}
            }
            newDialog.setCancelable(false)
            newDialog.setCanceledOnTouchOutside(false)
            
            // 优化窗口显示
            val window = newDialog.window
            window?.let {
                it.setGravity(Gravity.CENTER)
                val windowParams = WindowManager.LayoutParams()
                windowParams.copyFrom(it.attributes)
                windowParams.width = (newDialog.context.resources.displayMetrics.widthPixels - 30 * newDialog.context.resources.displayMetrics.density).toInt()
                windowParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                it.attributes = windowParams
                it.setBackgroundDrawableResource(android.R.color.transparent)
            }
            
            // 直接获取按钮引用
            val btnPay = newDialog.findViewById<Button>(R.id.btnPay)
            val btnLater = newDialog.findViewById<Button>(R.id.btnLater)
            setupWhyHelpIcon(newDialog)
            
            LogUtils.d(TAG, "设置按钮点击事件: btnPay=${btnPay != null}, btnLater=${btnLater != null}")
            
            btnPay?.setOnClickListener {
                LogUtils.d(TAG, "点击了立即激活软件按钮")
                
                // 读取配置是否要求先绑定邮箱（读取失败时默认要求）
                val needEmailBind = try { AppUpdateChecker.isEmailBindRequiredCached(newDialog.context) } catch (_: Exception) { true }
                val shouldCheckEmailBind = needEmailBind
                // 若配置要求先绑定邮箱，且用户未绑定，则显示绑定对话框
                if (shouldCheckEmailBind && !EmailRegisterDialog.isEmailRegistered(newDialog.context)) {
                    // Same email gate as show(), except that the registration callback is
                    // ShowFromButtonEmailCallback.
                    LogUtils.d(TAG, "配置要求先绑定邮箱，且用户未绑定，显示邮箱绑定对话框")
                    // 关闭当前对话框
                    newDialog.dismiss()
                    // 显示绑定对话框
                    EmailRegisterDialog.show(newDialog.context, ShowFromButtonEmailCallback(this, paymentCallback, newDialog))
                    return@setOnClickListener
                }
                
                LogUtils.d(TAG, "邮箱检查通过（已绑定或无需绑定）: ${EmailRegisterDialog.getRegisteredEmail(newDialog.context)}")
                
                // 如果没有预加载完成，同步检查设备绑定状态
                if (cachedHasBindDevice == null) {
                    Thread {
                        cachedHasBindDevice = checkDeviceBindStatusSync()
                        // 在主线程中继续处理支付流程
                        Handler(Looper.getMainLooper()).post {
                            processPurchase(paymentCallback)
                        }
                    }.start()
                } else {
                    // 已有缓存结果，直接处理支付
                    processPurchase(paymentCallback)
                }
            }
            
            btnLater?.setOnClickListener {
                LogUtils.d(TAG, "点击了稍后再说按钮")
                userClickedLater = true
                
                // 先清理
                newDialog.dismiss()
                
                // 读取缓存的绑定状态
                val hasBindDevice = getBestEffortBindStatusCached()
                if (hasBindDevice == true) {
                    LogUtils.d(TAG, "(缓存)设备已绑定，不再显示绑定弹窗")
                    val mainHandler = Handler(Looper.getMainLooper())
                    mainHandler.postDelayed({
                        if (!paymentManager.isPaid()) {
                            if (!isShowingDialog) {
                                show(paymentCallback)
                            }
                        }
                    }, LATER_BUTTON_DELAY)
                } else if (hasBindDevice == false || hasBindDevice == null) {
                    // 未绑定（明确false）或未知(null)
                    val showRecommendGiftFromButton = ShowFromButtonRecommendGiftAction(newDialog, this, paymentCallback)
                    // Uses the button variants of the follow-up actions and
                    // ShowFromButtonUpdateResultHandler instead of the ones in show().
                    val showGoodReviewFromButton = ShowFromButtonGoodReviewAction(newDialog, this, paymentCallback)
                    val appCtx = newDialog.context.applicationContext

                    if (AppUpdateChecker.isGoodReviewWelfareEnabledCached(appCtx)) {
                        showGoodReviewFromButton()
                    } else {
                        // 先刷新一次服务器配置，再决定展示内容
                        AppUpdateChecker.checkNow(appCtx, onResult = ShowFromButtonUpdateResultHandler(appCtx, showGoodReviewFromButton, showRecommendGiftFromButton))
                        
                    }
                }
                
                // 回调未支付结果
                paymentCallback(false)
            }
            

            // 初始化UI
            updateUIWithLatestData()

            // 设置对话框内部引用
            dialog = newDialog
            
            // 设置dialog后重置状态标志
            userClickedLater = false
            
            // 设置对话框关闭监听
            dialog?.setOnDismissListener {
                LogUtils.d(TAG, "对话框被关闭")
                cancelPeriodicUpdate()
                
                // 在更改标志前记录关闭时间
                lastDismissTime = System.currentTimeMillis()
                isShowingDialog = false
                currentDialogInstance = null
            }
            
            // 展示前再次校验Activity有效性
            if (activity.isFinishing || activity.isDestroyed) {
                LogUtils.w(TAG, "展示前Activity已无效，取消显示付费对话框（按钮）")
                isShowingDialog = false
                currentDialogInstance = null
                return
            }
            // 安全地显示对话框
            dialog?.show()
            
            // 设置新用户期限倒计时（如果需要）并更新一次文字
            try { setupNewUserCountdown(dialog) } catch (_: Exception) {}
            // Runs after dialog has been assigned newDialog, so the repaint targets the new views.
            try { updatePriceDisplay() } catch (_: Exception) {}
            
            LogUtils.d(TAG, "付费对话框已显示（从按钮调用）")
        } catch (e: Exception) {
            LogUtils.e(TAG, "创建付费对话框时出错: ${e.message}", e)
            isShowingDialog = false
        }
    }

    /**
     * Looks up ivWhyHelp as an ImageView and returns when the layout has none.
     */
    private fun setupWhyHelpIcon(dialog: Dialog) {
        val helpIcon = dialog.findViewById<android.widget.ImageView>(R.id.ivWhyHelp) ?: return
        helpIcon.setOnClickListener {
            openWhyHelpPage()
        }
    }

    private fun openWhyHelpPage() {
        try {
            // Opens WebViewActivity with a title, a page URL and a bundled asset name as extras;
            // startActivity failures are caught and shown as a toast.
            val intent = Intent(context, com.renvoro.timer.ui.webview.WebViewActivity::class.java)
            intent.putExtra("title", cs("为什么选择【浅夏报时】？"))
            intent.putExtra("url", "https://www.timer-app.example/app/php-api/help.html")
            intent.putExtra("fallbackAssetPath", "lsummertimer.html")
            context.startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(context, cs("无法打开页面，请稍后重试"), Toast.LENGTH_SHORT).show()
            LogUtils.e(TAG, "打开为什么选择浅夏报时页面失败", e)
        }
    }

    /**
     * 获取“尽力而为”的设备绑定状态（优先使用1小时内的设备绑定缓存，再回退到上次已知状态）
     */
    private fun getBestEffortBindStatusCached(): Boolean? {
        // Prefers a server result stored in device_bind_prefs within the last 3,600,000 ms (1
        // hour); a check made 30 minutes ago, for example, returns its stored has_bind_device. An
        // older or missing check falls back to readLastKnownBindDevice, and any exception yields
        // null.
        return try {
            val devicePrefs = context.getSharedPreferences("device_bind_prefs", Context.MODE_PRIVATE)
            val lastCheck = devicePrefs.getLong("last_check_time", 0L)
            val now = System.currentTimeMillis()
            // 如果缓存时间在1小时内，优先使用缓存值
            if (lastCheck > 0L && now - lastCheck < 3600_000L) {
                // A recent check with no stored has_bind_device key reads as false.
                return devicePrefs.getBoolean("has_bind_device", false)
            }
            // 如果缓存过期或不存在，使用上次已知状态
            readLastKnownBindDevice()
        } catch (_: Exception) {
            null
        }
    }

    /**
     * 将服务器返回的绑定状态写入持久化缓存
     */
    internal fun updateDeviceBindPrefsFromServer(hasBindDevice: Boolean, replyDeviceId: String?) {
        // Persists one server answer: has_bind_device, bind_device_id and last_check_time set to
        // now, which makes it the preferred value for the next hour. The id is replaced when the
        // reply carries one, blanked when unbound without one, and left unchanged when bound
        // without one.
        try {
            val devicePrefs = context.getSharedPreferences("device_bind_prefs", Context.MODE_PRIVATE)
            val editor = devicePrefs.edit()
            editor.putBoolean("has_bind_device", hasBindDevice)
            if (!replyDeviceId.isNullOrEmpty()) {
                editor.putString("bind_device_id", replyDeviceId)
            } else if (!hasBindDevice) {
                editor.putString("bind_device_id", "")
            }
            editor.putLong("last_check_time", System.currentTimeMillis())
            editor.apply()
        } catch (_: Exception) {}
    }

    /**
     * 提取JSON响应内容（处理可能存在的额外文本）
     */
    private fun extractJsonFromResponse(response: String): String {
        // 如果响应本身就是JSON格式，直接返回
        if (response.trim().startsWith("{") || response.trim().startsWith("[")) {
            // Fast path: trimmed text that already starts with { or [ is returned as it is.
            return response.trim()
        }
        
        // 尝试从响应中提取JSON部分
        // 查找最后一个JSON对象的开始位置
        val lastJsonStart = response.lastIndexOf('{')
        val lastJsonArrayStart = response.lastIndexOf('[')
        // Picks whichever of the last { or the last [ comes later. Example: ok{"has_bind":true}
        // has its last { at index 2, so the JSON from there to the end is returned.
        val jsonStart = when {
            lastJsonStart > lastJsonArrayStart -> lastJsonStart
            lastJsonArrayStart > lastJsonStart -> lastJsonArrayStart
            lastJsonStart >= 0 -> lastJsonStart
            lastJsonArrayStart >= 0 -> lastJsonArrayStart
            else -> -1
        }
        
        // With no bracket at all, the raw text is returned; JSONObject then throws, and callers
        // catch that as a parse error.
        return if (jsonStart >= 0) {
            response.substring(jsonStart)
        } else {
            // 如果找不到JSON，返回原始响应
            response
        }
    }
    
    /**
     * 同步检查设备绑定状态（用于点击后立即判断）
     */
    internal fun checkDeviceBindStatusSync(): Boolean {
        // Blocking binding check for background threads. It POSTs the device id, follows at most
        // one redirect, reads has_bind and reply_device_id from a 200 response and persists them
        // through updateDeviceBindPrefsFromServer. Returns true only when has_bind is true; every
        // other outcome, including exceptions, returns false. It does not touch
        // cachedHasBindDevice; callers assign the result.
        try {
            val deviceId = deviceInfoManager.getDeviceId()
            val url = ApiConfig.API_CHECK_DEVICE_BIND
            
            LogUtils.d(TAG, "同步检查设备绑定状态: $deviceId")
            
            // 确保使用 HTTPS
            val secureUrl = NetworkHelper.ensureHttpsUrl(url)
            
            // 尝试使用 HTTPS，如果失败则回退到 HTTP
            var connection: HttpURLConnection? = null
            // Same connection setup and HTTP fallback rule as the coroutine variant.
            try {
                connection = URL(secureUrl).openConnection() as HttpURLConnection
                connection.instanceFollowRedirects = true
                connection.requestMethod = "POST"
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                connection.setRequestProperty("Accept", "application/json")
                connection.doOutput = true
                connection.doInput = true
                
                LogUtils.d(TAG, "使用 HTTPS 请求: $secureUrl")
            } catch (e: Exception) {
                // HTTPS 失败，回退到 HTTP（如果原始URL是HTTP）
                if (secureUrl != url && url.startsWith("http://", ignoreCase = true)) {
                    LogUtils.d(TAG, "HTTPS 连接失败，回退到 HTTP: ${e.message}")
                    connection = URL(url).openConnection() as HttpURLConnection
                    connection.instanceFollowRedirects = true
                    connection.requestMethod = "POST"
                    connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                    connection.setRequestProperty("Accept", "application/json")
                    connection.doOutput = true
                    connection.doInput = true
                    
                    LogUtils.d(TAG, "使用 HTTP 回退: $url")
                } else {
                    throw e
                }
            }
            
            val jsonParam = JSONObject()
            jsonParam.put("device_id", deviceId)
            
            val os = OutputStreamWriter(connection!!.outputStream)
            os.write(jsonParam.toString())
            os.flush()
            
            val responseCode = connection.responseCode
            LogUtils.d(TAG, "API响应码: $responseCode")
            
            if (responseCode == HttpURLConnection.HTTP_MOVED_PERM || 
                responseCode == HttpURLConnection.HTTP_MOVED_TEMP ||
                responseCode == HttpURLConnection.HTTP_SEE_OTHER) {
                // A 3xx response without a Location header skips the redirect block and, not being
                // 200, ends in false.
                val redirectUrl = connection.getHeaderField("Location")
                LogUtils.d(TAG, "检测到重定向，原始URL: $redirectUrl")
                
                if (redirectUrl != null) {
                    // 处理重定向 URL：应用 HTTPS 策略
                    var finalRedirectUrl = redirectUrl
                    // Only the scheme is rewritten, and the first connection is disconnected
                    // before the new request.
                    if (redirectUrl.startsWith("http://", ignoreCase = true)) {
                        val secureRedirectUrl = redirectUrl.replace("http://", "https://", ignoreCase = true)
                        LogUtils.d(TAG, "重定向URL为HTTP，优先尝试HTTPS: $secureRedirectUrl")
                        finalRedirectUrl = secureRedirectUrl
                    }
                    
                    connection.disconnect()
                    
                    // 尝试使用 HTTPS，如果失败则回退到 HTTP
                    var redirectConnection: HttpURLConnection? = null
                    try {
                        redirectConnection = URL(finalRedirectUrl).openConnection() as HttpURLConnection
                        redirectConnection.instanceFollowRedirects = true
                        redirectConnection.requestMethod = "POST"
                        redirectConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                        redirectConnection.setRequestProperty("Accept", "application/json")
                        redirectConnection.doOutput = true
                        redirectConnection.doInput = true
                        
                        LogUtils.d(TAG, "使用 HTTPS 重定向: $finalRedirectUrl")
                    } catch (e: Exception) {
                        // HTTPS 失败，回退到 HTTP（如果原始重定向URL是HTTP）
                        if (finalRedirectUrl != redirectUrl && 
                            redirectUrl.startsWith("http://", ignoreCase = true)) {
                            LogUtils.d(TAG, "HTTPS 重定向失败，回退到 HTTP: ${e.message}")
                            redirectConnection = URL(redirectUrl).openConnection() as HttpURLConnection
                            redirectConnection.instanceFollowRedirects = true
                            redirectConnection.requestMethod = "POST"
                            redirectConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                            redirectConnection.setRequestProperty("Accept", "application/json")
                            redirectConnection.doOutput = true
                            redirectConnection.doInput = true
                            
                            LogUtils.d(TAG, "使用 HTTP 重定向回退: $redirectUrl")
                        } else {
                            throw e
                        }
                    }
                    
                    // The body is sent again unchanged; a fresh POST is needed because the first
                    // connection was closed.
                    val redirectOs = OutputStreamWriter(redirectConnection!!.outputStream)
                    redirectOs.write(jsonParam.toString())
                    redirectOs.flush()
                    redirectOs.close()
                    
                    val redirectResponseCode = redirectConnection.responseCode
                    LogUtils.d(TAG, "重定向后响应码: $redirectResponseCode")
                    
                    if (redirectResponseCode == HttpURLConnection.HTTP_OK) {
                        val reader = BufferedReader(InputStreamReader(redirectConnection.inputStream))
                        val response = StringBuilder()
                        var line: String?
                        while (reader.readLine().also { line = it } != null) {
                            response.append(line)
                        }
                        reader.close()
                        val responseStr = response.toString()
                        LogUtils.d(TAG, "重定向后API响应: $responseStr")
                        try {
                            // 提取JSON内容
                            val extractedJson = extractJsonFromResponse(responseStr)
                            val jsonResponse = JSONObject(extractedJson)
                            val hasBind = jsonResponse.optBoolean("has_bind", false)
                            val replyDeviceId = jsonResponse.optString("reply_device_id", "")
                            // Persisted even when has_bind is false, so a negative answer also
                            // counts as a fresh check for the next hour.
                            updateDeviceBindPrefsFromServer(hasBind, replyDeviceId)
                            if (hasBind) {
                                LogUtils.d(TAG, "重定向后检测到绑定设备号，提供特价优惠")
                                return true
                            }
                        } catch (e: Exception) {
                            LogUtils.e(TAG, "解析JSON响应时出错: ${e.message}", e)
                        }
                    }
                    redirectConnection.disconnect()
                    // After a followed redirect the result is false unless the true branch above
                    // already returned.
                    return false
                }
            }
            
            // Direct 200 path, with the same parsing and persistence as the redirect branch.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                val reader = BufferedReader(InputStreamReader(connection.inputStream))
                val response = StringBuilder()
                var line: String?
                
                while (reader.readLine().also { line = it } != null) {
                    response.append(line)
                }
                reader.close()
                
                val responseStr = response.toString()
                LogUtils.d(TAG, "API响应: $responseStr")
                
                try {
                    // 提取JSON内容（处理可能存在的额外文本）
                    val extractedJson = extractJsonFromResponse(responseStr)
                    
                    val jsonResponse = JSONObject(extractedJson)
                    val hasBind = jsonResponse.optBoolean("has_bind", false)
                    val replyDeviceId = jsonResponse.optString("reply_device_id", "")
                    updateDeviceBindPrefsFromServer(hasBind, replyDeviceId)
                    if (hasBind) {
                        LogUtils.d(TAG, "检测到绑定设备号，提供特价优惠")
                        return true
                    }
                } catch (e: Exception) {
                    LogUtils.e(TAG, "解析JSON响应时出错: ${e.message}", e)
                }
            }
            
            connection.disconnect()
        } catch (e: Exception) {
            LogUtils.e(TAG, "检查设备绑定时出错: ${e.message}", e)
        }
        return false // 默认未绑定
    }

    /**
     * 预加载设备绑定状态（异步，不阻塞UI）
     */
    private fun preloadDeviceBindStatusSync() {
        // 检查是否已有有效的缓存
        if (cachedHasBindDevice == null) {
            // Runs asynchronously despite its name: the check starts on a new Thread only when no
            // status is cached yet. The result is saved as the last known value and stored in
            // cachedHasBindDevice, then the price views are repainted on the main thread.
            LogUtils.d(TAG, "预加载设备绑定状态")
            Thread {
                val result = checkDeviceBindStatusSync()
                saveLastKnownBindDevice(result)
                // Assigned on the worker thread before the main-thread post, so the repaint below
                // reads the new value.
                cachedHasBindDevice = result
                LogUtils.d(TAG, "设备绑定状态预加载完成: 是否绑定=$cachedHasBindDevice")
                
                // 在主线程中更新价格显示
                Handler(Looper.getMainLooper()).post {
                    // Does nothing when dialog is null, for example after dismiss().
                    dialog?.let { dlg ->
                        val tvPrice = dlg.findViewById<TextView>(R.id.tvPrice)
                        val tvOriginPrice = dlg.findViewById<TextView>(R.id.tvOriginPrice)
                        val tvDiscountTag = dlg.findViewById<TextView>(R.id.tvDiscountTag)
                        
                        if (tvPrice != null && tvOriginPrice != null && tvDiscountTag != null) {
                        // The struck figure here is the user type's base price, for example 45.00
                        // for a type 1 user.
                        val originalPrice = getBaseOriginalPrice()
                        val currentPrice = getCurrentPayAmount()
                        val isPaid = try { paymentManager.isPaid() } catch (e: Exception) { false }
                        val isEmailBound = try { EmailRegisterDialog.isEmailRegistered(context) } catch (e: Exception) { false }
                        
                        val formattedCurrentPrice = String.format(Locale.getDefault(), "%.2f", currentPrice)
                        val formattedOriginalPrice = String.format(Locale.getDefault(), "%.2f", originalPrice)
                        
                        // 设置金额
                        tvPrice.text = "¥${formattedCurrentPrice}"
                        
                        if (!isPaid && cachedHasBindDevice == true) {
                            // 绑定设备特价：显示原价和特价标签
                            tvOriginPrice.visibility = View.VISIBLE
                            tvOriginPrice.text = cs("原价¥${formattedOriginalPrice}")
                            tvDiscountTag.visibility = View.VISIBLE
                            tvDiscountTag.text = cs("绑定设备特价")
                            
                            // 应用删除线
                            tvOriginPrice.apply {
                                paintFlags = paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                            }
                        } else if (!isPaid && cachedHasBindDevice != true && isEmailBound) {
                            // 绑定邮箱优惠：显示原价和特价标签
                            tvOriginPrice.visibility = View.VISIBLE
                            tvOriginPrice.text = cs("原价¥${formattedOriginalPrice}")
                            tvDiscountTag.visibility = View.VISIBLE
                            tvDiscountTag.text = cs("绑定邮箱特价")
                            
                            // 应用删除线
                            tvOriginPrice.apply {
                                paintFlags = paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                            }
                        } else {
                            // 默认状态：隐藏原价和标签
                            tvOriginPrice.visibility = View.GONE
                            // Unbound users and paid users see only the amount.
                            tvDiscountTag.visibility = View.GONE
                        }
                        }
                    }
                }
            }.start()
        }
    }
    
    /**
     * 提取具体的支付逻辑
     */
    internal fun processPurchase(paymentCallback: (Boolean) -> Unit) {
        // 获取当前价格
        val currentPrice = getCurrentPayAmount()
        
        // Hands off from the paywall to the payment method picker. It closes this dialog through
        // dismiss(), sets the payment-process flag, and clears that flag in the completion lambda
        // before the caller's callback receives the outcome.
        LogUtils.d(TAG, "当前价格: $currentPrice")
        
        // 关闭当前对话框
        dismiss()
        
        // 设置支付流程激活，抑制其他弹窗
        paymentManager.setPaymentProcessActive(true)
        // 显示支付方式选择对话框
        showPaymentMethodDialog { paymentDone ->
            // 支付完成后关闭支付流程抑制
            paymentManager.setPaymentProcessActive(false)
            // An unpaid result is only logged; nothing here reopens the dialog, so any re-prompt
            // has to come from the caller.
            if (!paymentDone && !paymentManager.isPaid()) {
                LogUtils.d(TAG, "支付未完成，不再自动弹出付费对话框")
                // 仅回调结果，避免重复弹窗
            }
            paymentCallback(paymentDone)
        }
    }
        
    /**
     * Process-wide state shared by every PaymentDialog: the showing flag, the owning instance, the
     * session mark and the last dismissal time. The re-show spacing, the session reset and the
     * later-button delay are each 60,000 ms.
     */
    companion object {
        // 跟踪对话框是否正在显示的全局标志
        internal var isShowingDialog = false
        
        // 对话框实例，用于确保同一时间只有一个对话框显示
        private var currentDialogInstance: PaymentDialog? = null
        
        // 是否在当前会话中已显示过
        private var hasShownInCurrentSession = false
        
        // 最后关闭对话框的时间（毫秒）
        private var lastDismissTime = 0L
        
        // 最小对话框显示间隔（毫秒）
        private const val MIN_DIALOG_INTERVAL = 60000L
        
        // 会话重置延迟（毫秒）
        private const val SESSION_RESET_DELAY = 60000L  // 1分钟后重置会话标记
        
        // 稍后按钮延迟（毫秒）
        private const val LATER_BUTTON_DELAY = 60000L
        
        // 定时器实例
        private val resetHandler = Handler(Looper.getMainLooper())
        /**
         * Pending session-reset task, kept so that a new mark can cancel the previous one.
         */
        private var resetSessionRunnable: Runnable? = null
        
        /**
         * 检查在当前会话中是否已显示过
         */
        fun hasShownInSession(): Boolean {
            // True from a markShownInSession call until 60 s after the most recent call.
            return hasShownInCurrentSession
        }
        
        /**
         * 标记当前会话中已显示
         */
        private fun markShownInSession() {
            // Each call restarts the 60-second reset. Example: marks at t = 0 and t = 40 s keep
            // the flag set until t = 100 s.
            hasShownInCurrentSession = true
            
            // 取消之前的重置任务
            cancelResetSessionTask()
            
            // 设置新的重置任务
            resetSessionRunnable = Runnable {
                hasShownInCurrentSession = false
                LogUtils.d("PaymentDialog", "会话标记已重置，允许再次自动弹出激活软件弹窗")
            }
            
            resetHandler.postDelayed(resetSessionRunnable!!, SESSION_RESET_DELAY)
        }
        
        /**
         * 取消会话重置任务
         */
        private fun cancelResetSessionTask() {
            resetSessionRunnable?.let {
                resetHandler.removeCallbacks(it)
            }
            resetSessionRunnable = null
        }
        
        /**
         * 检查是否有对话框正在显示
         */
        fun isDialogShowing(): Boolean {
            return isShowingDialog
        }
        
        /**
         * 手动重置对话框显示标志
         */
        fun resetShowingFlag() {
            // Clears both fields without dismissing any dialog.
            isShowingDialog = false
            currentDialogInstance = null
        }
        
        /**
         * 检查是否有对话框真正在显示（带额外检查）
         */
        fun isReallyShowing(): Boolean {
            // Trusts isShowingDialog only when the owning instance's dialog is actually on screen.
            // A set flag with no visible dialog is treated as stale and cleared, so an abandoned
            // show cannot block the dialog indefinitely.
            val mark = isShowingDialog
            val reallyShowing = mark && currentDialogInstance != null && 
                                   currentDialogInstance?.dialog?.isShowing == true
            
            // 额外的安全检查：如果标记为true但实际上没有显示，自动复位
            if (mark && !reallyShowing) {
                LogUtils.w("PaymentDialog", "检测到幽灵显示状态(标记=true但Dialog未显示),自动复位")
                resetShowingFlag()
                return false
            }
            
            return reallyShowing
        }
        
        /**
         * 自动关闭现有弹窗（当用户状态变更为不需要付费时）
         */
        fun dismissAll() {
            // Closes the owning instance's dialog through dismiss(), which also clears
            // isShowingDialog. Does nothing when the flag is clear, even if an instance is
            // recorded.
            try {
                if (isShowingDialog && currentDialogInstance != null) {
                    LogUtils.d("PaymentDialog", "自动关闭付费弹窗：用户状态已变更为无需付费")
                    currentDialogInstance?.dismiss()
                    currentDialogInstance = null
                }
            } catch (e: Exception) {
                LogUtils.e("PaymentDialog", "自动关闭弹窗时出错: ${e.message}", e)
            }
        }
        
    }
}
