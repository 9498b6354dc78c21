/*
 * Saves two rules from the My tab and reads them from the store. An empty weekday selection is
 * stored as all seven days and ticks the select-all box. Each announcement type keeps its own hour
 * window.
 */
package com.renvoro.timer.ui.main

import android.widget.CheckBox
import com.google.android.material.slider.RangeSlider
import com.renvoro.timer.R
import com.renvoro.timer.data.model.AlarmSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MyAnnouncementRulesTest {

    /**
     * Press save and wait for the saved toast; a test where saving is refused must not use this,
     * or it fails only after waitUntil's 10 s limit.
     */
    private fun MyTab.save() {
        click(R.id.saveButton)
        waitUntil { ShadowToast.getTextOfLatestToast() == "设置已保存" }
    }

    @Test
    fun noWeekdayTickedMeansEveryDay() {
        // Starts with days 1 and 3 stored, and the clicks below untick both, leaving no day
        // ticked.
        val tab = MyTab(AlarmSettings(activeWeekdays = listOf(1, 3)))
        tab.click(R.id.alarmWeekdayHeader)
        tab.click(R.id.weekdayMondayCheckbox)
        tab.click(R.id.weekdayWednesdayCheckbox)
        tab.save()

        // The empty selection is replaced by days 1 to 7 before storing, and the select-all
        // checkbox shows that state too.
        assertEquals(listOf(1, 2, 3, 4, 5, 6, 7), tab.storedSettings().activeWeekdays)
        assertTrue(tab.view<CheckBox>(R.id.weekdaySelectAllCheckbox).isChecked)
    }

    @Test
    fun eachTypeKeepsItsOwnWindow() {
        val tab = MyTab()
        // The slider values are set directly rather than dragged; the half-hour window is left
        // alone.
        tab.view<RangeSlider>(R.id.hourlyAlarmRangeSlider).values = listOf(6f, 22f)
        tab.view<RangeSlider>(R.id.quarterHourAlarmRangeSlider).values = listOf(9f, 17f)
        tab.save()

        val saved = tab.storedSettings()
        // The expected order is start, end for each type: hourly 6–22, half-hour left at 7–19,
        // quarter-hour 9–17.
        assertEquals(listOf(6, 22, 7, 19, 9, 17), listOf(saved.hourlyAlarmStartHour, saved.hourlyAlarmEndHour,
            saved.halfHourAlarmStartHour, saved.halfHourAlarmEndHour, saved.quarterHourAlarmStartHour, saved.quarterHourAlarmEndHour))
    }
}
