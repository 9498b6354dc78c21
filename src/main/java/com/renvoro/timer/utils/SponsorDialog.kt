package com.renvoro.timer.utils

import android.animation.ValueAnimator
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.Spanned
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.LinearInterpolator

import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope

import com.renvoro.timer.R
import com.renvoro.timer.databinding.DialogSponsorBinding
import com.renvoro.timer.payment.AlipayHelper
import com.renvoro.timer.payment.PaymentCallback
import com.renvoro.timer.payment.QRPaymentDialog
import com.renvoro.timer.payment.WeChatPayHelper
import com.renvoro.timer.ui.dialog.SponsorLedgerDialog
import com.renvoro.timer.ui.webview.WebViewActivity
import com.renvoro.timer.util.ChineseScriptUtil

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.launch

/**
 * 打赏弹窗
 */
class SponsorDialog(
    private val context: Context,
    private val lifecycleOwner: LifecycleOwner,
    private val callback: SponsorCallback
) : Dialog(context) {
    
    interface SponsorCallback {
        fun onCancel()
        fun onAlipaySelected(amount: Double)
        fun onWeChatPaySelected(amount: Double)
    }
    
    internal lateinit var binding: DialogSponsorBinding
    // 当前金额
    private var currentAmount = 0.0
    /** 历史累计赞助金额 */
    private var totalSponsorAmount = 0.0
    private var sponsorLedgerSnapshot: SponsorApi.SponsorLedgerSnapshot? = null
    private var paymentMethod = "alipay" // 默认使用支付宝
    /** 已开始向服务端记录赞助时，关闭弹窗不结束抑制窗口 */
    internal val sponsorAwaitingServerRecord = AtomicBoolean(false)
    
    // 支付管理器
    internal val paymentManager = PaymentManager.getInstance(context)
    
    // 微信支付助手
    private val weChatPayHelper: WeChatPayHelper by lazy {
        WeChatPayHelper.getInstance().apply {
            init(context)
        }
    }
    
    // 支付宝支付助手
    private val alipayHelper: AlipayHelper by lazy {
        AlipayHelper()
    }

    // 致谢名单标签的渐变跑马灯状态
    private var thanksMarqueeGradient: LinearGradient? = null
    private var thanksMarqueeMatrix: Matrix? = null
    private var thanksMarqueeAnimator: ValueAnimator? = null
    private var thanksMarqueeLayoutListener: View.OnLayoutChangeListener? = null
    
    internal fun convertChineseScript(text: String): String {
        return ChineseScriptUtil.convertText(context, text)
    }

    /**
     * 致谢名单入口是否显示（仅管理员可见）；仅读缓存。
     */
    private fun isSponsorThanksListEntryVisible(): Boolean =
        AdminRoleManager.isAdminCached(context.applicationContext)
    
    /**
     * 生成订单ID
     */
    private fun generateOrderId(): String {
        val timestamp = System.currentTimeMillis()
        val random = (1000..9999).random()
        // Millisecond timestamp digits 1–8 and 9–12 are joined, so the final digit of a 13-digit
        // value is not used, and a timestamp shorter than 12 digits would throw. The random part
        // always has 4 digits. Example: 1234567890123 with random 4821 gives
        // "LST-T123456789012-R4821".
        return "LST-T${timestamp.toString().substring(0, 8)}${timestamp.toString().substring(8, 12)}-R${random}"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A window feature must be requested before setContentView.
        @Suppress("DEPRECATION")
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        binding = DialogSponsorBinding.inflate(layoutInflater)
        setContentView(binding.root)

        window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            setGravity(Gravity.BOTTOM)
            
            attributes.windowAnimations = R.style.DialogAnimation
        }

        setCancelable(true)

        // 弹窗关闭时，恢复支付流程标志
        setOnDismissListener {
            // The animators repeat infinitely, so they are stopped here or they would keep
            // invalidating views after the dialog closes.
            stopThanksListMarqueeGradient()
            stopTitleMarqueeGradient()
            // Pairs with the true set in show(). Every dismiss path resets it.
            paymentManager.setPaymentProcessActive(false)
            // Once recordSponsorInfo has set this flag, the suppress window stays open after
            // dismiss and is ended by the server-record completion instead. Success paths call
            // recordSponsorInfo before dismiss() so the flag is already true here.
            if (!sponsorAwaitingServerRecord.get()) {
                paymentManager.endSponsorPayLedgerSuppressWindow()
            }
        }

        initView()
        initListeners()
        
        // 加载打赏历史记录
        loadSponsorHistory()
    }

    override fun show() {
        // 标记支付流程已开始
        paymentManager.setPaymentProcessActive(true)
        super.show()

        try {
            // A failure while restyling text is ignored so the dialog still shows.
            ChineseScriptUtil.applySavedStyleToVisibleText(window?.decorView, context)
        } catch (_: Exception) {
        }
        
        // The binding exists only after onCreate, which runs inside the first super.show(). The
        // post lets layout run first so the label has a width.
        if (::binding.isInitialized && isSponsorThanksListEntryVisible()) {
            binding.root.post {
                // Stop before start so that repeated show() calls never stack animators or layout
                // listeners.
                stopThanksListMarqueeGradient()
                startThanksListMarqueeGradient()
            }
        }
        
        if (::binding.isInitialized) {
            binding.root.post {
                stopTitleMarqueeGradient()
                startTitleMarqueeGradient()
            }
        }
    }

    private fun initView() {
        // 初始化金额为0
        currentAmount = 0.0
        
        // The admin check reads only a cached value. When it is false, the row stays hidden and
        // gets no click listener.
        binding.cardSponsorThanksList.visibility =
            if (isSponsorThanksListEntryVisible()) View.VISIBLE else View.GONE
        if (isSponsorThanksListEntryVisible()) {
            binding.tvSponsorThanksListLabel.text = convertChineseScript("赞助致谢名单")
            binding.rowSponsorThanksList.contentDescription = convertChineseScript("赞助致谢名单")
            binding.imgSponsorThanksList.imageTintList = ColorStateList.valueOf(Color.parseColor("#FF5722"))
        }
        
        // 设置标题
        try {
            binding.tvTitle.text = convertChineseScript("赞助打赏")
            // 设置标题图标着色（橙色 #FF5722）
            binding.imgSponsorTitleIcon.imageTintList = ColorStateList.valueOf(Color.parseColor("#FF5722"))
        } catch (e: Exception) {
            // 加载失败，保持默认文本
        }
        
        // 根据金额初始化按钮状态
        updatePaymentSelection()
        updatePayButtonState()
    }

    private fun initListeners() {
        binding.imgClose.setOnClickListener {
            // The dialog is dismissed before the caller is told about the cancel.
            dismiss()
            callback.onCancel()
        }
        
        binding.imgSponsorHelp.setOnClickListener {
            openQianxiaPage()
        }
        
        // 金额变化事件
        val listener = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                validateAmount(s?.toString())
            }
        }
        binding.etAmount.addTextChangedListener(listener)
        // 保存监听器引用（用于后续移除和添加）
        binding.etAmount.tag = listener
        
        // 支付方式选择
        binding.rbAlipay.setOnClickListener {
            paymentMethod = "alipay"
            updatePaymentSelection()
        }
        
        binding.rbWechatPay.setOnClickListener {
            paymentMethod = "wechat"
            updatePaymentSelection()
        }
        
        binding.rbQRPay.setOnClickListener {
            paymentMethod = "qr"
            updatePaymentSelection()
        }
        
        // 支付按钮
        binding.btnPay.setOnClickListener {
            if (validateAndProceed()) {
                // Unknown method strings fall back to Alipay.
                when (paymentMethod) {
                    "alipay" -> processAlipayPayment()
                    "wechat" -> processWechatPayment()
                    "qr" -> processQRPayment()
                    else -> processAlipayPayment()
                }
            }
        }
        
        // 支付方式选择点击事件（包括图标和文字）
        binding.imgAlipay.setOnClickListener {
            // Icon and label taps go through the radio button so that selection logic lives in one
            // listener.
            binding.rbAlipay.performClick()
        }
        binding.tvAlipay.setOnClickListener {
            binding.rbAlipay.performClick()
        }
        
        binding.imgWechatPay.setOnClickListener {
            binding.rbWechatPay.performClick()
        }
        binding.tvWechatPay.setOnClickListener {
            binding.rbWechatPay.performClick()
        }
        
        binding.imgQRPay.setOnClickListener {
            binding.rbQRPay.performClick()
        }
        binding.tvQRPay.setOnClickListener {
            binding.rbQRPay.performClick()
        }

        if (isSponsorThanksListEntryVisible()) {
            binding.rowSponsorThanksList.setOnClickListener {
                // Runs in the owner's lifecycle scope, so it is skipped once that lifecycle is
                // destroyed.
                lifecycleOwner.lifecycleScope.launch {
                    ThanksListLoader(this@SponsorDialog).load()
                }
            }
        }
    }


    /** 移除致谢名单标签上的布局监听 */
    internal fun removeThanksMarqueeLayoutListener() {
        try {
            val l = thanksMarqueeLayoutListener
            if (l != null) {
                binding.tvSponsorThanksListLabel.removeOnLayoutChangeListener(l)
            }
            thanksMarqueeLayoutListener = null
        } catch (_: Exception) { }
    }
    
    /**
     * 标签已有宽度时启动渐变跑马灯动画（5 秒一轮），成功返回 true。
     */
    internal fun applyThanksMarqueeGradientIfReady(): Boolean {
        val tv = binding.tvSponsorThanksListLabel
        val iv = binding.imgSponsorThanksList
        try {
            val width = tv.width
            // Before layout the width is 0, and a zero-width gradient is not built. Returning
            // false makes the caller wait for a layout pass.
            if (width <= 0) return false
            val colors = intArrayOf(
                Color.parseColor("#FF5252"),
                Color.parseColor("#9C27B0"),
                Color.parseColor("#2196F3"),
                Color.parseColor("#000000"),
                Color.parseColor("#2196F3"),
                Color.parseColor("#9C27B0"),
                Color.parseColor("#FF5252")
            )
            thanksMarqueeGradient = LinearGradient(
                0f, 0f, width.toFloat(), 0f, colors, null, Shader.TileMode.MIRROR
            )
            thanksMarqueeMatrix = Matrix()
            tv.paint.shader = thanksMarqueeGradient
            // The tint is cleared so that the per-frame colour filter alone colours the icon. The
            // stop functions put the tint back.
            iv.imageTintList = null
            // Any earlier animator is cancelled before being replaced, so two never drive the same
            // shader.
            thanksMarqueeAnimator?.cancel()
            // One cycle moves the gradient by exactly the label width every 5000 ms, which matches
            // the period at which the mirrored pattern repeats.
            val animator = ValueAnimator.ofFloat(0f, width.toFloat()).apply {
                duration = 5000
                repeatCount = ValueAnimator.INFINITE
                interpolator = LinearInterpolator()
                repeatMode = ValueAnimator.RESTART
                addUpdateListener { anim ->
                    val translation = anim.animatedValue as Float
                    thanksMarqueeMatrix?.setTranslate(translation, 0f)
                    thanksMarqueeGradient?.setLocalMatrix(thanksMarqueeMatrix)
                    tv.invalidate()
                    // 图标颜色随动画进度在相邻颜色间插值
                    val segments = colors.size - 1
                    if (segments > 0) {
                        // Seven colours give 6 segments. Fraction 0.5 gives pos 3.0, so i=3, t=0
                        // and the icon shows colours[3]. Fraction 1.0 gives pos 6, i is clamped to
                        // 5 and t=1, giving colours[6].
                        val pos = anim.animatedFraction * segments
                        val i = pos.toInt().coerceIn(0, segments - 1)
                        val t = pos - i
                        val c = ColorUtils.blendARGB(colors[i], colors[i + 1], t)
                        iv.colorFilter = PorterDuffColorFilter(c, PorterDuff.Mode.SRC_IN)
                    }
                }
            }
            animator.start()
            thanksMarqueeAnimator = animator
            return true
        } catch (_: Exception) {
            return false
        }
    }

    private fun startThanksListMarqueeGradient() {
        if (!::binding.isInitialized) return
        if (!isSponsorThanksListEntryVisible()) return
        binding.tvSponsorThanksListLabel.post {
            try {
                if (applyThanksMarqueeGradientIfReady()) {
                    removeThanksMarqueeLayoutListener()
                    return@post
                }
                // 尚未布局完成，等待布局后再启动
                removeThanksMarqueeLayoutListener()
                val listener = object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(
                        v: View?,
                        left: Int,
                        top: Int,
                        right: Int,
                        bottom: Int,
                        oldLeft: Int,
                        oldTop: Int,
                        oldRight: Int,
                        oldBottom: Int
                    ) {
                        // Parsed as (v?.width ?: 0) > 0. A null view counts as width 0 and keeps
                        // the listener waiting.
                        if (v?.width ?: 0 > 0) {
                            v?.removeOnLayoutChangeListener(this)
                            // Identity check so that a listener superseded by a newer start does
                            // not clear the newer one's field.
                            if (thanksMarqueeLayoutListener === this) {
                                thanksMarqueeLayoutListener = null
                            }
                            applyThanksMarqueeGradientIfReady()
                        }
                    }
                }
                thanksMarqueeLayoutListener = listener
                binding.tvSponsorThanksListLabel.addOnLayoutChangeListener(listener)
            } catch (_: Exception) {
            }
        }
    }

    /**
     * 停止致谢名单渐变动画，并恢复默认着色。
     */
    private fun stopThanksListMarqueeGradient() {
        try {
            // Returns early when the entry is hidden, because start never runs in that case
            // either.
            if (!isSponsorThanksListEntryVisible()) return
            removeThanksMarqueeLayoutListener()
            thanksMarqueeAnimator?.cancel()
            thanksMarqueeAnimator = null
            thanksMarqueeMatrix = null
            thanksMarqueeGradient = null
            if (::binding.isInitialized) {
                binding.tvSponsorThanksListLabel.paint.shader = null
                binding.tvSponsorThanksListLabel.invalidate()
                binding.imgSponsorThanksList.clearColorFilter()
                binding.imgSponsorThanksList.imageTintList = ColorStateList.valueOf(
                    Color.parseColor("#FF5722")
                )
            }
        } catch (_: Exception) {
        }
    }
    
    // 标题的渐变跑马灯状态
    private var titleMarqueeGradient: LinearGradient? = null
    private var titleMarqueeMatrix: Matrix? = null
    private var titleMarqueeAnimator: ValueAnimator? = null
    private var titleMarqueeLayoutListener: View.OnLayoutChangeListener? = null
    
    /**
     * 标题已有宽度时启动渐变跑马灯动画（5 秒一轮），成功返回 true。
     */
    internal fun applyTitleMarqueeGradientIfReady(): Boolean {
        val tv = binding.tvTitle
        val iv = binding.imgSponsorTitleIcon
        try {
            val width = tv.width
            if (width <= 0) return false

            val colors = intArrayOf(
                Color.parseColor("#FF5252"),
                Color.parseColor("#9C27B0"),
                Color.parseColor("#2196F3"),
                Color.parseColor("#000000"),
                Color.parseColor("#2196F3"),
                Color.parseColor("#9C27B0"),
                Color.parseColor("#FF5252")
            )

            titleMarqueeGradient = LinearGradient(
                0f, 0f, width.toFloat(), 0f,
                colors, null, Shader.TileMode.MIRROR
            )
            titleMarqueeMatrix = Matrix()
            tv.paint.shader = titleMarqueeGradient
            iv.imageTintList = null

            titleMarqueeAnimator?.cancel()
            titleMarqueeAnimator = ValueAnimator.ofFloat(0f, width.toFloat()).apply {
                duration = 5000
                repeatCount = ValueAnimator.INFINITE
                interpolator = LinearInterpolator()
                repeatMode = ValueAnimator.RESTART
                addUpdateListener { anim ->
                    val t = anim.animatedValue as Float
                    titleMarqueeMatrix?.setTranslate(t, 0f)
                    titleMarqueeGradient?.setLocalMatrix(titleMarqueeMatrix)
                    tv.invalidate()
                    val segments = colors.size - 1
                    if (segments > 0) {
                        // Same interpolation as the thanks-list icon: 6 segments, and i is clamped
                        // to 5 so that colors[i + 1] stays in range at fraction 1.0.
                        val pos = anim.animatedFraction * segments
                        val i = pos.toInt().coerceIn(0, segments - 1)
                        val ft = pos - i
                        val c = ColorUtils.blendARGB(colors[i], colors[i + 1], ft)
                        iv.colorFilter = PorterDuffColorFilter(c, PorterDuff.Mode.SRC_IN)
                    }
                }
            }
            titleMarqueeAnimator?.start()
            return true
        } catch (_: Exception) {
            return false
        }
    }

    private fun startTitleMarqueeGradient() {
        if (!::binding.isInitialized) return
        binding.tvTitle.post {
            try {
                if (applyTitleMarqueeGradientIfReady()) {
                    removeTitleMarqueeLayoutListener()
                    return@post
                }
                removeTitleMarqueeLayoutListener()
                val listener = object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(
                        v: View?,
                        left: Int,
                        top: Int,
                        right: Int,
                        bottom: Int,
                        oldLeft: Int,
                        oldTop: Int,
                        oldRight: Int,
                        oldBottom: Int
                    ) {
                        // A null view counts as width 0. The field is cleared only if it still
                        // refers to this listener.
                        if (v?.width ?: 0 > 0) {
                            v?.removeOnLayoutChangeListener(this)
                            if (titleMarqueeLayoutListener === this) titleMarqueeLayoutListener = null
                            applyTitleMarqueeGradientIfReady()
                        }
                    }
                }
                titleMarqueeLayoutListener = listener
                binding.tvTitle.addOnLayoutChangeListener(listener)
            } catch (_: Exception) {
            }
        }
    }

    internal fun removeTitleMarqueeLayoutListener() {
        try {
            val l = titleMarqueeLayoutListener
            if (l != null) binding.tvTitle.removeOnLayoutChangeListener(l)
            titleMarqueeLayoutListener = null
        } catch (_: Exception) {
        }
    }

    /**
     * 停止标题渐变动画，并恢复默认着色。
     */
    private fun stopTitleMarqueeGradient() {
        try {
            removeTitleMarqueeLayoutListener()
            titleMarqueeAnimator?.cancel()
            titleMarqueeAnimator = null
            titleMarqueeMatrix = null
            titleMarqueeGradient = null
            if (::binding.isInitialized) {
                binding.tvTitle.paint.shader = null
                binding.tvTitle.invalidate()
                binding.imgSponsorTitleIcon.clearColorFilter()
                binding.imgSponsorTitleIcon.imageTintList =
                    ColorStateList.valueOf(Color.parseColor("#FF5722"))
            }
        } catch (_: Exception) {
        }
    }
    
    /**
     * 设置金额（保留两位小数），设置期间不触发 TextWatcher
     */
    private fun setAmount(amount: Double) {
        val previousListener = binding.etAmount.tag as? TextWatcher
        
        // 临时移除 TextWatcher
        binding.etAmount.removeTextChangedListener(previousListener)
        
        // Rounds to two decimals, for example 3.456 becomes "3.46". The watcher is detached during
        // setText, so validateAmount does not rerun.
        val formattedAmount = String.format("%.2f", amount)
        binding.etAmount.setText(formattedAmount)
        binding.etAmount.setSelection(binding.etAmount.text?.length ?: 0)
        
        // 重新添加 TextWatcher
        binding.etAmount.addTextChangedListener(previousListener)
        
        // Taken from the formatted string so that currentAmount always equals the displayed text.
        currentAmount = formattedAmount.toDouble()
    }
    
    private fun validateAmount(amountStr: String?) {
        if (amountStr.isNullOrBlank()) {
            currentAmount = 0.0
        } else {
            try {
                // Blank or unparseable input becomes 0.0. Zero or negative values leave the pay
                // button disabled.
                currentAmount = amountStr.toDouble()
            } catch (e: NumberFormatException) {
                currentAmount = 0.0
            }
        }
        
        updatePayButtonState()
    }
    
    private fun validateAndProceed(): Boolean {
        // Covers blank, unparseable and zero input, since validateAmount maps all of them to 0.0.
        if (currentAmount <= 0.0) {
            android.widget.Toast.makeText(
                context,
                convertChineseScript("请输入赞助金额"),
                android.widget.Toast.LENGTH_SHORT
            ).show()
            return false
        }
        
        // 最小金额 0.1 元
        if (currentAmount < 0.1) {
            android.widget.Toast.makeText(
                context,
                convertChineseScript("最小赞助金额为0.1元"),
                android.widget.Toast.LENGTH_SHORT
            ).show()
            return false
        }
        
        // 超过最大金额时截断为 10000
        if (currentAmount > 10000.0) {
            // setAmount also updates currentAmount, so the rounding below works on 10000.0.
            setAmount(10000.0)
        }
        
        // 金额统一保留两位小数
        val formattedAmount = String.format("%.2f", currentAmount)
        currentAmount = formattedAmount.toDouble()
        
        // 回填格式化后的金额，不触发 TextWatcher
        val amountTextWatcher = binding.etAmount.tag as? TextWatcher
        // Writing formatted text back would otherwise fire afterTextChanged and parse it again.
        binding.etAmount.removeTextChangedListener(amountTextWatcher)
        binding.etAmount.setText(formattedAmount)
        // Keeps the cursor at the end of the rewritten text.
        binding.etAmount.setSelection(binding.etAmount.text?.length ?: 0)
        binding.etAmount.addTextChangedListener(amountTextWatcher)
        
        return true
    }
    
    /**
     * 打开关于页面
     */
    private fun openQianxiaPage() {
        try {
            val intent = Intent(context, WebViewActivity::class.java)
            intent.putExtra("title", convertChineseScript("星河工作室"))
            intent.putExtra("url", "https://www.example-studio.example/app/timer/php-api/about.html")
            intent.putExtra("fallbackAssetPath", "qianxia.html")
            // 非 Activity 上下文需要新任务标志
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        } catch (e: Exception) {
            LogUtils.e("SponsorDialog", "打开星河工作室页面失败", e)
            android.widget.Toast.makeText(
                context,
                convertChineseScript("无法打开页面，请稍后重试"),
                android.widget.Toast.LENGTH_SHORT
            ).show()
        }
    }
    
    /**
     * 金额大于 0 时才可点击支付按钮
     */
    private fun updatePayButtonState() {
        // Any positive amount enables the button. The 0.1 minimum and the 10000 cap are applied
        // only on click.
        val enabled = currentAmount > 0
        binding.btnPay.isEnabled = enabled
        binding.btnPay.alpha = if (enabled) 1.0f else 0.5f
    }
    
    private fun updatePaymentSelection() {
        // 重置所有支付方式为未选中
        binding.rbAlipay.setImageResource(R.drawable.ic_unchecked_circle)
        binding.rbAlipay.setColorFilter(ContextCompat.getColor(context, android.R.color.darker_gray))
        
        binding.rbWechatPay.setImageResource(R.drawable.ic_unchecked_circle)
        binding.rbWechatPay.setColorFilter(ContextCompat.getColor(context, android.R.color.darker_gray))

        binding.rbQRPay.setImageResource(R.drawable.ic_unchecked_circle)
        binding.rbQRPay.setColorFilter(ContextCompat.getColor(context, android.R.color.darker_gray))
        
        // 选中当前支付方式
        when (paymentMethod) {
            "alipay" -> {
                binding.rbAlipay.setImageResource(R.drawable.ic_check_circle)
                binding.rbAlipay.setColorFilter(android.graphics.Color.parseColor("#1678FF"))
            }
            "wechat" -> {
                binding.rbWechatPay.setImageResource(R.drawable.ic_check_circle)
                binding.rbWechatPay.setColorFilter(android.graphics.Color.parseColor("#24B340"))
            }
            "qr" -> {
                binding.rbQRPay.setImageResource(R.drawable.ic_check_circle)
                binding.rbQRPay.setColorFilter(android.graphics.Color.parseColor("#24B340"))
            }
        }
    }

    /**
     * 根据已加载的快照打开赞助明细
     */
    private fun openSponsorLedgerFromSnapshot() {
        val snap = sponsorLedgerSnapshot
        // The snapshot is null until loadSponsorHistory completes, so an early tap shows this
        // message.
        if (snap == null || snap.entries.isEmpty()) {
            android.widget.Toast.makeText(
                context,
                convertChineseScript("暂无赞助明细，请稍后再试或更新服务端"),
                android.widget.Toast.LENGTH_SHORT
            ).show()
            return
        }
        try {
            SponsorLedgerDialog(context, snap.entries, snap.totalAmount).show()
        } catch (e: Exception) {
            LogUtils.e("SponsorDialog", "打开赞助明细失败", e)
            android.widget.Toast.makeText(
                context,
                convertChineseScript("无法打开赞助明细"),
                android.widget.Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * 已赞助时赞助信息卡片可点击查看明细
     */
    private fun updateCardSponsorInfoClickable(sponsored: Boolean) {
        binding.cardSponsorInfo.isClickable = sponsored
        binding.cardSponsorInfo.isFocusable = sponsored
        // Clearing the listener and ripple keeps an unsponsored card from looking tappable.
        if (!sponsored) {
            binding.cardSponsorInfo.setOnClickListener(null)
            binding.cardSponsorInfo.foreground = null
            return
        }
        // 点击水波纹效果
        try {
            val outValue = TypedValue()
            // The foreground is set only if the theme resolves selectableItemBackground. A failure
            // leaves the card without a ripple but still clickable.
            if (context.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)) {
                binding.cardSponsorInfo.foreground = AppCompatResources.getDrawable(context, outValue.resourceId)
            }
        } catch (_: Exception) {
        }
        binding.cardSponsorInfo.setOnClickListener {
            openSponsorLedgerFromSnapshot()
        }
    }

    /**
     * 构建赞助历史文本，金额部分加粗并着色
     */
    private fun buildSponsorHistorySpannable(amount: Double): CharSequence {
        val p1 = convertChineseScript("您已赞助打赏过")
        val line1 = SponsorApi.formatSponsorAmountForDisplay(amount)
        val p2 = convertChineseScript("元,感谢您的鼓励🌷")
        val spannable = SpannableStringBuilder(p1)
            .append(line1)
            .append(p2)
        // Offsets come from the converted prefix, so the bold and colour spans cover exactly the
        // amount text.
        val start = p1.length
        val end = start + line1.length
        val redColor = Color.parseColor("#FF5722")
        spannable.setSpan(StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannable.setSpan(ForegroundColorSpan(redColor), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return spannable
    }
    
    /**
     * 加载赞助历史记录
     */
    private fun loadSponsorHistory() {
        lifecycleOwner.lifecycleScope.launch {
            // Tied to lifecycleOwner, not to the dialog, so it can finish after the dialog has
            // been dismissed.
            val snapshot = SponsorApi.fetchSponsorLedger(context)
            sponsorLedgerSnapshot = snapshot
            totalSponsorAmount = snapshot.totalAmount
            // A positive total both shows the history line and makes the info card open the
            // ledger. Otherwise both are turned off.
            if (snapshot.totalAmount > 0.0) {
                binding.tvSponsorHistory.visibility = View.VISIBLE
                binding.tvSponsorHistory.text = buildSponsorHistorySpannable(snapshot.totalAmount)
                binding.tvSponsorHistory.movementMethod = null
                binding.tvSponsorHistory.highlightColor = Color.TRANSPARENT
                binding.tvSponsorHistory.isClickable = false
                binding.tvSponsorHistory.isFocusable = false
                binding.tvSponsorHistory.setOnClickListener(null)
                binding.tvSponsorHistory.foreground = null
                updateCardSponsorInfoClickable(true)
            } else {
                binding.tvSponsorHistory.visibility = View.GONE
                binding.tvSponsorHistory.setOnClickListener(null)
                binding.tvSponsorHistory.foreground = null
                binding.tvSponsorHistory.isClickable = false
                binding.tvSponsorHistory.isFocusable = false
                updateCardSponsorInfoClickable(false)
            }
        }
    }
    
    /**
     * 微信支付
     */
    private fun processWechatPayment() {
        // 生成订单ID和商品信息
        val orderId = generateOrderId()
        val productId = "SPONSOR_WECHAT"
        // Double.toString is not padded to two decimals: 12.5 gives "12.5" and 10000.0 gives
        // "10000.0".
        val price = currentAmount.toString()
        val productName = "星河时钟赞助打赏"
        
        LogUtils.d("SponsorDialog", "开始微信支付: 订单ID=$orderId, 产品ID=$productId, 价格=$price, 产品名称=$productName")
        
        // 获取 Activity 上下文
        var activity: Activity? = null
        var currentContext: Context? = context
        // The dialog's context may be a wrapper around the Activity, so the ContextWrapper chain
        // is walked down to it. The walk stops at the first context that is not a wrapper.
        while (currentContext != null && currentContext is ContextWrapper) {
            if (currentContext is Activity) {
                activity = currentContext
                break
            }
            currentContext = currentContext.baseContext
        }
        
        if (activity == null) {
            LogUtils.e("SponsorDialog", "无法获取Activity上下文，无法启动微信支付")
            runOnUiThread {
                android.widget.Toast.makeText(
                    context,
                    convertChineseScript("微信支付暂不可用,请使用支付宝支付"),
                    android.widget.Toast.LENGTH_SHORT
                ).show()
            }
            return
        }
        
        // 支付结果回调
        val paymentCallback = object : PaymentCallback {
            override fun onPaymentSuccess() {
                LogUtils.d("SponsorDialog", "微信支付成功")
                runOnUiThread {
                    // recordSponsorInfo must come before dismiss() so the dismiss listener leaves
                    // the suppress window open for the pending server record.
                    recordSponsorInfo(orderId, "wechat")
                    // Reads currentAmount before dismiss(), since the dialog does not reset it on
                    // close.
                    callback.onWeChatPaySelected(currentAmount)
                    dismiss()
                }
            }

            override fun onPaymentFailure(errorCode: Int, errorMsg: String) {
                LogUtils.e("SponsorDialog", "微信支付失败: 错误码=$errorCode, 错误信息=$errorMsg")
                runOnUiThread {
                    paymentManager.endSponsorPayLedgerSuppressWindow()
                }
            }

            override fun onPaymentCancelled() {
                LogUtils.d("SponsorDialog", "用户取消了微信支付")
                runOnUiThread {
                    paymentManager.endSponsorPayLedgerSuppressWindow()
                }
            }
        }

        // Opened just before handing off to the SDK. Failure and cancel close it directly; success
        // closes it through recordSponsorInfo.
        paymentManager.beginSponsorPayLedgerSuppressWindow()
        weChatPayHelper.doPay(
            activity = activity!!,
            orderId = orderId,
            productId = productId,
            price = price,
            productName = productName,
            callback = paymentCallback,
            isSponsorFlow = true
        )
    }

    /**
     * 记录赞助信息到服务端
     */
    internal fun recordSponsorInfo(orderId: String, paymentMethod: String, amountYuan: Double? = null) {
        val chinesePaymentMethod = when (paymentMethod) {
            "alipay" -> "支付宝支付"
            "wechat" -> "微信支付"
            "qr" -> "扫码支付(微信)"
            else -> "未知支付方式"
        }
                
        // Only the QR path passes amountYuan, the amount reported by the payment. The app-pay
        // paths record currentAmount.
        val recordAmount = amountYuan ?: currentAmount
        LogUtils.d("SponsorDialog", "开始记录赞助信息: orderId=$orderId, paymentMethod=$chinesePaymentMethod, amount=$recordAmount")
                
        // The flag is set before the coroutine launches, so the dismiss() that directly follows in
        // every success callback already sees it.
        sponsorAwaitingServerRecord.set(true)
        lifecycleOwner.lifecycleScope.launch {
            SponsorApi.recordSponsor(
                context,
                recordAmount,
                chinesePaymentMethod,
                orderId,
                { _: Boolean ->
                    sponsorAwaitingServerRecord.set(false)
                    paymentManager.endSponsorPayLedgerSuppressWindow()
                }
            )
        }
    }

    /**
     * 在主线程执行
     */
    private fun runOnUiThread(action: () -> Unit) {
        // Always posts, even on the main thread, so the action runs after the current callback
        // returns.
        val mainHandler = Handler(Looper.getMainLooper())
        mainHandler.post(action)
    }
    
    /**
     * 支付宝支付
     */
    private fun processAlipayPayment() {
        // 生成订单ID和商品信息
        val orderId = generateOrderId()
        val productId = "SPONSOR_ALIPAY"
        val price = currentAmount.toString()
        val productName = "星河时钟赞助打赏"
        val productDesc = "感谢您下载并使用星河时钟"
        
        LogUtils.d("SponsorDialog", "开始支付宝支付: 订单ID=$orderId, 产品ID=$productId, 价格=$price, 产品名称=$productName")
        
        // 获取 Activity 上下文
        var activity: Activity? = null
        var currentContext: Context? = context
        while (currentContext != null && currentContext is ContextWrapper) {
            if (currentContext is Activity) {
                activity = currentContext
                break
            }
            currentContext = currentContext.baseContext
        }
        
        if (activity == null) {
            LogUtils.e("SponsorDialog", "无法获取Activity上下文，无法启动支付宝支付")
            runOnUiThread {
                android.widget.Toast.makeText(
                    context,
                    convertChineseScript("支付宝支付暂不可用,请使用微信支付"),
                    android.widget.Toast.LENGTH_SHORT
                ).show()
            }
            return
        }
        
        // 支付结果回调
        val paymentCallback = object : PaymentCallback {
            override fun onPaymentSuccess() {
                LogUtils.d("SponsorDialog", "支付宝支付成功")
                runOnUiThread {
                    // Same order as the WeChat path: record first, then dismiss, so the suppress
                    // window survives the dismiss.
                    recordSponsorInfo(orderId, "alipay")
                    callback.onAlipaySelected(currentAmount)
                    dismiss()
                }
            }

            override fun onPaymentFailure(errorCode: Int, errorMsg: String) {
                LogUtils.e("SponsorDialog", "支付宝支付失败: 错误码=$errorCode, 错误信息=$errorMsg")
                runOnUiThread {
                    paymentManager.endSponsorPayLedgerSuppressWindow()
                }
            }

            override fun onPaymentCancelled() {
                LogUtils.d("SponsorDialog", "用户取消了支付宝支付")
                runOnUiThread {
                    paymentManager.endSponsorPayLedgerSuppressWindow()
                }
            }
        }

        // Opened just before the SDK call. Failure and cancel close it; success closes it once the
        // server record finishes.
        paymentManager.beginSponsorPayLedgerSuppressWindow()
        alipayHelper.doPay(
            activity = activity!!,
            orderId = orderId,
            amount = price,
            productName = productName,
            productDesc = productDesc,
            callback = paymentCallback
        )
    }
    
    /**
     * 扫码支付
     */
    private fun processQRPayment() {
        // 获取 Activity 上下文
        var activity: Activity? = null
        var currentContext: Context? = context
        while (currentContext != null && currentContext is ContextWrapper) {
            if (currentContext is Activity) {
                activity = currentContext
                break
            }
            currentContext = currentContext.baseContext
        }
        
        if (activity == null) {
            LogUtils.e("SponsorDialog", "无法获取Activity上下文，无法启动扫码支付")
            runOnUiThread {
                android.widget.Toast.makeText(
                    context,
                    convertChineseScript("扫码支付暂不可用,请使用其他支付方式"),
                    android.widget.Toast.LENGTH_SHORT
                ).show()
            }
            return
        }
        
        val paymentCallback = object : PaymentCallback {
            override fun onPaymentSuccess(orderId: String, paidAmountYuan: Double) {
                LogUtils.d("SponsorDialog", "扫码支付成功: orderId=$orderId, amount=$paidAmountYuan")
                runOnUiThread {
                    // Here the order ID and amount come from the QR payment, not from
                    // generateOrderId() or the text field. This path does not call
                    // SponsorCallback.
                    recordSponsorInfo(orderId, "qr", paidAmountYuan)
                    dismiss()
                }
            }

            override fun onPaymentFailure(errorCode: Int, errorMsg: String) {
                LogUtils.e("SponsorDialog", "扫码支付失败: 错误码=$errorCode, 错误信息=$errorMsg")
                runOnUiThread {
                    paymentManager.endSponsorPayLedgerSuppressWindow()
                }
            }

            override fun onPaymentCancelled() {
                LogUtils.d("SponsorDialog", "用户取消了扫码支付")
                runOnUiThread {
                    paymentManager.endSponsorPayLedgerSuppressWindow()
                }
            }
        }
        // Double.toString form, for example 10000.0 gives "10000.0".
        val price = currentAmount.toString()
        val productName = "星河时钟赞助打赏"
        // Opened before the QR dialog is shown. Failure and cancel close it; success closes it
        // through recordSponsorInfo.
        paymentManager.beginSponsorPayLedgerSuppressWindow()
        val qrPaymentDialog = QRPaymentDialog(
            context = activity,
            price = price,
            productName = productName,
            callback = paymentCallback,
            isSponsorFlow = true
        )
        qrPaymentDialog.show()
    }
}
