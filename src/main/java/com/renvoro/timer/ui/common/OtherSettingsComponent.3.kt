package com.renvoro.timer.ui.common

import android.content.ClipboardManager
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.view.ContextThemeWrapper
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.google.android.material.button.MaterialButton
import com.renvoro.timer.util.ChineseScriptUtil
import com.renvoro.timer.utils.LogUtils

/**
 * 其他设置和信息组件
 * 
 * 管理其他设置和信息的UI和逻辑，包括：
 * - 完整版激活按钮
 * - 设备号、订单号的显示、隐藏与复制
 */
class OtherSettingsComponent @JvmOverloads constructor(
    context: Context,
    attrs: android.util.AttributeSet? = null
) : ConstraintLayout(context, attrs) {
    
    // 其他设置相关UI
    private lateinit var buttonWidgetSettings: MaterialButton
    private var widgetSettingsClickListener: (() -> Unit)? = null
    
    // 完整版激活按钮
    private lateinit var btnBuyFullVersion: MaterialButton
    private var buyFullVersionClickListener: (() -> Unit)? = null
    private var buyButtonGradientAnimator: android.animation.ValueAnimator? = null
    
    // 信息展示区控件
    private lateinit var appInfoContainer: android.widget.LinearLayout
    private lateinit var tvOrderNo: android.widget.TextView
    private lateinit var tvDeviceId: android.widget.TextView
    private lateinit var btnToggleOrderNo: android.widget.ImageView
    private lateinit var btnToggleDeviceId: android.widget.ImageView
    private lateinit var tvFirstInstallTime: android.widget.TextView
    
    // 原始数据与可见性状态（默认隐藏设备号和订单号）
    private var rawDeviceId: String = ""
    private var rawOrderId: String = ""
    private var deviceMasked: Boolean = true
    private var orderMasked: Boolean = true

    private fun createBuyFullVersionButton() {
        // 尝试复用外部已有资源风格，这里直接生成一个 MaterialButton 并复用渐变动画
        val density = resources.displayMetrics.density
        val wrapper = ContextThemeWrapper(context, com.renvoro.timer.R.style.ThemeOverlay_RenvoRoTimer_AppInfoCtaMaterialButton)
        btnBuyFullVersion = MaterialButton(wrapper).apply {
            id = View.generateViewId()
            text = "激活软件"
            isAllCaps = false
            setTextColor(ContextCompat.getColor(context, android.R.color.black))
            setBackgroundResource(com.renvoro.timer.R.drawable.button_primary_background)
            cornerRadius = (16 * density).toInt()
            iconResource = com.renvoro.timer.R.drawable.ic_shopping_cart
            iconTint = ColorStateList.valueOf(Color.BLACK)
            iconSize = (20 * density).toInt()
            iconPadding = (10 * density).toInt()
            iconGravity = MaterialButton.ICON_GRAVITY_TEXT_START
            
            // 设置布局参数
            val marginVertical = resources.getDimensionPixelSize(com.renvoro.timer.R.dimen.app_info_cta_button_margin_vertical)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(0, marginVertical, 0, marginVertical)
            }
            
            // 设置内边距
            val paddingH = resources.getDimensionPixelSize(com.renvoro.timer.R.dimen.app_info_cta_button_padding_horizontal)
            val paddingV = resources.getDimensionPixelSize(com.renvoro.timer.R.dimen.app_info_cta_button_padding_vertical)
            setPadding(paddingH, paddingV, paddingH, paddingV)
            
            visibility = View.GONE
        }

        // 将按钮放置在 tvFirstInstallTime 下方
        val index = appInfoContainer.indexOfChild(tvFirstInstallTime)
        // Puts the button right after tvFirstInstallTime. If that view is not a child of the
        // container, the button is appended at the end.
        val insertAt = if (index >= 0) index + 1 else appInfoContainer.childCount
        appInfoContainer.addView(btnBuyFullVersion, insertAt)

        try {
            val animated = AnimatedHorizontalGradientDrawable.forAppInfoCtaGradient(resources)
            btnBuyFullVersion.apply {
                try {
                    // Clears the Material tint so it does not color over the animated gradient. A
                    // failure here is ignored, and the gradient is still applied.
                    backgroundTintList = null
                    backgroundTintMode = null
                } catch (_: Exception) { }
                // Replaces the background resource set when the button was built. If creating the
                // gradient throws, that resource stays and no animation starts.
                background = animated
            }

            // Cancels any earlier animator first, so calling this again never leaves an extra
            // infinite animator running.
            buyButtonGradientAnimator?.cancel()
            buyButtonGradientAnimator = android.animation.ValueAnimator.ofFloat(0f, 1f).apply {
                duration = 5000L
                repeatCount = android.animation.ValueAnimator.INFINITE
                repeatMode = android.animation.ValueAnimator.RESTART
                interpolator = LinearInterpolator()
                addUpdateListener { anim ->
                    val width = btnBuyFullVersion.width.toFloat()
                    // Width is 0 before layout, so frames are skipped until the button is
                    // measured.
                    if (width > 0f) {
                        val value = anim.animatedValue as Float
                        // The shift runs from 0 to the full width every 5 seconds. For example,
                        // width 300 at value 0.5 gives 150 px.
                        val dx = width * value
                        animated.setTranslateX(dx)
                    }
                }
            }
            buyButtonGradientAnimator?.start()
        } catch (_: Exception) { }
    }

    /** 供外部更新订单号显示，兼容占位文案 */
    fun updateOrderNoDisplay(rawOrder: String) {
        val cleaned = rawOrder.trim()
        // These placeholder texts, and blank input, count as having no order number.
        val placeholder = cleaned == "无" || cleaned == "加载中..." || cleaned == "加载失败" || cleaned == "未知" || cleaned.isEmpty()
        if (placeholder) {
            // Clearing the raw value makes toggle and copy do nothing for a placeholder.
            rawOrderId = ""
            // Resets masking so the next real order number starts hidden.
            orderMasked = true
            btnToggleOrderNo.visibility = View.GONE
            ChineseScriptUtil.setStyledText(tvOrderNo, context, "订单号: $cleaned")
        } else {
            rawOrderId = cleaned
            // A real value keeps the current masked state rather than resetting it.
            renderOrderNo()
        }
    }

    private fun renderDeviceId() {
        val hasRaw = rawDeviceId.isNotBlank()
        if (hasRaw) {
            tvDeviceId.text = if (deviceMasked) maskCore(rawDeviceId) else rawDeviceId
            btnToggleDeviceId.visibility = View.VISIBLE
            // The open-eye icon is shown while the value is masked.
            val iconRes = if (deviceMasked) com.renvoro.timer.R.drawable.ic_eye_open else com.renvoro.timer.R.drawable.ic_eye_closed
            btnToggleDeviceId.setImageResource(iconRes)
        } else {
            btnToggleDeviceId.visibility = View.GONE
        }
    }

    private fun renderOrderNo() {
        val hasRaw = rawOrderId.isNotBlank()
        if (hasRaw) {
            val content = if (orderMasked) maskCore(rawOrderId) else rawOrderId
            ChineseScriptUtil.setStyledText(tvOrderNo, context, "订单号: $content")
            btnToggleOrderNo.visibility = View.VISIBLE
            val iconRes = if (orderMasked) com.renvoro.timer.R.drawable.ic_eye_open else com.renvoro.timer.R.drawable.ic_eye_closed
            btnToggleOrderNo.setImageResource(iconRes)
        } else {
            // 无订单号可切换
            btnToggleOrderNo.visibility = View.GONE
            // A blank order number always shows the loading text, whatever the input was.
            ChineseScriptUtil.setStyledText(tvOrderNo, context, "订单号: 加载中...")
        }
    }

    private fun toggleDeviceIdVisibility() {
        // 无设备号可切换
        if (rawDeviceId.isBlank()) return
        deviceMasked = !deviceMasked
        renderDeviceId()
    }

    private fun toggleOrderNoVisibility() {
        // 无订单号可切换
        if (rawOrderId.isBlank()) return
        orderMasked = !orderMasked
        renderOrderNo()
    }

    private fun copyDeviceIdToClipboard() {
        try {
            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // If no raw device ID is stored, the displayed text is copied instead.
            val toCopy = if (rawDeviceId.isNotBlank()) rawDeviceId else tvDeviceId.text.toString().trim()
            val clip = android.content.ClipData.newPlainText(cs("本机设备号"), toCopy)
            clipboard.setPrimaryClip(clip)
            Toast.makeText(context, cs("本机设备号已复制到剪贴板"), Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            LogUtils.e("OtherSettingsComponent", "复制设备号失败", e)
            Toast.makeText(context, cs("复制失败，请重试"), Toast.LENGTH_SHORT).show()
        }
    }

    private fun copyOrderNoToClipboard() {
        try {
            // 兼容占位文案，直接读取原始值，不从UI文本解析
            val raw = rawOrderId
            // A blank order number shows a toast and leaves the clipboard unchanged.
            if (raw.isBlank()) {
                Toast.makeText(context, cs("暂无可用订单号"), Toast.LENGTH_SHORT).show()
                return
            }
            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = android.content.ClipData.newPlainText(cs("订单号"), raw)
            clipboard.setPrimaryClip(clip)
            Toast.makeText(context, cs("订单号已复制到剪贴板"), Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            LogUtils.e("OtherSettingsComponent", "复制订单号失败", e)
            Toast.makeText(context, cs("复制失败，请重试"), Toast.LENGTH_SHORT).show()
        }
    }

    companion object {
        /**
         * 将形如 XXXX-中间-YYYY 的字符串中间部分替换为六个*号
         * - 若未找到两个'-'或格式异常，则返回原字符串
         */
        private fun maskCore(text: String): String {
            // A blank value is returned as is, so blank text never gets asterisks.
            if (text.isBlank()) return text
            val firstDash = text.indexOf('-')
            val lastDash = text.lastIndexOf('-')
            // With fewer than two dashes the text is returned unmasked. For example, "ABCD-1234"
            // comes back whole.
            if (firstDash < 0 || lastDash <= firstDash) return text
            val left = text.substring(0, firstDash + 1) // 含第一个'-'
            val right = text.substring(lastDash) // 含最后一个'-'
            // Everything between the first and last dash becomes exactly six asterisks, whatever
            // its length. For example, "ABCD-12-3456-WXYZ" becomes "ABCD-******-WXYZ".
            return left + "******" + right
        }
    }
}
