/*
 * Builds, entirely in code, a help dialog that explains several voice-announcement settings, one
 * bordered card per setting, each with an icon, a bold title and grey body text whose chosen
 * keywords are tinted purple. onCreate stacks a header row, a scroll area capped at 300dp that
 * holds the cards made by createSectionWithIcon, and a full-width close button, then sizes the
 * window to the screen width minus 30dp and centres it. show and dismiss bracket the dialog's
 * visible life by setting PaymentManager's payment-process flag to true and then false. Every dp
 * size is turned into pixels through the display density and truncated toward zero.
 */
package com.renvoro.timer.ui.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.Spannable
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
 * Dialog styled by R.style.DialogTheme; the whole view tree is created in onCreate, so no layout
 * resource is involved.
 */
class VoiceSettingsHelpDialog(context: Context) : Dialog(context, R.style.DialogTheme) {

    /**
     * Obtained once per dialog instance; only show and dismiss use it, to raise and clear the
     * payment-process flag.
     */
    private val paymentManager: PaymentManager = PaymentManager.getInstance(context)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Makes the window itself transparent, so the only visible backdrop is the container's
        // payment_dialog_background drawable and not the theme's window background.
        window?.setBackgroundDrawableResource(android.R.color.transparent)

        // 24dp converted to pixels; at density 2.75 this is 66px of padding on all four sides of
        // the container.
        val padding = (24 * context.resources.displayMetrics.density).toInt()

        val container = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
            background = ContextCompat.getDrawable(context, R.drawable.payment_dialog_background)
        }

        val headerRow = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            setPadding(0, 0, 0, 0)
            gravity = Gravity.CENTER_VERTICAL
        }

        val iv = ImageView(context).apply {
            val iconSize = (24 * resources.displayMetrics.density).toInt()
            layoutParams = LinearLayout.LayoutParams(iconSize, iconSize)
            setImageResource(R.drawable.ic_definition)
            // The colour filter tints the header icon black whatever colours the drawable itself
            // uses.
            setColorFilter(Color.parseColor("#000000"))
        }

        val tvTitle = TextView(context).apply {
            text = "设置项说明"
            setTextColor(Color.parseColor("#000000"))
            textSize = 20f
            // Left padding of 8dp leaves a gap between the header icon and the title text.
            setPadding(getDp(8), 0, 0, 0)
        }

        headerRow.addView(iv)
        headerRow.addView(tvTitle)
        container.addView(headerRow)

        // Scroll area whose height is capped at 300dp
        val scrollView = object : ScrollView(context) {
            // Discards the height spec from the parent and measures with AT_MOST 300dp instead, so
            // short content wraps tightly while longer content scrolls; at density 3 the cap is
            // 900px. The width spec is passed through unchanged.
            override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
                val maxHeight = (300 * context.resources.displayMetrics.density).toInt()
                val newHeightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST)
                super.onMeasure(widthMeasureSpec, newHeightMeasureSpec)
            }
        }.apply {
            // Scrollbars are hidden in both directions, so the only hint of more content is the
            // clipped card at the bottom.
            isVerticalScrollBarEnabled = false
            isHorizontalScrollBarEnabled = false
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                // 20dp gap between the header row and the first card.
                topMargin = getDp(20)
            }
        }

        val contentContainer = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, 0, 0, 0)
        }

        val algorithmContent = "该设置项可供用户根据自身报时需求选择报时调度算法，在报时精度与设备耗电之间自主权衡取舍。\n\n" +
                "「精准报时」：临近报时点时保持设备唤醒，提升报时精度，但耗电会略有增加。部分机型可能出现阻止系统休眠的提示，该提示属于正常可忽略。需注意，极少部分设备即使开启了精准报时模式，可能依然存在报时延迟，这属于系统对后台唤醒的管控所致，无法完全避免。\n\n" +
                "「省电报时」：尽量让系统进入休眠，报时依赖系统闹钟唤醒，更省电，部分机型报时可能会有延迟。\n\n" +
                "建议选择「精准报时」算法。"
        // The builder starts as a copy of algorithmContent and is never edited, so indices found
        // in the plain string are valid span positions in it.
        val algorithmSpannable = SpannableStringBuilder(algorithmContent)
        val keywords = listOf("调度算法", "精准报时", "阻止系统休眠", "正常可忽略", "省电报时", "更省电", "有延迟")
        // Unlike the later sections, this loop tints every occurrence of each keyword: after a
        // match the search resumes at endIndex, so the same text is not matched twice, and the
        // loop stops when indexOf returns -1. A keyword absent from the text gets no span.
        for (keyword in keywords) {
            var startIndex = algorithmContent.indexOf(keyword, 0)
            while (startIndex >= 0) {
                val endIndex = startIndex + keyword.length
                // Each span covers the half-open range [startIndex, endIndex); spans from
                // different keywords may overlap, which is harmless since they all use the same
                // colour.
                algorithmSpannable.setSpan(
                    ForegroundColorSpan(Color.parseColor("#9C27B0")),
                    startIndex,
                    endIndex,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                startIndex = algorithmContent.indexOf(keyword, endIndex)
            }
        }
        // Cards appear in the order they are added to contentContainer, so the order of these
        // addView calls is the on-screen order.
        contentContainer.addView(createSectionWithIcon(context, R.drawable.ic_alarm_algorithm, "报时算法", algorithmSpannable))

        val simpleContent = "该设置项开关打开时，可以不播报\"现在时间是\"的语音，直接播报具体时间。\n\n" +
                "例如：开启后在7:30直接播报\"七点三十分\"，而不是\"现在时间是七点三十分\"，让播报更加简洁。\n\n" +
                "同时简洁播报也会影响电量播报，原本会播报\"剩余电量百分之80\"，开启后将播报\"电量80\"。"
        val simpleSpannable = SpannableStringBuilder(simpleContent)
        val keywords1 = listOf("打开", "现在时间是", "具体时间", "简洁")
        for (keyword in keywords1) {
            // Only the first occurrence of each keyword is tinted here; for a keyword that appears
            // more than once in simpleContent, the later matches keep the default grey.
            val startIndex = simpleContent.indexOf(keyword, 0)
            if (startIndex >= 0) {
                val endIndex = startIndex + keyword.length
                simpleSpannable.setSpan(
                    ForegroundColorSpan(Color.parseColor("#9C27B0")),
                    startIndex,
                    endIndex,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        }
        contentContainer.addView(createSectionWithIcon(context, R.drawable.ic_pref_simple_speech, "简洁播报", simpleSpannable))

        val notificationSoundContent = "该设置项开关打开时，报时会先播放所选报时音效，再播报「现在时间是…」。\n\n" +
                "展开后可选择不同提示音。若开启「仅报时音效」，则只播放所选音效，不再播报时间语音与电量语音，适合只需简短提示的场景。\n\n" +
                "例如：选择长钵声且报时音效时长约 3 秒，整 6 点报时会在 5:59:57 开始播放报时音效，音效结束后播报六点整（未开启「仅报时音效」时）。"
        val notificationSoundSpannable = SpannableStringBuilder(notificationSoundContent)
        // One keyword here is contained in another; both searches start at 0, so each tints its
        // own first match, and where the ranges overlap the spans simply stack in one colour.
        val keywords6 = listOf("打开", "报时音效", "仅报时音效", "现在时间是", "5:59:57")
        for (keyword in keywords6) {
            val startIndex = notificationSoundContent.indexOf(keyword, 0)
            if (startIndex >= 0) {
                // The end index is computed inline, giving the same [start, start + length) range
                // as the other sections.
                notificationSoundSpannable.setSpan(
                    ForegroundColorSpan(Color.parseColor("#9C27B0")),
                    startIndex,
                    startIndex + keyword.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        }
        contentContainer.addView(createSectionWithIcon(context, R.drawable.ic_pref_alarm_sound, "报时音效", notificationSoundSpannable))

        val zhengdianContent = "该设置项开关打开时，例如在8点，则会播报\"八点整\"。\n\n" +
                "关闭开关则播报\"八点\"，让整点时刻的播报更加明确。"
        val zhengdianSpannable = SpannableStringBuilder(zhengdianContent)
        // Same first-match-only tinting as the sections above it.
        val keywords2 = listOf("打开", "八点整", "整点时刻")
        for (keyword in keywords2) {
            val startIndex = zhengdianContent.indexOf(keyword, 0)
            if (startIndex >= 0) {
                val endIndex = startIndex + keyword.length
                zhengdianSpannable.setSpan(
                    ForegroundColorSpan(Color.parseColor("#9C27B0")),
                    startIndex,
                    endIndex,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        }
        // Section four in the list, after the algorithm, simple-speech and alarm-sound cards.
        contentContainer.addView(createSectionWithIcon(context, R.drawable.ic_full_hour_zheng_new, "整点播整", zhengdianSpannable))

        val noiseContent = "该设置项开关打开时，可在报时时自动压低其它媒体音量。待报时完毕后音量会自动恢复，确保报时内容清晰可听。\n\n" +
                "佩戴有线耳机或连接蓝牙音频时，不执行降噪处理，报时按系统媒体音量从耳机输出；拔出后恢复外放时的降噪逻辑。\n\n" +
                "注意：外放且开启降噪时，报时音量大小调节不受系统音量控制，请按需启用该设置项。"
        val noiseSpannable = SpannableStringBuilder(noiseContent)
        // Keywords not present in noiseContent would be skipped by the startIndex >= 0 check
        // rather than throwing.
        val keywords3 = listOf("打开", "压低", "自动恢复", "按需启用")
        for (keyword in keywords3) {
            val startIndex = noiseContent.indexOf(keyword, 0)
            if (startIndex >= 0) {
                val endIndex = startIndex + keyword.length
                noiseSpannable.setSpan(
                    ForegroundColorSpan(Color.parseColor("#9C27B0")),
                    startIndex,
                    endIndex,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        }
        contentContainer.addView(createSectionWithIcon(context, R.drawable.ic_smart_denoise_new, "报时降噪", noiseSpannable))

        val voiceSpeedContent = "该设置项用于调整语音报时各段落之间的停顿时长，从而控制播报语速。段间停顿越短，语速越快；段间停顿越长，语速越慢。\n\n" +
                "可根据语音报时实际情况调整播报语速，默认值为80毫秒，取值范围为20至200毫秒。"
        val voiceSpeedSpannable = SpannableStringBuilder(voiceSpeedContent)
        // First-match-only again; each keyword is tinted at most once in this card.
        val keywords4 = listOf("段间停顿", "播报语速", "80毫秒", "20至200毫秒")
        for (keyword in keywords4) {
            val startIndex = voiceSpeedContent.indexOf(keyword, 0)
            if (startIndex >= 0) {
                val endIndex = startIndex + keyword.length
                voiceSpeedSpannable.setSpan(
                    ForegroundColorSpan(Color.parseColor("#9C27B0")),
                    startIndex,
                    endIndex,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        }
        contentContainer.addView(createSectionWithIcon(context, R.drawable.ic_voice_speed, "报时语速", voiceSpeedSpannable))

        val customContent = "该设置项是对\"报时类型\"项的增强，支持非整点、非半点、非刻点的时刻点的报时。\n\n" +
                "还可以定制需要关注的电量进行语音播报提醒，满足个性化需求。"
        val customSpannable = SpannableStringBuilder(customContent)
        // First-match-only tinting.
        val keywords5 = listOf("报时类型", "非整点", "非半点", "非刻点", "电量")
        for (keyword in keywords5) {
            val startIndex = customContent.indexOf(keyword, 0)
            if (startIndex >= 0) {
                val endIndex = startIndex + keyword.length
                customSpannable.setSpan(
                    ForegroundColorSpan(Color.parseColor("#9C27B0")),
                    startIndex,
                    endIndex,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        }
        contentContainer.addView(createSectionWithIcon(context, R.drawable.ic_personalized_reminder, "定制提醒", customSpannable))

        val componentContent = "该设置项是用来控制哪些组件需要隐藏或显示。\n\n" +
                "可以根据个人喜好调整界面布局，隐藏不常用的功能组件。"
        val componentSpannable = SpannableStringBuilder(componentContent)
        // The last card in the list; its 14dp bottom margin is the final space above the scroll
        // area's end.
        val keywords7 = listOf("隐藏", "显示", "界面布局")
        for (keyword in keywords7) {
            val startIndex = componentContent.indexOf(keyword, 0)
            if (startIndex >= 0) {
                val endIndex = startIndex + keyword.length
                componentSpannable.setSpan(
                    ForegroundColorSpan(Color.parseColor("#9C27B0")),
                    startIndex,
                    endIndex,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        }
        contentContainer.addView(createSectionWithIcon(context, R.drawable.ic_component_management, "组件管理", componentSpannable))

        // A ScrollView accepts a single direct child, which is why all cards go into
        // contentContainer and only that layout is added here.
        scrollView.addView(contentContainer)
        container.addView(scrollView)

        // Close button below the scroll area; its click calls the overridden dismiss, so the
        // payment-process flag is cleared on this path too.
        val btnClose = MaterialButton(context).apply {
            text = "知道了"
            setTextColor(Color.WHITE)
            setBackgroundColor(Color.parseColor("#3F51B5"))
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = getDp(20)
            }
            // Only vertical padding is set (12dp each), so the label stays horizontally centred in
            // the full-width button.
            setPadding(0, getDp(12), 0, getDp(12))
            setOnClickListener { dismiss() }
        }
        container.addView(btnClose)

        // The content view is set before the window attributes below are changed, so the resized
        // window lays out this tree.
        setContentView(container)

        // Copies the current window attributes first, so only width, height and gravity differ
        // from what the theme set.
        val lp = WindowManager.LayoutParams()
        lp.copyFrom(window?.attributes)
        // Screen width minus 30dp; for a 1080px-wide screen at density 3 this gives 1080 - 90 =
        // 990px.
        lp.width = (context.resources.displayMetrics.widthPixels - 30 * context.resources.displayMetrics.density).toInt()
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        lp.gravity = Gravity.CENTER
        window?.attributes = lp
    }

    /**
     * Returns one self-contained card: a vertical LinearLayout with its own rounded, bordered
     * background, a title row of icon and bold text, then the body text. It carries its own
     * LayoutParams with a 14dp bottom margin, so the caller only needs to add it to a vertical
     * LinearLayout. A new GradientDrawable is built for each card, so cards share no drawable
     * state.
     */
    private fun createSectionWithIcon(context: Context, iconRes: Int, title: String, content: CharSequence): LinearLayout {
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                // Stroke width is 1.5dp truncated to whole pixels; at density 1 it becomes 1px, at
                // density 2.75 it becomes 4px.
                setStroke((1.5 * context.resources.displayMetrics.density).toInt(), Color.parseColor("#f2720e"))
                cornerRadius = getDp(10).toFloat()
                setColor(Color.parseColor("#FFF9F5"))
            }
            setPadding(getDp(16), getDp(14), getDp(16), getDp(14))
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                bottomMargin = getDp(14)
            }

            val titleContainer = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
            }

            // Section icon is 20dp square with an 8dp end margin before the title, and is tinted
            // the same dark grey as the title text.
            titleContainer.addView(ImageView(context).apply {
                setImageResource(iconRes)
                val iconSize = (20 * resources.displayMetrics.density).toInt()
                layoutParams = LinearLayout.LayoutParams(iconSize, iconSize).apply {
                    marginEnd = getDp(8)
                }
                setColorFilter(Color.parseColor("#333333"))
            })

            titleContainer.addView(TextView(context).apply {
                text = title
                setTextColor(Color.parseColor("#333333"))
                textSize = 15f
                // Passing null keeps the TextView's current font family and only switches it to
                // bold.
                setTypeface(null, android.graphics.Typeface.BOLD)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
            })
            addView(titleContainer)

            // Body text of the card; it accepts any CharSequence, so the spans built in onCreate
            // are kept.
            addView(TextView(context).apply {
                text = content
                textSize = 12.5f
                setTextColor(Color.parseColor("#666666"))
                setLineSpacing(getDp(2).toFloat(), 1.1f)
                // LinkMovementMethod lets clickable spans in the body respond to taps; the
                // transparent highlight colour hides the selection tint that would otherwise flash
                // on tap.
                movementMethod = LinkMovementMethod.getInstance()
                highlightColor = Color.TRANSPARENT
                // 6dp top padding separates the body from the title row.
                setPadding(0, getDp(6), 0, 0)
            })
        }
    }

    /**
     * Builds the same card as createSectionWithIcon but without an icon: the bold title sits
     * directly in the card with 6dp bottom padding in place of the body's top padding.
     */
    private fun createSection(context: Context, title: String, content: CharSequence): LinearLayout {
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                setStroke((1.5 * context.resources.displayMetrics.density).toInt(), Color.parseColor("#f2720e"))
                cornerRadius = getDp(10).toFloat()
                setColor(Color.parseColor("#FFF9F5"))
            }
            setPadding(getDp(16), getDp(14), getDp(16), getDp(14))
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                bottomMargin = getDp(14)
            }

            addView(TextView(context).apply {
                text = title
                setTextColor(Color.parseColor("#333333"))
                textSize = 15f
                setTypeface(null, android.graphics.Typeface.BOLD)
                setPadding(0, 0, 0, getDp(6))
            })

            addView(TextView(context).apply {
                text = content
                textSize = 12.5f
                setTextColor(Color.parseColor("#666666"))
                setLineSpacing(getDp(2).toFloat(), 1.1f)
                movementMethod = LinkMovementMethod.getInstance()
                highlightColor = Color.TRANSPARENT
            })
        }
    }

    /**
     * Raises the payment-process flag before showing the dialog. ChineseScriptUtil runs only after
     * super.show(), when the decor view and its text views exist, and any exception it throws is
     * ignored so the dialog stays on screen.
     */
    override fun show() {
        paymentManager.setPaymentProcessActive(true)
        super.show()
        try {
            ChineseScriptUtil.applySavedStyleToVisibleText(window?.decorView, context)
        } catch (e: Exception) {
        }
    }

    /**
     * Clears the payment-process flag before the dialog closes; the close button reaches this
     * method, and so does cancel, since Dialog.cancel() calls dismiss().
     */
    override fun dismiss() {
        paymentManager.setPaymentProcessActive(false)
        super.dismiss()
    }

    /**
     * Converts dp to pixels with the current display density, truncating toward zero; 14dp at
     * density 2.625 is 36.75, which becomes 36px.
     */
    private fun getDp(dp: Int): Int {
        return (dp * context.resources.displayMetrics.density).toInt()
    }
}
