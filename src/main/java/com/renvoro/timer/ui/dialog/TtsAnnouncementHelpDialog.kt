/*
 * Builds a help dialog for custom time announcements entirely in code, without an XML layout.
 * onCreate assembles a header, a scroll area capped at 300dp holding four bordered sections, and a
 * close button, then sizes the window. Each user-visible string passes through
 * ChineseScriptUtil.convertText via the cs lambda before display. show and dismiss bracket the
 * dialog's lifetime by setting PaymentManager's payment-process flag to true and then back to
 * false.
 */
package com.renvoro.timer.ui.dialog

import android.app.Dialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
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

class TtsAnnouncementHelpDialog(
    context: Context
) : Dialog(context, R.style.DialogTheme) {

    /**
     * Obtained once per dialog instance; show sets its flag and dismiss clears it, so the two must
     * stay paired.
     */
    private val paymentManager: PaymentManager = PaymentManager.getInstance(context)

    /**
     * Section titles go through this inside createSection, but section bodies are converted by the
     * caller, so neither is converted twice.
     */
    private val cs: (String) -> String = { text ->
        ChineseScriptUtil.convertText(context, text)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Clears the window background so that only the container's drawable shows behind the
        // content.
        window?.setBackgroundDrawableResource(android.R.color.transparent)

        // The value is truncated to whole pixels; for example, at density 2.75, 24dp becomes 66px.
        val padding = (24 * context.resources.displayMetrics.density).toInt()

        val container = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
            background = ContextCompat.getDrawable(context, R.drawable.payment_dialog_background)
        }

        // 标题行：图标 + 标题
        val headerRow = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            gravity = android.view.Gravity.CENTER_VERTICAL
        }

        val titleIcon = ImageView(context).apply {
            val size = (24 * context.resources.displayMetrics.density).toInt()
            layoutParams = LinearLayout.LayoutParams(size, size).apply {
                marginEnd = (8 * context.resources.displayMetrics.density).toInt()
            }
            setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_tts_announce))
            imageTintList = ColorStateList.valueOf(Color.parseColor("#000000"))
            scaleType = ImageView.ScaleType.CENTER_INSIDE
        }

        val titleView = TextView(context).apply {
            text = cs("自定义播报说明")
            setTextColor(Color.parseColor("#000000"))
            textSize = 20f
            // This 8dp left padding adds to the icon's 8dp end margin, leaving a 16dp gap between
            // the icon and the title.
            setPadding(getDp(8), 0, 0, 0)
        }

        headerRow.addView(titleIcon)
        headerRow.addView(titleView)
        container.addView(headerRow)

        // 内容区域最高 300dp，超出部分滚动
        val scrollView = object : ScrollView(context) {
            // Replaces the parent's height spec with AT_MOST 300dp, so the height wraps short
            // content and stops at the cap for long content. At density 2.0 the limit is 600px,
            // and anything taller scrolls.
            override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
                val maxHeight = (300 * context.resources.displayMetrics.density).toInt()
                val newHeightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST)
                super.onMeasure(widthMeasureSpec, newHeightMeasureSpec)
            }
        }.apply {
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
        }

        // The title is passed raw because createSection converts it, while the body is converted
        // here because createSection displays it unchanged.
        contentContainer.addView(
            createSection(
                context,
                "💬 文案播报",
                cs("添加自定义文案作为播报内容，列表中以 💬 标识。播报效果受设备自带 TTS 功能影响，部分设备可能无法正常播报或声音效果不佳，请以当前设备硬件为准。另外，文案播报所采用的语音不受报时语音卡片中的少年音/青年音控制，请知悉。")
            )
        )
        contentContainer.addView(
            createSection(
                context,
                "🎤 录音播报",
                cs("长按麦克风按钮录制语音（最短 1 秒，松开自动保存），列表中以 🎤 标识。录制时麦克风红黑闪烁、右侧实时显示「录制中 N\"」。录音在播放时已增强音量，点击绿色气泡即可试听。")
            )
        )
        contentContainer.addView(
            createSection(
                context,
                "🔁 循环次数",
                cs("添加时可设置「循环 N 次」，到点后先播报第 1 次，之后每隔约 2 秒再播报一次，共播报 N 次（默认 1 次，即只播报一次）。")
            )
        )
        contentContainer.addView(
            createSection(
                context,
                "🔊 试听与重复限制",
                cs("试听仅用于快速预览，无论设置循环几次都只播报一次；录音通过点击绿色气泡试听。同一时刻点已存在播报项时无法重复添加，请先删除原有项或更换时刻。")
            )
        )

        scrollView.addView(contentContainer)
        container.addView(scrollView)

        val btnClose = MaterialButton(context).apply {
            text = cs("知道了")
            setTextColor(Color.WHITE)
            setBackgroundColor(Color.parseColor("#3F51B5"))
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = getDp(20)
            }
            setPadding(0, getDp(12), 0, getDp(12))
            // Routes through the overridden dismiss, so the payment flag is cleared as well. A
            // back-press or cancel also ends in dismiss().
            setOnClickListener { dismiss() }
        }
        container.addView(btnClose)

        setContentView(container)

        // copyFrom keeps the existing window attributes and only width, height and gravity are
        // replaced. The width is the screen width minus 30dp; for example, 1080px at density 3.0
        // gives 1080 − 90 = 990px.
        val layoutParams = WindowManager.LayoutParams().apply {
            copyFrom(window?.attributes)
            width = (context.resources.displayMetrics.widthPixels - 30 * context.resources.displayMetrics.density).toInt()
            height = WindowManager.LayoutParams.WRAP_CONTENT
            gravity = Gravity.CENTER
        }
        window?.attributes = layoutParams
    }

    /**
     * Returns a vertical card with an orange 1.5dp border, 10dp corners, a light fill, and a 12dp
     * top margin that separates it from the card above. It contains a bold 15sp title converted by
     * cs and a 12.5sp body shown as given.
     */
    private fun createSection(context: Context, title: String, content: CharSequence): LinearLayout {
        val section = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL

            val drawable = android.graphics.drawable.GradientDrawable().apply {
                shape = android.graphics.drawable.GradientDrawable.RECTANGLE
                // The stroke is truncated by toInt, so at density 1.0 the 1.5dp stroke becomes
                // 1px.
                setStroke((1.5 * context.resources.displayMetrics.density).toInt(), Color.parseColor("#f2720e"))
                cornerRadius = getDp(10).toFloat()
                setColor(Color.parseColor("#FFF9F5"))
            }
            background = drawable
            setPadding(getDp(16), getDp(14), getDp(16), getDp(14))
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = getDp(12)
            }
        }

        TextView(context).apply {
            text = cs(title)
            setTextColor(Color.parseColor("#333333"))
            textSize = 15f
            setTypeface(null, android.graphics.Typeface.BOLD)
            setPadding(0, 0, 0, getDp(6))
            section.addView(this)
        }

        TextView(context).apply {
            text = content
            textSize = 12.5f
            setTextColor(Color.parseColor("#666666"))
            // Adds 2dp of extra spacing on top of a 1.1× line-height multiplier.
            setLineSpacing(getDp(2).toFloat(), 1.1f)
            section.addView(this)
        }

        return section
    }

    override fun show() {
        // The flag is set before super.show(), so it is already true when the window appears.
        paymentManager.setPaymentProcessActive(true)
        super.show()
        try {
            // This runs after super.show() because the first show triggers onCreate, and only then
            // does the decor view hold the built text views.
            ChineseScriptUtil.applySavedStyleToVisibleText(window?.decorView, context)
        } catch (e: Exception) {
        }
    }

    override fun dismiss() {
        // Clears the flag set in show before the window is removed.
        paymentManager.setPaymentProcessActive(false)
        super.dismiss()
    }

    /**
     * Converts dp to pixels by truncation, so getDp(10) at density 1.5 gives 15px, and getDp(1) at
     * density 0.75 gives 0.
     */
    private fun getDp(dp: Int): Int {
        return (dp * context.resources.displayMetrics.density).toInt()
    }
}
