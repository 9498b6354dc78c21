/*
 * Shows a cancelable dialog that explains device-bound payment, and tells PaymentManager while the
 * payment flow is active. onCreate inflates the binding and passes the text through cs into the
 * user's chosen Chinese script. It then tints two spans and sizes the window. show marks the flow
 * active before the dialog appears and then reapplies the saved script to the visible text.
 * dismiss clears the flag before closing, and because Dialog.cancel ends in dismiss, a back press
 * or an outside touch clears it too.
 */
package com.renvoro.timer.ui.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.WindowManager
import com.renvoro.timer.R
import com.renvoro.timer.databinding.DialogPaymentInstructionBinding
import com.renvoro.timer.util.ChineseScriptUtil
import com.renvoro.timer.utils.PaymentManager

class PaymentInstructionDialog(context: Context) : Dialog(context, R.style.DialogTheme) {

    private lateinit var binding: DialogPaymentInstructionBinding
    /**
     * Obtained once at construction; show and dismiss set and clear its payment-active flag as a
     * pair.
     */
    private val paymentManager = PaymentManager.getInstance(context)
    
    // 简繁字符转换（基于用户偏好的立即转换）
    private fun cs(text: String): String {
        return ChineseScriptUtil.convertText(context, text)
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        binding = DialogPaymentInstructionBinding.inflate(layoutInflater)
        setContentView(binding.root)
        
        // 设置支付说明文案（支持简繁切换）
        val content = cs(
            "1. 为什么采用设备号绑定方式支付？\n" +
            "我们希望以最简流程交付完整功能，避免账号注册、密码维护等额外步骤，并尽量减少对用户个人信息的收集。\n\n" +
            "2. 设备号绑定支付是否安全？\n" +
            "安全。本系统采用设备号绑定机制，基于设备的 Android ID 并结合设备硬件特征信息进行唯一性标识生成。该标识在系统升级后仍能保持稳定，不会因系统更新而改变，可作为该设备的唯一支付身份凭证，确保支付安全与权益归属的准确性。\n\n" +
            "3. 支付保障说明：若支付成功后出现任何异常或权益问题，可随时通过官方邮箱 support@mail.example 联系，我们将核实记录并妥善处理。"
        )
        val spannable = SpannableString(content)
        val targetColor = Color.parseColor("#FF4081") // 粉色
        // “安全”二字变色（简繁兼容）
        val safeTarget = cs("安全。本系统采用")
        // The target goes through the same cs conversion as the content, so the search matches in
        // whichever script was chosen. Only its first two characters are tinted: a match at index
        // 120 colors 120 up to 122, exclusive. If the target is not found, no span is added.
        val safeIndex = content.indexOf(safeTarget)
        if (safeIndex != -1) {
            spannable.setSpan(
                ForegroundColorSpan(targetColor),
                safeIndex,
                safeIndex + 2,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        // 官方邮箱（无需转换）
        val emailTarget = "support@mail.example"
        // The address is not converted, so it is searched as written. If it is absent from the
        // content, this span is simply skipped.
        val emailIndex = content.indexOf(emailTarget)
        if (emailIndex != -1) {
            spannable.setSpan(
                ForegroundColorSpan(targetColor),
                emailIndex,
                emailIndex + emailTarget.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        binding.tvContent.text = spannable
        
        // 设置对话框属性
        window?.let { window ->
            window.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT))
            
            val layoutParams = WindowManager.LayoutParams()
            layoutParams.copyFrom(window.attributes)
            // Leaves 30dp of horizontal room: a screen 1080 px wide at density 3 gives 1080 - 90 =
            // 990 px.
            layoutParams.width = (context.resources.displayMetrics.widthPixels - 30 * context.resources.displayMetrics.density).toInt()
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
            layoutParams.gravity = Gravity.CENTER
            window.attributes = layoutParams
        }
        
        // 设置对话框可取消
        setCancelable(true)
        
        // 设置关闭按钮点击事件
        binding.btnClose.setOnClickListener {
            dismiss()
        }
    }
    
    override fun show() {
        // 通知 PaymentManager 支付流程开始
        paymentManager.setPaymentProcessActive(true)
        super.show()
        // 应用保存的简繁模式
        try {
            // Runs after super.show so the decor view has been created and filled. Any exception
            // is swallowed, so script conversion cannot stop the dialog from showing.
            com.renvoro.timer.util.ChineseScriptUtil.applySavedStyleToVisibleText(window?.decorView, context)
        } catch (_: Exception) { }
    }
    
    override fun dismiss() {
        // 通知 PaymentManager 支付流程结束
        paymentManager.setPaymentProcessActive(false)
        super.dismiss()
    }
}
