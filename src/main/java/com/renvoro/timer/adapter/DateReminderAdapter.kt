/*
 * Binds a mutable list of date reminders to RecyclerView rows, each showing a note, a solar or
 * lunar date, a yearly-repeat flag and a colored day countdown. The adapter owns the list:
 * updateData clears and refills that same list object and redraws every row, while removeAt drops
 * one in-range position with an item-removed notification. Row text passes through
 * ChineseScriptUtil so it follows the current locale's script. Edit and delete taps go to the
 * constructor callbacks, except on example reminders, whose buttons are hidden.
 */
package com.renvoro.timer.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renvoro.timer.R
import com.renvoro.timer.data.DateReminder
import com.renvoro.timer.util.ChineseScriptUtil
import com.renvoro.timer.utils.ChineseDateUtils
import com.renvoro.timer.utils.DateReminderManager
import org.joda.time.DateTime

/**
 * 日期提醒适配器类，用于管理日期提醒列表的显示和交互
 * 这个类负责将日期提醒数据展示到列表中，并处理用户对提醒的操作（编辑和删除）
 */
class DateReminderAdapter(
    // 提醒列表，包含所有要显示的日期提醒项
    var reminders: MutableList<DateReminder>,
    // 删除点击的监听器，当用户点击删除按钮时触发
    private val onDeleteClickListener: (DateReminder) -> Unit,
    // 编辑点击的监听器，当用户点击编辑按钮时触发
    private val onEditClickListener: (DateReminder) -> Unit
) : RecyclerView.Adapter<DateReminderAdapter.ReminderViewHolder>() {

    // 创建新的ViewHolder，当RecyclerView需要新的视图时调用
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReminderViewHolder {
        // 从布局文件中填充视图
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_date_reminder, parent, false)
        // 创建并返回ViewHolder实例
        return ReminderViewHolder(view)
    }

    // 绑定数据到ViewHolder，当RecyclerView需要显示特定位置的数据时调用
    override fun onBindViewHolder(holder: ReminderViewHolder, position: Int) {
        // 获取当前位置的提醒数据
        val reminder = reminders[position]
        // 调用ViewHolder的bind方法，将数据和监听器传递给视图
        holder.bind(reminder, onDeleteClickListener, onEditClickListener)
    }

    // 返回提醒列表的总项数，用于RecyclerView确定需要显示的项目数量
    override fun getItemCount(): Int = reminders.size

    // 用新数据替换整个列表并刷新全部显示
    fun updateData(newReminders: List<DateReminder>) {
        // 清空当前列表
        reminders.clear()
        // 添加新的提醒数据
        reminders.addAll(newReminders)
        // 通知RecyclerView数据已更改，需要更新显示
        notifyDataSetChanged()
    }

    // 从列表中删除指定位置的项，用于实现局部刷新
    fun removeAt(position: Int) {
        // 检查位置是否在有效范围内
        if (position in 0 until reminders.size) {
            // 从列表中移除指定位置的元素
            reminders.removeAt(position)
            // 通知RecyclerView指定位置的项已被移除
            notifyItemRemoved(position)
        }
    }

    // ViewHolder类，表示单个日期提醒项，包含视图引用和绑定逻辑
    class ReminderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        // 提醒备注文本视图，显示用户为提醒添加的说明
        private val tvReminderNote: TextView = itemView.findViewById(R.id.tvReminderNote)
        // 提醒日期视图，显示提醒的日期（阳历或农历）
        private val tvReminderDate: TextView = itemView.findViewById(R.id.tvReminderDate)
        // 重复状态视图，显示提醒是否重复
        private val tvReminderRepeat: TextView = itemView.findViewById(R.id.tvReminderRepeat)
        // 倒计时文本视图，显示距离提醒日期的天数
        private val tvReminderCountdown: TextView = itemView.findViewById(R.id.tvReminderCountdown)
        // 编辑按钮，用户点击后可以编辑该提醒
        private val btnEditReminder: ImageButton = itemView.findViewById(R.id.btnEditReminder)
        // 删除按钮，用户点击后可以删除该提醒
        private val btnDeleteReminder: ImageButton = itemView.findViewById(R.id.btnDeleteReminder)

        /**
         * 将汉字转换为当前区域的显示形式。
         * 实现中调用 ChineseScriptUtil 以进行具体的转换逻辑。
         *
         * @param input 原始汉字文本。
         * @return 根据区域调整后的文本。
         */
        private fun bindChineseScript(input: String): String =
            ChineseScriptUtil
                .convertText(itemView.context, input)


        /**
         * 绑定日期提醒数据到视图的方法
         *
         * 此方法将数据模型中的信息映射到UI元素上，并设置交互行为。
         * 方法首先转换备注文本的字体，然后格式化日期显示、计算提醒倒计时、
         * 设置编辑/删除按钮的可见性，最后注册点击事件。
         *
         * @param reminder 日期提醒数据对象，包含需要显示的所有信息（备注、日期等）
         * @param onDeleteClickListener 删除按钮的点击回调函数，接收当前提醒对象作为参数
         * @param onEditClickListener 编辑按钮的点击回调函数，接收当前提醒对象作为参数
         *
         * 处理步骤：
         * 1. 处理备注文本，转换字体显示
         * 2. 处理日期显示，包括农历格式和字体转换
         * 3. 计算距离提醒日期的天数，并相应地更新倒计时文本
         * 4. 判断是否为示例提醒，并相应地显示/隐藏编辑和删除按钮
         * 5. 设置编辑和删除按钮的点击事件监听器
         */
        fun bind(
            reminder: DateReminder,
            onDeleteClickListener: (DateReminder) -> Unit,
            onEditClickListener: (DateReminder) -> Unit
        ) {

            // 设置备注，按当前区域转换字体
            tvReminderNote.text = bindChineseScript("备注:${reminder.note}")

            // 计算显示的年份：重复提醒按日期是否已过显示今年或明年
            val reminderYear =
                if (reminder.isRepeat) {
                    // One now value serves both the passed check and the year choice, so the shown
                    // year is consistent within a bind.
                    val now = DateTime.now()
                    // Lunar dates can't be compared with the solar month and day, so they use the
                    // day count from DateReminderManager; solar dates compare month, then day, and
                    // a date equal to today counts as not passed.
                    val isDatePassed = if (reminder.isLunar) {
                        // 农历日期：计算距离提醒日期的天数，如果为负数则表示已过
                        val daysUntil = DateReminderManager.calculateDaysToReminder(reminder)
                        // A count of zero means the reminder is today, which is not treated as
                        // passed.
                        daysUntil < 0
                    } else {
                        // 阳历日期：比较月份和日期
                        now.monthOfYear > reminder.month ||
                            (now.monthOfYear == reminder.month && now.dayOfMonth > reminder.day)
                    }

                    // 如果今年的日期已过，显示明年的日期
                    if (isDatePassed) {
                        // Example: on 15 Oct 2024, a repeating solar reminder for 1 Oct has an
                        // equal month and day 15 > 1, so it shows 2025.
                        now.year + 1
                    } else {
                        // Example: in 2024, a repeating reminder stored with year 2026 that has
                        // not passed shows 2026, while one stored with 2023 shows 2024.
                        if (reminder.year > now.year && !isDatePassed
                        ) {
                            // 如果设置的年份晚于当前年份，且当前日期未过，显示设置的年份
                            reminder.year
                        } else {
                            // 显示当前年份
                            now.year
                        }
                    }
                } else {
                    // 如果不是重复提醒，显示用户选择的年份
                    reminder.year
                }
            // 显示农历或阳历
            val calendarType = if (reminder.isLunar) "农历" else "阳历"

            // The lunar text spells the year digit by digit in Chinese numerals and takes month
            // and day names from ChineseDateUtils tables; the solar text uses plain numbers.
            val dateText = if (reminder.isLunar) {
                // 农历日期显示 - 年份转为中文数字，月和日使用农历名称
                val monthIndex = reminder.month - 1
                // Month and day are 1-based, so subtracting one gives table indexes; out-of-range
                // values fall back to numbers instead of throwing.
                val dayIndex = reminder.day - 1

                // 确保索引在有效范围内
                val lunarMonthStr = if (monthIndex >= 0 && monthIndex < ChineseDateUtils.LUNAR_MONTH.size) {
                    ChineseDateUtils.LUNAR_MONTH[monthIndex]
                } else {
                    // For example, month 0 gives index -1 and is shown as "0".
                    reminder.month.toString()
                }

                val lunarDayStr = if (dayIndex >= 0 && dayIndex < ChineseDateUtils.LUNAR_DAY.size) {
                    // A day outside the LUNAR_DAY table is shown as a numbered-day phrase instead.
                    ChineseDateUtils.LUNAR_DAY[dayIndex]
                } else {
                    "第${reminder.day}天"
                }

                // 将年份转换为中文数字显示
                val chineseNumbers = arrayOf("零", "一", "二", "三", "四", "五", "六", "七", "八", "九")
                // Each decimal digit indexes the numeral array; 2025 gives indexes 2, 0, 2, 5,
                // which join to 二零二五.
                val yearText = reminderYear.toString().map { char ->
                    val index = char - '0'
                    chineseNumbers[index]
                }.joinToString("")

                "日期:${yearText}年${lunarMonthStr}月$lunarDayStr ($calendarType)"
            } else {
                // 阳历日期显示
                "日期:${reminderYear}年${reminder.month}月${reminder.day}日 ($calendarType)"
            }
            // Conversion runs on the fully built string, so labels and numerals are converted
            // together.
            tvReminderDate.text = bindChineseScript(dateText)

            // 设置重复状态
            val repeatStatus = if (reminder.isRepeat) "是(每年)" else "否"
            tvReminderRepeat.text = bindChineseScript("循环:$repeatStatus")

            // 计算距离提醒日期的天数
            val daysToReminder = DateReminderManager.calculateDaysToReminder(reminder)

            // 设置倒计时文本
            val countdownText = when {
                // The same count drives the text and the color below: zero is today, positive is
                // days remaining, and negative is days since, e.g. -3 shows as 3 days passed via
                // abs.
                daysToReminder == 0 -> "今天是提醒日"
                daysToReminder > 0 -> "距离提醒日还有${daysToReminder}天"
                else -> "提醒日已过去${kotlin.math.abs(daysToReminder)}天"
            }
            tvReminderCountdown.text = bindChineseScript(countdownText)

            // 设置不同状态下的颜色
            when {
                // Green marks today, orange upcoming and gray past.
                daysToReminder == 0 -> tvReminderCountdown.setTextColor(itemView.context.getColor(android.R.color.holo_green_dark))
                daysToReminder > 0 -> tvReminderCountdown.setTextColor(itemView.context.getColor(R.color.orange))
                else -> tvReminderCountdown.setTextColor(itemView.context.getColor(android.R.color.darker_gray))
            }

            // 检查是否是示例提醒（预设的节日和生日提醒）
            val isExampleReminder = reminder.id == "national_day_example" ||
                    reminder.id == "birthday_example" ||
                    reminder.note.contains("(示例)")
            // 如果是示例提醒，隐藏编辑和删除按钮，并在备注中标记示例
            if (isExampleReminder) {
                // Examples are recognized by two fixed ids or by the marker in the note; hiding
                // both buttons keeps them from being edited or deleted from this row.
                btnEditReminder.visibility = View.GONE
                btnDeleteReminder.visibility = View.GONE
                // 备注中没有示例标记时追加标记
                if (!reminder.note.contains("(示例)")) {
                    // Overwrites the note set at the top, so an example matched only by id still
                    // shows the marker.
                    tvReminderNote.text = bindChineseScript("备注:${reminder.note} (示例)")
                }

            } else {
                // 如果是正常提醒，显示编辑和删除按钮
                btnEditReminder.visibility = View.VISIBLE
                // Rows are recycled, so visibility must be reset here, or a row reused from an
                // example would keep its buttons hidden.
                btnDeleteReminder.visibility = View.VISIBLE
            }

            // 设置编辑按钮的点击事件
            btnEditReminder.setOnClickListener {
                // The listener captures this bind's reminder, and rebinding replaces the listener,
                // so a recycled row reports its current item.
                onEditClickListener(reminder)
            }
            // 设置删除按钮的点击事件
            btnDeleteReminder.setOnClickListener {
                // This only reports the reminder; the row stays in the list until the caller
                // removes it, for example with removeAt or updateData.
                onDeleteClickListener(reminder)
            }
        }

    }
}
