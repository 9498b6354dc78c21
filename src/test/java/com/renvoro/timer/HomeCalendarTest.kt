/*
 * Robolectric test of the Home calendar card. It taps a day of this month that is a solar term but
 * not today, then checks the days-left or days-passed text and the day's scheme mark. It then taps
 * the today button and checks that the text hides and the selection clears.
 */
package com.renvoro.timer

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.haibin.calendarview.CalendarView
import com.haibin.calendarview.SolarTermUtil
import com.renvoro.timer.utils.ChineseDateUtils
import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.Duration
import java.util.Calendar
import java.util.GregorianCalendar

@RunWith(RobolectricTestRunner::class)
class HomeCalendarTest {

    /** Taps the cell of a day of the month on screen (weeks start on Monday). */
    private fun tapDay(calendarView: CalendarView, day: Int) {
        // Child 1 is taken as the month grid; cells are placed by its width over 7 columns and a
        // fixed 56dp row height.
        val monthView = calendarView.getChildAt(1)
        val first = GregorianCalendar().apply { set(Calendar.DAY_OF_MONTH, 1) }
        // Cell index from the grid's top-left, with Monday as column 0. If the 1st is a Wednesday,
        // (4 - 2 + 7) % 7 = 2 cells lead, so day 10 is index 11: row 1, column 4.
        val index = (first.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY + 7) % 7 + day - 1
        val cellW = monthView.width / 7f
        val cellH = 56 * monthView.resources.displayMetrics.density
        val x = cellW * (index % 7) + cellW / 2
        val y = cellH * (index / 7) + cellH / 2
        val t = SystemClock.uptimeMillis()
        monthView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        monthView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
    }

    @Test
    fun tappingADayShowsDaysLeftOrPassedWithItsMarkAndTodayGoesBack() {
        val screen = HomeScreen()
        val calendarView = screen.find<CalendarView>(R.id.calendarView)
        val info = screen.find<TextView>(R.id.tvDaysInfo)
        val now = GregorianCalendar()
        val today = now.get(Calendar.DAY_OF_MONTH)

        // A solar term of this month that isn't today: every month has two.
        val prefix = String.format("%04d%02d", now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1)
        // Entries start with yyyyMMdd and then the name, so characters 6 to 8 are the day and the
        // name starts at 8. first throws if no entry matches.
        val term = SolarTermUtil.getSolarTerms(now.get(Calendar.YEAR))
            .first { it.startsWith(prefix) && it.substring(6, 8).toInt() != today }
        val day = term.substring(6, 8).toInt()
        tapDay(calendarView, day)
        screen.idle()

        assertEquals(View.VISIBLE, info.visibility)
        // With today the 15th, day 20 gives 20日还剩下5天 and day 3 gives 3日已过去12天.
        val expected = if (day > today) "${day}日还剩下${day - today}天" else "${day}日已过去${today - day}天"
        assertEquals(expected, info.text.toString())
        // The day carries its mark: the holiday's name, or else the solar term's.
        val date = DateTime(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, day, 12, 0)
        // Holiday names longer than four characters aren't expected as the mark; in that case the
        // term's name is expected.
        val holiday = ChineseDateUtils.getHolidayNameForDate(date, true)?.takeIf { it.length <= 4 }
        assertEquals(holiday ?: term.substring(8), calendarView.selectedCalendar.scheme)

        screen.idle(Duration.ofSeconds(1))
        screen.find<View>(R.id.fl_today).performClick()
        assertEquals(View.GONE, info.visibility)
        // Day 0 means no day is selected any more.
        assertEquals(0, calendarView.selectedCalendar.day)
    }
}
