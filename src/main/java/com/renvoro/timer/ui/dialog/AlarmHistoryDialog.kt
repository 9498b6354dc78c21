/*
 * Shows a dialog listing recent automatic time announcements, built entirely in code in onCreate
 * from rows read through AlarmHistoryManager, or an empty-state hint with a moving gradient when
 * there are no rows. A receiver registered in onStart and removed in onStop listens for a
 * history-updated broadcast. While the dialog is showing, that broadcast replaces it with a
 * freshly built instance. The copy icon re-reads the rows and puts them on the clipboard as plain
 * text. show and dismiss bracket the dialog's life with PaymentManager's active flag, and dismiss
 * also tears down the hint animation state held in the hint fields.
 */
package com.renvoro.timer.ui.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.widget.Toast

import com.renvoro.timer.R
import com.renvoro.timer.util.ChineseScriptUtil
import com.renvoro.timer.utils.AlarmHistoryManager
import com.renvoro.timer.utils.PaymentManager

/**
 * Dialog themed with DialogTheme; all views are created in onCreate, so each instance shows the
 * history as it was when that instance was first created.
 */
class AlarmHistoryDialog(context: Context) : Dialog(context, R.style.DialogTheme) {

    /**
     * Obtained once per instance; show sets its process-active flag to true and dismiss sets it
     * back to false.
     */
    private val paymentManager = PaymentManager.getInstance(context)
    private val alarmHistoryUpdatedReceiver = object : android.content.BroadcastReceiver() {
        override fun onReceive(context: Context, intent: android.content.Intent?) {
            // Filters by action because onReceive can be reached with other intents; a null intent
            // also fails this check and returns.
            if (intent?.action != "com.renvoro.timer.ACTION_ALARM_HISTORY_UPDATED") return
            try {
                // Rebuilding dismisses this instance, whose onStop unregisters this receiver, then
                // shows a new one whose onCreate re-reads the history and whose onStart registers
                // its own receiver. When the dialog is not showing, nothing happens.
                if (isShowing) {
                    // 若已展示，刷新一次
                    dismiss()
                    AlarmHistoryDialog(this@AlarmHistoryDialog.context).show()
                }
            } catch (_: Exception) {}
        }
    }

    // 提示文字渐变动画
    private var hintTextView: android.widget.TextView? = null
    /**
     * Gradient shader currently installed on the hint's paint; the animator's listener moves it
     * through hintGradientMatrix on each frame.
     */
    private var hintGradient: android.graphics.LinearGradient? = null
    private var hintGradientMatrix: android.graphics.Matrix? = null
    private var hintGradientAnimator: android.animation.ValueAnimator? = null

    /**
     * Width in pixels that the current gradient was built for; 0 means none, and stopHintGradient
     * resets it so the next start always rebuilds.
     */
    private var hintLastWidth: Int = 0

    private fun convertScript(text: String): String {
        return ChineseScriptUtil.convertText(context, text)
    }

    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)

        // A transparent window background lets the payment_dialog_background drawable on
        // mainLayout supply the visible shape.
        window?.setBackgroundDrawableResource(android.R.color.transparent)

        // Density converts dp to pixels; at density 3, 24 dp of padding becomes 72 px.
        val dpToPx = context.resources.displayMetrics.density
        val padding = (24 * dpToPx).toInt()

        val mainLayout = android.widget.LinearLayout(context).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
            background = androidx.core.content.ContextCompat.getDrawable(context, R.drawable.payment_dialog_background)
        }

        // 标题行（右侧添加复制图标）
        val titleRow = android.widget.RelativeLayout(context).apply {
            layoutParams = android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
            )
        }

        // Holds the icon and title side by side; with no alignment rules it sits at the top start
        // of the RelativeLayout, while the copy button is pinned to the end.
        val titleCenterBox = android.widget.LinearLayout(context).apply {
            orientation = android.widget.LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
            layoutParams = android.widget.RelativeLayout.LayoutParams(
                android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT,
                android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT
            )
        }

        val iconHeight = (24 * dpToPx).toInt()
        val titleIcon = android.widget.ImageView(context).apply {
            layoutParams = android.widget.LinearLayout.LayoutParams(iconHeight, iconHeight)
            setImageResource(R.drawable.ic_record)
            // 同步标题颜色为黑色
            setColorFilter(android.graphics.Color.parseColor("#000000"))
        }

        val titleText = android.widget.TextView(context).apply {
            textSize = 20f
            setTextColor(android.graphics.Color.parseColor("#000000"))
            text = convertScript("报时记录")
            setPadding(8.dp, 0, 0, 0)
        }

        titleCenterBox.addView(titleIcon)
        titleCenterBox.addView(titleText)

        // 将标题容器放入 RelativeLayout
        titleRow.addView(titleCenterBox)

        val copyButton = android.widget.ImageView(context).apply {
            // 为该 View 指定一个唯一 ID
            id = android.view.View.generateViewId()
            val size = (24 * dpToPx).toInt()
            // Aligning to the parent's end and top keeps the 24 dp icon at the end edge of the
            // title row, level with the title's top.
            layoutParams = android.widget.RelativeLayout.LayoutParams(size, size).apply {
                addRule(android.widget.RelativeLayout.ALIGN_PARENT_END)
                addRule(android.widget.RelativeLayout.ALIGN_PARENT_TOP)
            }
            setImageResource(R.drawable.ic_copy)
            background = androidx.core.content.ContextCompat.getDrawable(context, android.R.drawable.list_selector_background)
            isClickable = true
            isFocusable = true
            val pad = (2 * dpToPx).toInt()
            setPadding(pad, pad, pad, pad)
            // 可访问性文案
            contentDescription = convertScript("复制报时记录")
            // 确保复制图标为黑色
            imageTintList = android.content.res.ColorStateList.valueOf(android.graphics.Color.parseColor("#000000"))
            // 复制功能
            setOnClickListener { copyAllRecords() }
        }

        titleRow.addView(copyButton)

        // 将标题行添加到主布局（包含标题文字 + 右侧复制图标）
        mainLayout.addView(titleRow)

        // 主体滚动容器 + 无数据提示
        val hasData = AlarmHistoryManager.hasRealData(context)
        // Rows are loaded only when the manager reports real data; otherwise an empty list forces
        // the hint branch.
        val records = if (hasData) AlarmHistoryManager.getRecent3DaysForDisplay(context) else emptyList<AlarmHistoryManager.DisplayRow>()

        // The empty state covers both cases: no real data, and real data that yields no display
        // rows.
        val showNoData = records.isEmpty()

        // 自定义滚动视图，限制最大高度300dp
        val scrollContainer = object : android.widget.ScrollView(context) {
            // Replaces the parent's height spec with AT_MOST the cap, so shorter content wraps and
            // longer content scrolls; at density 3 the cap is 900 px.
            override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
                val maxHeightPx = (300 * context.resources.displayMetrics.density).toInt()
                val restrictedHeightSpec = MeasureSpec.makeMeasureSpec(maxHeightPx, MeasureSpec.AT_MOST)
                super.onMeasure(widthMeasureSpec, restrictedHeightSpec)
            }
        }.apply {
            layoutParams = android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = 20.dp }
            isVerticalScrollBarEnabled = false
            isHorizontalScrollBarEnabled = false
        }

        if (showNoData) {
            val hint = android.widget.TextView(context).apply {
                text = convertScript("这里会记录近三天的自动报时情况\n请让本软件持续在后台运行\n当前报时记录为空")
                textSize = 14f
                gravity = android.view.Gravity.CENTER
                // Adds 8 dp of extra spacing between the three lines of the hint, with a
                // multiplier of 1.
                setLineSpacing(8.dp.toFloat(), 1.0f)
                // 橙色空心圆角边框
                val orange = android.graphics.drawable.GradientDrawable().apply {
                    shape = android.graphics.drawable.GradientDrawable.RECTANGLE
                    setStroke((1.5f * context.resources.displayMetrics.density).toInt(), android.graphics.Color.parseColor("#f2720e"))
                    cornerRadius = 8.dp.toFloat()
                    setColor(android.graphics.Color.TRANSPARENT) // 空心
                }
                background = orange
                setPadding(16.dp, 16.dp, 16.dp, 16.dp)
            }
            hint.layoutParams = android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
            )
            // 记录该 TextView 以便动画控制
            hintTextView = hint
            scrollContainer.addView(hint)
            // 启动5秒一轮的渐变动画
            startHintGradient()
        } else {
            val list = android.widget.LinearLayout(context).apply {
                orientation = android.widget.LinearLayout.VERTICAL
            }
            records.forEachIndexed { index, row ->
                val item = android.widget.LinearLayout(context).apply {
                    orientation = android.widget.LinearLayout.VERTICAL
                    background = androidx.core.content.ContextCompat.getDrawable(context, R.drawable.alarm_table_border)
                    setPadding(0, 8.dp, 0, 8.dp)
                    layoutParams = android.widget.LinearLayout.LayoutParams(
                        android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                        android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply {
                        // Margin goes only between cards: with three rows, indices 0 and 1 get 20
                        // dp below them and index 2 gets none, so the list ends flush with the
                        // scroll container.
                        bottomMargin = if (index == records.size - 1) 0 else 20.dp
                        topMargin = 0
                    }
                }

                val dateText = android.widget.TextView(context).apply {
                    val builder = SpannableStringBuilder()
                    // Each span covers exactly the text appended since its recorded start. With
                    // SPAN_EXCLUSIVE_EXCLUSIVE, spans do not stretch over text appended later, so
                    // only the date gets the bold and first color spans, and only the count gets
                    // the second color.
                    val dateStart = builder.length
                    builder.append(row.date)
                    builder.setSpan(StyleSpan(Typeface.BOLD), dateStart, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    builder.setSpan(ForegroundColorSpan(Color.parseColor("#7B1FA2")), dateStart, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

                    // Label text goes through convertScript, while the date and count are inserted
                    // unchanged.
                    builder.append(convertScript("自动报时"))
                    val countStart = builder.length
                    builder.append(row.count.toString())
                    builder.setSpan(ForegroundColorSpan(Color.parseColor("#FF4081")), countStart, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

                    builder.append(convertScript("次,时间点:"))

                    text = builder
                    setTextColor(android.graphics.Color.parseColor("#000000"))
                    textSize = 14f
                    layoutParams = android.widget.LinearLayout.LayoutParams(
                        android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                        android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply {
                        leftMargin = 8.dp
                        rightMargin = 8.dp
                    }
                }

                val divider = android.view.View(context).apply {
                    layoutParams = android.widget.LinearLayout.LayoutParams(
                        android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                        1.dp
                    ).apply {
                        topMargin = 4.dp
                        bottomMargin = 4.dp
                    }
                    setBackgroundColor(android.graphics.Color.parseColor("#3F51B5"))
                }

                val timesText = android.widget.TextView(context).apply {
                    // Inserts a space after every 、 separator before display; the times text
                    // itself is not passed through convertScript here.
                    text = row.timesText.replace("、", "、 ")
                    setTextColor(android.graphics.Color.parseColor("#F44336"))
                    textSize = 12f
                    // Allows the times list to wrap onto several lines inside the card.
                    isSingleLine = false
                    layoutParams = android.widget.LinearLayout.LayoutParams(
                        android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                        android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply {
                        leftMargin = 8.dp
                        rightMargin = 8.dp
                    }
                }

                item.addView(dateText)
                item.addView(divider)
                item.addView(timesText)
                list.addView(item)
            }
            scrollContainer.addView(list)
        }

        mainLayout.addView(scrollContainer)

        val closeButton = com.google.android.material.button.MaterialButton(context).apply {
            text = convertScript("关闭")
            setTextColor(android.graphics.Color.parseColor("#FFFFFF"))
            setBackgroundColor(android.graphics.Color.parseColor("#3F51B5"))
            layoutParams = android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = 20.dp
            }
            setPadding(0, 12.dp, 0, 12.dp)
            setOnClickListener { dismiss() }
        }

        mainLayout.addView(closeButton)

        // Content is set before the window attributes are changed below.
        setContentView(mainLayout)

        val params = android.view.WindowManager.LayoutParams()
        // Starting from the current attributes keeps what the theme set and overrides only width,
        // height and gravity.
        params.copyFrom(window?.attributes)
        val screenWidth = context.resources.displayMetrics.widthPixels
        // Leaves 30 dp of total width beside the dialog: on a 1080 px wide screen at density 3,
        // the width is 1080 - 90 = 990 px.
        params.width = (screenWidth - 30 * context.resources.displayMetrics.density).toInt()
        params.height = android.view.WindowManager.LayoutParams.WRAP_CONTENT
        params.gravity = android.view.Gravity.CENTER
        window?.attributes = params
    }

    override fun onStart() {
        super.onStart()
        try {
            // Paired with the unregister in onStop; any failure is swallowed, and the dialog then
            // just won't refresh on broadcasts.
            val filter = android.content.IntentFilter("com.renvoro.timer.ACTION_ALARM_HISTORY_UPDATED")
            context.registerReceiver(alarmHistoryUpdatedReceiver, filter)
        } catch (_: Exception) {}
    }

    override fun onStop() {
        // Unregistering a receiver that was never registered throws IllegalArgumentException,
        // which the catch absorbs.
        try { context.unregisterReceiver(alarmHistoryUpdatedReceiver) } catch (_: Exception) {}
        super.onStop()
    }

    /**
     * Truncates toward zero: at density 2.75, 8.dp is 22 and 1.dp is 2.
     */
    private val Int.dp: Int get() = (this * context.resources.displayMetrics.density).toInt()

    private fun copyAllRecords() {
        try {
            // Reads the history again at click time instead of reusing the rows from onCreate. An
            // empty result shows a toast and copies nothing.
            val recent = AlarmHistoryManager.getRecent3DaysForDisplay(context)
            if (recent.isEmpty()) {
                Toast.makeText(context, convertScript("暂无可复制的记录"), Toast.LENGTH_SHORT).show()
                return
            }

            val sb = StringBuilder()
            // 只复制历史记录
            for ((index, row) in recent.withIndex()) {
                // Each row produces a header line, a rule line and the times line. A leading rule
                // is added only from the second row on, so two rows give seven lines.
                if (index > 0) sb.append("────────────────\n")
                sb.append("${row.date}${convertScript("自动报时")}${row.count}${convertScript("次,时间点:")}\n")
                sb.append("────────────────\n")
                sb.append(convertScript(row.timesText.replace("、", "、 ")) + "\n")
            }

            // Any exception from reading history or using the clipboard is logged and reported
            // with a failure toast instead of propagating.
            val clipboard = context.getSystemService(android.content.Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
            val clip = android.content.ClipData.newPlainText(convertScript("报时记录"), sb.toString())
            clipboard.setPrimaryClip(clip)
            Toast.makeText(context, convertScript("报时记录已复制到剪贴板"), Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            com.renvoro.timer.utils.LogUtils.e("AlarmHistoryDialog", "复制记录失败", e)
            Toast.makeText(context, convertScript("复制失败，请重试"), Toast.LENGTH_SHORT).show()
        }
    }

    private fun startHintGradient() {
        // Does nothing when no hint view exists, which is the case when records were shown.
        val tv = hintTextView ?: return
        // Posting defers the work until after layout, so the width is known. If the width is still
        // 0, the method returns and no animation is started.
        tv.post {
            try {
                val w = hintTextView?.width ?: 0
                if (w <= 0) return@post

                // 若已开启且宽度未变，则避免重复创建
                if (hintGradientAnimator != null && hintGradientAnimator?.isRunning == true && w == hintLastWidth && hintTextView?.paint?.shader == hintGradient) {
                    return@post
                }
                val colors = intArrayOf(
                    android.graphics.Color.parseColor("#FF5252"), // 红
                    android.graphics.Color.parseColor("#9C27B0"), // 紫
                    android.graphics.Color.parseColor("#2196F3"), // 蓝
                    android.graphics.Color.parseColor("#000000"), // 黑
                    android.graphics.Color.parseColor("#2196F3"), // 蓝
                    android.graphics.Color.parseColor("#9C27B0"), // 紫
                    android.graphics.Color.parseColor("#FF5252")  // 红
                )
                // With null positions, the seven colors are spread evenly across the width, and
                // MIRROR tiling reflects the pattern beyond it. Because the color list reads the
                // same in both directions, the reflected tile looks identical to the original.
                hintGradient = android.graphics.LinearGradient(
                    0f, 0f, w.toFloat(), 0f,
                    colors, null, android.graphics.Shader.TileMode.MIRROR
                )
                hintGradientMatrix = android.graphics.Matrix()
                hintTextView?.paint?.shader = hintGradient
                hintLastWidth = w

                // 已在运行则不重复启动
                if (hintGradientAnimator?.isRunning == true) return@post
                hintGradientAnimator?.cancel()
                // Shifts the gradient from 0 to w over 5 seconds, then restarts at 0. A shift of w
                // shows the same pattern as a shift of 0, given the symmetric colors, so the
                // restart does not jump visibly.
                hintGradientAnimator = android.animation.ValueAnimator.ofFloat(0f, w.toFloat()).apply {
                    duration = 5000
                    repeatCount = android.animation.ValueAnimator.INFINITE
                    interpolator = android.view.animation.LinearInterpolator()
                    repeatMode = android.animation.ValueAnimator.RESTART
                    addUpdateListener { animation ->
                        val translateX = animation.animatedValue as Float
                        hintGradientMatrix?.setTranslate(translateX, 0f)
                        hintGradient?.setLocalMatrix(hintGradientMatrix)
                        // Changing the shader's matrix does not redraw the view by itself, so each
                        // frame invalidates the hint.
                        hintTextView?.invalidate()
                    }
                    start()
                }
            } catch (_: Exception) { }
        }
    }

    /**
     * Cancels the animator and clears the shader and all gradient fields, so a later start builds
     * from scratch; hintTextView itself is kept.
     */
    private fun stopHintGradient() {
        try {
            hintGradientAnimator?.cancel()
            hintGradientAnimator = null
            hintGradientMatrix = null
            hintGradient = null
            hintTextView?.paint?.shader = null
            hintTextView?.invalidate()
            hintLastWidth = 0
        } catch (_: Exception) {}
    }

    override fun show() {
        // The flag is set before the window appears.
        paymentManager.setPaymentProcessActive(true)
        super.show()
        try {
            val root = window?.decorView
            // After showing, applies the saved script style to visible text across the whole
            // window; failures are ignored.
            com.renvoro.timer.util.ChineseScriptUtil.applySavedStyleToVisibleText(root, context)
        } catch (_: Exception) {}
    }

    override fun dismiss() {
        // The animation is stopped before the superclass dismisses. The payment flag is cleared on
        // every dismiss, including the one the receiver triggers before showing a replacement.
        stopHintGradient()
        paymentManager.setPaymentProcessActive(false)
        super.dismiss()
    }
}
