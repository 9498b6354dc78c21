/*
 * A modal dialog that unbinds the stored email: it sends a code to the saved address, accepts a
 * 4-digit code and asks EmailVerificationService to unbind. It is opened only through the
 * companion show(), which refuses a second copy while one is open and checks that an email is
 * bound first. The SharedPreferences entries read by getRegisteredEmail are cleared on success. A
 * 40-second Handler countdown gates the resend button. The dialog sets PaymentManager's
 * payment-process flag when shown and clears it in dismiss().
 */
package com.renvoro.timer.utils

import android.app.Dialog
import android.content.Context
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
 * 邮箱解绑对话框工具类
 * 用于验证绑定邮箱并解除邮箱绑定
 */
class EmailUnbindDialog private constructor(private val context: Context) : Dialog(context, R.style.DialogStyle) {
    
    private lateinit var tilVerifyCode: TextInputLayout
    private lateinit var etVerifyCode: TextInputEditText
    private lateinit var btnGetCode: Button
    private lateinit var btnUnbind: Button
    private lateinit var btnCancel: Button
    private lateinit var progressBar: ProgressBar
    private lateinit var tvError: TextView
    private lateinit var tvBoundEmail: TextView
    private val emailVerificationService = EmailVerificationService(context)
    
    // 防重复显示标志
    companion object {
        // Shared by all instances: set to true in the init block and set back to false only in
        // dismiss(), so the dialog must be dismissed before the companion show() will open
        // another.
        @Volatile
        private var isShowing = false
        
        private const val TAG = "EmailUnbindDialog"
        private const val PREFS_NAME = "email_registration"
        private const val KEY_EMAIL_REGISTERED = "email_registered"
        private const val KEY_REGISTERED_EMAIL = "registered_email"
        private const val COUNTDOWN_TIME = 40
        
        /**
         * 显示解绑对话框
         */
        fun show(context: Context, callback: EmailUnbindCallback) {
            // A second request while one dialog is open is logged and dropped, and the callback is
            // not called.
            if (isShowing) {
                LogUtils.d(TAG, "解绑对话框已在显示")
                return
            }
            
            // If no email is bound, the caller gets an error through the callback and no dialog is
            // built.
            if (!EmailRegisterDialog.isEmailRegistered(context)) {
                callback.onUnbindError(ChineseScriptUtil.convertText(context, "当前未绑定邮箱"))
                return
            }
            
            try {
                // The constructor is private, so this is the only path that builds the dialog;
                // construction inflates the views and marks it as showing.
                val dialog = EmailUnbindDialog(context)
                dialog.show(callback)
            } catch (e: Exception) {
                LogUtils.e(TAG, "显示解绑对话框失败", e)
                callback.onUnbindError(ChineseScriptUtil.convertText(context, "显示解绑对话框失败"))
            }
        }
        
        /**
         * 清除本地绑定状态
         */
        private fun clearRegistrationStatus(context: Context) {
            // After this write, getRegisteredEmail returns null because the flag is false. apply()
            // updates the in-memory preferences at once and writes to disk in the background.
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            prefs.edit()
                .putBoolean(KEY_EMAIL_REGISTERED, false)
                .remove(KEY_REGISTERED_EMAIL)
                .apply()
        }
        
        /**
         * 获取已绑定的邮箱地址
         */
        fun getRegisteredEmail(context: Context): String? {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // Returns null unless the registered flag is true, even if an address is still stored.
            if (!prefs.getBoolean(KEY_EMAIL_REGISTERED, false)) {
                return null
            }
            return prefs.getString(KEY_REGISTERED_EMAIL, null)?.trim()?.takeIf { 
                it.isNotEmpty() && !it.equals("null", ignoreCase = true)
            }
        }
    }
    
    /**
     * These fields come before the init block in the source, so they are set before initViews
     * runs. updateButtonStates reads countdownSeconds there, and at 0 it enables the get-code
     * button.
     */
    private var callback: EmailUnbindCallback? = null
    private var countdownHandler: android.os.Handler? = null
    private var countdownRunnable: Runnable? = null
    private var countdownSeconds = 0
    
    init {
        // The layout must be set before initViews, because every findViewById call there looks up
        // a view in it.
        setContentView(R.layout.dialog_email_unbind)
        setOnShowListener {
            try {
                // The saved script style is applied to the text once the window is actually shown,
                // when the decor view exists.
                ChineseScriptUtil.applySavedStyleToVisibleText(window?.decorView, context)
            } catch (_: Exception) {
                // 忽略样式应用失败，避免影响对话框弹出
            }
        }
        initViews()
        setupWindow()
        EmailUnbindDialog.isShowing = true
    }
    
    private fun initViews() {
        tilVerifyCode = findViewById(R.id.tilVerifyCode)
        etVerifyCode = findViewById(R.id.etVerifyCode)
        btnGetCode = findViewById(R.id.btnGetCode)
        btnUnbind = findViewById(R.id.btnUnbind)
        btnCancel = findViewById(R.id.btnCancel)
        progressBar = findViewById(R.id.progressBar)
        tvError = findViewById(R.id.tvError)
        tvBoundEmail = findViewById(R.id.tvBoundEmail)
        
        // 显示已绑定的邮箱
        tvBoundEmail.text = getRegisteredEmail(context) ?: ""
        
        // 监听输入框变化
        etVerifyCode.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            // On every edit, the field error and the error banner are cleared and the unbind
            // button is re-evaluated against the new length.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                tilVerifyCode.error = null
                hideError()
                updateButtonStates()
            }
            override fun afterTextChanged(s: Editable?) {}
        })
        
        // 获取验证码按钮
        btnGetCode.setOnClickListener {
            sendUnbindCode()
        }
        
        // 解绑按钮
        btnUnbind.setOnClickListener {
            confirmUnbind()
        }
        
        // 取消按钮
        btnCancel.setOnClickListener {
            // The cancel button calls dismiss, not cancel, so the cancel listener below does not
            // run too. The callback hears about cancellation once.
            callback?.onUnbindCancelled()
            dismiss()
        }
        
        // 设置取消事件监听
        setOnCancelListener {
            // Covers cancellation by other means, such as the back key, which does not go through
            // the cancel button.
            callback?.onUnbindCancelled()
        }
        
        // 初始化按钮状态
        updateButtonStates()
    }
    
    private fun setupWindow() {
        window?.let { window ->
            val layoutParams = WindowManager.LayoutParams().apply {
                // The current attributes are copied so that only width and height change.
                copyFrom(window.attributes)
                // Width is screen width minus 30 dp, e.g. 1080 px at density 3 gives 1080 - 90 =
                // 990 px.
                width = (context.resources.displayMetrics.widthPixels - 
                        (30 * context.resources.displayMetrics.density)).toInt()
                height = WindowManager.LayoutParams.WRAP_CONTENT
            }
            window.attributes = layoutParams
            window.setBackgroundDrawableResource(android.R.color.transparent)
        }
    }
    
    private fun updateButtonStates() {
        val verifyCode = etVerifyCode.text?.toString()?.trim() ?: ""
        // The resend button stays disabled while any countdown seconds remain.
        btnGetCode.isEnabled = countdownSeconds == 0
        // Only the trimmed length is checked here, so any 4 characters enable the button.
        btnUnbind.isEnabled = verifyCode.length == 4
    }
    
    /**
     * 发送解绑验证码
     */
    private fun sendUnbindCode() {
        val email = getRegisteredEmail(context)
        
        // The address is read again at click time, so a binding cleared meanwhile shows an error
        // instead of sending.
        if (email.isNullOrEmpty()) {
            showError(convertScript("当前未绑定邮箱"))
            return
        }
        
        // Both buttons are disabled until the service reports success or failure.
        showLoading(true)
        
        // Launched on the main dispatcher because the callbacks below change views and show a
        // Toast directly.
        CoroutineScope(Dispatchers.Main).launch {
            emailVerificationService.sendUnbindEmailVerificationCode(email, object : EmailVerificationService.SendCodeCallback {
                override fun onSuccess() {
                    showLoading(false)
                    Toast.makeText(context, convertScript("验证码已发送至邮箱"), Toast.LENGTH_SHORT).show()
                    // The countdown starts only after a successful send, so a failed send leaves
                    // the button usable.
                    startCountdown()
                }
                
                override fun onFailure(errorMsg: String) {
                    showLoading(false)
                    showError(errorMsg)
                }
            })
        }
    }
    
    /**
     * 开始倒计时
     */
    private fun startCountdown() {
        countdownSeconds = COUNTDOWN_TIME
        countdownHandler = android.os.Handler(android.os.Looper.getMainLooper())
        countdownRunnable = object : Runnable {
            override fun run() {
                // Runs once right away and then every second: with 40 it shows 40 down to 1 over
                // about 40 seconds, and the next tick finds 0 and restores the label.
                if (countdownSeconds > 0) {
                    btnGetCode.text = convertScript("${countdownSeconds}秒后重新获取")
                    btnGetCode.isEnabled = false
                    countdownSeconds--
                    countdownHandler?.postDelayed(this, 1000)
                } else {
                    btnGetCode.text = convertScript("获取验证码")
                    // Recomputing the states re-enables the get-code button, since
                    // countdownSeconds is now 0.
                    updateButtonStates()
                }
            }
        }
        // The nullable var needs the elvis guard, though it was just assigned above.
        countdownHandler?.post(countdownRunnable ?: return)
    }
    
    /**
     * 确认解绑
     */
    private fun confirmUnbind() {
        val email = getRegisteredEmail(context)
        val verifyCode = etVerifyCode.text?.toString()?.trim() ?: ""
        
        if (email.isNullOrEmpty()) {
            showError(convertScript("当前未绑定邮箱"))
            return
        }
        
        // A second check matching the unbind button rule, in case this is reached with a code of
        // another length.
        if (verifyCode.length != 4) {
            tilVerifyCode.error = convertScript("请输入4位验证码")
            return
        }
        
        showLoading(true)
        
        CoroutineScope(Dispatchers.Main).launch {
            emailVerificationService.unbindDeviceEmail(email, verifyCode, object : EmailVerificationService.UpdateEmailCallback {
                override fun onSuccess() {
                    showLoading(false)
                    
                    // 检查解绑前是否是电脑端激活
                    val paymentManager = PaymentManager.getInstance(context)
                    // The activation method is captured before the registration status is cleared,
                    // so the later check knows how the device was activated before the unbind.
                    val wasPcActivated = paymentManager.getActivationMethod() == "电脑端激活"
                    
                    // Cleared only on server success; on failure the local binding stays as it
                    // was.
                    clearRegistrationStatus(context)
                    
                    // 邮箱解绑成功后，发送广播通知邮箱状态变化
                    try {
                        val intent = android.content.Intent("com.renvoro.timer.ACTION_EMAIL_STATUS_CHANGED")
                        context.sendBroadcast(intent)
                    } catch (e: Exception) {
                        LogUtils.e(TAG, "发送邮箱状态变化广播失败", e)
                    }
                    
                    // 如果解绑前是电脑端激活状态，解绑后重新检查激活状态
                    if (wasPcActivated) {
                        // Runs on the IO dispatcher apart from the dialog. It only logs the
                        // result, so the toast, callback and dismiss below do not wait for it.
                        CoroutineScope(Dispatchers.IO).launch {
                            try {
                                LogUtils.d(TAG, "解绑邮箱前是电脑端激活，解绑后重新检查激活状态")
                                
                                // 重新检查激活状态
                                paymentManager.checkActivationStatus()
                                
                                // 延迟500毫秒后再读取激活状态
                                kotlinx.coroutines.delay(500)
                                
                                val stillActivated = paymentManager.isPaid()
                                if (!stillActivated) {
                                    LogUtils.d(TAG, "解绑邮箱后，设备变为未激活状态")
                                } else {
                                    val activationMethod = paymentManager.getActivationMethod()
                                    LogUtils.d(TAG, "解绑邮箱后，设备仍为激活状态，激活方式: $activationMethod")
                                }
                            } catch (e: Exception) {
                                LogUtils.e(TAG, "解绑后检查激活状态失败: ${e.message}", e)
                            }
                        }
                    }
                    
                    Toast.makeText(context, convertScript("解绑成功！"), Toast.LENGTH_SHORT).show()
                    callback?.onUnbindSuccess()
                    dismiss()
                }
                
                override fun onFailure(errorMsg: String) {
                    showLoading(false)
                    
                    // 将服务端错误转换为友好提示
                    val displayError = when {
                        errorMsg.contains("验证码必须是4位数字") -> {
                            tilVerifyCode.error = convertScript("验证码格式错误")
                            convertScript("验证码必须是4位数字")
                        }
                        errorMsg.contains("验证码不能为空") -> {
                            tilVerifyCode.error = convertScript("请输入验证码")
                            convertScript("请输入验证码")
                        }
                        errorMsg.contains("过期") || errorMsg.contains("验证码错误") || 
                        errorMsg.contains("验证码不正确") || errorMsg.contains("验证失败") -> {
                            tilVerifyCode.error = convertScript("验证码错误或已过期")
                            convertScript("验证码错误或已过期，请重新获取")
                        }
                        else -> {
                            // An unmatched non-blank server message is shown as it is; a blank one
                            // becomes the generic retry text.
                            if (errorMsg.isNotBlank()) {
                                errorMsg
                            } else {
                                convertScript("解绑失败，请稍后重试")
                            }
                        }
                    }
                    showError(displayError)
                }
            })
        }
    }
    
    private fun convertScript(text: String): String {
        return ChineseScriptUtil.convertText(context, text)
    }
    
    private fun showLoading(show: Boolean) {
        progressBar.visibility = if (show) View.VISIBLE else View.GONE
        // Turning loading off applies the same rules as updateButtonStates, so the countdown and
        // the code length still decide each button.
        btnGetCode.isEnabled = !show && countdownSeconds == 0
        btnUnbind.isEnabled = !show && etVerifyCode.text?.toString()?.trim()?.length == 4
    }
    
    private fun showError(error: String) {
        tvError.text = error
        tvError.visibility = View.VISIBLE
    }
    
    private fun hideError() {
        tvError.visibility = View.GONE
    }
    
    /**
     * 显示对话框
     */
    fun show(unbindCallback: EmailUnbindCallback) {
        // The callback is stored before showing, so the button and cancel listeners can reach it.
        callback = unbindCallback
        
        // 设置支付处理标志
        try {
            // The payment-process flag is set while the dialog is up and cleared in dismiss(); a
            // failure here does not stop the dialog.
            PaymentManager.getInstance(context).setPaymentProcessActive(true)
        } catch (e: Exception) {
            // 忽略错误
        }
        
        try {
            super.show()
        } catch (e: Exception) {
            LogUtils.e(TAG, "显示解绑对话框失败", e)
            // If showing fails, dismiss clears the payment flag and the isShowing guard before the
            // error is reported.
            dismiss()
            unbindCallback.onUnbindError(convertScript("显示解绑对话框失败"))
        }
    }
    
    /**
     * 关闭对话框并停止倒计时
     */
    override fun dismiss() {
        // 清除支付处理标志
        try {
            PaymentManager.getInstance(context).setPaymentProcessActive(false)
        } catch (e: Exception) {
            // 忽略错误
        }
        
        try {
            // The pending countdown tick is removed so that it does not update the resend button
            // after the dialog closes.
            countdownRunnable?.let { countdownHandler?.removeCallbacks(it) }
            countdownHandler = null
            countdownRunnable = null
            // The guard is reset before super.dismiss, so a new dialog can open even if that call
            // throws.
            EmailUnbindDialog.isShowing = false
            super.dismiss()
        } catch (e: Exception) {
            LogUtils.e(TAG, "关闭对话框失败", e)
        }
    }
}
