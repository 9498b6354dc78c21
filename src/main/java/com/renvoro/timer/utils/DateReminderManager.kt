package com.renvoro.timer.utils

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.renvoro.timer.data.DateReminder
import org.joda.time.DateTime
import org.joda.time.Days

/**
 * 日期提醒管理器
 */
object DateReminderManager {
    
    /**
     * Every reminder is kept as one JSON array string under KEY_REMINDERS in this private
     * preferences file.
     */
    private const val PREFS_NAME = "date_reminder_prefs"
    private const val KEY_REMINDERS = "reminders"
    
    private val gson = Gson()
    
    /**
     * 保存提醒列表
     */
    fun saveReminders(context: Context, reminders: List<DateReminder>) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val json = gson.toJson(reminders)
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a following getReminders already sees this list.
        prefs.edit().putString(KEY_REMINDERS, json).apply()
    }
    
    /**
     * 获取所有提醒
     */
    fun getReminders(context: Context): List<DateReminder> {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val json = prefs.getString(KEY_REMINDERS, null) ?: return emptyList()
        val type = object : TypeToken<List<DateReminder>>() {}.type
        return try {
            // A stored "null" makes Gson return null and !! throws; like any parse error it is
            // caught, so unreadable data reads as an empty list and the next add, delete or update
            // saves over it.
            gson.fromJson<List<DateReminder>>(json, type)!!
        } catch (e: Exception) {
            emptyList()
        }
    }
    
    /**
     * 添加提醒
     */
    fun addReminder(context: Context, reminder: DateReminder) {
        val reminders = getReminders(context).toMutableList()
        reminders.add(reminder)
        saveReminders(context, reminders)
    }
    
    /**
     * 删除提醒
     */
    fun deleteReminder(context: Context, reminderId: String) {
        val reminders = getReminders(context).toMutableList()
        // If no reminder has this id, the unchanged list is still saved.
        reminders.removeIf { it.id == reminderId }
        saveReminders(context, reminders)
    }
    
    /**
     * 更新提醒
     */
    fun updateReminder(context: Context, updatedReminder: DateReminder) {
        val reminders = getReminders(context).toMutableList()
        val index = reminders.indexOfFirst { it.id == updatedReminder.id }
        // An unknown id leaves storage untouched; nothing is written.
        if (index != -1) {
            reminders[index] = updatedReminder
            saveReminders(context, reminders)
        }
    }
    
    /**
     * 计算提醒的倒计时天数
     */
    fun calculateDaysToReminder(reminder: DateReminder): Int {
        // Taken in the default time zone; only its date part is used below.
        val now = DateTime.now()
        
        return if (reminder.isLunar) {
            calculateLunarDaysToReminder(reminder, now)
        } else {
            calculateSolarDaysToReminder(reminder, now)
        }
    }
    
    /**
     * 计算公历日期的倒计时
     */
    private fun calculateSolarDaysToReminder(reminder: DateReminder, now: DateTime): Int {
        // A non-repeating reminder keeps its stored year, so a past date gives a negative count.
        var targetYear = reminder.year
        
        // 如果是重复事件，需要计算今年或明年的日期
        if (reminder.isRepeat) {
            val currentYear = now.year
            
            // 如果今年这个日期已经过了，就用明年的日期
            if (now.monthOfYear > reminder.month ||
                (now.monthOfYear == reminder.month && now.dayOfMonth > reminder.day)) {
                // Example: today is 10 March and the reminder is 5 March, so next year's date is
                // used; on 5 March itself today's date is kept and the count is 0.
                targetYear = currentYear + 1
            } else {
                targetYear = currentYear
            }
            // 29 February repeats in the next year that has that date.
            if (reminder.month == 2 && reminder.day == 29) {
                while (!DateTime(targetYear, 1, 1, 12, 0).year().isLeap) {
                    targetYear++
                }
            }
        }
        
        // Joda throws for a date that does not exist in targetYear, such as 29 February in a
        // non-leap year.
        val targetDate = DateTime(
            targetYear,
            reminder.month,
            reminder.day,
            12, 0
        )
        
        // Both sides are reduced to LocalDate, so the 12:00 time and the current time of day do
        // not change the count. Example: 10 March to 12 March gives 2.
        val days = Days.daysBetween(now.toLocalDate(), targetDate.toLocalDate()).days
        
        // 如果是过去的日期，算到明年
        return if (days < 0 && reminder.isRepeat) {
            val nextYearDate = DateTime(
                targetYear + 1,
                reminder.month,
                reminder.day,
                12, 0
            )
            Days.daysBetween(now.toLocalDate(), nextYearDate.toLocalDate()).days
        } else {
            days
        }
    }
    
    /**
     * 计算农历日期的倒计时
     * 如果今年的农历日期已过，则找明年的农历日期
     */
    private fun calculateLunarDaysToReminder(reminder: DateReminder, now: DateTime): Int {
        // 获取今天的农历日期
        val currentLunar = ChineseDateUtils.solar2Lunar(now)
        // A non-repeating reminder keeps its stored year, so a past date gives a negative count.
        val currentLunarYear = if (reminder.isRepeat) currentLunar.lunarYear else reminder.year

        // 1. 计算下一个“农历事件日”（按事件年=农历年）
        var targetDate = ChineseDateUtils.findSolarDateForLunarEvent(
            currentLunarYear,
            reminder.month,
            reminder.day
        )

        // 2. 如果今天已过该农历日，则用明年的
        val resolvedDay = ChineseDateUtils.resolveLunarEventDay(
            currentLunarYear,
            reminder.month,
            reminder.day
        )
        // Compares against resolvedDay, the event day for currentLunarYear, rather than the raw
        // reminder.day.
        val isPassed = reminder.isRepeat && (currentLunar.lunarMonth > reminder.month ||
            (currentLunar.lunarMonth == reminder.month && currentLunar.lunarDay > resolvedDay))
        if (isPassed) {
            targetDate = ChineseDateUtils.findSolarDateForLunarEvent(
                currentLunarYear + 1,
                reminder.month,
                reminder.day
            )
        }

        // A null date means no solar date was found; the method then returns Int.MAX_VALUE, so the
        // reminder sorts last.
        if (targetDate != null) {
            var days = Days.daysBetween(now.toLocalDate(), targetDate.toLocalDate()).days
            // 3. 防止天数为负数
            if (days < 0 && reminder.isRepeat) {
                val nextLunarYear = currentLunarYear + 1
                val nextYearTargetDate = ChineseDateUtils.findSolarDateForLunarEvent(
                    nextLunarYear,
                    reminder.month,
                    reminder.day
                )
                if (nextYearTargetDate != null) {
                    days = Days.daysBetween(now.toLocalDate(), nextYearTargetDate.toLocalDate()).days
                }
            }
            return days
        }

        // 找不到时返回最大值
        return Int.MAX_VALUE
    }
    
    /**
     * 农历转公历算法（使用查表法）
     * 注意：这个方法只能处理1900-2100年的农历转换
     * @param year 农历年
     * @param lunarMonth 农历月
     * @param lunarDay 农历日
     * @param isLeapMonth 是否是闰月
     */
    private fun findLunarToSolar(year: Int, lunarMonth: Int, lunarDay: Int, isLeapMonth: Boolean = false): DateTime? {
        // 超出1900-2100查表范围的日期视为无效
        if (year == 2100 && lunarMonth == 12 && lunarDay > 1) {
            return null
        }
        
        if (year == 1900 && lunarMonth == 1 && lunarDay < 1) {
            return null
        }
        
        try {
            // 处理闰月情况：如果指定了闰月，但该年该月没有闰月，则不生成日期
            val leapMonth = ChineseDateUtils.getLeapMonth(year)
            if (isLeapMonth && leapMonth != lunarMonth) {
                return null
            }
            
            // 检查月份和日期是否合理
            val monthDays = if (isLeapMonth) {
                ChineseDateUtils.getLeapMonthDays(year)
            } else {
                ChineseDateUtils.getLunarMonthDays(year, lunarMonth)
            }
            
            if (lunarDay > monthDays) {
                return null
            }
            
            // 计算从1900年1月31日到该农历日期的天数
            var totalDays = 0
            
            // 累加整年天数 (从1900年到目标年的前一年)
            for (y in 1900 until year) {
                totalDays += ChineseDateUtils.getLunarYearDays(y)
            }
            
            // 累加目标年内当前月前的天数
            val leapMonth2 = ChineseDateUtils.getLeapMonth(year)
            var hasLeap = false
            var currentMonth = 1
            
            while (currentMonth < lunarMonth) {
                // On reaching the leap month, its days are added and currentMonth is held back one
                // step, so the regular month with the same number is still counted on the next
                // pass.
                if (leapMonth2 > 0 && currentMonth == leapMonth2 && !hasLeap) {
                    totalDays += ChineseDateUtils.getLeapMonthDays(year)
                    hasLeap = true
                    // 计入闰月天数后月份回退一位
                    currentMonth--
                } else {
                    totalDays += ChineseDateUtils.getLunarMonthDays(year, currentMonth)
                    currentMonth++
                }
            }
            
            // 如果是闰月
            if (isLeapMonth) {
                if (leapMonth2 != lunarMonth) {
                    return null
                }
                // A leap month follows its regular month, so that regular month's days come first.
                totalDays += ChineseDateUtils.getLunarMonthDays(year, lunarMonth) // 闰月前的正常月
            }
            
            // 加上当前月内的天数
            totalDays += lunarDay - 1
            
            // 从1900年1月31日开始加上总天数
            val startDate = DateTime(1900, 1, 31, 12, 0, 0)
            // The count starts at 31 January 1900, the first day of lunar year 1900; lunarDay 1
            // adds 0 days.
            return startDate.plusDays(totalDays)
        } catch (e: Exception) {
            // 如果出现任何计算错误，返回null
            return null
        }
    }
    
    /**
     * 按倒计时天数排序的提醒列表
     */
    fun getSortedReminders(context: Context): List<DateReminder> {
        val reminders = getReminders(context)
        // Past non-repeating reminders have negative counts and sort first.
        return reminders.sortedBy { calculateDaysToReminder(it) }
    }
}
