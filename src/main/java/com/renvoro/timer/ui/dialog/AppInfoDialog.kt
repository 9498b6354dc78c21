/*
 * Shows an app information dialog with the device id, an optional invitee device id, the open
 * count and the activation details. It also provides a copy button and, when payment is required,
 * a "activate" call-to-action button. onCreate builds the views and assigns the lateinit text
 * fields, then calls initializeData, which fills them from DeviceInfoManager, SharedPreferences
 * and PaymentManager. The buy button is created once, lazily, with an animated gradient
 * background. It opens PaymentDialog, and a successful payment reruns initializeData to refresh
 * the fields. dismiss cancels the gradient animator so it stops when the dialog closes.
 */
package com.renvoro.timer.ui.dialog

import android.app.Activity
import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.ContextWrapper
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.LinearInterpolator
import android.animation.ValueAnimator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.content.ContextCompat

import com.google.android.material.button.MaterialButton
import com.renvoro.timer.R
import com.renvoro.timer.ui.common.AnimatedHorizontalGradientDrawable
import com.renvoro.timer.util.ChineseScriptUtil
import com.renvoro.timer.utils.AppUpdateChecker
import com.renvoro.timer.utils.DeviceInfoManager
import com.renvoro.timer.utils.PaymentDialog
import com.renvoro.timer.utils.PaymentManager

/**
 * 应用信息弹窗
 * 展示软件信息，提供本机设备号复制与激活按钮
 */
class AppInfoDialog(context: Context) : Dialog(context, R.style.DialogTheme) {
    
    /**
     * 根据当前语言环境本地化文本
     */
    private fun localizeText(text: String): String {
        // Every user-visible string passes through ChineseScriptUtil.convertText with the dialog's
        // context before display.
        return ChineseScriptUtil.convertText(context, text)
    }
    
    /**
     * These fields are lateinit, so they must be assigned in onCreate before initializeData runs.
     * Calling initializeData earlier would throw, although its catch-all would swallow the error.
     */
    private lateinit var tvDeviceId: TextView
    private lateinit var tvBindDeviceId: TextView
    private lateinit var tvUsageCount: TextView
    private lateinit var tvActivationStatus: TextView
    private lateinit var tvActivationMethod: TextView
    private lateinit var tvActivationTime: TextView
    private lateinit var tvOrderNo: TextView
    private lateinit var infoContainer: LinearLayout
    /**
     * The button is nullable because it is created only inside setupOrCreateBuyButton. Later calls
     * use the non-null value as a signal that it already exists.
     */
    private var btnBuyFullVersion: MaterialButton? = null
    /**
     * The animator is held so that a rebuild or dismiss can cancel it. Otherwise it would run
     * indefinitely, since it repeats forever.
     */
    private var buyButtonGradientAnimator: ValueAnimator? = null
    private val paymentManager = PaymentManager.getInstance(context)
    
    /**
     * Layout order matters here: the rows are added in order under infoContainer, the close button
     * follows the container, and the buy button, once created, is appended to the end of
     * infoContainer.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        window?.setBackgroundDrawableResource(android.R.color.transparent)
        
        // 主容器（作为对话框外层背景）
        val mainContainer = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(
                (24 * context.resources.displayMetrics.density).toInt(),
                (24 * context.resources.displayMetrics.density).toInt(),
                (24 * context.resources.displayMetrics.density).toInt(),
                (24 * context.resources.displayMetrics.density).toInt()
            )
            background = ContextCompat.getDrawable(context, R.drawable.payment_dialog_background)
        }
        
        // 标题
        val tvTitle = TextView(context).apply {
            text = localizeText("应用信息")
            setTextColor(Color.parseColor("#000000"))
            textSize = 20f
        }
        mainContainer.addView(tvTitle)
        
        // 信息容器
        infoContainer = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = (16 * context.resources.displayMetrics.density).toInt()
            }
            setPadding(
                (12 * context.resources.displayMetrics.density).toInt(),
                (12 * context.resources.displayMetrics.density).toInt(),
                (12 * context.resources.displayMetrics.density).toInt(),
                (12 * context.resources.displayMetrics.density).toInt()
            )
        }
        
        // 顶部横条（包含复制按钮）
        val headerBar = RelativeLayout(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }

        // 复制按钮位于本机设备号文字的右上角
        val btnCopy = ImageView(context).apply {
            id = View.generateViewId()
            layoutParams = RelativeLayout.LayoutParams(
                (24 * context.resources.displayMetrics.density).toInt(),
                (24 * context.resources.displayMetrics.density).toInt()
            ).apply {
                // These two rules pin the icon to the top-end corner of headerBar, which sits
                // above the device-id row.
                addRule(RelativeLayout.ALIGN_PARENT_END)
                addRule(RelativeLayout.ALIGN_PARENT_TOP)
            }
            setImageResource(R.drawable.ic_copy)
            background = ContextCompat.getDrawable(context, android.R.drawable.list_selector_background)
            isClickable = true
            isFocusable = true
            setPadding((2 * context.resources.displayMetrics.density).toInt(),
                (2 * context.resources.displayMetrics.density).toInt(),
                (2 * context.resources.displayMetrics.density).toInt(),
                (2 * context.resources.displayMetrics.density).toInt())
            contentDescription = localizeText("复制应用信息")
            imageTintList = ColorStateList.valueOf(Color.parseColor("#000000"))
            setOnClickListener { copyDeviceId() }
        }
        headerBar.addView(btnCopy)

        // The views are created empty here; their text and visibility are set later by
        // initializeData.
        tvDeviceId = TextView(context)
        // 受邀人设备号（单独一行，位于设备号下方）
        tvBindDeviceId = TextView(context)
        tvUsageCount = TextView(context)
        tvActivationStatus = TextView(context)
        tvActivationMethod = TextView(context)
        tvActivationTime = TextView(context)
        tvOrderNo = TextView(context)

        // headerBar comes first, so the copy icon appears above the rows. The rows then follow in
        // list order, and all of them share the same black 14sp styling.
        infoContainer.apply {
            addView(headerBar)
            // 其余信息项
            listOf(
                tvDeviceId,
                tvBindDeviceId,
                tvUsageCount,
                tvActivationStatus,
                tvActivationMethod,
                tvActivationTime,
                tvOrderNo
            ).forEach { tv ->
                tv.setTextColor(Color.parseColor("#000000"))
                tv.textSize = 14f
                addView(tv)
            }
        }
        
        mainContainer.addView(infoContainer)
        
        // 关闭按钮
        val btnClose = MaterialButton(context).apply {
            text = localizeText("关闭")
            setTextColor(Color.WHITE)
            setBackgroundColor(Color.parseColor("#3F51B5"))
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = (20 * context.resources.displayMetrics.density).toInt()
            }
            setOnClickListener { dismiss() }
        }
        mainContainer.addView(btnClose)
        
        setContentView(mainContainer)
        
        // 设置窗口参数
        val params = WindowManager.LayoutParams()
        params.copyFrom(window?.attributes)
        // The width is the screen width less 30dp, truncated. For example, 1440px at density 3.5
        // gives 1440 − 105 = 1335px.
        params.width = (context.resources.displayMetrics.widthPixels - 30 * context.resources.displayMetrics.density).toInt()
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT
        params.gravity = android.view.Gravity.CENTER
        window?.attributes = params
        
        // 初始化数据
        initializeData()
    }
    
    /**
     * 初始化数据
     */
    private fun initializeData() {
        // The whole refresh is wrapped in one catch-all. Any exception stops the remaining steps,
        // leaving later rows with their previous or empty text.
        try {
            // 获取设备ID
            val deviceId = try {
                val deviceInfoManager = DeviceInfoManager(context)
                // If DeviceInfoManager throws, the row shows the localized "unknown" label
                // instead.
                deviceInfoManager.getDeviceId()
            } catch (e: Exception) {
                localizeText("未知")
            }
            
            // 设置本机设备号
            tvDeviceId.text = localizeText("本机设备号: $deviceId")

            // 从 SharedPreferences 获取受邀人设备号信息
            val prefs = context.getSharedPreferences(
                "device_bind_prefs",
                Context.MODE_PRIVATE
            )
            // Both the flag and a non-empty id are required before the bound device id is shown.
            // If the stored string is missing or null, it is treated as empty.
            val hasBindDevice =
                prefs.getBoolean("has_bind_device", false)
            val bindDeviceId =
                prefs.getString("bind_device_id", "") ?: ""
            if (hasBindDevice && bindDeviceId.isNotEmpty()) {
                tvBindDeviceId.text = createGoldenDeviceIdText(
                    localizeText("受邀人设备号: \n"),
                    bindDeviceId
                )
            } else {
                tvBindDeviceId.text = localizeText("受邀人设备号: 无")
            }
            

            
            // 获取打开次数
            val openCount = paymentManager.getLoginCount()
            // The count comes from paymentManager.getLoginCount() and is embedded in the localized
            // string.
            tvUsageCount.text = localizeText("软件打开次数: $openCount")
            
            // 获取激活状态
            val isPaid = paymentManager.isPaid()
            val isTemporaryActivated = paymentManager.isTemporaryActivated()
            // The temporary state is checked first, so a device that is both temporarily activated
            // and paid reports "temporary".
            tvActivationStatus.text = localizeText("激活状态: ") + if (isTemporaryActivated) {
                localizeText("已激活(临时)")
            } else if (isPaid) {
                localizeText("已激活(永久)")
            } else {
                localizeText("未激活")
            }
            
            // 悬赏激活：仅显示「激活方式」，隐藏激活时间、订单号
            val isRewardPermanent = paymentManager.isSponsorRewardActivation()
            // All three texts are always set, and only their visibility changes afterwards.
            tvActivationMethod.text = localizeText("激活方式: ") + paymentManager.getActivationMethod()
            tvActivationTime.text = localizeText("激活时间: ") + paymentManager.getPaymentTime()
            tvOrderNo.text = localizeText("订单号: ") + paymentManager.getOrderId()
            // Visibility follows three cases. Permanent paid shows the method, plus the time and
            // order number unless it is a sponsor reward. Temporary or unpaid hides all three
            // rows.
            if (isPaid && !isTemporaryActivated) {
                tvActivationMethod.visibility = View.VISIBLE
                if (isRewardPermanent) {
                    tvActivationTime.visibility = View.GONE
                    tvOrderNo.visibility = View.GONE
                } else {
                    tvActivationTime.visibility = View.VISIBLE
                    tvOrderNo.visibility = View.VISIBLE
                }
            } else {
                tvActivationMethod.visibility = View.GONE
                tvActivationTime.visibility = View.GONE
                tvOrderNo.visibility = View.GONE
            }
            
            // 未绑定受邀人设备时显示为无
            if (!hasBindDevice || bindDeviceId.isEmpty()) {
                // The row falls back to "none" under the same condition as the earlier
                // else-branch.
                tvBindDeviceId.text = localizeText("受邀人设备号: 无")
            }
            
            
            // 根据激活状态设置背景
            infoContainer.setBackgroundResource(
                if (isPaid) R.drawable.app_info_container_background
                else R.drawable.app_info_container_background_inactive
            )

            // 展示激活CTA（未激活时显示）
            setupOrCreateBuyButton()
            // 若远端/缓存判定全局关闭收费，则不显示“立即激活”按钮
            val isFreeByConfig = !AppUpdateChecker.isPaymentRequiredCached(context)
            // The button is shown only when all three conditions hold: not paid, not temporarily
            // activated, and the cached config says payment is required. On every other refresh,
            // such as after payment, it is hidden.
            btnBuyFullVersion?.visibility = if (!isPaid && !isTemporaryActivated && !isFreeByConfig) android.view.View.VISIBLE else android.view.View.GONE
             
        } catch (e: Exception) {
        }
    }

    /**
     * Repeated refreshes after a payment reuse the same button, because of the early return on the
     * next line.
     */
    private fun setupOrCreateBuyButton() {
        if (btnBuyFullVersion != null) return
        val density = context.resources.displayMetrics.density
        // The themed wrapper gives the MaterialButton its style overlay at construction time,
        // before any attributes are set in code.
        val themed = ContextThemeWrapper(
            context,
            R.style.ThemeOverlay_RenvoRoTimer_AppInfoCtaMaterialButton
        )
        btnBuyFullVersion = MaterialButton(themed).apply {
            text = localizeText("激活软件")
            isAllCaps = false
            // 黑色字体
            setTextColor(ContextCompat.getColor(context, android.R.color.black))
            // 圆角
            cornerRadius = (16 * density).toInt()
            // 购物车图标
            setIconResource(R.drawable.ic_shopping_cart)
            // 把图标染成黑色
            iconTint = android.content.res.ColorStateList.valueOf(Color.BLACK)
            iconSize = (20 * density).toInt()
            iconPadding = (10 * density).toInt()
            iconGravity = com.google.android.material.button.MaterialButton.ICON_GRAVITY_TEXT_START
            // The background tint is cleared so that the gradient assigned later shows through the
            // MaterialButton. Errors are ignored, so the button still appears with its default
            // look.
            try {
                // Material Button 默认会覆盖 background，需去掉染色和 tint 模式才能显示动态渐变
                backgroundTintList = null
                backgroundTintMode = null
            } catch (_: Exception) {}
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = (8 * density).toInt() }
            setPadding(
                (16 * density).toInt(),
                (12 * density).toInt(),
                (16 * density).toInt(),
                (12 * density).toInt()
            )
            setOnClickListener {
                showPaymentDialog()
            }
        }
        // If the gradient or animator setup fails, the button keeps its prior background and is
        // still added.
        try {
            val resources = context.resources
            val animatedGradient = AnimatedHorizontalGradientDrawable.forAppInfoCtaGradient(resources)
            btnBuyFullVersion?.background = animatedGradient
            buyButtonGradientAnimator?.cancel()
            // Each 5-second linear cycle sweeps a value from 0 to 1 and then restarts at 0. The
            // gradient therefore scrolls one button width per cycle.
            buyButtonGradientAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
                duration = 5_000L
                repeatCount = ValueAnimator.INFINITE
                repeatMode = ValueAnimator.RESTART
                interpolator = LinearInterpolator()
                addUpdateListener { anim ->
                    val width = btnBuyFullVersion?.width?.toFloat() ?: 0f
                    // Before the first layout pass the width is 0, and the update is skipped. With
                    // a width of 600px and a value of 0.25, the gradient shifts by 150px.
                    if (width > 0f) {
                        val dx = width * (anim.animatedValue as Float)
                        animatedGradient.setTranslateX(dx)
                    }
                }
            }
            buyButtonGradientAnimator?.start()
        } catch (_: Exception) {}
        // The button is appended after the last info row, inside the bordered container.
        infoContainer.addView(btnBuyFullVersion)
    }

    /**
     * Three guards run before any dialog is created: already paid, payment not required, or a
     * PaymentDialog already showing. If no Activity can be found, it also returns silently.
     */
    private fun showPaymentDialog() {
        try {
            val pm = PaymentManager.getInstance(context)
            if (pm.isPaid()) return

            // 若远端/缓存判定不收费，则不显示激活付款对话框
            if (!AppUpdateChecker.isPaymentRequiredCached(context)) return

            // 防重复弹出付款对话框（对话框级别加锁）
            if (PaymentDialog.isReallyShowing()) return
            val activity = getActivity(context) ?: return
            val pd = PaymentDialog(activity)
            // Only a successful result triggers initializeData. That refresh updates the status
            // rows and hides the buy button.
            pd.showFromButton { success ->
                if (success) {
                    initializeData()
                }
            }
        } catch (_: Exception) {}
    }

    /**
     * This walks the chain of ContextWrapper base contexts until it reaches an Activity. It
     * returns null for contexts that are neither an Activity nor a wrapper around one.
     */
    private fun getActivity(ctx: Context): Activity? {
        var result: Activity? = null
        if (ctx is Activity) {
            result = ctx
        } else if (ctx is ContextWrapper) {
            result = getActivity(ctx.baseContext)
        }
        return result
    }
    
    /**
     * 复制设备ID到剪贴板
     */
    private fun copyDeviceId() {
        try {
            // The device id is fetched again rather than read from the view. If that fetch fails,
            // the code copies the row's displayed text, which includes the localized prefix.
            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val deviceId = try {
                val deviceInfoManager = DeviceInfoManager(context)
                deviceInfoManager.getDeviceId()
            } catch (e: Exception) {
                tvDeviceId.text.toString()
            }
            
            // The clip label is a localized name for the data, while the clip content is the raw
            // id.
            val clip = ClipData.newPlainText(localizeText("设备号"), deviceId)
            clipboard.setPrimaryClip(clip)
            
            Toast.makeText(context, localizeText("本机设备号已复制到剪贴板"), Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            // 复制失败时不显示提示
        }
    }
    
    /**
     * The animator is cancelled before super.dismiss() so that it does not keep updating a
     * detached button.
     */
    override fun dismiss() {
        try {
            buyButtonGradientAnimator?.cancel()
            buyButtonGradientAnimator = null
        } catch (_: Exception) {}
        super.dismiss()
    }
}

/**
 * 创建设备ID高亮显示的SpannableString
 */
private fun createGoldenDeviceIdText(prefix: String, deviceId: String): SpannableString {
    // The device id gets a pink foreground colour and italic style, covering only the id and not
    // the prefix. The offset comes from indexOf on the combined text. The caller only passes a
    // non-empty id, so a match exists unless the prefix already contains it.
    val fullText = prefix + deviceId
    val spannable = SpannableString(fullText)
    
    // 找到设备ID在完整文本中的起始位置
    val deviceIdStart = fullText.indexOf(deviceId)
    // The colour span and the italic span share the same start and end. For example, a 6-character
    // prefix and a 12-character id give the range 6 to 18.
    if (deviceIdStart >= 0) {
        // 设置设备ID的颜色
        val goldenColor = Color.parseColor("#F44482")
        val goldenColorSpan = ForegroundColorSpan(goldenColor)
        spannable.setSpan(
            goldenColorSpan,
            deviceIdStart,
            deviceIdStart + deviceId.length,
            android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        
        // 设置设备ID的斜体（仅对设备ID部分）
        val italicSpan = StyleSpan(Typeface.ITALIC)
        spannable.setSpan(
            italicSpan,
            deviceIdStart,
            deviceIdStart + deviceId.length,
            android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
    }
    
    return spannable
}
