/*
 * Shows a dialog where the user binds an email address to the device by requesting a four-digit
 * code and then submitting it. The companion entry point skips the dialog when the stored flag
 * says an email is already bound, and a static flag prevents two dialogs from being open at once.
 * Verification runs in two server steps, verifyEmailCode and then updateDeviceEmail. Only after
 * both succeed is the binding saved to preferences, a broadcast sent and the caller's callback
 * told of success. A resend countdown on a main-looper Handler and the payment-process flag are
 * both started while the dialog is open and cleared in dismiss.
 */
package com.renvoro.timer.utils

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.renvoro.timer.R
import com.renvoro.timer.util.ChineseScriptUtil

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 邮箱绑定对话框
 */
class EmailRegisterDialog private constructor(private val context: Context) : Dialog(context, R.style.DialogStyle) {
    
    // UI组件
    @Suppress("PropertyName")
    lateinit var tilEmail: TextInputLayout
    private lateinit var etEmail: TextInputEditText
    @Suppress("PropertyName")
    lateinit var tilVerifyCode: TextInputLayout
    private lateinit var etVerifyCode: TextInputEditText
    private lateinit var btnGetCode: Button
    private lateinit var btnRegister: Button
    private lateinit var btnCancel: Button
    private lateinit var progressBar: ProgressBar
    private lateinit var tvError: TextView
    
    // 服务实例
    private val emailVerificationService = EmailVerificationService(context)
    
    // 回调接口
    internal var callback: EmailRegistrationCallback? = null
    
    // 倒计时相关
    private var countdownHandler: Handler? = null
    /**
     * Reschedules itself once a second while a countdown is running; dismiss removes it so it
     * cannot touch views after the dialog closes.
     */
    private var countdownRunnable: Runnable? = null
    /**
     * Seconds left before a code can be requested again; zero means no countdown is running, and
     * both updateButtonStates and showLoading require zero before enabling the get-code button.
     */
    private var countdownSeconds = 0
    

    
    companion object {
        private const val TAG = "EmailRegisterDialog"
        private const val PREFS_NAME = "email_registration"
        private const val KEY_EMAIL_REGISTERED = "email_registered"
        private const val KEY_REGISTERED_EMAIL = "registered_email"
        
        /**
         * The countdown shows 40 down to 1 on the button, one value per second, then restores the
         * normal label after about 40 seconds.
         */
        private const val COUNTDOWN_TIME = 40 // 倒计时秒数
        
        // 使用@Volatile确保多线程环境下的可见性
        @Volatile
        private var isShowing = false
        
        /**
         * 检查用户是否已绑定邮箱
         */
        fun isEmailRegistered(context: Context): Boolean {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            return prefs.getBoolean(KEY_EMAIL_REGISTERED, false)
        }
        
        /**
         * 获取已绑定的邮箱
         */
        fun getRegisteredEmail(context: Context): String? {
            // A stored email counts only while the registered flag is true, so a leftover address
            // with the flag false still yields null.
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val isRegistered = prefs.getBoolean(KEY_EMAIL_REGISTERED, false)
            if (!isRegistered) {
                return null
            }
            val email = prefs.getString(KEY_REGISTERED_EMAIL, null)
            // 确保返回null而不是"null"字符串
            val normalized = email?.trim()
            return if (normalized.isNullOrEmpty() || normalized.equals("null", ignoreCase = true)) null else normalized
        }
        
        /**
         * 显示邮箱绑定对话框
         */
        fun show(context: Context, callback: EmailRegistrationCallback) {
            // Guards against a second dialog; the flag is set by the constructor and cleared only
            // in dismiss.
            if (isShowing) {
                LogUtils.d(TAG, "邮箱绑定对话框已经在显示中")
                return
            }
            
            // When already bound, success is reported immediately without any UI, passing an empty
            // string if the stored address was unusable.
            if (isEmailRegistered(context)) {
                LogUtils.d(TAG, "用户已绑定，无需显示绑定对话框")
                val registeredEmail = getRegisteredEmail(context)
                callback.onRegistrationSuccess(registeredEmail ?: "")
                return
            }
            
            try {
                // Constructing the dialog sets the static showing flag, and show(callback) then
                // attaches the callback and displays it.
                val dialog = EmailRegisterDialog(context)
                dialog.show(callback)
            } catch (e: Exception) {
                LogUtils.e(TAG, "显示邮箱绑定对话框失败", e)
                callback.onRegistrationError(ChineseScriptUtil.convertText(context, "显示绑定对话框失败"))
            }
        }
    }
    
    /**
     * Order matters here: the layout must be set before initViews looks up the views, and
     * setupWindow sizes the window that layout creates.
     */
    init {
        setContentView(R.layout.dialog_email_register)
        // The script conversion runs on show, not at construction, so it covers the text present
        // in the window when it appears; failures are ignored.
        setOnShowListener {
            try {
                val window = this.window
                ChineseScriptUtil.applySavedStyleToVisibleText(window?.decorView, context)
            } catch (e: Exception) {
                // 忽略应用简繁转换失败
            }
        }
        initViews()
        setupWindow()
        // 设置全局标志
        EmailRegisterDialog.isShowing = true
    }
    
    /**
     * 本地化文本方法，用于在 dialog 中统一调用转换
     */
    internal fun localizeText(text: String?): String {
        // Null becomes an empty string before conversion, so callers always get a non-null result.
        return ChineseScriptUtil.convertText(context, text.orEmpty())
    }

    /**
     * 初始化视图
     */
    private fun initViews() {
        tilEmail = findViewById(R.id.tilEmail)
        etEmail = findViewById(R.id.etEmail)
        tilVerifyCode = findViewById(R.id.tilVerifyCode)
        etVerifyCode = findViewById(R.id.etVerifyCode)
        btnGetCode = findViewById(R.id.btnGetCode)
        btnRegister = findViewById(R.id.btnRegister)
        btnCancel = findViewById(R.id.btnCancel)
        progressBar = findViewById(R.id.progressBar)
        tvError = findViewById(R.id.tvError)
        
        // 设置文本变化监听
        setupListeners()
    }
    
    /**
     * 设置窗口属性
     */
    private fun setupWindow() {
        window?.let { window ->
            val layoutParams = WindowManager.LayoutParams()
            layoutParams.copyFrom(window.attributes)
            
            // 设置宽度和高度
            val screenWidth = context.resources.displayMetrics.widthPixels
            // The dialog is the screen width minus 30 dp; for example a 1080 px screen at density
            // 3 gives 1080 - 90 = 990 px.
            layoutParams.width = (screenWidth - 30 * context.resources.displayMetrics.density).toInt()
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
            
            // Assigning a copy of the attributes, rather than mutating them in place, is what
            // makes the window apply the new size.
            window.attributes = layoutParams
            
            // 设置背景透明
            window.setBackgroundDrawableResource(android.R.color.transparent)
        }
    }
    
    /**
     * 设置监听器
     */
    private fun setupListeners() {
        // 邮箱输入变化监听
        etEmail.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            
            // Any edit to the email clears both the field error and the shared error text, then
            // re-evaluates which buttons are enabled.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // 清除错误状态
                hideError()
                tilEmail.error = null
                tvError.text = ""
                updateButtonStates()
            }
            
            override fun afterTextChanged(s: Editable?) {}
        })
        
        // 验证码输入变化监听
        etVerifyCode.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            
            // Editing the code clears only the code field error and hides the shared error,
            // leaving its text in place.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // 清除错误状态
                hideError()
                tilVerifyCode.error = null
                updateButtonStates()
            }
            
            override fun afterTextChanged(s: Editable?) {}
        })
        
        // 获取验证码按钮
        btnGetCode.setOnClickListener {
            getVerificationCode()
        }
        
        // 绑定按钮
        btnRegister.setOnClickListener {
            register()
        }
        
        // 取消按钮
        btnCancel.setOnClickListener {
            // This path uses dismiss rather than cancel, so the cancel listener below does not
            // fire and the callback hears about cancellation only once.
            callback?.onRegistrationCancelled()
            dismiss()
        }
        
        // 点击外部关闭的处理
        setOnCancelListener {
            // Runs on back press or an outside touch; the cancel also leads to dismiss, which
            // performs the cleanup.
            callback?.onRegistrationCancelled()
        }
    }
    
    /**
     * 更新按钮状态
     */
    private fun updateButtonStates() {
        // Inputs are trimmed, so surrounding spaces neither break the email check nor count toward
        // the four code characters.
        val email = etEmail.text?.toString()?.trim() ?: ""
        val code = etVerifyCode.text?.toString()?.trim() ?: ""
        
        // 获取验证码按钮：邮箱格式正确时启用
        btnGetCode.isEnabled = isValidEmail(email) && countdownSeconds == 0
        
        // 绑定按钮：邮箱格式正确且验证码为4位
        btnRegister.isEnabled = isValidEmail(email) && code.length == 4
    }
    
    /**
     * 获取验证码
     */
    private fun getVerificationCode() {
        // Validation is repeated here because the button state may lag the text; an invalid
        // address shows a field error and no request is sent.
        val email = etEmail.text?.toString()?.trim() ?: ""
        
        if (!isValidEmail(email)) {
            showEmailError(email)
            return
        }
        
        showLoading(true)
        hideError()
        
        // The request is launched in a new main-dispatcher scope that dismiss never cancels, so
        // its callbacks can still arrive after the dialog has closed.
        CoroutineScope(Dispatchers.Main).launch {
            emailVerificationService.sendEmailVerificationCode(email, object : EmailVerificationService.SendCodeCallback {
                override fun onSuccess() {
                    showLoading(false)

                    // 显示成功提示
                    Toast.makeText(context, localizeText("验证码已发送至邮箱"), Toast.LENGTH_SHORT).show()
                    
                    // 开始倒计时
                    startCountdown()
                }
                
                // Error text is matched by substring from top to bottom and the first match wins;
                // the two address errors also mark the email field.
                override fun onFailure(errorMsg: String) {
                    showLoading(false)

                    // 智能显示错误提示
                    val userFriendlyMessage = when {
                        errorMsg.contains("该邮箱已被绑定") -> {
                            tilEmail.error = localizeText("该邮箱已被绑定")
                            localizeText("该邮箱已被绑定，请使用其他邮箱")
                        }
                        errorMsg.contains("邮箱地址格式不正确") -> {
                            tilEmail.error = localizeText("邮箱格式不正确")
                            localizeText("邮箱地址格式不正确，请检查后重试")
                        }
                        errorMsg.contains("邮件服务暂时不可用") -> {
                            localizeText("邮件服务暂时不可用，请稍后重试")
                        }
                        errorMsg.contains("验证码发送失败") -> {
                            localizeText("验证码发送失败，请检查邮箱地址是否正确")
                        }
                        errorMsg.contains("设备信息异常") -> {
                            localizeText("设备信息异常，请重启应用后重试")
                        }
                        errorMsg.contains("网络连接异常") -> {
                            localizeText("网络连接异常，请检查网络后重试")
                        }
                        else -> {
                            // Unrecognised server messages are shown as they are, and only a blank
                            // message is replaced with a generic one.
                            if (errorMsg.isBlank()) localizeText("发送失败，请稍后重试") else errorMsg
                        }
                    }
                    
                    showError(userFriendlyMessage)
                    LogUtils.e(TAG, "发送验证码失败: $errorMsg")
                }
            })
        }
    }
    
    /**
     * 开始倒计时
     */
    internal fun startCountdown() {
        // Each call creates a new Handler and Runnable, and the first tick is posted right away so
        // the button changes at once.
        countdownSeconds = COUNTDOWN_TIME
        countdownHandler = Handler(Looper.getMainLooper())
        countdownRunnable = object : Runnable {
            override fun run() {
                // Each tick shows the current value and then decrements it; for example 40 is
                // shown and then 39 is stored, so the last label shown is 1 second.
                if (countdownSeconds > 0) {
                    btnGetCode.text = localizeText("${countdownSeconds}秒后重新获取")
                    btnGetCode.isEnabled = false
                    countdownSeconds--
                    countdownHandler?.postDelayed(this, 1000)
                } else {
                    // Once the count reaches zero, updateButtonStates enables the button again if
                    // the email is still valid.
                    btnGetCode.text = localizeText("获取验证码")
                    updateButtonStates()
                }
            }
        }
        countdownRunnable?.let { countdownHandler?.post(it) }
    }
    
    /**
     * 验证并绑定
     */
    private fun register() {
        val email = etEmail.text?.toString()?.trim() ?: ""
        val code = etVerifyCode.text?.toString()?.trim() ?: ""
        
        if (!isValidEmail(email)) {
            showEmailError(email)
            return
        }
        
        // The code must be exactly four characters after trimming; "123" shows a field error and
        // is never sent.
        if (code.length != 4) {
            tilVerifyCode.error = localizeText("请输入4位验证码")
            return
        }
        
        showLoading(true)
        hideError()
        
        CoroutineScope(Dispatchers.Main).launch {
            emailVerificationService.verifyEmailCode(email, code, object : EmailVerificationService.VerifyCodeCallback {
                override fun onSuccess() {
                    // This reads the dialog's own isShowing, not the companion flag, so a result
                    // arriving after the window has closed is dropped. The spinner stays on here
                    // because the second step, updateDeviceEmailInfo, turns it off.
                    if (!this@EmailRegisterDialog.isShowing) return
                    // 验证成功，更新设备邮箱信息
                    updateDeviceEmailInfo(email)
                }
                
                // Any verification failure marks the code field, except the already-bound case,
                // which marks the email field. Unmatched messages fall back to a generic
                // verification error.
                override fun onFailure(errorMsg: String) {
                    showLoading(false)

                    // 智能显示错误提示
                    val userFriendlyMessage = when {
                        errorMsg.contains("该邮箱已被绑定") -> {
                            tilEmail.error = localizeText("该邮箱已被其他设备绑定")
                            localizeText("该邮箱已被其他设备绑定，请使用其他邮箱")
                        }
                        errorMsg.contains("验证码必须是4位数字") -> {
                            tilVerifyCode.error = localizeText("验证码格式错误")
                            localizeText("验证码必须是4位数字")
                        }
                        errorMsg.contains("验证码不能为空") -> {
                            tilVerifyCode.error = localizeText("请输入验证码")
                            localizeText("请输入验证码")
                        }
                        errorMsg.contains("验证失败") -> {
                            tilVerifyCode.error = localizeText("验证码错误或已过期")
                            localizeText("验证码错误或已过期，请重新获取")
                        }
                        else -> {
                            tilVerifyCode.error = localizeText("验证失败")
                            localizeText("验证失败，请检查验证码是否正确")
                        }
                    }

                    showError(userFriendlyMessage)
                    LogUtils.e(TAG, "验证验证码失败: $errorMsg")
                }
            })
        }
    }
    
    /**
     * 更新设备邮箱信息
     */
    internal fun updateDeviceEmailInfo(email: String) {
        // This is the second step: the binding is saved locally only after the server accepts the
        // device email update.
        CoroutineScope(Dispatchers.Main).launch {
            emailVerificationService.updateDeviceEmail(email, object : EmailVerificationService.UpdateEmailCallback {
                override fun onSuccess() {
                    // If the dialog has closed in the meantime, nothing is saved, no broadcast is
                    // sent and the callback is not told.
                    if (!this@EmailRegisterDialog.isShowing) return
                    showLoading(false)
                    saveRegistrationStatus(email)
                    
                    // 发送邮箱状态变化广播
                    try {
                        // The broadcast carries no extras; receivers learn only that the email
                        // status changed.
                        val intent = Intent("com.renvoro.timer.ACTION_EMAIL_STATUS_CHANGED")
                        context.sendBroadcast(intent)
                    } catch (e: Exception) {
                        LogUtils.e(TAG, "发送邮箱状态变化广播失败", e)
                    }

                    // Runs on the IO dispatcher independently of the dialog. It keeps running
                    // after the dismiss below and reads nothing from the views.
                    CoroutineScope(Dispatchers.IO).launch {
                        try {
                            val paymentManager = PaymentManager.getInstance(context)
                            val paymentInfo = paymentManager.getPaymentInfoByEmail(email)
                            
                            // Only a payment record whose source is payment_info_pc triggers
                            // activation; for any other source, or no record, the premium state is
                            // left as it is.
                            if (paymentInfo != null && paymentInfo.source == "payment_info_pc") {
                                LogUtils.d(TAG, "检测到邮箱在payment_info_pc表中有支付记录，更新激活状态")
                                
                                paymentManager.savePremiumStatus(true)
                                val prefs = paymentManager.sharedPreferences
                                val editor = prefs.edit()
                                // The time and order id are each written under two key pairs, the
                                // cached_ pair and the plain pair, with identical values.
                                editor.putString("activation_method", "电脑端激活")
                                editor.putString("cached_payment_time", paymentInfo.paidTime)
                                editor.putString("cached_order_id", paymentInfo.orderId)
                                editor.putString("last_payment_time", paymentInfo.paidTime)
                                editor.putString("order_id", paymentInfo.orderId)
                                editor.apply()
                                
                                LogUtils.d(TAG, "已更新激活状态：电脑端激活，订单号=${paymentInfo.orderId}")
                            }
                            
                            // 检查邮箱是否是管理员邮箱
                            LogUtils.d(TAG, "邮箱绑定成功，检查管理员身份: $email")
                            // Runs for every bound email, whether or not a payment record was
                            // found; the result is only logged.
                            val isAdmin = AdminRoleManager.forceRefresh(context, email)
                            LogUtils.d(TAG, "管理员身份检查结果: $isAdmin")
                        } catch (e: Exception) {
                            LogUtils.e(TAG, "检查邮箱支付记录或管理员身份失败: ${e.message}", e)
                        }
                    }
                    
                    // 显示成功提示
                    Toast.makeText(context, localizeText("绑定成功！"), Toast.LENGTH_SHORT).show()
                    
                    // 通知回调
                    callback?.onRegistrationSuccess(email)
                    // The callback is told of success before dismiss runs, so it fires while the
                    // dialog is still on screen.
                    dismiss()
                }
                
                // This step maps its own set of server messages. Unmatched ones become a generic
                // binding failure rather than being shown raw.
                override fun onFailure(errorMsg: String) {
                    showLoading(false)

                    // 智能显示错误提示
                    val userFriendlyMessage = when {
                        errorMsg.contains("该邮箱已被其他设备绑定") -> {
                            tilEmail.error = localizeText("该邮箱已被其他设备绑定")
                            localizeText("该邮箱已被其他设备绑定，请使用其他邮箱")
                        }
                        errorMsg.contains("设备不存在") -> {
                            localizeText("设备信息异常，请重启应用后重试")
                        }
                        errorMsg.contains("邮箱地址格式不正确") -> {
                            tilEmail.error = localizeText("邮箱格式不正确")
                            localizeText("邮箱地址格式不正确，请检查后重试")
                        }
                        errorMsg.contains("更新邮箱失败") -> {
                            localizeText("更新邮箱信息失败，请稍后重试")
                        }
                        errorMsg.contains("网络请求失败") -> {
                            localizeText("网络连接异常，请检查网络后重试")
                        }
                        else -> {
                            localizeText("绑定失败，请稍后重试")
                        }
                    }

                    showError(userFriendlyMessage)
                    LogUtils.e(TAG, "更新设备邮箱失败: $errorMsg")
                }
            })
        }
    }
    
    /**
     * 保存绑定状态
     */
    internal fun saveRegistrationStatus(email: String) {
        // This writes the same flag and address that isEmailRegistered and getRegisteredEmail
        // later read, which is how the companion show skips the dialog next time.
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit()
            .putBoolean(KEY_EMAIL_REGISTERED, true)
            .putString(KEY_REGISTERED_EMAIL, email)
            .apply()
        
        LogUtils.d(TAG, "绑定状态已保存: $email")
    }
    
    /**
     * 验证邮箱格式
     * 使用统一的EmailValidator工具类
     */
    private fun isValidEmail(email: String): Boolean {
        return EmailValidator.isValidEmail(email)
    }
    
    /**
     * 显示邮箱格式错误
     */
    private fun showEmailError(email: String) {
        // A null result from the validator leaves any existing field error unchanged.
        val error = EmailValidator.getEmailValidationError(email)
        if (error != null) {
            tilEmail.error = error
        }
    }
    
    /**
     * 显示/隐藏加载状态
     */
    internal fun showLoading(show: Boolean) {
        // Turning loading off does not simply re-enable everything: the get-code button stays off
        // during a countdown, and the bind button follows the same rule as updateButtonStates.
        progressBar.visibility = if (show) View.VISIBLE else View.GONE
        btnGetCode.isEnabled = !show && countdownSeconds == 0
        // 加载中禁用绑定按钮，否则按输入内容决定
        btnRegister.isEnabled = !show && run {
            // Unlike updateButtonStates, these values are not trimmed before the length and format
            // checks.
            val email = etEmail.text?.toString() ?: ""
            val code = etVerifyCode.text?.toString() ?: ""
            isValidEmail(email) && code.length == 4
        }
    }
    
    /**
     * 显示错误信息
     */
    internal fun showError(message: String) {
        tvError.text = message
        // The message stays until hideError runs, which happens on the next edit to either field
        // or the next request.
        tvError.visibility = View.VISIBLE
    }
    
    /**
     * 隐藏错误信息
     */
    private fun hideError() {
        // Only hides the view and leaves its text, so showError must always set new text before
        // showing it.
        tvError.visibility = View.GONE
    }
    
    /**
     * 显示对话框
     */
    fun show(registrationCallback: EmailRegistrationCallback) {
        // The callback must be set before the window appears, because the button and cancel
        // listeners read it.
        callback = registrationCallback
        
        // 设置付款过程标志
        try {
            val paymentManager = PaymentManager.getInstance(context)
            // Marks a payment process as active for the whole time the dialog is open; dismiss
            // clears it, and failures either way are ignored.
            paymentManager.setPaymentProcessActive(true)
        } catch (e: Exception) {
        }

        try {
            super.show()
            // 自动聚焦到邮箱输入框
            etEmail.requestFocus()
            LogUtils.d(TAG, "邮箱绑定对话框已显示")
        } catch (e: Exception) {
            LogUtils.e(TAG, "显示对话框失败", e)
            // On failure the dialog is dismissed first, which clears the static flag and the
            // payment flag, and then the error is reported.
            dismiss()
            registrationCallback.onRegistrationError(localizeText("显示对话框失败"))
        }
    }
    
    /**
     * Every close path ends here, including cancel, the cancel button and success, so all cleanup
     * lives in this method.
     */
    override fun dismiss() {
        try {
            // 清理倒计时
            countdownRunnable?.let { countdownHandler?.removeCallbacks(it) }
            countdownHandler = null
            countdownRunnable = null
            
            // 重置全局标志
            EmailRegisterDialog.isShowing = false

            // 清除付款过程标志
            try {
                val paymentManager = PaymentManager.getInstance(context)
                paymentManager.setPaymentProcessActive(false)
            } catch (e: Exception) {
            }

            // The window is closed last, after the flags are reset; any exception is logged and
            // not rethrown.
            super.dismiss()
            LogUtils.d(TAG, "邮箱绑定对话框已关闭")
        } catch (e: Exception) {
            LogUtils.e(TAG, "关闭对话框失败", e)
        }
    }
}
