/*
 * Builds a card that shows an animated GIF, a tappable year label with an animated border, and a
 * fixed-height list of holiday countdowns for one year. The field currentYear is the shared state:
 * the label text, loadData and both year pickers read it, and each picker's confirm path writes
 * it, rewrites the label and then calls loadData to resubmit the adapter's data. showYearPicker
 * builds a bottom-anchored dialog in code around a NumberPicker, and if any step of that throws,
 * it shows a system DatePickerDialog with only the year visible. The border animation started in
 * init is stopped in onDetachedFromWindow.
 */
package com.renvoro.timer.view

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.renvoro.timer.R
import com.renvoro.timer.ui.common.AnimatedBorderDrawable
import com.renvoro.timer.util.ChineseScriptUtil
import com.renvoro.timer.utils.ButtonClickChecker
import com.renvoro.timer.utils.ChineseDateUtils
import com.renvoro.timer.utils.PaymentManager
import com.renvoro.timer.utils.PickerDialogUiHelper

import java.util.Calendar

import org.joda.time.DateTime

class HolidayCountdownView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private val recyclerView: RecyclerView
    private val adapter: HolidayCountdownAdapter
    private val tvYear: TextView
    /**
     * Starts at the current Joda year and changes only through the two picker confirm paths.
     */
    private var currentYear: Int = DateTime.now().year
    /**
     * Kept only so onDetachedFromWindow can stop the animation; stays null if building the border
     * threw.
     */
    private var yearAnimatedBorder: AnimatedBorderDrawable? = null

    init {
        orientation = VERTICAL
        // attachToRoot is true, so the inflated children belong to this view, which is what lets
        // the findViewById calls below find them.
        LayoutInflater.from(context).inflate(R.layout.layout_holiday_countdown_card, this, true)

        // 使用 Glide 加载 GIF
        try {
            // A missing view or failed GIF load is swallowed, so the rest of the card still
            // builds.
            val holidayGifView = findViewById<ImageView>(R.id.ic_holiday_countdown)
            Glide.with(context)
                .asGif()
                .load(R.drawable.holiday)
                .dontTransform()
                .into(holidayGifView)
        } catch (_: Exception) {}

        tvYear = findViewById(R.id.tvHolidayYear)
        
        // 初始化年份显示
            tvYear.text = convertScript("选择年份:${currentYear}年")
            // 点击年份：需要付费时弹出支付框，否则显示年份选择器
            tvYear.setOnClickListener {
                // A true result ends the click here, and the picker opens only when the check
                // returns false.
                if (ButtonClickChecker.checkAndShowPaymentDialog(context, ButtonClickChecker.ButtonType.HOLIDAY_YEAR)) {
                    return@setOnClickListener
                }
                showYearPicker()
            }
            
            // 彩色渐变动画边框
            try {
                // Sizes are given in dp and scaled here: at density 2.0 the stroke becomes 2px and
                // the corner radius 6px.
                val density = context.resources.displayMetrics.density
                val strokeWidth = 1f * density
                val cornerRadius = 3f * density
                
                val gradientColors = intArrayOf(
                    Color.parseColor("#FF9800"),
                    Color.parseColor("#FFEB3B"),
                    Color.parseColor("#9C27B0")
                )
                
                val animationDuration = 3000L
                
                val border = AnimatedBorderDrawable(
                    strokeWidth,
                    cornerRadius,
                    gradientColors,
                    animationDuration
                )
                
                // Set as the foreground so the border draws over the label without replacing its
                // background.
                tvYear.foreground = border
                border.start()
                yearAnimatedBorder = border
            } catch (_: Exception) { 
            }

        recyclerView = findViewById(R.id.rvHolidayCountdown)
        recyclerView.layoutManager = LinearLayoutManager(context)
        adapter = HolidayCountdownAdapter()
        recyclerView.adapter = adapter
        recyclerView.isVerticalScrollBarEnabled = false
        recyclerView.isScrollbarFadingEnabled = true
        
        // 半透明分割线
        try {
            val dividerDecoration = DividerItemDecoration(
                context,
                DividerItemDecoration.VERTICAL
            )
            val dividerDrawable = object : ColorDrawable(0x40000000) {
                override fun getIntrinsicHeight(): Int = 1
            }
            dividerDrawable.setBounds(0, 0, 0, 1)
            dividerDecoration.setDrawable(dividerDrawable)
            recyclerView.addItemDecoration(dividerDecoration)
        } catch (_: Exception) { }

        // 列表高度取自资源
        val params = recyclerView.layoutParams
        // The list gets a fixed pixel height from resources, so it scrolls inside the card instead
        // of growing with the item count.
        params.height = resources.getDimensionPixelSize(R.dimen.date_reminder_list_height)
        recyclerView.layoutParams = params
        
        // Fills the list for the starting year once every view above is wired.
        loadData()
    }

    /**
     * Every user-visible string passes through this, including the picker labels and each year
     * suffix.
     */
    private fun convertScript(text: String): String = ChineseScriptUtil.convertText(context, text)

    /**
     * Replaces the whole list with the countdowns for currentYear, and the confirm paths call it
     * after changing the year.
     */
    fun loadData() {
        val data = ChineseDateUtils.getAllHolidayCountdownsForYear(currentYear)
        adapter.submit(data)
    }

    private fun showYearPicker() {
        // 通过反射隐藏 NumberPicker 选中项的上下分割线
        fun hideNumberPickerDivider(picker: NumberPicker) {
            try {
                val field = NumberPicker::class.java.getDeclaredField("mSelectionDivider")
                field.isAccessible = true
                field.set(picker, null)
            } catch (_: Exception) { }

            try {
                val height = NumberPicker::class.java.getDeclaredField("mSelectionDividerHeight")
                height.isAccessible = true
                height.setInt(picker, 0)
            } catch (_: Exception) { }
        }

        // Any exception while building or showing the custom dialog jumps to the DatePickerDialog
        // fallback below.
        try {
            val context = this@HolidayCountdownView.context
            val backgroundColor = ContextCompat.getColor(context, R.color.picker_dialog_bg)
            val textColor = ContextCompat.getColor(context, R.color.text_dark)
            
            val dm: DisplayMetrics = resources.displayMetrics
            val padding = (16 * dm.density).toInt()
            val container = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(0, padding, 0, padding)
                setBackgroundResource(R.drawable.bg_time_picker_top_corners)
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            }
            
            val mainContainer = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(padding, 0, padding, 0)
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            }
            
            // 标题栏
            val headerHeight = (48 * dm.density).toInt()
            val headerView = RelativeLayout(context).apply {
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, headerHeight)
                setPadding(0, 0, 0, (8 * dm.density).toInt())
                setBackgroundColor(backgroundColor)
            }
            
            // The ids are generated up front so the title can be placed between the buttons with
            // START_OF and END_OF rules.
            val leftButtonId = View.generateViewId()
            val rightButtonId = View.generateViewId()
            
            // The dialog is created before the buttons so that their click listeners can dismiss
            // it.
            val dialog = AlertDialog.Builder(context, R.style.DialogTheme)
                .setView(container)
                .setCancelable(true)
                .create()

            // 弹窗显示期间标记支付流程为活跃状态
            try { PaymentManager.getInstance(context).paymentProcessActive = true } catch (_: Exception) {}
            // The flag is cleared on every kind of dismissal, whether by cancel, back press,
            // outside touch or confirm.
            dialog.setOnDismissListener {
                try { PaymentManager.getInstance(context).paymentProcessActive = false } catch (_: Exception) {}
            }
            
            // 取消按钮（左侧）
            val leftButton = PickerDialogUiHelper.createHeaderIconButton(
                context,
                R.drawable.ic_close_circle,
                convertScript("取消")
            ).apply {
                id = leftButtonId
                (layoutParams as RelativeLayout.LayoutParams).addRule(RelativeLayout.ALIGN_PARENT_START)
                setOnClickListener { dialog.dismiss() }
            }
            
            // 确定按钮（右侧）
            val rightButton = PickerDialogUiHelper.createHeaderIconButton(
                context,
                R.drawable.ic_check_circle,
                convertScript("确定")
            ).apply {
                // Its click listener is attached later, once yearPicker exists for it to read.
                id = rightButtonId
                (layoutParams as RelativeLayout.LayoutParams).addRule(RelativeLayout.ALIGN_PARENT_END)
            }
            
            // 标题（中间）
            val titleTextView = TextView(context).apply {
                text = convertScript("选择年份")
                textSize = 18f
                setTypeface(null, android.graphics.Typeface.BOLD)
                setTextColor(textColor)
                gravity = Gravity.CENTER
                layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    addRule(RelativeLayout.CENTER_IN_PARENT)
                    addRule(RelativeLayout.START_OF, rightButtonId)
                    addRule(RelativeLayout.END_OF, leftButtonId)
                }
            }
            
            headerView.addView(leftButton)
            headerView.addView(rightButton)
            headerView.addView(titleTextView)
            mainContainer.addView(headerView)
            
            val pickerContainer = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER
                setBackgroundColor(backgroundColor)
                // The 150dp is only a minimum, so the row can grow if the picker is taller.
                val pickerHeight = (150 * dm.density).toInt()
                minimumHeight = pickerHeight
                val vpad = (12 * dm.density).toInt()
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    topMargin = vpad; bottomMargin = vpad
                }
            }
            
            // 年份范围：1900-2100
            val minYear = 1900; val maxYear = 2100
            // min and max are set before displayedValues because the array must hold exactly
            // maxValue - minValue + 1 entries; for 1900..2100 that is 201 labels, with index 0
            // showing 1900 plus the converted suffix.
            val yearPicker = NumberPicker(context).apply {
                minValue = minYear
                maxValue = maxYear
                val count = maxValue - minValue + 1
                val displayY = Array(count) { idx -> "${minValue + idx}" + convertScript("年") }
                displayedValues = displayY
                // 当前年份越界时钳制到边界
                val toSet = currentYear.coerceIn(minValue, maxValue)
                value = toSet
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            }
            pickerContainer.addView(yearPicker)
            
            mainContainer.addView(pickerContainer)
            
            // Writes the chosen year, refreshes the label, reloads the list and then closes the
            // dialog, which also clears the payment flag.
            rightButton.setOnClickListener {
                currentYear = yearPicker.value
                tvYear.text = convertScript("选择年份:${currentYear}年")
                loadData()
                dialog.dismiss()
            }
            
            container.addView(mainContainer)
            // Shown before the styling and window changes below, so the decor view and its text
            // views already exist when they run.
            dialog.show()
            
            // 对弹窗文字应用已保存的简/繁样式
            try {
                val dctx = context
                val window = dialog.window
                val decorView = window?.decorView
                ChineseScriptUtil.applySavedStyleToVisibleText(decorView, dctx)
            } catch (_: Exception) { }
            // 底部全宽显示
            val window = dialog.window
            // Full screen width and content height, anchored at the bottom with no margins, and
            // the transparent background lets the rounded top of the container show through.
            if (window != null) {
                window.setGravity(Gravity.BOTTOM)
                val displayMetrics = resources.displayMetrics
                val lp = WindowManager.LayoutParams().apply {
                    copyFrom(window.attributes)
                    width = displayMetrics.widthPixels
                    height = ViewGroup.LayoutParams.WRAP_CONTENT
                    horizontalMargin = 0f
                    verticalMargin = 0f
                }
                window.attributes = lp
                window.setLayout(displayMetrics.widthPixels, ViewGroup.LayoutParams.WRAP_CONTENT)
                window.setWindowAnimations(R.style.picker_view_slide_anim)
                window.decorView.setPadding(0, 0, 0, 0)
                window.setBackgroundDrawableResource(android.R.color.transparent)
            }
            // Posted so it runs after the picker is set up on screen, when resetting its divider
            // has a visible effect.
            yearPicker.post { hideNumberPickerDivider(yearPicker) }

        } catch (_: Exception) {
            // 回退到系统日期选择器，并隐藏月份和日期
            val calendar = Calendar.getInstance()
            // Month and day only seed the dialog, and the listener keeps the year alone.
            val dialog = DatePickerDialog(context, { _, y, _, _ ->
                currentYear = y;
                tvYear.text = convertScript("选择年份:${currentYear}年")
                loadData()
            }, currentYear, calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
            try {
                val dp = dialog.datePicker
                // Framework ids are looked up by name; an unknown name yields 0, findViewById then
                // gives null, and the safe calls skip hiding that spinner.
                val daySpinnerId = context.resources.getIdentifier("day", "id", "android")
                val monthSpinnerId = context.resources.getIdentifier("month", "id", "android")
                dp.findViewById<View>(daySpinnerId)?.visibility = View.GONE
                dp.findViewById<View>(monthSpinnerId)?.visibility = View.GONE
            } catch (_: Exception) { }
            dialog.show()
        }
    }

    override fun onDetachedFromWindow() {
        // The super call comes first, then the border animation is stopped and its reference
        // dropped, so a later attach does not reuse it.
        super.onDetachedFromWindow()
        try {
            // 停止边框动画
            yearAnimatedBorder?.stop()
            yearAnimatedBorder = null
        } catch (_: Exception) { }
    }
}
