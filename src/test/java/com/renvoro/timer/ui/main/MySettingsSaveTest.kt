/*
 * Picks half-hourly announcements, sets that type's window to 8–20, and unticks the weekend days
 * on the My tab, then saves. It checks the stored AlarmSettings and the last
 * ACTION_UPDATE_SETTINGS intent sent to the service. For a new user in trial, it also checks that
 * a backup was taken.
 */
package com.renvoro.timer.ui.main

import android.content.Context
import com.google.android.material.slider.RangeSlider
import com.renvoro.timer.R
import com.renvoro.timer.data.model.AlarmType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MySettingsSaveTest {

    @Test
    fun halfHourlyOnWeekdaysFrom8To20IsSavedAndHandedToTheService() {
        val tab = MyTab()
        tab.click(R.id.halfHourRadio)
        // Only the half-hour slider is changed; the other types keep their own windows.
        tab.view<RangeSlider>(R.id.halfHourAlarmRangeSlider).values = listOf(8f, 20f)
        tab.click(R.id.alarmWeekdayHeader)
        // Starting from all seven days ticked, unticking days 6 and 7 leaves 1 to 5.
        tab.click(R.id.weekdaySaturdayCheckbox)
        tab.click(R.id.weekdaySundayCheckbox)
        // Drains the queue so only intents from the save are read below.
        tab.startedServices()

        tab.click(R.id.saveButton)
        tab.waitUntil { ShadowToast.getTextOfLatestToast() == "设置已保存" }

        val saved = tab.storedSettings()
        assertEquals(AlarmType.HALF_HOUR, saved.alarmType)
        assertEquals(8 to 20, saved.halfHourAlarmStartHour to saved.halfHourAlarmEndHour)
        assertEquals(listOf(1, 2, 3, 4, 5), saved.activeWeekdays)
        val update = tab.startedServices().last { it.action == "ACTION_UPDATE_SETTINGS" }
        // The service receives the type as the enum's name and the weekdays as an int array.
        assertEquals("HALF_HOUR", update.getStringExtra("alarmType"))
        assertEquals(listOf(1, 2, 3, 4, 5), update.getIntArrayExtra("activeWeekdays")!!.toList())
        // not restricted (new user in trial): the settings before this save were backed up
        assertTrue(tab.context.getSharedPreferences("AlarmSettingsBackupPrefs", Context.MODE_PRIVATE).contains("backup_alarm_type"))
    }
}
