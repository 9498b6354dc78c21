/*
 * Shows a card of date countdown reminders in a RecyclerView and runs the dialogs that add, edit,
 * delete and copy them. loadReminders decides what the adapter shows: two built-in examples when
 * the user is not activated or nothing is saved, otherwise the sorted list from
 * DateReminderManager. Every add, edit or delete writes through the manager and then calls
 * loadReminders again. The add and edit dialogs keep the picked year, month and day in local
 * variables, which the solar or lunar picker dialogs fill through a callback. Most dialogs mark
 * the payment process active while open, and most text passes through convertScript for the saved
 * simplified/traditional preference.
 */
package com.renvoro.timer.view

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.NumberPicker
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.renvoro.timer.R
import com.renvoro.timer.adapter.DateReminderAdapter
import com.renvoro.timer.data.DateReminder
import com.renvoro.timer.ui.dialog.DeleteConfirmDialog
import com.renvoro.timer.util.ChineseScriptUtil
import com.renvoro.timer.utils.AppUpdateChecker
import com.renvoro.timer.utils.ButtonClickChecker
import com.renvoro.timer.utils.ChineseDateUtils
import com.renvoro.timer.utils.DateReminderManager
import com.renvoro.timer.utils.DebounceUtils
import com.renvoro.timer.utils.PaymentManager
import java.util.WeakHashMap
import org.joda.time.DateTime

/**
 * Compound view that inflates its own card layout into itself during construction, so it holds
 * data as soon as it exists. The JvmOverloads constructor lets it be created either from XML
 * attributes or directly from code.
 */
class DateReminderView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    private lateinit var iconDateReminder: ImageView
    private lateinit var tvDateReminderTitle: TextView
    private lateinit var btnAddDateReminder: Button
    private lateinit var btnCopyDateReminder: Button
    private lateinit var rvDateReminders: RecyclerView
    /**
     * Created in initView with the shared list and two callbacks. copyRemindersToClipboard reads
     * adapter.reminders back to get exactly what is currently on screen.
     */
    private lateinit var adapter: DateReminderAdapter
    /**
     * Handed to the adapter at construction. The view never writes to it again; content changes go
     * through adapter.updateData instead.
     */
    private val reminders = mutableListOf<DateReminder>() // 列表数据源
    /**
     * Re-entry flag for each edit field used by bindRealtimeScriptConversion. It is true while the
     * watcher replaces the text itself, so the nested afterTextChanged call returns at once. Weak
     * keys let an edit field from a dismissed dialog be collected without removing its entry.
     */
    private val scriptApplyingInputs = WeakHashMap<TextInputEditText, Boolean>()

    init {
        // initView must run here because the lateinit fields, adapter included, are first assigned
        // inside it. Calling loadReminders before that would throw.
        initView()
    }

    /**
     * 将输入的中文文案按用户保存的简繁体偏好转换为显示文案。
     */
    private fun convertScript(text: String): String {
        // Used for labels, hints, toasts and built date strings so they follow the saved script
        // preference.
        return ChineseScriptUtil.convertText(context, text)
    }

    private fun initView() {
        // Passing this with attachToRoot true makes the inflated card a child of this
        // ConstraintLayout, so the findViewById calls below search that layout.
        LayoutInflater.from(context).inflate(R.layout.layout_date_reminder_card, this, true)

        // 绑定控件
        iconDateReminder = findViewById(R.id.ic_date_reminder)
        tvDateReminderTitle = findViewById(R.id.tvDateReminderTitle)
        btnAddDateReminder = findViewById(R.id.btnAddDateReminder)
        btnCopyDateReminder = findViewById(R.id.btnCopyDateReminder)
        rvDateReminders = findViewById(R.id.rvDateReminders)

        // 初始化列表
        rvDateReminders.layoutManager = LinearLayoutManager(context)

        // The first callback receives the reminder whose delete control was tapped and the second
        // the one to edit. Both open dialogs defined further down in this class.
        adapter = DateReminderAdapter(
            reminders,
            { showDeleteConfirmDialog(it) },
            { showEditReminderDialog(it) }  // 编辑点击回调
        )

        rvDateReminders.adapter = adapter

        // 隐藏滚动条并设置列表高度
        rvDateReminders.isVerticalScrollBarEnabled = false
        rvDateReminders.isScrollbarFadingEnabled = true
        val params = rvDateReminders.layoutParams
        // Uses a fixed height from resources rather than wrap content, so the card keeps one size
        // however many reminders there are. Reassigning layoutParams makes the view pick up the
        // new height.
        params.height = resources.getDimensionPixelSize(R.dimen.date_reminder_list_height)
        rvDateReminders.layoutParams = params

        // 绑定按钮事件（使用防抖工具）
        // 添加倒计时按钮
        DebounceUtils.setOnClickListener(btnAddDateReminder) {
            showAddReminderDialog()
        }

        // "复制倒计时"按钮的点击事件
        DebounceUtils.setOnClickListener(btnCopyDateReminder) {
            copyRemindersToClipboard()
        }

        // 初始默认显示，激活后从本地加载
        loadReminders()
    }


    /**
     * 格式化中文年份
     */
    private fun formatChineseYear(year: Int): String {
        // Maps digit by digit rather than reading the number aloud: 2025 becomes the characters
        // for 2, 0, 2 and 5 in order. It expects a non-negative year, since every character must
        // be a digit from 0 to 9.
        val chineseDigits = arrayOf("零", "一", "二", "三", "四", "五", "六", "七", "八", "九")
        return year.toString().map { chineseDigits[it - '0'] }.joinToString("")
    }

    /**
     * 加载提醒数据：未激活显示默认示例，激活后加载本地保存的已排序提醒
     */
    fun loadReminders() {
        // Has three outcomes. If not activated, it shows the two examples without reading storage.
        // If activated with nothing saved, it also shows the examples. Otherwise it shows the
        // sorted saved list.
        val isActivated = isUserActivated()
        if (!isActivated) {
            // 未激活状态：显示默认示例
            adapter.updateData(defaultExampleReminders())
            return
        }

        // 已激活状态：加载本地提醒（已排序）
        val savedReminders = DateReminderManager.getSortedReminders(context)
        if (savedReminders.isEmpty()) {
            // 本地无提醒时，回退到默认示例
            adapter.updateData(defaultExampleReminders())
        } else {
            // 本地已有提醒，直接显示已排序的列表
            adapter.updateData(savedReminders)
        }
    }

    /**
     * 默认示例提醒（国庆节和生日）
     */
    private fun defaultExampleReminders(): List<DateReminder> {
        // Both examples are rebuilt on every call, so their years and createTime follow the
        // current date.
        return listOf(createNationalDayExample(), createBirthdayExample())
    }

    // 国庆节示例
    private fun createNationalDayExample(): DateReminder {
        // For example, on 15 September 2025 the month is 9, so the year stays 2025. On 1 October
        // 2025 the month is 10, so 2026 is used, even though that day is the holiday itself.
        val now = DateTime.now()
        // 根据当前月份选择年份：已到10月则用明年，否则用今年
        val nationalDayYear = if (now.monthOfYear >= 10) now.year + 1 else now.year

        return DateReminder(
            id = "national_day_example", // 示例专用ID，与真实数据区分
            note = "国庆节倒计时",
            year = nationalDayYear,
            month = 10,
            day = 1,
            isLunar = false,
            isRepeat = true,
            createTime = System.currentTimeMillis()
        )
    }

    // 生日示例
    private fun createBirthdayExample(): DateReminder {
        // Any date after 1 January moves the example to next year, so 2 January 2025 gives 2026.
        // On 1 January itself the current year is kept, so the example counts down to that same
        // day.
        val now = DateTime.now()

        val currentYear = now.year
        val currentMonth = now.monthOfYear
        val currentDay = now.dayOfMonth

        // 如果当前日期已过1月1号，则选择明年
        val birthdayYear = if (currentMonth > 1 || (currentMonth == 1 && currentDay > 1)) {
            currentYear + 1
        } else {
            currentYear
        }

        return DateReminder(
            id = "birthday_example",
            note = "我的生日(示例)",
            year = birthdayYear,
            month = 1,
            day = 1,
            isLunar = false,
            isRepeat = true,
            createTime = System.currentTimeMillis()
        )
    }

    /**
     * When the user is not activated, ButtonClickChecker decides whether to show the payment
     * dialog. A true result stops here; a false result lets an unactivated user continue into the
     * add dialog.
     */
    private fun showAddReminderDialog() {
        // 按钮点击检查：未激活时显示付费弹框
        val isActivated = isUserActivated()
        if (!isActivated) {
            if (ButtonClickChecker.checkAndShowPaymentDialog(context, ButtonClickChecker.ButtonType.DATE_REMINDER)) {
                return
            }
        }

        // Inflated with a null parent because the dialog provides its own window.
        // showEditReminderDialog reuses the same layout.
        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_add_date_reminder, null)
        val dialog = MaterialAlertDialogBuilder(context)
            .setView(dialogView)
            .setCancelable(true)
            .create()

        // 设置对话框宽度：屏幕宽度 - 左右各15dp
        dialog.window?.let { window ->
            window.setBackgroundDrawableResource(android.R.color.transparent)
            // Copies the current window attributes so only width and height change. For example, a
            // 1080 px screen at density 3.0 gives 1080 - 2 * 45 = 990 px, and the transparent
            // background lets the layout draw its own shape.
            val layoutParams = android.view.WindowManager.LayoutParams()
            layoutParams.copyFrom(window.attributes)
            val screenWidth = context.resources.displayMetrics.widthPixels
            val paddingHorizontal = 15 * context.resources.displayMetrics.density // 15dp内边距
            layoutParams.width = (screenWidth - (paddingHorizontal * 2)).toInt() // 左右各减去15dp
            layoutParams.height = android.view.WindowManager.LayoutParams.WRAP_CONTENT
            window.attributes = layoutParams
        }

        try {
            // The flag is set before the dialog shows and cleared in its dismiss listener, so it
            // covers the dialog's whole lifetime. Exceptions from PaymentManager are ignored so
            // the dialog still opens.
            PaymentManager.getInstance(context).setPaymentProcessActive(true)
        } catch (_: Exception) { }

        dialog.setOnDismissListener {
            try {
                PaymentManager.getInstance(context).setPaymentProcessActive(false)
            } catch (_: Exception) { }
        }

        val tilReminderNote = dialogView.findViewById<TextInputLayout>(R.id.tilReminderNote)
        val etReminderNote = dialogView.findViewById<TextInputEditText>(R.id.etReminderNote)
        // The hint is set on the TextInputLayout and cleared on the inner field, so the label text
        // comes from the layout alone.
        tilReminderNote.hint = convertScript("纪念日倒计时备注（最多10个字）")
        etReminderNote.hint = null
        // Typed characters are converted to the saved script while the user types, before the note
        // is validated.
        bindRealtimeScriptConversion(etReminderNote)
        val rgCalendarType = dialogView.findViewById<RadioGroup>(R.id.rgCalendarType)
        val rbLunar = dialogView.findViewById<RadioButton>(R.id.rbLunar)
        val btnSelectDate = dialogView.findViewById<Button>(R.id.btnSelectDate)
        val cbRepeat = dialogView.findViewById<CheckBox>(R.id.cbRepeat)
        val btnCancel = dialogView.findViewById<Button>(R.id.btnCancel)
        val btnConfirm = dialogView.findViewById<Button>(R.id.btnConfirm)

        // 默认选中"循环提醒"
        cbRepeat.isChecked = true

        // 选中的日期
        var selectedYear: Int? = null
        // Starts as null until a picker reports a date. The pickers set all three together, a
        // change of calendar type clears all three together, and confirm refuses to save while any
        // one is null.
        var selectedMonth: Int? = null
        var selectedDay: Int? = null

        // 更新日期按钮文本（根据日期类型显示不同格式）
        fun updateDateButtonText() {
            // Lunar values are read as month and day numbers starting at 1, indexing LUNAR_MONTH
            // and LUNAR_DAY; out-of-range numbers fall back to digits. For example, lunar 2025,
            // month 9, day 1 gives the digit-character year plus LUNAR_MONTH[8] and LUNAR_DAY[0].
            if (selectedYear != null && selectedMonth != null && selectedDay != null) {
                if (rbLunar.isChecked) {
                    // 农历显示格式：二零二五年 九月初一
                    val monthIndex = selectedMonth!! - 1 // 转换为0-based索引
                    val dayIndex = selectedDay!! - 1

                    val monthName = if (monthIndex >= 0 && monthIndex < ChineseDateUtils.LUNAR_MONTH.size) {
                        ChineseDateUtils.LUNAR_MONTH[monthIndex]
                    } else {
                        selectedMonth.toString()
                    }

                    val dayName = if (dayIndex >= 0 && dayIndex < ChineseDateUtils.LUNAR_DAY.size) {
                        ChineseDateUtils.LUNAR_DAY[dayIndex]
                    } else {
                        convertScript("第${selectedDay}天")
                    }

                    val yearText = formatChineseYear(selectedYear!!)
                    btnSelectDate.text = convertScript("${yearText}年 ${monthName}月$dayName")
                } else {
                    // 公历显示格式：2025年 11月1日
                    btnSelectDate.text = convertScript("${selectedYear}年 ${selectedMonth}月${selectedDay}日")
                }
            } else {
                btnSelectDate.text = convertScript("请选择日期")
            }
        }
        // Called once up front so the button shows the placeholder before any date has been
        // chosen.
        updateDateButtonText()

        // 选择日期
        btnSelectDate.setOnClickListener {
            // 根据RadioGroup选中状态显示对应类型的日期选择器
            if (rbLunar.isChecked) {
                // The picker type follows the radio group at the moment of the tap. The current
                // selection is passed as the initial value, so reopening the picker starts from
                // the date already chosen.
                showLunarDatePickerDialog(
                    initialYear = selectedYear,
                    initialMonth = selectedMonth,
                    initialDay = selectedDay,
                    onDateSelected = { year, month, day ->
                        selectedYear = year
                        selectedMonth = month
                        selectedDay = day
                        updateDateButtonText()
                    }
                )
            } else {
                showSolarDatePickerDialog(
                    initialYear = selectedYear,
                    initialMonth = selectedMonth,
                    initialDay = selectedDay,
                    onDateSelected = { year, month, day ->
                        selectedYear = year
                        selectedMonth = month
                        selectedDay = day
                        updateDateButtonText()
                    }
                )
            }
        }
        // 取消按钮
        btnCancel.setOnClickListener {
            dialog.dismiss()
        }
        // 确认按钮 - 校验输入
        btnConfirm.setOnClickListener {
            // Checks run in this order: empty, length, duplicate note, then date chosen. Each
            // failure returns without closing the dialog, so the user can correct the input and
            // press confirm again.
            val note = etReminderNote.text.toString().trim()

            // 非空校验
            if (note.isEmpty()) {
                etReminderNote.error = convertScript("请输入提醒内容")
                return@setOnClickListener
            }

            // 名称长度校验
            if (note.length > 10) {
                // Length counts UTF-16 chars after trim, so ten common Chinese characters pass and
                // an eleventh fails.
                etReminderNote.error = convertScript("备注名称最多10个字符")
                Toast.makeText(context, convertScript("备注名称最多10个字符"), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // 重复校验
            val existingReminders = DateReminderManager.getReminders(context)
            // Compares exact note text against what DateReminderManager.getReminders returns. Two
            // reminders may share a date but never a note.
            val hasDuplicate = existingReminders.any { it.note == note } // 只检查名称重复
            if (hasDuplicate) {
                etReminderNote.error = convertScript("已存在相同备注名称的提醒")
                Toast.makeText(context, convertScript("已存在相同备注名称的提醒"), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // Placed after the text checks, so a note error is reported before a missing date.
            if (selectedYear == null || selectedMonth == null || selectedDay == null) {
                Toast.makeText(context, convertScript("请选择日期"), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            val isLunar = rbLunar.isChecked
            val isRepeat = cbRepeat.isChecked

            // id and createTime are not passed, so they take DateReminder's default values.
            val reminder = DateReminder(
                note = note,
                year = selectedYear!!,
                month = selectedMonth!!,
                day = selectedDay!!,
                isLunar = isLunar,
                isRepeat = isRepeat
            )

            // Saves first and then reloads, so the adapter shows the newly sorted list that
            // includes the new entry.
            DateReminderManager.addReminder(context, reminder)
            loadReminders()
            dialog.dismiss()
            // Posted so the scroll runs after the adapter update has been laid out. Position 0 is
            // the top of whatever order getSortedReminders produces.
            rvDateReminders.post {
                // 确保列表已经更新后再滚动
                rvDateReminders.scrollToPosition(0)
            }
        }
        // 监听 RadioGroup 选中变化，切换日期显示格式
        rgCalendarType.setOnCheckedChangeListener { _, _ ->
            // 切换日历类型后，已选日期不再适用，需重新选择
            selectedYear = null
            selectedMonth = null
            selectedDay = null
            updateDateButtonText()
        }

        // Shown first so that decorView and its child views exist when the saved script style is
        // applied; any error from that step is ignored.
        dialog.show()
        // 应用保存的简繁体偏好到弹窗内的所有可见文本
        try {
            ChineseScriptUtil.applySavedStyleToVisibleText(dialog.window?.decorView, context)
        } catch (_: Exception) { }
    }


    /**
     * 显示农历日期选择器对话框
     */
    private fun showLunarDatePickerDialog(
        initialYear: Int?,
        initialMonth: Int?,
        initialDay: Int?,
        onDateSelected: (Int, Int, Int) -> Unit // 返回农历年月日
    ) {
        // The starting date is the caller's lunar date when all three values are given; otherwise
        // today is converted with solar2Lunar. All month values handled here are plain month
        // numbers, and a separate flag marks a leap month.
        val now = DateTime.now()
        val currentYear: Int
        val currentMonth: Int
        val currentDay: Int
        val isLeapMonthSelected: Boolean

        // 获取初始日期
        if (initialYear != null && initialMonth != null && initialDay != null) {
            currentYear = initialYear
            currentMonth = initialMonth
            currentDay = initialDay
            // 检查初始月份是否是闰月
            val leapMonth = ChineseDateUtils.getLeapMonth(initialYear)
            // A caller passes only a month number, so when initialMonth equals the year's leap
            // month number, the picker opens on the leap slot.
            isLeapMonthSelected = leapMonth > 0 && leapMonth == initialMonth
        } else {
            val currentLunar = ChineseDateUtils.solar2Lunar(now)
            currentYear = currentLunar.lunarYear
            currentMonth = currentLunar.lunarMonth
            currentDay = currentLunar.lunarDay
            isLeapMonthSelected = currentLunar.isLeap
        }

        // 创建对话框布局
        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_lunar_date_picker, null)
        val dialog = MaterialAlertDialogBuilder(context)
            .setView(dialogView)
            .setCancelable(true)
            .create()
        // 设置对话框宽度
        dialog.window?.let { window ->
            window.setBackgroundDrawableResource(android.R.color.transparent)
            val layoutParams = android.view.WindowManager.LayoutParams()
            layoutParams.copyFrom(window.attributes)
            val screenWidth = context.resources.displayMetrics.widthPixels
            val paddingHorizontal = 15 * context.resources.displayMetrics.density
            layoutParams.width = (screenWidth - (paddingHorizontal * 2)).toInt()
            layoutParams.height = android.view.WindowManager.LayoutParams.WRAP_CONTENT
            window.attributes = layoutParams
        }
        // 禁止弹窗期间触发检测，避免多重校验弹框
        try {
            PaymentManager.getInstance(context).setPaymentProcessActive(true)
        } catch (_: Exception) { }
        dialog.setOnDismissListener {
            try {
                PaymentManager.getInstance(context).setPaymentProcessActive(false)
            } catch (_: Exception) { }
        }

        // 设置年份选择器
        val yearPicker = dialogView.findViewById<NumberPicker>(R.id.yearPicker)
        // The range from 1900 to 2100 is shared with the solar picker.
        yearPicker.minValue = 1900
        yearPicker.maxValue = 2100
        yearPicker.value = currentYear

        // 格式化年份显示为中文
        val chineseDigits = arrayOf("零", "一", "二", "三", "四", "五", "六", "七", "八", "九")
        // Builds one label per value, 201 in all. Index i shows year 1900 + i, so 1984 appears as
        // its four digit characters followed by the year suffix.
        val yearValues = Array(yearPicker.maxValue - yearPicker.minValue + 1) { i ->
            val year = yearPicker.minValue + i
            // 将年份转换为中文数字
            year.toString().map { chineseDigits[it - '0'] }.joinToString("") + convertScript("年")
        }
        yearPicker.displayedValues = yearValues

        // 设置月份选择器
        val monthPicker = dialogView.findViewById<NumberPicker>(R.id.monthPicker)

        // 初始化月份显示
        updateMonthPicker(yearPicker, monthPicker)

        // 设置月份值：闰月位于正常月份之后，其后的月份顺延一位
        val leapMonth = ChineseDateUtils.getLeapMonth(currentYear)
        monthPicker.value = if (isLeapMonthSelected) {
            leapMonth + 1
        } else if (leapMonth > 0 && currentMonth > leapMonth) {
            currentMonth + 1
        } else {
            currentMonth
        }

        // 设置初始天数范围
        val dayPicker = dialogView.findViewById<NumberPicker>(R.id.dayPicker)
        // The day range depends on the month slot, so it is computed only after monthPicker.value
        // is set.
        updateDayPicker(yearPicker, monthPicker, dayPicker)

        // 独立设置天数，避免覆盖月份值
        dayPicker.value = currentDay.coerceAtMost(dayPicker.maxValue)

        // 设置年份变化监听 - 更新月份和天数选择器
        yearPicker.setOnValueChangedListener { _, oldYear, newYear ->
            // 按旧年份的闰月换算出实际月份，再映射到新年份的位置
            val oldLeap = ChineseDateUtils.getLeapMonth(oldYear)
            val oldSlot = monthPicker.value
            // For example, an old leap month of 4 and slot 6 gives month 5. A new year with leap
            // month 2 puts month 5 in slot 6, and a year with no leap month puts it in slot 5.
            val keptMonth = if (oldLeap > 0 && oldSlot > oldLeap) oldSlot - 1 else oldSlot
            val newLeap = ChineseDateUtils.getLeapMonth(newYear)
            // The old slot is read before this call because updateMonthPicker changes the range
            // and may lower the value.
            updateMonthPicker(yearPicker, monthPicker)
            monthPicker.value = if (newLeap > 0 && keptMonth > newLeap) keptMonth + 1 else keptMonth
            updateDayPicker(yearPicker, monthPicker, dayPicker)
        }

        // 设置月份变化监听 - 正确处理闰月切换
        monthPicker.setOnValueChangedListener { picker, _, newVal ->
            updateDayPicker(yearPicker, monthPicker, dayPicker)
        }

        // 确认按钮
        val btnConfirm = dialogView.findViewById<ImageButton>(R.id.btnConfirm)
        btnConfirm.setOnClickListener {
            val year = yearPicker.value
            val monthValue = monthPicker.value
            val day = dayPicker.value

            // 获取闰月信息，判断是否为闰月
            val leapMonth = ChineseDateUtils.getLeapMonth(year)
            // Turns the slot back into a month number, the reverse of the mapping used on open.
            // With leap month 6, slot 7 gives 6, slot 9 gives 8, and slot 3 gives 3. The callback
            // receives only year, month number and day.
            val isLeapMonth = leapMonth > 0 && monthValue == leapMonth + 1

            // 计算实际月份
            val month = if (leapMonth > 0 && monthValue > leapMonth + 1) {
                monthValue - 1
            } else if (isLeapMonth) {
                leapMonth
            } else {
                monthValue
            }
            onDateSelected(year, month, day)
            dialog.dismiss()
        }

        // 取消按钮
        val btnCancel = dialogView.findViewById<ImageButton>(R.id.btnCancel)
        btnCancel.setOnClickListener {
            dialog.dismiss()
        }

        dialog.show()
        // 应用保存的简繁体偏好
        try {
            ChineseScriptUtil.applySavedStyleToVisibleText(dialog.window?.decorView, context)
        } catch (_: Exception) { }
    }

    /**
     * 更新月份选择器显示内容
     */
    private fun updateMonthPicker(yearPicker: NumberPicker, monthPicker: NumberPicker) {
        // Rebuilds the month labels and range for the year now selected: 13 slots when
        // getLeapMonth returns a value above 0, otherwise 12.
        val year = yearPicker.value
        val leapMonth = ChineseDateUtils.getLeapMonth(year)

        if (leapMonth > 0) {
            // 有闰月的年份，共13个月
            monthPicker.displayedValues = null // 先清除原有显示值
            monthPicker.minValue = 1
            monthPicker.maxValue = 13

            // For slots up to L, the label is LUNAR_MONTH[i]. Slot L+1 reuses the previous month's
            // name with the leap prefix, and later slots shift back by one. For example, with L =
            // 4, slot 5 shows the leap prefix plus LUNAR_MONTH[3], and slot 6 shows
            // LUNAR_MONTH[4].
            val monthValues = Array(13) { i ->
                val actualMonth = i + 1
                when {
                    actualMonth <= leapMonth -> convertScript(ChineseDateUtils.LUNAR_MONTH[i]) + convertScript("月")
                    actualMonth == leapMonth + 1 -> convertScript("闰") + convertScript(ChineseDateUtils.LUNAR_MONTH[i - 1]) + convertScript("月")
                    else -> convertScript(ChineseDateUtils.LUNAR_MONTH[i - 1]) + convertScript("月")
                }
            }
            monthPicker.displayedValues = monthValues
        } else {
            // 无闰月的年份
            monthPicker.displayedValues = null // 先清除原有显示值
            monthPicker.minValue = 1
            monthPicker.maxValue = 12

            val monthValues = Array(12) { convertScript(ChineseDateUtils.LUNAR_MONTH[it]) + convertScript("月") }
            monthPicker.displayedValues = monthValues
        }

        // 确保值在有效范围内
        if (monthPicker.value > monthPicker.maxValue) {
            monthPicker.value = monthPicker.maxValue
        }
    }

    /**
     * 更新天数选择器显示内容
     */
    private fun updateDayPicker(yearPicker: NumberPicker, monthPicker: NumberPicker, dayPicker: NumberPicker) {
        // Uses the same slot-to-month mapping as the confirm handler. The leap slot gets its
        // length from getLeapMonthDays, and every other slot from getLunarMonthDays with the real
        // month number.
        val year = yearPicker.value
        val monthValue = monthPicker.value

        val leapMonth = ChineseDateUtils.getLeapMonth(year)
        val isLeapMonth = leapMonth > 0 && monthValue == leapMonth + 1

        // 计算实际月份
        val actualMonth = if (leapMonth > 0 && monthValue > leapMonth + 1) {
            monthValue - 1
        } else if (isLeapMonth) {
            leapMonth
        } else {
            monthValue
        }

        // 获取当前农历月有多少天
        val days = if (isLeapMonth) {
            ChineseDateUtils.getLeapMonthDays(year)
        } else {
            ChineseDateUtils.getLunarMonthDays(year, actualMonth)
        }

        // 更新日范围
        val currentValue = dayPicker.value
        dayPicker.displayedValues = null // 先清除原有显示值
        dayPicker.minValue = 1
        dayPicker.maxValue = days

        // 生成中文日期显示
        val dayValues = Array(days) { day ->
            val dayIndex = day + 1
            // Labels past the end of LUNAR_DAY fall back to a numbered form, so the label array
            // length always equals days.
            if (dayIndex <= ChineseDateUtils.LUNAR_DAY.size) {
                convertScript(ChineseDateUtils.LUNAR_DAY[day])
            } else {
                convertScript("第") + dayIndex + convertScript("天")
            }
        }
        dayPicker.displayedValues = dayValues

        // 保持当前值但不超过新范围的最大值
        dayPicker.value = if (currentValue <= days) currentValue else days
    }

    /**
     * 显示公历日期选择器对话框
     */
    private fun showSolarDatePickerDialog(
        initialYear: Int?,
        initialMonth: Int?,
        initialDay: Int?,
        onDateSelected: (Int, Int, Int) -> Unit // 返回公历年月日
    ) {
        // Each missing initial value falls back separately to the matching field of today's date.
        val now = DateTime.now()
        val currentYear = initialYear ?: now.year
        val currentMonth = initialMonth ?: now.monthOfYear
        val currentDay = initialDay ?: now.dayOfMonth

        // 创建对话框布局
        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_solar_date_picker, null)
        val dialog = MaterialAlertDialogBuilder(context)
            .setView(dialogView)
            .setCancelable(true)
            .create()
        // 设置对话框宽度
        dialog.window?.let { window ->
            window.setBackgroundDrawableResource(android.R.color.transparent)
            val layoutParams = android.view.WindowManager.LayoutParams()
            layoutParams.copyFrom(window.attributes)
            val screenWidth = context.resources.displayMetrics.widthPixels
            val paddingHorizontal = 15 * context.resources.displayMetrics.density
            layoutParams.width = (screenWidth - (paddingHorizontal * 2)).toInt()
            layoutParams.height = android.view.WindowManager.LayoutParams.WRAP_CONTENT
            window.attributes = layoutParams
        }
        // 禁止弹窗期间触发检测，避免多重校验弹框
        try {
            PaymentManager.getInstance(context).setPaymentProcessActive(true)
        } catch (_: Exception) { }
        dialog.setOnDismissListener {
            try {
                PaymentManager.getInstance(context).setPaymentProcessActive(false)
            } catch (_: Exception) { }
        }

        // 设置年份选择器
        val yearPicker = dialogView.findViewById<NumberPicker>(R.id.yearPicker)
        val monthPicker = dialogView.findViewById<NumberPicker>(R.id.monthPicker)
        val dayPicker = dialogView.findViewById<NumberPicker>(R.id.dayPicker)

        // 年
        yearPicker.minValue = 1900
        yearPicker.maxValue = 2100
        yearPicker.value = currentYear
        // 年份中文化（阿拉伯数字国际化）
        run {
            // Builds 201 labels of plain digits plus the year suffix, after clearing any earlier
            // labels.
            val count = yearPicker.maxValue - yearPicker.minValue + 1
            yearPicker.displayedValues = null
            val values = Array(count) { idx ->
                val year = yearPicker.minValue + idx
                year.toString() + convertScript("年")
            }
            yearPicker.displayedValues = values
        }

        // 月
        monthPicker.minValue = 1
        monthPicker.maxValue = 12
        // The month range is set before its labels; both cover exactly 1 to 12.
        monthPicker.value = currentMonth
        // 月份中文化（阿拉伯数字国际化）
        run {
            monthPicker.displayedValues = null
            val monthVals = Array(12) { idx ->
                ((idx + 1).toString()) + convertScript("月")
            }
            monthPicker.displayedValues = monthVals
        }

        // 初始天数范围（根据当前年月）
        updateSolarDayPicker(yearPicker, monthPicker, dayPicker)
        // For example, an initial day of 31 with month 4 set gives a 30-day range, so day 30 is
        // shown.
        dayPicker.value = currentDay.coerceAtMost(dayPicker.maxValue)

        // 年/月变化时更新日
        yearPicker.setOnValueChangedListener { _, _, _ -> updateSolarDayPicker(yearPicker, monthPicker, dayPicker) }
        // Both year and month changes recompute the day range; the year only changes the result
        // for February.
        monthPicker.setOnValueChangedListener { _, _, _ -> updateSolarDayPicker(yearPicker, monthPicker, dayPicker) }

        // 确认按钮
        val btnConfirm = dialogView.findViewById<ImageButton>(R.id.btnConfirm)
        // Picker values are already calendar numbers, so they are passed on unchanged.
        btnConfirm.setOnClickListener {
            val year = yearPicker.value
            val month = monthPicker.value
            val day = dayPicker.value
            onDateSelected(year, month, day)
            dialog.dismiss()
        }

        // 取消按钮
        val btnCancel = dialogView.findViewById<ImageButton>(R.id.btnCancel)
        btnCancel.setOnClickListener { dialog.dismiss() }

        dialog.show()
        // 应用保存的简繁体偏好
        try {
            ChineseScriptUtil.applySavedStyleToVisibleText(dialog.window?.decorView, context)
        } catch (_: Exception) { }
    }

    /**
     * 根据年月计算当月天数
     */
    private fun daysInMonth(year: Int, month: Int): Int {
        // Follows the Gregorian leap rule: 2024 gives 29, 1900 gives 28 because it is divisible by
        // 100, and 2000 gives 29 because it is divisible by 400. Any month outside 1 to 12 falls
        // into the 30-day branch.
        return when (month) {
            1, 3, 5, 7, 8, 10, 12 -> 31
            2 -> {
                val isLeap = (year % 4 == 0 && year % 100 != 0) || (year % 400 == 0)
                if (isLeap) 29 else 28
            }
            else -> 30
        }
    }

    /**
     * 更新公历日选择器
     */
    private fun updateSolarDayPicker(yearPicker: NumberPicker, monthPicker: NumberPicker, dayPicker: NumberPicker) {
        val y = yearPicker.value
        val m = monthPicker.value
        val maxDay = daysInMonth(y, m)
        val currentValue = dayPicker.value
        dayPicker.displayedValues = null
        dayPicker.minValue = 1
        dayPicker.maxValue = maxDay
        // A current value outside the new range, such as 31 in a 30-day month, becomes the last
        // day of that month.
        dayPicker.value = if (currentValue in 1..maxDay) currentValue else maxDay
        // “日”中文化（阿拉伯数字保持国际化）
        val values = Array(maxDay) { idx ->
            ((idx + 1).toString()) + convertScript("日")
        }
        dayPicker.displayedValues = values
    }


    /**
     * 检查激活状态
     * 满足任一条件即视为激活：
     * 1. 已付费用户
     * 2. 在试用期内
     * 3. APP不需要付费（全局免费模式）
     */
    private fun isUserActivated(): Boolean {
        // Nothing is stored between calls, so a change in paid state, trial state or the cached
        // payment-required flag takes effect the next time loadReminders runs or the add button is
        // pressed.
        val paymentManager = PaymentManager.getInstance(context)

        // 全局免费模式：如果APP不需要付费，则激活
        val isGlobalFreeMode = !AppUpdateChecker.isPaymentRequiredCached(context)

        // 已付费、在试用期内或全局免费时返回true
        return paymentManager.isPaid || paymentManager.isInFreeTrial || isGlobalFreeMode
    }

    /**
     * Each change is converted. If conversion alters the text, the field content is replaced and
     * the cursor is put back at the same offset, clamped to the new length.
     */
    private fun bindRealtimeScriptConversion(editText: TextInputEditText) {
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Stops the nested call that the setText below triggers.
                if (scriptApplyingInputs[editText] == true) return
                val raw = s?.toString() ?: return
                if (raw.isEmpty()) return
                val converted = convertScript(raw)
                if (raw != converted) {
                    scriptApplyingInputs[editText] = true
                    try {
                        // The offset is taken before setText, because setText resets the
                        // selection. If conversion shortens the text, the cursor is moved to its
                        // end.
                        val selection = editText.selectionStart.coerceAtLeast(0)
                        editText.setText(converted)
                        val newPos = selection.coerceAtMost(converted.length)
                        // A failed setSelection is ignored; the converted text is already in
                        // place.
                        try { editText.setSelection(newPos) } catch (_: Exception) {}
                    } finally {
                        // Cleared in finally so later edits are still converted even if setText
                        // throws.
                        scriptApplyingInputs[editText] = false
                    }
                }
            }
        })
    }

    /**
     * 显示删除确认弹框
     */
    private fun showDeleteConfirmDialog(reminder: DateReminder) {
        // The reminder passed in may be one of the examples; its example id goes to deleteReminder
        // like any other id, and the list is then reloaded.
        val dialog = DeleteConfirmDialog(
            context,
            convertScript("确认删除"),
            convertScript("是否删除这条倒计时提醒？"),
            convertScript("确认"),
            convertScript("取消"),
            {
                DateReminderManager.deleteReminder(context, reminder.id)
                loadReminders() // 重新加载提醒列表
            },
            null
        )
        // 禁止弹窗期间触发检测
        try {
            // Uses the same payment-flag handling as the add dialog, from just before show until
            // dismiss.
            PaymentManager.getInstance(context).setPaymentProcessActive(true)
        } catch (_: Exception) { }
        dialog.setOnDismissListener {
            try {
                PaymentManager.getInstance(context).setPaymentProcessActive(false)
            } catch (_: Exception) { }
        }
        dialog.show()
    }

    /**
     * 显示清空确认弹框
     */
    private fun showClearConfirmDialog() {
        // 先获取当前列表数据（用于判断是否为空）
        val currentReminders = DateReminderManager.getReminders(context) // 未排序，足够判断空/非空

        // 列表为空时，直接提示并返回
        if (currentReminders.isEmpty()) {
            Toast.makeText(context, convertScript("暂无提醒可清空"), Toast.LENGTH_SHORT).show()
            return
        }
        // Clears by writing an empty list through saveReminders rather than deleting entries one
        // by one. The reload that follows shows the examples again.
        val dialog = DeleteConfirmDialog(
            context,
            convertScript("清空提醒"),
            convertScript("是否清空所有提醒？"),
            convertScript("确定"),
            convertScript("取消"),
            {
                // 清空本地存储（传入空列表覆盖）
                DateReminderManager.saveReminders(context, emptyList())
                loadReminders()
                Toast.makeText(context, convertScript("已清空所有提醒"), Toast.LENGTH_SHORT).show()
            },
            null
        )
        // 禁止弹窗期间触发检测
        try {
            PaymentManager.getInstance(context).setPaymentProcessActive(true)
        } catch (_: Exception) { }
        dialog.setOnDismissListener {
            try {
                PaymentManager.getInstance(context).setPaymentProcessActive(false)
            } catch (_: Exception) { }
        }
        dialog.show()
    }

    /**
     * 复制当前显示的提醒列表到系统剪切板
     */
    private fun copyRemindersToClipboard() {
        // 从适配器获取当前展示内容（含默认示例）
        val displayedReminders = adapter.reminders.toList()
        if (displayedReminders.isEmpty()) {
            Toast.makeText(context, convertScript("暂无提醒可复制"), Toast.LENGTH_SHORT).show()
            return
        }

        // 构建复制内容（增加标题和分隔符）
        val copyText = StringBuilder()
        // 添加复制标题
        copyText.append(convertScript("===== 日期倒计时列表 =====" + "\n"))

        for (reminder in displayedReminders) {
            // Uses the day count from DateReminderManager for each entry. 0 means today, a
            // positive value counts down, and any negative value is reported as passed.
            val daysToReminder = DateReminderManager.calculateDaysToReminder(reminder)
            val calendarType = convertScript(if (reminder.isLunar) "农历" else "阳历")
            val repeatType =
                convertScript(if (reminder.isRepeat) "循环:每年提醒" else "循环:单次提醒")

            // 格式化日期
            var dateStr: String
            // Uses the same lunar formatting as the dialog date button, without the space before
            // the month.
            if (reminder.isLunar) {
                val chineseYear = formatChineseYear(reminder.year)
                val monthIndex = reminder.month - 1
                val dayIndex = reminder.day - 1
                val monthStr =
                    if (monthIndex in ChineseDateUtils.LUNAR_MONTH.indices) ChineseDateUtils.LUNAR_MONTH[monthIndex] else reminder.month.toString()
                val dayStr =
                    if (dayIndex in ChineseDateUtils.LUNAR_DAY.indices) ChineseDateUtils.LUNAR_DAY[dayIndex] else "第${reminder.day}天"
                dateStr = "${chineseYear}年${monthStr}月$dayStr ($calendarType)"
            } else {
                dateStr = "${reminder.year}年${reminder.month}月${reminder.day}日 ($calendarType)"
            }

            // 拼接每条提醒信息
            copyText.appendLine(convertScript("备注:") + "【" + reminder.note + "】")
            copyText.appendLine(convertScript("日期:") + dateStr)
            copyText.appendLine(repeatType)
            copyText.appendLine(convertScript("倒计时:") + when (daysToReminder) {
                0 -> convertScript("今天是提醒日")
                in 1..Int.MAX_VALUE -> convertScript("距离提醒日还有${daysToReminder}天")
                else -> convertScript("提醒日已过")
            })
            copyText.appendLine() // 空行分隔
        }

        // 非激活状态下，已保存的用户提醒也进行简要提示
        val actualSavedReminders = DateReminderManager.getReminders(context)
        if (!isUserActivated() && actualSavedReminders.isNotEmpty()) {
            copyText.appendLine(convertScript("提示：纪念日倒计时需激活后使用。您本地已保存 ${actualSavedReminders.size} 条，激活后可查看与管理。"))
        }

        // 复制到剪贴板
        val clipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Both the clip label and the full text are converted, so sections already converted pass
        // through convertScript a second time.
        val clipData = ClipData.newPlainText(convertScript("日期提醒列表"), convertScript(copyText.toString()))
        clipboardManager.setPrimaryClip(clipData)

        Toast.makeText(context, convertScript("已复制到剪贴板"), Toast.LENGTH_SHORT).show()
    }

    /**
     * 编辑提醒弹窗
     */
    private fun showEditReminderDialog(reminder: DateReminder) {
        // Reuses the add-dialog layout, with the title changed and the fields filled from the
        // tapped reminder.
        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_add_date_reminder, null)
        val dialog = MaterialAlertDialogBuilder(context)
            .setView(dialogView)
            .setCancelable(true)
            .create()
        // 设置对话框宽度
        dialog.window?.let { window ->
            window.setBackgroundDrawableResource(android.R.color.transparent)
            val layoutParams = android.view.WindowManager.LayoutParams()
            layoutParams.copyFrom(window.attributes)
            val screenWidth = context.resources.displayMetrics.widthPixels
            val paddingHorizontal = 15 * context.resources.displayMetrics.density
            layoutParams.width = (screenWidth - (paddingHorizontal * 2)).toInt()
            layoutParams.height = android.view.WindowManager.LayoutParams.WRAP_CONTENT
            window.attributes = layoutParams
        }

        val tvDialogTitle = dialogView.findViewById<TextView>(R.id.tvDialogTitle)
        tvDialogTitle.text = convertScript("修改纪念日倒计时")
        val tilReminderNote = dialogView.findViewById<TextInputLayout>(R.id.tilReminderNote)
        val etReminderNote = dialogView.findViewById<TextInputEditText>(R.id.etReminderNote)
        tilReminderNote.hint = convertScript("纪念日倒计时备注（最多10个字）")
        etReminderNote.hint = null
        bindRealtimeScriptConversion(etReminderNote)
        val rgCalendarType = dialogView.findViewById<RadioGroup>(R.id.rgCalendarType)
        val rbSolar = dialogView.findViewById<RadioButton>(R.id.rbSolar)
        val rbLunar = dialogView.findViewById<RadioButton>(R.id.rbLunar)
        val btnSelectDate = dialogView.findViewById<Button>(R.id.btnSelectDate)
        val cbRepeat = dialogView.findViewById<CheckBox>(R.id.cbRepeat)
        val btnCancel = dialogView.findViewById<Button>(R.id.btnCancel)
        val btnConfirm = dialogView.findViewById<Button>(R.id.btnConfirm)

        // The radio button is checked here before the calendar-type listener is attached at the
        // end, so opening the dialog does not convert the stored date.
        etReminderNote.setText(reminder.note)
        if (reminder.isLunar) rbLunar.isChecked = true else rbSolar.isChecked = true
        cbRepeat.isChecked = reminder.isRepeat

        // 记录编辑后的日期（独立变量，与原始reminder分离）
        var editedYear = reminder.year
        // Start from the stored values and are never null, so the confirm handler below needs no
        // date-chosen check.
        var editedMonth = reminder.month
        var editedDay = reminder.day

        // 更新按钮显示（使用editedYear/editedMonth/editedDay）
        fun updateDateButton() {
            // Same format as the add dialog's button, but with no placeholder branch, since a date
            // always exists.
            if (rbLunar.isChecked) {
                // 农历格式：二零二五年 九月初一
                val monthIndex = editedMonth - 1
                val dayIndex = editedDay - 1
                val monthStr =
                    if (monthIndex in ChineseDateUtils.LUNAR_MONTH.indices) ChineseDateUtils.LUNAR_MONTH[monthIndex] else editedMonth.toString()
                val dayStr =
                    if (dayIndex in ChineseDateUtils.LUNAR_DAY.indices) ChineseDateUtils.LUNAR_DAY[dayIndex] else convertScript("第${editedDay}天")
                val chineseYear = formatChineseYear(editedYear)
                btnSelectDate.text = convertScript("${chineseYear}年 ${monthStr}月$dayStr")
            } else {
                btnSelectDate.text = convertScript("${editedYear}年 ${editedMonth}月${editedDay}日")
            }
        }

        updateDateButton()

        // 日期选择按钮（使用editedYear/editedMonth/editedDay初始化）
        btnSelectDate.setOnClickListener {
            // The picker opens on the date being edited, so small changes start from the current
            // value.
            if (rbLunar.isChecked) {
                showLunarDatePickerDialog(
                    initialYear = editedYear,
                    initialMonth = editedMonth,
                    initialDay = editedDay,
                    onDateSelected = { year, month, day ->
                        editedYear = year
                        editedMonth = month
                        editedDay = day
                        updateDateButton()
                    }
                )
            } else {
                showSolarDatePickerDialog(
                    initialYear = editedYear,
                    initialMonth = editedMonth,
                    initialDay = editedDay,
                    onDateSelected = { year, month, day ->
                        editedYear = year
                        editedMonth = month
                        editedDay = day
                        updateDateButton()
                    }
                )
            }
        }

        // 取消按钮
        btnCancel.setOnClickListener { dialog.dismiss() }

        // 确认按钮（使用editedYear/editedMonth/editedDay创建新实例）
        btnConfirm.setOnClickListener {
            val note = etReminderNote.text.toString().trim()
            if (note.isEmpty()) {
                etReminderNote.error = convertScript("请输入提醒内容")
                return@setOnClickListener
            }

            // 名称长度校验
            if (note.length > 10) {
                etReminderNote.error = convertScript("备注名称最多10个字符")
                Toast.makeText(context, convertScript("备注名称最多10个字符"), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // 重复校验
            val existingReminders = DateReminderManager.getReminders(context)
            // Excluding the reminder's own id lets it be saved again with its note unchanged.
            val hasDuplicate = existingReminders.any { it.note == note && it.id != reminder.id } // 排除自身ID
            if (hasDuplicate) {
                etReminderNote.error = convertScript("已存在相同备注名称的提醒")
                Toast.makeText(context, convertScript("已存在相同备注名称的提醒"), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // 用编辑后的日期创建新实例
            val updatedReminder = DateReminder(
                id = reminder.id,
                note = note,
                year = editedYear,
                month = editedMonth,
                day = editedDay,
                isLunar = rbLunar.isChecked,
                isRepeat = cbRepeat.isChecked
            )

            // Sends the same id with the new fields. createTime is not passed, so it takes
            // DateReminder's default value.
            DateReminderManager.updateReminder(context, updatedReminder)
            loadReminders()
            dialog.dismiss()
            Toast.makeText(context, convertScript("提醒已更新"), Toast.LENGTH_SHORT).show()
        }

        // RadioGroup切换时把已选日期换算到新的历法，再更新按钮显示格式
        rgCalendarType.setOnCheckedChangeListener { _, _ ->
            if (rbLunar.isChecked) {
                // Switching to lunar reads the current numbers as a solar date at 12:00 and
                // converts them; the leap flag returned by solar2Lunar is not stored.
                val lunar = ChineseDateUtils.solar2Lunar(DateTime(editedYear, editedMonth, editedDay, 12, 0))
                editedYear = lunar.lunarYear
                editedMonth = lunar.lunarMonth
                editedDay = lunar.lunarDay
            } else {
                // Switching to solar asks for the solar date of this lunar month and day in that
                // year. When it returns null, the previous numbers stay as they were.
                ChineseDateUtils.findSolarDateForLunarEvent(editedYear, editedMonth, editedDay)?.let {
                    editedYear = it.year
                    editedMonth = it.monthOfYear
                    editedDay = it.dayOfMonth
                }
            }
            updateDateButton()
        }

        dialog.show()
        // 应用保存的简繁体偏好
        try {
            ChineseScriptUtil.applySavedStyleToVisibleText(dialog.window?.decorView, context)
        } catch (_: Exception) { }
    }

}
