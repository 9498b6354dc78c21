/*
 * Robolectric tests of the Home tab's two date lists. Date reminders are added through a form
 * dialog and a lunar date picker, renamed, and deleted behind a confirm dialog. Holiday countdown
 * rows come from ChineseDateUtils, and a year dialog reloads them for another year. Each test
 * builds a fresh HomeScreen and reads row texts after idling the main looper. Reminders are also
 * checked in DateReminderManager's store, and one test seeds that store before the screen opens.
 */
package com.renvoro.timer

import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.NumberPicker
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputEditText
import com.nlf.calendar.Lunar
import com.nlf.calendar.Solar
import com.renvoro.timer.data.DateReminder
import com.renvoro.timer.utils.ChineseDateUtils
import com.renvoro.timer.utils.DateReminderManager
import org.joda.time.DateTime
import org.joda.time.Days
import org.joda.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class HomeDateListsTest {

    /**
     * Texts of every TextView under the list, depth first, so assertions test membership rather
     * than position.
     */
    private fun rowTexts(list: RecyclerView): List<String> =
        HomeScreen.all<TextView>(list).map { it.text.toString() }

    @Test
    fun lunarReminderIsListedWithItsDaysToGoEditedAndDeletingAsksFirst() {
        val screen = HomeScreen()
        screen.idle(Duration.ofSeconds(1))
        screen.find<View>(R.id.btnAddDateReminder).performClick()
        // Taken before the picker opens, so the later assertion refers to the add form's dialog.
        val addDialog = ShadowDialog.getLatestDialog()
        val form = HomeScreen.latestDialogView()
        form.findViewById<TextInputEditText>(R.id.etReminderNote).setText("外婆生日")
        form.findViewById<RadioButton>(R.id.rbLunar).isChecked = true
        form.findViewById<Button>(R.id.btnSelectDate).performClick()

        // Lunar picker: this lunar year, 正月初一.
        val picker = HomeScreen.latestDialogView()
        val lunarYear = Solar.fromDate(java.util.Date()).lunar.year
        picker.findViewById<NumberPicker>(R.id.yearPicker).value = lunarYear
        picker.findViewById<NumberPicker>(R.id.monthPicker).value = 1
        picker.findViewById<NumberPicker>(R.id.dayPicker).value = 1
        picker.findViewById<ImageButton>(R.id.btnConfirm).performClick()
        // The picker's confirm returns to the form; the form's confirm saves the reminder and must
        // close the add dialog.
        form.findViewById<Button>(R.id.btnConfirm).performClick()
        screen.idle()
        assertTrue(!addDialog.isShowing)

        // Expected next occurrence: this lunar year's first day in the solar calendar, or next
        // lunar year's if that day has passed. days is 0 when it falls today.
        var next = Lunar.fromYmd(lunarYear, 1, 1).solar
        if (LocalDate(next.year, next.month, next.day).isBefore(LocalDate.now())) next = Lunar.fromYmd(lunarYear + 1, 1, 1).solar
        val days = Days.daysBetween(LocalDate.now(), LocalDate(next.year, next.month, next.day)).days
        val list = screen.find<RecyclerView>(R.id.rvDateReminders)
        val rows = rowTexts(list)
        assertTrue(rows.toString(), "备注:外婆生日" in rows)
        // Zero days shows the today text instead of a count.
        assertTrue(rows.toString(), (if (days == 0) "今天是提醒日" else "距离提醒日还有${days}天") in rows)

        // Edit: rename it.
        fun row(note: String) = HomeScreen.all<View>(list).first { it.parent === list && HomeScreen.all<TextView>(it).any { t -> t.text.toString() == note } }
        row("备注:外婆生日").findViewById<View>(R.id.btnEditReminder).performClick()
        val edit = HomeScreen.latestDialogView()
        edit.findViewById<TextInputEditText>(R.id.etReminderNote).setText("外婆寿辰")
        edit.findViewById<Button>(R.id.btnConfirm).performClick()
        screen.idle()
        assertTrue(rowTexts(list).toString(), "备注:外婆寿辰" in rowTexts(list))

        // Delete asks first; confirming removes it.
        row("备注:外婆寿辰").findViewById<View>(R.id.btnDeleteReminder).performClick()
        val confirm = HomeScreen.latestDialogView()
        assertEquals("是否删除这条倒计时提醒？", confirm.findViewById<TextView>(R.id.tvDialogContent).text.toString())
        // Still stored after the delete tap: removal waits for the confirmation.
        assertEquals(1, DateReminderManager.getReminders(RuntimeEnvironment.getApplication()).size)
        confirm.findViewById<View>(R.id.btnConfirm).performClick()
        screen.idle()
        assertEquals(0, DateReminderManager.getReminders(RuntimeEnvironment.getApplication()).size)
    }

    @Test
    fun aYearlyReminderSetInAnEarlierYearShowsThisYearsDate() {
        val year = LocalDate.now().year
        // Stored two years back with yearly repeat; the row must show this year's 31 December.
        DateReminderManager.addReminder(RuntimeEnvironment.getApplication(),
            DateReminder(note = "年末", year = year - 2, month = 12, day = 31, isLunar = false, isRepeat = true))
        val screen = HomeScreen()
        screen.idle(Duration.ofSeconds(1))
        val rows = rowTexts(screen.find(R.id.rvDateReminders))
        assertTrue(rows.toString(), "日期:${year}年12月31日 (阳历)" in rows)
    }

    @Test
    fun holidayListShowsTheNextHolidayAndTheYearPickerTurnsTheYear() {
        val screen = HomeScreen()
        val list = screen.find<RecyclerView>(R.id.rvHolidayCountdown)
        val year = DateTime.now().year
        // Same source the adapter is expected to show, so the counts must agree.
        val entries = ChineseDateUtils.getAllHolidayCountdownsForYear(year)
        assertEquals(entries.size, list.adapter!!.itemCount)
        // First holiday with daysDiff 0 or more; if every holiday this year is past, the
        // next-holiday check is skipped.
        val nextIndex = entries.indexOfFirst { it.daysDiff >= 0 }
        if (nextIndex >= 0) {
            list.scrollToPosition(nextIndex)
            screen.idle()
            val next = entries[nextIndex]
            val rows = rowTexts(list)
            // Zero days left shows the holiday's name instead of a count.
            assertTrue(rows.toString(), (if (next.daysDiff == 0) "今天是${next.name}" else "还剩${next.daysDiff}天") in rows)
        }

        // Next year's list starts with New Year's Day.
        screen.find<View>(R.id.tvHolidayYear).performClick()
        val picker = HomeScreen.latestDialogView()
        // The year dialog holds a single NumberPicker; its confirm button is found by content
        // description.
        HomeScreen.all<NumberPicker>(picker).single().value = year + 1
        HomeScreen.all<ImageButton>(picker).first { it.contentDescription == "确定" }.performClick()
        list.scrollToPosition(0)
        screen.idle()
        assertEquals("选择年份:${year + 1}年", screen.find<TextView>(R.id.tvHolidayYear).text.toString())
        val first = list.findViewHolderForAdapterPosition(0)!!.itemView
        // Days from today to next New Year's Day, e.g. 10 on 22 December.
        val toNewYear = Days.daysBetween(LocalDate.now(), LocalDate(year + 1, 1, 1)).days
        assertEquals("元旦", first.findViewById<TextView>(R.id.tvHolidayName).text.toString())
        assertEquals("还剩${toNewYear}天", first.findViewById<TextView>(R.id.tvHolidayCountdown).text.toString())
    }
}
