/*
 * Builds the alarm-log help dialog entirely in code, with no layout XML. onCreate stacks an
 * icon-and-title header, a scroll view capped at 300dp, and a full-width close button in a padded
 * vertical container. The scroll view holds four bordered sections produced by createSection:
 * accuracy tiers, trigger modes, error causes and a note on the fallback path. Two of the section
 * bodies colour a trailing paragraph purple through spans. show and dismiss bracket the dialog's
 * visible life by setting and clearing a flag on the shared PaymentManager.
 */
package com.renvoro.timer.ui.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.google.android.material.button.MaterialButton
import com.renvoro.timer.R
import com.renvoro.timer.util.ChineseScriptUtil
import com.renvoro.timer.utils.PaymentManager

/**
 * 日志说明对话框
 */
class AlarmLogHelpDialog(context: Context) : Dialog(context, R.style.DialogTheme) {
    
    /**
     * The singleton is fetched once at construction so that show and dismiss toggle the flag on
     * the same instance.
     */
    private val paymentManager = PaymentManager.getInstance(context)
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 设置窗口背景为透明
        window?.setBackgroundDrawableResource(android.R.color.transparent)
        
        // 主容器
        val density = context.resources.displayMetrics.density
        // The value is in pixels. For example, at density 2.75 this is (24 × 2.75).toInt() = 66px
        // on each side.
        val padding = (24 * density).toInt()
        val container = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
            background = ContextCompat.getDrawable(context, R.drawable.payment_dialog_background)
        }
        
        // 标题栏（包含图标和标题）
        val headerLayout = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            setPadding(0, 0, 0, 0)
            gravity = Gravity.CENTER_VERTICAL
        }
        
        // 字典图标
        val dictionaryIcon = ImageView(context).apply {
            // The icon size is recomputed from density here, giving the same truncated pixel value
            // that getDp(24) would.
            val iconSize = (24 * context.resources.displayMetrics.density).toInt()
            layoutParams = LinearLayout.LayoutParams(iconSize, iconSize)
            setImageResource(R.drawable.ic_definition)
            // 设置图标颜色为黑色
            setColorFilter(Color.parseColor("#000000"))
        }
        
        // 标题文本
        val title = TextView(context).apply {
            text = "日志说明"
            setTextColor(Color.parseColor("#000000"))
            textSize = 20f
            setPadding(getDp(8), 0, 0, 0)
        }
        
        headerLayout.addView(dictionaryIcon)
        headerLayout.addView(title)
        container.addView(headerLayout)
        
        // 滚动视图（限制高度，防止溢出）
        val scrollView = object : ScrollView(context) {
            // The parent's height spec is discarded and replaced with AT_MOST 300dp, so short
            // content still wraps while long content scrolls. For example, at density 3 the cap is
            // 900px.
            override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
                // 限制最大高度为300dp
                val maxHeight = (300 * context.resources.displayMetrics.density).toInt()
                val limitedHeightSpec = MeasureSpec.makeMeasureSpec(
                    maxHeight,
                    MeasureSpec.AT_MOST
                )
                super.onMeasure(widthMeasureSpec, limitedHeightSpec)
            }
        }.apply {
            // The scroll view itself draws no scroll bars, in either direction.
            isVerticalScrollBarEnabled = false
            isHorizontalScrollBarEnabled = false
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = getDp(20)
            }
        }
        
        val contentContainer = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, 0, 0, 0)
        }
        
        // 报时精度
        val overviewSection = createSection(
            context,
            "⭐ 报时精度",
            """
• 优秀：误差 ≤ 10秒
• 良好：误差 ≤ 60秒
• 一般：误差 ≤ 120秒
• 兜底：误差 > 120秒

报时精度反映了实际报时时间与目标时间的偏差。误差越小，精度越高。
            """.trimIndent()
        )
        contentContainer.addView(overviewSection)
        
        // 报时触发方式
        val basicContent = """
• 精确时间检查触发
  在目标时间点附近由前台服务持续检查并触发，通常精度最高。

• 系统闹钟触发
  通过Android系统 AlarmManager / AlarmClock 在目标时间触发，可靠性高。

上述两种机制协同工作：精确时间检查负责贴近目标时刻触发，系统闹钟作为关键兜底。在复杂后台场景下可兼顾稳定性与精度。

*请务必关闭对本软件的电池优化（加入白名单）。设备重启后，请打开一次应用以恢复完整调度链路。
        """.trimIndent()
        
        // 创建SpannableStringBuilder来设置警告文字的颜色
        val spannableContent = SpannableStringBuilder(basicContent)
        
        // 将警告文字设置为紫色（#9C27B0）
        val warningText = "*请务必关闭对本软件的电池优化（加入白名单）。设备重启后，请打开一次应用以恢复完整调度链路。"
        // The lookup locates the paragraph inside the source string, because span offsets refer to
        // the string's characters. If the literal ever stops matching, indexOf returns -1 and the
        // text is shown uncoloured rather than throwing.
        val warningStart = basicContent.indexOf(warningText)
        if (warningStart >= 0) {
            val warningEnd = warningStart + warningText.length
            // EXCLUSIVE_EXCLUSIVE keeps the colour from spreading to text inserted at either edge.
            // Here the span runs to the last character, because the warning is the final
            // paragraph.
            spannableContent.setSpan(
                ForegroundColorSpan(Color.parseColor("#9C27B0")),
                warningStart,
                warningEnd,
                android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        
        val basicSection = createSection(
            context,
            "⚡ 报时触发方式",
            spannableContent
        )
        contentContainer.addView(basicSection)
        
        // 报时误差说明
        val differenceContent = "手机长时间锁屏或省电策略较严时，系统会限制第三方应用调度频率。导致报时出现一两分钟误差，这属于系统级限制而非软件缺陷所致。\n\n浅夏报时已统一采用「精确时间检查 + 系统闹钟唤醒」协同触发：精确时间检查负责高精度报时，系统闹钟负责在设备深度休眠或后台调度受限时兜底唤醒，二者协同工作，优先保证不漏报，并尽量将报时误差控制在优秀档（≤10秒）附近。\n\n*协同触发模式下，精确时间检查与系统闹钟共同作用，兼顾精度与稳定性；少数情况下日志显示「系统闹钟触发」属于正常容错行为，不代表报时功能异常。"
        
        // 创建SpannableStringBuilder来设置特定段落文字的颜色
        val diffSpannableContent = SpannableStringBuilder(differenceContent)
        
        // 将"*协同触发模式下，精确时间检查与系统闹钟共同作用，兼顾精度与稳定性；少数情况下日志显示「系统闹钟触发」属于正常容错行为，不代表报时功能异常。"设置为紫色（#9C27B0）
        val targetText = "*协同触发模式下，精确时间检查与系统闹钟共同作用，兼顾精度与稳定性；少数情况下日志显示「系统闹钟触发」属于正常容错行为，不代表报时功能异常。"
        // The lookup uses the same guarded indexOf pattern as above: the target is the last
        // paragraph, so endIndex equals the content length.
        val startIndex = differenceContent.indexOf(targetText)
        if (startIndex >= 0) {
            val endIndex = startIndex + targetText.length
            diffSpannableContent.setSpan(
                ForegroundColorSpan(Color.parseColor("#9C27B0")),
                startIndex,
                endIndex,
                android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        
        val differenceSection = createSection(
            context,
            "💡 报时误差说明",
            diffSpannableContent
        )
        contentContainer.addView(differenceSection)

        // This section receives a plain String, which createSection accepts because it takes any
        // CharSequence.
        val performanceModeNoteSection = createSection(
            context,
            "📱 协同触发补充说明",
            "部分情况下，受手机厂商后台管控、省电策略或系统调度能力影响，精确时间检查算法仍可能无法稳定启动；此时由系统闹钟唤醒并触发报时，日志显示「系统闹钟触发」，属于正常容错行为，不代表报时功能异常。"
        )
        contentContainer.addView(performanceModeNoteSection)
        
        // All four sections sit in one vertical container, because a ScrollView may hold only a
        // single direct child.
        scrollView.addView(contentContainer)
        container.addView(scrollView)
        
        // 关闭按钮
        val closeButton = MaterialButton(context).apply {
            text = "知道了"
            setTextColor(Color.WHITE)
            setBackgroundColor(Color.parseColor("#3F51B5"))
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = getDp(20)
            }
            setPadding(0, getDp(12), 0, getDp(12))
            // The click goes through the overridden dismiss, so the payment flag is cleared when
            // the button closes the dialog.
            setOnClickListener {
                dismiss()
            }
        }
        container.addView(closeButton)
        
        setContentView(container)
        
        // 设置对话框大小
        val lp = WindowManager.LayoutParams()
        // The attributes are copied from the window before being edited, so that theme-supplied
        // values other than size and gravity are kept. These attributes are applied after
        // setContentView.
        lp.copyFrom(window?.attributes)
        // The width is the screen width minus 30dp, truncated. For example, 1080px at density 3
        // gives 1080 − 90 = 990px.
        lp.width = (context.resources.displayMetrics.widthPixels - 30 * context.resources.displayMetrics.density).toInt()
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        lp.gravity = Gravity.CENTER
        window?.attributes = lp
    }
    
    /**
     * Wraps a bold title and a body text in a rounded card with an orange 1.5dp border. The card
     * has a 14dp bottom margin that spaces consecutive cards. Spans in the content are kept,
     * because the content is assigned as a CharSequence rather than converted to a String.
     */
    private fun createSection(context: Context, title: String, content: CharSequence): LinearLayout {
        val section = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            
            // 边框效果（使用GradientDrawable）
            val background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                // The stroke is truncated to whole pixels. For example, at density 1 it becomes
                // 1px, and at density 2 it becomes 3px.
                val strokeWidth = (1.5 * context.resources.displayMetrics.density).toInt()
                setStroke(strokeWidth, Color.parseColor("#f2720e"))
                cornerRadius = getDp(10).toFloat()
                setColor(Color.parseColor("#FFF9F5"))
            }
            this.background = background
            setPadding(getDp(16), getDp(14), getDp(16), getDp(14))
            
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                bottomMargin = getDp(14)
            }
        }
        
        val titleView = TextView(context).apply {
            text = title
            setTextColor(Color.parseColor("#333333"))
            textSize = 15f
            setTypeface(null, Typeface.BOLD)
            setPadding(0, 0, 0, getDp(6))
        }
        section.addView(titleView)
        
        val contentView = TextView(context).apply {
            this.text = content
            textSize = 12.5f
            setTextColor(Color.parseColor("#666666"))
            // The line spacing adds 2dp of extra space and then multiplies the line height by 1.1.
            setLineSpacing(getDp(2).toFloat(), 1.1f)
            // 如果content包含Spannable，需要设置movementMethod以支持链接点击
            movementMethod = LinkMovementMethod.getInstance()
            // 如果content是SpannableString，需要设置highlightColor为透明，避免点击时的背景色
            highlightColor = Color.TRANSPARENT
        }
        section.addView(contentView)
        
        return section
    }
    
    /**
     * The flag is raised before super.show(). This is because onCreate, and with it the view tree,
     * is built inside super.show() on first display.
     */
    override fun show() {
        paymentManager.setPaymentProcessActive(true)
        super.show()
        
        // The decor view is restyled only after show, once the text views exist. Any failure in
        // the restyling is ignored, so the dialog still appears.
        try {
            val decor = window?.decorView
            ChineseScriptUtil.applySavedStyleToVisibleText(decor, context)
        } catch (_: Exception) {
        }
    }
    
    /**
     * The flag is cleared before the window is torn down, and this runs on every close path that
     * calls dismiss.
     */
    override fun dismiss() {
        paymentManager.setPaymentProcessActive(false)
        super.dismiss()
    }
    
    /**
     * Converts dp to pixels by truncating rather than rounding. For example, 10dp at density 1.5
     * gives 15, and 3dp at density 1.75 gives 5 (not 5.25).
     */
    private fun getDp(dp: Int): Int {
        return (dp * context.resources.displayMetrics.density).toInt()
    }
}
