/*
 * Builds a sponsor thank-you dialog entirely in code from a caller-supplied list of entries. Each
 * entry shows its device ID and its sponsorship count and total, with dividers between entries and
 * a "本机" badge on the entry whose ID equals localDeviceId. An admin flag, read once at
 * construction, decides three things: whether a summary line and a copy-to-clipboard icon appear,
 * and whether other devices' IDs are shown in full or passed through maskDeviceIdForDisplay. Once
 * the dialog is shown, the header title and icon run an endless colour-gradient animation; onStop
 * tears it down, and the next show starts it again.
 */
package com.renvoro.timer.ui.dialog

import android.animation.ValueAnimator
import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils

import com.google.android.material.button.MaterialButton
import com.renvoro.timer.R
import com.renvoro.timer.util.ChineseScriptUtil
import com.renvoro.timer.utils.AdminRoleManager
import com.renvoro.timer.utils.LogUtils
import com.renvoro.timer.utils.SponsorApi

/**
 * 赞助致谢名单对话框（条目由调用方传入）
 */
class SponsorThanksListDialog(
    context: Context,
    private val entries: List<SponsorApi.SponsorThanksEntry>,
    private val localDeviceId: String
) : Dialog(context, R.style.DialogTheme) {

    /**
     * Pink marks counts in the summary and entry rows and also colours the local-device badge;
     * green marks money amounts. Each colour means the same thing wherever it appears.
     */
    private val colorPinkCount = Color.parseColor("#FF4081")
    private val colorGreenMoney = Color.parseColor("#4CAF50")
    private val colorBlueValue = Color.parseColor("#2196F3")
    private val colorIndigoDivider = Color.parseColor("#3F51B5")
    private val colorBlack = Color.BLACK

    /**
     * Every user-visible string, including the clipboard text, is passed through this converter.
     * New strings should go through it too so they match the rest of the dialog.
     */
    private fun localizeText(text: String): String {
        return ChineseScriptUtil.convertText(context, text)
    }

    /**
     * Converts dp to pixels by truncating toward zero. For example, 24 dp at density 2.625 gives
     * 63.0, so 63 px.
     */
    private fun dp(value: Int): Int = (value * context.resources.displayMetrics.density).toInt()

    /** 管理员：显示汇总信息、复制按钮及完整设备号 */
    private val showAggregateSummary: Boolean =
        AdminRoleManager.isAdminCached(context.applicationContext)

    /** 标题文字颜色渐变色数组（红→紫→蓝→黑→蓝→紫→红） */
    private val headerMarqueeColors: IntArray by lazy {
        // The seven stops start and end on the same red. The icon blend therefore reaches
        // colors[6] at fraction 1 and restarts at colors[0] with no visible jump.
        intArrayOf(
            Color.parseColor("#FF5252"),
            Color.parseColor("#9C27B0"),
            Color.parseColor("#2196F3"),
            Color.BLACK,
            Color.parseColor("#2196F3"),
            Color.parseColor("#9C27B0"),
            Color.parseColor("#FF5252")
        )
    }

    /**
     * These fields are shared between onCreate, the marquee start and stop methods, and the
     * animator's update listener. The two view references are set once in onCreate, while the
     * other four are recreated on each start and cleared on stop.
     */
    private var headerTitleTextView: TextView? = null
    private var headerTitleIcon: ImageView? = null
    private var headerMarqueeAnimator: ValueAnimator? = null
    private var headerTitleGradient: LinearGradient? = null
    private var headerTitleGradientMatrix: Matrix? = null
    private var headerMarqueeLayoutListener: View.OnLayoutChangeListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A transparent window background means only mainContainer's own drawable shows behind the
        // content.
        window?.setBackgroundDrawableResource(android.R.color.transparent)

        val mainContainer = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), dp(24), dp(24), dp(24))
            background = ContextCompat.getDrawable(context, R.drawable.payment_dialog_background)
        }

        val headerSection = RelativeLayout(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        }

        val titleContainer = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
            )
        }
        val iconSize = dp(24)
        val titleIcon = ImageView(context).apply {
            layoutParams = LinearLayout.LayoutParams(iconSize, iconSize)
            setImageResource(R.drawable.ic_sponsor_thanks_list)
        }
        val titleText = TextView(context).apply {
            text = localizeText("赞助致谢名单")
            setTextColor(colorBlack)
            textSize = 20f
            setPadding(dp(8), 0, 0, 0)
        }
        // The title views are kept in fields so the marquee code can reach them after onCreate
        // returns.
        headerTitleIcon = titleIcon
        headerTitleTextView = titleText
        titleContainer.addView(titleIcon)
        titleContainer.addView(titleText)
        headerSection.addView(titleContainer)

        // Only admins get the copy icon. It is pinned to the top-end of the header, so it overlaps
        // neither the title nor the list.
        if (showAggregateSummary) {
            val copyIcon = ImageView(context).apply {
                val iconSizeDp = (24 * context.resources.displayMetrics.density).toInt()
                layoutParams = RelativeLayout.LayoutParams(iconSizeDp, iconSizeDp).apply {
                    addRule(RelativeLayout.ALIGN_PARENT_END)
                    addRule(RelativeLayout.ALIGN_PARENT_TOP)
                }
                setImageResource(R.drawable.ic_copy)
                background = ContextCompat.getDrawable(context, android.R.drawable.list_selector_background)
                isClickable = true
                isFocusable = true
                setPadding(dp(2), dp(2), dp(2), dp(2))
                contentDescription = localizeText("复制致谢名单")
                imageTintList = ColorStateList.valueOf(Color.BLACK)
                setOnClickListener { copyThanksListToClipboard() }
            }
            headerSection.addView(copyIcon)
        }
        mainContainer.addView(headerSection)

        // The height cap is sized for 5.2 rows, so a partly visible sixth row hints that the list
        // scrolls.
        val scrollMeasureViewportEntries = 5.2f

        // 条目较多时限制列表高度，约显示 5.2 条，其余滚动查看
        val scrollView = object : ScrollView(context) {
            override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
                val density = context.resources.displayMetrics.density
                // With more than 5 entries the cap is 92 × 5.2 = 478.4 dp. At density 2.0 that
                // becomes 956.8, truncated to 956 px. With 5 or fewer entries the cap is 20000 dp.
                val maxHeightPx = if (entries.size > THANKS_LIST_SCROLL_ENTRY_THRESHOLD) {
                    (THANKS_LIST_APPROX_ENTRY_HEIGHT_DP * scrollMeasureViewportEntries * density).toInt()
                } else {
                    (20000 * density).toInt()
                }
                // The incoming height spec is replaced with AT_MOST the cap. Shorter content still
                // wraps to its own height, and taller content is clipped and scrolls.
                val newHeightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeightPx, MeasureSpec.AT_MOST)
                super.onMeasure(widthMeasureSpec, newHeightMeasureSpec)
            }
        }.apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = dp(20)
            }
            isVerticalScrollBarEnabled = false
            isHorizontalScrollBarEnabled = false
            // Scrollbars stay hidden, and overscroll effects appear only when the content is
            // actually taller than the viewport.
            isScrollbarFadingEnabled = false
            overScrollMode = View.OVER_SCROLL_IF_CONTENT_SCROLLS
        }

        // An empty list shows a bordered hint instead of the card, so no summary or divider is
        // built for zero entries.
        if (entries.isEmpty()) {
            val emptyHint = TextView(context).apply {
                text = localizeText("暂无赞助致谢名单数据")
                textSize = 14f
                gravity = Gravity.CENTER
                setLineSpacing(dp(8).toFloat(), 1.0f)
                setTextColor(Color.parseColor("#666666"))
                setBackground(GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    setStroke((1.5f * context.resources.displayMetrics.density).toInt(), Color.parseColor("#f2720e"))
                    cornerRadius = dp(8).toFloat()
                    setColor(Color.TRANSPARENT)
                })
                setPadding(dp(16), dp(16), dp(16), dp(16))
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
            }
            scrollView.addView(emptyHint)
        } else {
            val listWrapper = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
            }
            val listCard = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                background = ContextCompat.getDrawable(context, R.drawable.alarm_table_border)
                // The card has vertical padding only. The dividers' negative side margins rely on
                // this to stretch 8 dp past each side of the card's bounds.
                setPadding(0, dp(8), 0, dp(8))
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
            }

            // The admin summary sits inside the card above the first entry and is followed by its
            // own divider. The 4 dp bottom margin, together with the first entry's zero top
            // margin, sets the gap below it.
            if (showAggregateSummary) {
                listCard.addView(
                    TextView(context).apply {
                        text = buildSummarySpannable()
                        setTextColor(colorBlack)
                        textSize = 14f
                        layoutParams = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                        ).apply {
                            leftMargin = dp(8)
                            rightMargin = dp(8)
                        }
                    }
                )
                listCard.addView(
                    View(context).apply {
                        layoutParams = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            dp(1)
                        ).apply {
                            topMargin = dp(8)
                            bottomMargin = dp(4)
                            leftMargin = -dp(8)
                            rightMargin = -dp(8)
                        }
                        setBackgroundColor(colorIndigoDivider)
                    }
                )
            }

            // index == 0 tells buildEntryBlock to drop the top margin. The index check below adds
            // a divider only between entries, never after the last one.
            entries.forEachIndexed { index, e ->
                listCard.addView(buildEntryBlock(e, index == 0))
                if (index < entries.size - 1) {
                    listCard.addView(
                        View(context).apply {
                            layoutParams = LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                dp(1)
                            ).apply {
                                leftMargin = -dp(8)
                                rightMargin = -dp(8)
                            }
                            setBackgroundColor(colorIndigoDivider)
                        }
                    )
                }
            }

            listWrapper.addView(listCard)
            scrollView.addView(listWrapper)
        }

        mainContainer.addView(scrollView)

        val closeButton = MaterialButton(context).apply {
            text = localizeText("关闭")
            setTextColor(Color.parseColor("#FFFFFF"))
            setBackgroundColor(Color.parseColor("#3F51B5"))
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = dp(20)
            }
            setPadding(0, dp(12), 0, dp(12))
            // Closing goes through dismiss(), which stops the dialog and so triggers onStop, which
            // ends the marquee.
            setOnClickListener { dismiss() }
        }
        mainContainer.addView(closeButton)

        // The window attributes are set after setContentView so they apply to the window that now
        // holds the content.
        setContentView(mainContainer)

        val layoutParams = WindowManager.LayoutParams().apply {
            // Copying the existing attributes keeps the theme's other window settings and
            // overrides only size and gravity. For example, 1080 px at density 3.0 gives 1080 − 90
            // = 990 px width.
            copyFrom(window?.attributes)
            width = (context.resources.displayMetrics.widthPixels - 30 * context.resources.displayMetrics.density).toInt()
            height = WindowManager.LayoutParams.WRAP_CONTENT
            gravity = Gravity.CENTER
        }
        window?.attributes = layoutParams
    }

    /**
     * Admins see every device ID in full. Everyone else gets maskDeviceIdForDisplay, which leaves
     * the local device's own ID readable.
     */
    private fun deviceIdForDisplay(rawDeviceId: String): String =
        if (showAggregateSummary) rawDeviceId
        else maskDeviceIdForDisplay(rawDeviceId, localDeviceId)

    /**
     * The stored listener is detached before the field is cleared, so a pending layout callback
     * cannot fire later and restart the gradient.
     */
    private fun removeHeaderMarqueeLayoutListener() {
        try {
            headerMarqueeLayoutListener?.let { listener ->
                headerTitleTextView?.removeOnLayoutChangeListener(listener)
            }
            headerMarqueeLayoutListener = null
        } catch (_: Exception) {}
    }

    /**
     * Returns false when the title view is missing, has not been laid out yet (width 0), or
     * throws. The caller uses false to fall back to waiting for a layout pass.
     */
    private fun applyHeaderTitleGradientIfReady(): Boolean {
        val textView = headerTitleTextView ?: return false
        return try {
            val width = textView.width
            if (width <= 0) return false
            val colors = headerMarqueeColors
            // The gradient spans exactly one title width and uses MIRROR tiling. Shifting it by up
            // to one width makes the colours slide across the text and reverse at each tile edge.
            headerTitleGradient = LinearGradient(
                0f, 0f, width.toFloat(), 0f,
                colors,
                null,
                Shader.TileMode.MIRROR
            )
            headerTitleGradientMatrix = Matrix()
            textView.paint.shader = headerTitleGradient
            // Any earlier animator is cancelled before a new one is created. Repeated calls
            // therefore never leave two animators driving the same shader.
            headerMarqueeAnimator?.cancel()
            // The matrix translation goes from 0 to the title width in pixels. It takes 5 seconds
            // at constant speed and restarts forever until stopHeaderMarqueeGradient cancels it.
            headerMarqueeAnimator = ValueAnimator.ofFloat(0f, width.toFloat()).apply {
                duration = 5000
                repeatCount = ValueAnimator.INFINITE
                interpolator = LinearInterpolator()
                repeatMode = ValueAnimator.RESTART
                addUpdateListener { animation ->
                    val translateX = animation.animatedValue as Float
                    headerTitleGradientMatrix?.setTranslate(translateX, 0f)
                    headerTitleGradient?.setLocalMatrix(headerTitleGradientMatrix)
                    // Changing the shader's local matrix does not redraw the text by itself, so
                    // the view is invalidated on every frame.
                    textView.invalidate()
                    val iconView = headerTitleIcon
                    if (iconView != null) {
                        // With 7 colours there are 6 segments. At fraction 0.9 the ratio is 5.4,
                        // giving startIdx 5 and blending 40% of the way from colors[5] to
                        // colors[6]. At fraction 1.0 the ratio is 6, which is clamped to startIdx
                        // 5 with fract 1.0, so the array index never runs past the end.
                        val colorCount = colors.size - 1
                        if (colorCount > 0) {
                            val ratio = animation.animatedFraction * colorCount
                            val startIdx = ratio.toInt().coerceIn(0, colorCount - 1)
                            val fract = ratio - startIdx
                            val blended = ColorUtils.blendARGB(
                                colors[startIdx],
                                colors[startIdx + 1],
                                fract
                            )
                            // SRC_IN replaces the icon's colour with the blend while keeping its
                            // shape, so the icon follows the colour passing over the text.
                            iconView.colorFilter = PorterDuffColorFilter(blended, PorterDuff.Mode.SRC_IN)
                        }
                    }
                }
                start()
            }
            true
        } catch (_: Exception) {
            false
        }
    }

    private fun startHeaderMarqueeGradient() {
        // The work is posted so it runs after the current layout pass. If the title already has a
        // width, the gradient is applied at once, and any earlier listener is dropped.
        headerTitleTextView?.post {
            try {
                if (applyHeaderTitleGradientIfReady()) {
                    removeHeaderMarqueeLayoutListener()
                    return@post
                }
                // The title still has zero width, so any old listener is removed first. Only one
                // listener is ever attached at a time.
                removeHeaderMarqueeLayoutListener()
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
                        // Layout callbacks can arrive while the width is still 0. The listener
                        // stays attached until a positive width appears, then detaches itself so
                        // the gradient is built only once.
                        val width = headerTitleTextView?.width ?: 0
                        if (width <= 0) return
                        removeHeaderMarqueeLayoutListener()
                        // Applying is posted rather than done inside the layout callback, so the
                        // shader is swapped after the layout pass has finished.
                        headerTitleTextView?.post {
                            applyHeaderTitleGradientIfReady()
                        }
                    }
                }
                headerMarqueeLayoutListener = listener
                headerTitleTextView?.addOnLayoutChangeListener(listener)
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Reverses everything start set up: the pending listener, the animator, the gradient objects,
     * the text shader and the icon tint. The title then draws in its plain colour and the icon in
     * its own colours.
     */
    private fun stopHeaderMarqueeGradient() {
        try {
            removeHeaderMarqueeLayoutListener()
            headerMarqueeAnimator?.cancel()
            headerMarqueeAnimator = null
            headerTitleGradientMatrix = null
            headerTitleGradient = null
            headerTitleTextView?.paint?.shader = null
            headerTitleTextView?.invalidate()
            headerTitleIcon?.clearColorFilter()
        } catch (_: Exception) {}
    }

    /**
     * Stopping the marquee here ensures the infinite animator does not keep running after the
     * dialog stops.
     */
    override fun onStop() {
        stopHeaderMarqueeGradient()
        super.onStop()
    }

    /**
     * Builds the admin summary in this order: an emoji, a bold label, the entry count in pink, a
     * text segment, the summed amount in green, then the currency word. Each span uses start/end
     * offsets recorded around its own append.
     */
    private fun buildSummarySpannable(): CharSequence {
        // 统计全部条目的金额合计
        val totalAll = entries.sumOf { it.totalAmount }
        val sb = SpannableStringBuilder()
        sb.append("💝")
        val labelStart = sb.length
        sb.append(localizeText("共"))
        sb.setSpan(StyleSpan(Typeface.BOLD), labelStart, sb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        val countStart = sb.length
        sb.append(entries.size.toString())
        val countEnd = sb.length
        sb.append(localizeText(" 位用户，累计"))
        sb.setSpan(ForegroundColorSpan(colorPinkCount), countStart, countEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        val amountStart = sb.length
        sb.append(SponsorApi.formatSponsorAmountForDisplay(totalAll))
        val amountEnd = sb.length
        sb.append(localizeText("元"))
        sb.setSpan(ForegroundColorSpan(colorGreenMoney), amountStart, amountEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return sb
    }

    /**
     * Returns a plain vertical block for other devices. For the local device it returns the same
     * block wrapped in a FrameLayout that overlays a badge, so both shapes carry the same
     * LinearLayout margins.
     */
    private fun buildEntryBlock(e: SponsorApi.SponsorThanksEntry, isFirst: Boolean): View {
        // The local entry is found by exact string equality with localDeviceId, so every entry
        // with that ID gets the badge.
        val isLocalEntry = e.deviceId == localDeviceId

        val inner = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            )
        }

        val stHeadCol = colorBlack
        val stVal = colorBlueValue
        val secondLineDeviceId = deviceIdForDisplay(e.deviceId)
        inner.addView(
            TextView(context).apply {
                textSize = 12f
                setHorizontallyScrolling(false)
                val span = SpannableStringBuilder()
                val head = "📱 " + localizeText("设备号:") + "\n"
                span.append(head).setSpan(ForegroundColorSpan(stHeadCol), 0, head.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                // After the append, the device ID is the last segment, so span.length − id.length
                // up to span.length covers exactly the displayed ID and colours it blue.
                span.append("  ")?.append(secondLineDeviceId)?.setSpan(ForegroundColorSpan(stVal), span.length - secondLineDeviceId.length, span.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                text = span
                setTextColor(stHeadCol)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    leftMargin = dp(8)
                    rightMargin = dp(8)
                }
            }
        )

        inner.addView(
            TextView(context).apply {
                val age = SpannableStringBuilder()
                age.append("💝")?.append(localizeText("累计赞助"))
                val start = age.length
                // The pink span covers only the digits of sponsorCount, measured from where they
                // were appended.
                age.append(e.sponsorCount.toString())?.setSpan(
                    ForegroundColorSpan(colorPinkCount),
                    start, start + e.sponsorCount.toString().length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                age.append(localizeText(" 笔，总计"))?.let {
                    val amtStart = age.length
                    age.append(SponsorApi.formatSponsorAmountForDisplay(e.totalAmount))
                        ?.setSpan(ForegroundColorSpan(colorGreenMoney), amtStart, age.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    age.append(localizeText("元"))
                }
                text = age
                textSize = 14f
                setTextColor(colorBlack)
                // The totals line is kept to one line and ellipsized at the end, so a long amount
                // cannot change the row height the scroll cap is based on.
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    leftMargin = dp(8)
                    rightMargin = dp(8)
                    topMargin = dp(4)
                }
            }
        )

        // 首项无上边距
        val vMargin = if (isFirst) 0 else dp(4)
        // For non-local entries, the FrameLayout params set earlier are replaced with LinearLayout
        // params carrying the margins, because the block is added directly to the vertical card.
        if (!isLocalEntry) {
            inner.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = vMargin
                bottomMargin = dp(4)
            }
            return inner
        }

        val rel = FrameLayout(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = vMargin
                bottomMargin = dp(4)
            }
        }
        // For the local entry, inner is re-added with FrameLayout params so the badge can float
        // over its top-end corner without shifting the text.
        rel.addView(inner, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        ))
        rel.addView(
            TextView(rel.context).apply {
                text = "本机"
                setTextColor(colorPinkCount)
                textSize = 12f
                includeFontPadding = false
                contentDescription = localizeText("本机")
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    // The badge is pinned top-end with a 10 dp end margin, placing it above the
                    // right side of the device-ID line.
                    gravity = Gravity.TOP or Gravity.END
                    topMargin = dp(2)
                    marginEnd = dp(10)
                }
            }
        )
        return rel
    }

    /**
     * Builds a plain-text version of the dialog: title, the summary (admin only), then numbered
     * entries with the same masking as on screen and a star on the local one. Any exception is
     * logged and reported with a failure toast instead of propagating.
     */
    private fun copyThanksListToClipboard() {
        try {
            val sb = StringBuilder()
            sb.append(localizeText("赞助致谢名单")).append('\n')
            if (showAggregateSummary) {
                val totalAll = entries.sumOf { it.totalAmount }
                sb.append("💝").append(localizeText("共")).append(entries.size)
                    .append(localizeText(" 位用户，累计")).append(SponsorApi.formatSponsorAmountForDisplay(totalAll))
                    .append(localizeText("元"))
                sb.append('\n').append('\n')
            }
            if (entries.isEmpty()) {
                sb.append(localizeText("暂无数据")).append('\n')
            } else {
                entries.forEachIndexed { i, e ->
                    val isLocal = e.deviceId == localDeviceId
                    val idShown = deviceIdForDisplay(e.deviceId)
                    sb.append("${i + 1}. ").append(localizeText("设备号:"))
                        .append(if (isLocal) " ⭐" else "").append('\n')
                    sb.append("  ").append(idShown).append('\n')
                    sb.append("💝").append(localizeText("累计赞助")).append(e.sponsorCount)
                        .append(localizeText(" 笔，总计")).append(SponsorApi.formatSponsorAmountForDisplay(e.totalAmount))
                        .append(localizeText("元"))
                    sb.append('\n').append('\n')
                }
            }
            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // The whole assembled text is converted once more here, in addition to the
            // per-fragment conversions above.
            val clip = ClipData.newPlainText(
                localizeText("赞助致谢名单"),
                localizeText(sb.toString())
            )
            clipboard.setPrimaryClip(clip)
            Toast.makeText(context, localizeText("赞助致谢名单已复制到剪贴板"), Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            LogUtils.e("SponsorThanksListDialog", "复制失败", e)
            Toast.makeText(context, localizeText("复制失败，请重试"), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * super.show runs onCreate on the first show, so the title view exists by the time it is used
     * here. Calling stop before start means showing again after a hide never stacks a second
     * animator or listener.
     */
    override fun show() {
        super.show()
        try {
            // The saved text style is applied after the dialog is visible, because it walks the
            // decor view's current children.
            ChineseScriptUtil.applySavedStyleToVisibleText(window?.decorView, context)
        } catch (_: Exception) {}
        stopHeaderMarqueeGradient()
        headerTitleTextView?.post { startHeaderMarqueeGradient() }
    }

    companion object {
        /**
         * The 92 dp row height and the threshold of 5 drive only the onMeasure height cap.
         * Changing the row layout may require updating the height estimate.
         */
        private const val THANKS_LIST_APPROX_ENTRY_HEIGHT_DP = 92f
        private const val THANKS_LIST_SCROLL_ENTRY_THRESHOLD = 5

        /**
         * Matches a trailing "-WIDTHxHEIGHT" where each side has 2 to 5 digits, anchored at the
         * end of the ID.
         */
        private val resolutionSuffix = Regex("-([0-9]{2,5}x[0-9]{2,5})$")

        /** 带分辨率后缀的 ID（型号-标识-分辨率）：中间标识长度大于 6 时显示为前 3 位 + `*****` + 后 3 位，否则整体显示为 `*****`；本机 ID 不隐藏。 */
        fun maskDeviceIdForDisplay(fullDeviceId: String, localDeviceId: String): String {
            // A blank ID is shown as a dash. The local ID is returned before any masking, so the
            // local device's own ID always stays readable.
            if (fullDeviceId.isBlank()) return "—"
            if (fullDeviceId == localDeviceId) return fullDeviceId
            // An ID without the resolution suffix is returned unmasked.
            val resMatch = resolutionSuffix.find(fullDeviceId) ?: return fullDeviceId
            val resolution = resMatch.groupValues[1]
            val head = fullDeviceId.removeSuffix("-$resolution")
            // The split is at the first '-', so the model part never contains a dash, while the
            // middle part may. If the dash is first or last in the head, the ID is returned
            // unchanged.
            val dash = head.indexOf('-')
            if (dash <= 0 || dash >= head.length - 1) return fullDeviceId
            val model = head.substring(0, dash)
            val androidId = head.substring(dash + 1)
            if (androidId.isBlank()) return fullDeviceId
            // For example, "M1-abcdefgh-1080x2400" splits into "M1", "abcdefgh" (8 characters) and
            // "1080x2400", giving "M1-abc*****fgh-1080x2400". A 6-character middle such as
            // "abc123" becomes "*****" in full.
            val idMid = if (androidId.length > 6) {
                androidId.take(3) + "*****" + androidId.takeLast(3)
            } else if (androidId.isEmpty()) {
                androidId
            } else {
                "*****"
            }
            return "$model-$idMid-$resolution"
        }
    }
}
