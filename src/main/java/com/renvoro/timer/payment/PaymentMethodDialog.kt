/*
 * Shows a bottom-anchored dialog with an order summary (price, product name, device id, generated
 * order id, creation time and an optional red packet line) and lets the user pick WeChat, Alipay
 * or QR payment. The choice is kept in two boolean flags that only updatePaymentSelection writes.
 * The pay button reads those flags and reports the parsed original price through
 * PaymentMethodCallback. show() and the dismiss listener pair up to toggle PaymentManager's
 * payment-process flag and to start or stop the animated border on the help icon. Closing with the
 * close button calls onCancel and then may open a device-bind or good-review dialog, depending on
 * cached bind status and a feature flag.
 */
package com.renvoro.timer.payment

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.renvoro.timer.R
import com.renvoro.timer.databinding.DialogPaymentMethodBinding
import com.renvoro.timer.ui.common.AnimatedBorderDrawable
import com.renvoro.timer.ui.dialog.PaymentInstructionDialog
import com.renvoro.timer.ui.dialog.RedPacketHelpDialog
import com.renvoro.timer.util.ChineseScriptUtil
import com.renvoro.timer.utils.AppUpdateChecker
import com.renvoro.timer.utils.DeviceBindDialog
import com.renvoro.timer.utils.DeviceInfoManager
import com.renvoro.timer.utils.GoodReviewWelfareDialog
import com.renvoro.timer.utils.LogUtils
import com.renvoro.timer.utils.PaymentManager
import java.util.Calendar
import java.util.Locale

/**
 * 支付方式选择对话框
 */
class PaymentMethodDialog(
    context: Context,
    private val price: String,
    private val productName: String,
    private val callback: PaymentMethodCallback
) : Dialog(context) {

    private lateinit var binding: DialogPaymentMethodBinding
    /**
     * The two flags encode three states: (true,false) is WeChat, (false,false) is Alipay and
     * (false,true) is QR. The pay button checks QR first, so QR wins if both are ever true.
     */
    private var isWechatSelected = false
    private var isQRPaySelected = false
    /**
     * Holds the running border animation; null tells show() to restart it from the help icon's
     * foreground, and the dismiss listener stops and nulls it.
     */
    private var helpButtonBorder: AnimatedBorderDrawable? = null
    
    // 支付管理器
    private val paymentManager = PaymentManager.getInstance(context)
    
    // 懒加载支付说明弹窗
    private val paymentInstructionDialog by lazy {
        // Built on the first help tap and reused for every later tap while this dialog lives.
        PaymentInstructionDialog(context)
    }

    // 订单原价
    private var originalPrice = 0.0

    /**
     * Each select method receives originalPrice unchanged. onCancel is called only from the close
     * button, not when the dialog is dismissed by back press, an outside touch or the pay button.
     */
    interface PaymentMethodCallback {
        fun onWeChatPaySelected(finalAmount: Double)
        fun onAlipaySelected(finalAmount: Double)
        fun onQRPaySelected(finalAmount: Double)
        fun onCancel()
    }

    /**
     * Every user-visible literal in this class is passed through here so it follows the script
     * conversion applied by ChineseScriptUtil.
     */
    private fun localizeText(text: String): String {
        return ChineseScriptUtil.convertText(context, text)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The no-title feature must be requested before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        binding = DialogPaymentMethodBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // 透明背景，从底部弹出
        window?.apply {
            setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setGravity(Gravity.BOTTOM)
            attributes.windowAnimations = R.style.DialogAnimation
        }

        // Cancelable means back press and outside touch also dismiss, and those paths run only the
        // dismiss listener below.
        setCancelable(true)
        setOnDismissListener {
            // The dismiss listener fires on every dismiss path, so the active flag set in show()
            // is always cleared, even when the user pays or closes.
            paymentManager.setPaymentProcessActive(false)
            // 清理边框动画实例
            helpButtonBorder?.stop()
            helpButtonBorder = null
        }

        initView()
        initListeners()
    }

    override fun show() {
        paymentManager.setPaymentProcessActive(true)
        super.show()
        // On the first show initView has already created and started the border, so this branch is
        // skipped; it only runs after a dismiss has cleared the field.
        if (helpButtonBorder == null) {
            // The dismiss listener stops and clears the border animation, so a later show restarts it.
            helpButtonBorder = (binding.imgHelp.foreground as? AnimatedBorderDrawable)?.also { it.start() }
        }
        try {
            // Runs after the views exist; any failure is swallowed so styling problems never block
            // the dialog from showing.
            ChineseScriptUtil.applySavedStyleToVisibleText(window?.decorView, context)
        } catch (_: Exception) {}
    }

    private fun initView() {
        // 用户类型决定红包金额，灰度开关决定是否显示限时立减入口
        val userType = try { paymentManager.getUserType() } catch (_: Exception) { 2 }
        val isEnabled = AppUpdateChecker.isRedPacketEnabledCached(context)

        // 控制红包金额与分割线的显示（仅灰度开启时显示）
        val redPacketLayout = binding.root.findViewById<View>(R.id.red_packet_layout)
        val redPacketDivider = binding.root.findViewById<View>(R.id.divider_red_packet)
        val visibility = if (isEnabled) View.VISIBLE else View.GONE
        redPacketLayout?.visibility = visibility
        redPacketDivider?.visibility = visibility

        // 只有在红包功能开启时才计算和显示红包金额
        if (isEnabled) {
            // 计算红包金额
            val redPacketAmountText = binding.root.findViewById<TextView>(R.id.tvRedPacketAmount)
            // For example, user type 0 or 1 gives 5.0 and shows "-¥5.00"; any other type,
            // including the fallback 2, gives 8.0 and shows "-¥8.00". The default locale may use a
            // comma as the decimal separator.
            val redPacketAmount: Double = when (userType) {
                0, 1 -> 5.0
                else -> 8.0
            }
            val redPacketAmountStr = String.format(Locale.getDefault(), "-¥%.2f", redPacketAmount)
            redPacketAmountText?.text = redPacketAmountStr
        }

        // 根据红包开关同步显示 ivRedPacketHelp
        binding.root.findViewById<ImageView>(R.id.ivRedPacketHelp)?.visibility =
            if (isEnabled) View.VISIBLE else View.GONE

        // 灰度开启时将“订单价格”改为“最终价格”
        binding.root.findViewById<TextView>(R.id.tvPriceLabel)?.text =
            if (isEnabled) localizeText("最终价格:") else localizeText("订单价格:")

        // 设置价格显示
        try {
            // "12.5" is stored as 12.5 and shown as "¥12.50", and an unparsable "abc" becomes 0.0
            // and "¥0.00". coerceAtLeast only affects display, so "-3" stores -3.0 while showing
            // "¥0.00".
            val priceValue = price.toDoubleOrNull() ?: 0.0
            originalPrice = priceValue
            val priceStr = String.format(Locale.getDefault(), "%.2f", priceValue.coerceAtLeast(0.0))
            binding.tvAmount.text = "¥$priceStr"
        } catch (e: Exception) {
            // Reached only if formatting throws; the pay button then reports 0.0 while the raw
            // price string is displayed.
            originalPrice = 0.0
            // 仍然尝试显示原价
            binding.tvAmount.text = "¥$price"
        }

        // 设置商品名称
        binding.tvProductName.text = productName

        // 设置设备号
        try {
            val deviceInfoManager = DeviceInfoManager(context)
            val deviceId = deviceInfoManager.getDeviceId()
            binding.tvDeviceId.text = deviceId
        } catch (e: Exception) {
            LogUtils.e("PaymentMethodDialog", "获取设备号失败: ${e.message}", e)
            // 显示默认值
            binding.tvDeviceId.text = localizeText("未知")
        }

        // 设置订单编号
        try {
            // The order id is generated once per onCreate and only displayed; it is not passed to
            // the callback.
            val orderId = paymentManager.generateOrderId()
            binding.tvOrderId.text = orderId
        } catch (e: Exception) {
            LogUtils.e("PaymentMethodDialog", "生成订单ID失败: ${e.message}", e)
            // 显示默认值
            binding.tvOrderId.text = localizeText("生成中...")
        }

        // 设置创建时间
        try {
            val calendar = Calendar.getInstance()
            val year = calendar.get(Calendar.YEAR)
            // Calendar.MONTH is zero-based, so 1 is added, and each field is zero-padded to two
            // digits. The result is a yyyy-MM-dd HH:mm:ss string in the device's time zone.
            val month = String.format(Locale.getDefault(), "%02d", calendar.get(Calendar.MONTH) + 1)
            val day = String.format(Locale.getDefault(), "%02d", calendar.get(Calendar.DAY_OF_MONTH))
            val hour = String.format(Locale.getDefault(), "%02d", calendar.get(Calendar.HOUR_OF_DAY))
            val minute = String.format(Locale.getDefault(), "%02d", calendar.get(Calendar.MINUTE))
            val second = String.format(Locale.getDefault(), "%02d", calendar.get(Calendar.SECOND))
            val createTime = "$year-$month-$day $hour:$minute:$second"
            binding.tvCreateTime.text = createTime
        } catch (e: Exception) {
            LogUtils.e("PaymentMethodDialog", "格式化创建时间失败: ${e.message}", e)
            // 显示默认值
            binding.tvCreateTime.text = localizeText("未知")
        }

        // 设置默认选择
        updatePaymentSelection(false, false)

        // 应用动态发光边框（橙 -> 黄 -> 紫 -> 循环）
        try {
            val v = binding.imgHelp
            // The first two constructor values are 1 and 3 multiplied by density, so at density
            // 3.0 they become 3 and 9 pixels.
            val density = v.context.resources.displayMetrics.density
            val colors = intArrayOf(
                Color.parseColor("#FF9800"),
                Color.parseColor("#FFEB3B"),
                Color.parseColor("#9C27B0")
            )
            helpButtonBorder = AnimatedBorderDrawable(
                1f * density,
                3f * density,
                colors,
                3000L
            ).also {
                // Installing the drawable as the foreground lets show() find it again later
                // through imgHelp.foreground and restart it.
                v.foreground = it
                it.start()
            }
        } catch (e: Exception) {
            LogUtils.e("PaymentMethodDialog", "应用动态边框失败: ${e.message}", e)
        }
    }

    /**
     * 更新支付方式选择状态
     */
    private fun updatePaymentSelection(isWechat: Boolean, isQRPay: Boolean) {
        isWechatSelected = isWechat
        isQRPaySelected = isQRPay

        // 微信支付选择框
        binding.rbWechatPay.setImageResource(
            if (isWechat && !isQRPay) R.drawable.ic_check_circle else R.drawable.ic_unchecked_circle
        )
        // Each option's icon is checked and tinted only when the flag pair matches its state;
        // every other option gets the platform dark gray tint.
        binding.rbWechatPay.setColorFilter(
            if (isWechat && !isQRPay) Color.parseColor("#24B340") else ContextCompat.getColor(context, android.R.color.darker_gray)
        )

        // 支付宝支付选择框
        binding.rbAlipay.setImageResource(
            if (!isWechat && !isQRPay) R.drawable.ic_check_circle else R.drawable.ic_unchecked_circle
        )
        binding.rbAlipay.setColorFilter(
            if (!isWechat && !isQRPay) Color.parseColor("#1678FF") else ContextCompat.getColor(context, android.R.color.darker_gray)
        )

        // 二维码支付选择框
        binding.rbQRPay.setImageResource(
            if (isQRPay) R.drawable.ic_check_circle else R.drawable.ic_unchecked_circle
        )
        binding.rbQRPay.setColorFilter(
            if (isQRPay) Color.parseColor("#24B340") else ContextCompat.getColor(context, android.R.color.darker_gray)
        )
    }

    /**
     * 尽力从缓存读取设备绑定状态，优先使用 device_bind_prefs 中一小时内的缓存，
     * 若不可用，则使用本 Dialog 的轻量缓存（last_known_bind_device）。
     * 返回值：true=已绑定；false=未绑定；null=未知。
     */
    private fun getBestEffortBindStatusCached(): Boolean? {
        // With last_check_time 30 minutes old, has_bind_device is returned; with 0 or two hours
        // old, the dialog's own int is used instead, where 1 means true, 0 means false and -1 or
        // any other value means null.
        return try {
            // 优先使用设备绑定缓存
            val deviceBindPrefs = context.getSharedPreferences("device_bind_prefs", Context.MODE_PRIVATE)
            val lastCheckTime = deviceBindPrefs.getLong("last_check_time", 0L)
            val now = System.currentTimeMillis()
            // 60 * 60 * 1000 is 3,600,000 ms, one hour. It fits in an Int and is widened for the
            // Long comparison.
            if (lastCheckTime > 0L && (now - lastCheckTime) < 60 * 60 * 1000) {
                deviceBindPrefs.getBoolean("has_bind_device", false)
            } else {
                // 次优使用本Dialog缓存（-1 表示未知）
                val dialogPrefs = context.getSharedPreferences("payment_dialog_prefs", Context.MODE_PRIVATE)
                when (dialogPrefs.getInt("last_known_bind_device", -1)) {
                    1 -> true
                    0 -> false
                    else -> null
                }
            }
        } catch (_: Exception) {
            // Any exception while reading preferences is reported as unknown, which the close
            // handler treats the same as not bound.
            null
        }
    }

    private fun initListeners() {
        // 点击帮助图标显示支付说明弹窗
        binding.imgHelp.setOnClickListener {
            try {
                paymentInstructionDialog.show()
            } catch (e: Exception) {
                LogUtils.e("PaymentMethodDialog", "显示支付说明失败: ${e.message}", e)
                Toast.makeText(context, localizeText("无法显示支付说明"), Toast.LENGTH_SHORT).show()
            }
        }

        // 点击关闭按钮
        binding.imgClose.setOnClickListener {
            LogUtils.d("PaymentMethodDialog", "点击了关闭按钮")
            // onCancel runs before dismiss(); the follow-up dialogs below are still created from
            // this dialog's context after it has been dismissed.
            callback.onCancel()
            dismiss()

            // 关闭支付方式弹窗后，检测设备是否已绑定（仅使用缓存）
            val hasBindDeviceCached = getBestEffortBindStatusCached()

            // Only a definite true suppresses the follow-up; false and null both go on to show a
            // dialog.
            if (hasBindDeviceCached == true) {
                LogUtils.d("PaymentMethodDialog", "设备已绑定，不显示推荐有礼弹窗")
            } else {
                // 未绑定或状态未知：
                // - 默认：显示设备绑定弹窗
                // - 好评福利开关开启后：显示好评福利弹窗
                fun showRecommendGiftLocal() {
                    LogUtils.d("PaymentMethodDialog", "设备未绑定或状态未知，显示推荐有礼弹窗")
                    val deviceBindDialog = DeviceBindDialog(context)
                    // The bind result is only logged; nothing in this dialog reacts to it.
                    deviceBindDialog.show { isBindSuccess ->
                        if (isBindSuccess) {
                            LogUtils.d("PaymentMethodDialog", "设备绑定成功")
                        } else {
                            LogUtils.d("PaymentMethodDialog", "设备绑定取消")
                        }
                    }
                }

                fun showGoodReviewLocal() {
                    LogUtils.d("PaymentMethodDialog", "设备未绑定或状态未知，显示好评福利弹窗")
                    val goodReviewDialog = GoodReviewWelfareDialog(context)
                    goodReviewDialog.show { uploaded ->
                        LogUtils.d("PaymentMethodDialog", "好评福利结果: uploaded=$uploaded")
                    }
                }

                // The feature-flag read and refresh use the application context, while the
                // follow-up dialogs themselves still use this dialog's context.
                val appCtx = context.applicationContext
                // 读取缓存的灰度开关
                val flagCached = AppUpdateChecker.isGoodReviewWelfareEnabledCached(appCtx)
                // A cached true shows the good-review dialog at once. Otherwise a refresh runs,
                // its result argument is ignored, and the cached flag is re-read to choose between
                // the two dialogs.
                if (flagCached) {
                    showGoodReviewLocal()
                } else {
                    // 异步拉取最新，若好评开关开启则改为显示好评福利，否则显示推荐有礼
                    AppUpdateChecker.checkNow(appCtx, false) { _ ->
                        Handler(Looper.getMainLooper()).post {
                            // Posted to the main looper so the dialog is built on the UI thread,
                            // whatever thread checkNow calls back on.
                            if (AppUpdateChecker.isGoodReviewWelfareEnabledCached(appCtx)) {
                                showGoodReviewLocal()
                            } else {
                                showRecommendGiftLocal()
                            }
                        }
                    }
                }
            }
        }

        // 微信支付选项点击事件
        binding.rbWechatPay.setOnClickListener {
            // The check icon, label and logo of each option all apply the same selection, so a tap
            // anywhere on the row works.
            updatePaymentSelection(true, false)
        }
        binding.tvWechatPay.setOnClickListener {
            updatePaymentSelection(true, false)
        }
        binding.imgWechatPay.setOnClickListener {
            updatePaymentSelection(true, false)
        }

        // 支付宝支付选项点击事件
        binding.rbAlipay.setOnClickListener {
            updatePaymentSelection(false, false)
        }
        binding.tvAlipay.setOnClickListener {
            updatePaymentSelection(false, false)
        }
        binding.imgAlipay.setOnClickListener {
            updatePaymentSelection(false, false)
        }

        // 二维码支付选项点击事件
        binding.rbQRPay.setOnClickListener {
            updatePaymentSelection(false, true)
        }
        binding.tvQRPay.setOnClickListener {
            updatePaymentSelection(false, true)
        }
        binding.imgQRPay.setOnClickListener {
            updatePaymentSelection(false, true)
        }

        // 灰度时红包说明：点击问号弹出“限时立减”说明弹窗
        binding.root.findViewById<ImageView>(R.id.ivRedPacketHelp)?.setOnClickListener {
            try {
                // The listener is attached even when the icon is hidden; a GONE view receives no
                // clicks.
                RedPacketHelpDialog(context).show()
            } catch (e: Exception) {
                LogUtils.e("PaymentMethodDialog", "显示限时立减说明弹窗失败: ${e.message}", e)
                // If the help dialog fails to open, this toast shows a short fallback message
                // instead.
                Toast.makeText(context, localizeText("立减活动随时可能取消,请尽快完成支付"), Toast.LENGTH_SHORT).show()
            }
        }

        // 点击支付按钮 - 为不同的支付方式传递实际支付金额
        binding.btnPay.setOnClickListener {
            // This is the parsed price stored in initView (0.0 if parsing failed); the displayed
            // red packet amount is not subtracted here.
            val finalPrice = originalPrice
            
            if (isQRPaySelected) {
                callback.onQRPaySelected(finalPrice)
            } else if (isWechatSelected) {
                callback.onWeChatPaySelected(finalPrice)
            } else {
                callback.onAlipaySelected(finalPrice)
            }
            // Dismissing here runs the dismiss listener but not onCancel, so the callback sees
            // exactly one select call.
            dismiss()
        }
    }
}
