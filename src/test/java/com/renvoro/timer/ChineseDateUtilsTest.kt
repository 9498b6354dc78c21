package com.renvoro.timer

import com.renvoro.timer.data.DateReminder
import com.renvoro.timer.utils.ChineseDateUtils
import com.renvoro.timer.utils.DateReminderManager
import org.joda.time.DateTime
import org.joda.time.DateTimeUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The date rules the Home tab's calendar, reminders and holiday list rest on. */
class ChineseDateUtilsTest {

    @After
    fun resetClock() = DateTimeUtils.setCurrentMillisSystem()

    private fun today(y: Int, m: Int, d: Int) = DateTimeUtils.setCurrentMillisFixed(DateTime(y, m, d, 10, 0).millis)

    private fun ymd(date: DateTime?) = date?.let { "${it.year}-${it.monthOfYear}-${it.dayOfMonth}" }

    @Test
    fun lunarToSolarAndBack() {
        assertEquals("2025-1-29", ymd(ChineseDateUtils.findSolarDateForLunarEvent(2025, 1, 1)))
        // Lunar 2024 has a 29-day twelfth month: the 30th resolves to the 29th, New Year's Eve.
        assertEquals(29, ChineseDateUtils.resolveLunarEventDay(2024, 12, 30))
        assertEquals("2025-1-28", ymd(ChineseDateUtils.findSolarDateForLunarEvent(2024, 12, 30)))
        assertEquals(6, ChineseDateUtils.getLeapMonth(2025))
        assertEquals(0, ChineseDateUtils.getLeapMonth(2024))
        assertEquals(ChineseDateUtils.LunarDate(2025, 6, 8, true), ChineseDateUtils.solar2Lunar(DateTime(2025, 8, 1, 12, 0)))
        assertEquals("乙巳年闰六月初八", ChineseDateUtils.getLunarDateText(DateTime(2025, 8, 1, 12, 0)))
        assertEquals("乙巳年 癸未月 壬寅日", ChineseDateUtils.getGanZhiDateText(DateTime(2025, 8, 1, 12, 0)))
    }

    @Test
    fun daysToGo() {
        today(2025, 1, 20)
        val springFestival = DateReminder(note = "春节", year = 2025, month = 1, day = 1, isLunar = true, isRepeat = true)
        assertEquals(9, DateReminderManager.calculateDaysToReminder(springFestival))
        // One that does not repeat counts to its own lunar year's date (2026-02-17).
        assertEquals(393, DateReminderManager.calculateDaysToReminder(springFestival.copy(year = 2026, isRepeat = false)))
        // Once this lunar year's date has passed, the next lunar year's counts (2026-02-17).
        today(2025, 2, 1)
        assertEquals(381, DateReminderManager.calculateDaysToReminder(springFestival))
        today(2025, 10, 2)
        val nationalDay = DateReminder(note = "国庆", year = 2025, month = 10, day = 1, isLunar = false, isRepeat = true)
        assertEquals(364, DateReminderManager.calculateDaysToReminder(nationalDay))
        assertEquals(-1, DateReminderManager.calculateDaysToReminder(nationalDay.copy(isRepeat = false)))
        // 29 February repeats in the next leap year.
        today(2025, 3, 1)
        val leapDay = DateReminder(note = "闰日", year = 2024, month = 2, day = 29, isLunar = false, isRepeat = true)
        assertEquals(1095, DateReminderManager.calculateDaysToReminder(leapDay))
    }

    @Test
    fun holidayNames() {
        assertEquals("国庆节", ChineseDateUtils.getHolidayNameForDate(DateTime(2025, 10, 1, 12, 0), true))
        assertEquals("中秋节", ChineseDateUtils.getHolidayNameForDate(DateTime(2025, 10, 6, 12, 0), true))
        assertNull(ChineseDateUtils.getHolidayNameForDate(DateTime(2025, 10, 6, 12, 0), false))
        assertEquals("清明节", ChineseDateUtils.getHolidayNameForDate(DateTime(2025, 4, 4, 12, 0), true))
        assertEquals("除夕", ChineseDateUtils.getHolidayNameForDate(DateTime(2025, 1, 28, 12, 0), true))
        assertNull(ChineseDateUtils.getHolidayNameForDate(DateTime(2025, 3, 3, 12, 0), true))

        today(2025, 9, 30)
        val next = ChineseDateUtils.getAllHolidayCountdownsForYear(2025).filter { it.daysDiff >= 0 }
        assertEquals(listOf("国庆节" to 1, "中秋节" to 6), next.take(2).map { it.name to it.daysDiff })
        assertEquals(Triple(8, 15, true), next[1].let { Triple(it.month, it.day, it.isLunar) })
    }
}
