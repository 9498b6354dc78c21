/*
 * Saves a new alarm type over rich starting settings, which backs up the settings as they were
 * before the save. It then marks the user as paid and waits until the store holds the backed-up
 * settings again. Finally it checks that the backup's alarm-type key is gone.
 */
package com.renvoro.timer.ui.main

import android.content.Context
import com.renvoro.timer.R
import com.renvoro.timer.data.model.AlarmSettings
import com.renvoro.timer.data.model.AlarmType
import com.renvoro.timer.data.model.TimeFormat
import com.renvoro.timer.data.model.VoiceType
import com.renvoro.timer.utils.PaymentManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MyBackupRoundTripTest {

    @Test
    fun theBackupTakenOnSaveIsWhatActivationRestores() {
        // Most fields differ from their defaults, so a field the backup leaves out would show up
        // in the final equality.
        val before = AlarmSettings(
            alarmType = AlarmType.CUSTOM, customTimes = listOf("6:00", "6:30"), activeWeekdays = listOf(2, 4),
            timeFormat = TimeFormat.WEEK_TIME, is24HourFormat = true, announceBattery = false, volume = 40,
            notificationSoundIndex = 3, speakZhengOnHour = false, smartDenoiseEnabled = true, alarmMode = 1,
            voiceVibrateDuration = 5, voiceType = VoiceType.voice_3, amHalfHourEnabled = true
        )
        val tab = MyTab(before)
        // Switching to hourly and saving is the step that writes the backup of `before`.
        tab.click(R.id.hourlyRadio)
        tab.click(R.id.saveButton)
        tab.waitUntil { ShadowToast.getTextOfLatestToast() == "设置已保存" }
        assertEquals(AlarmType.HOURLY, tab.storedSettings().alarmType)

        // activation (only a test sets paid) restores the backed-up settings
        PaymentManager.getInstance(tab.context).savePremiumStatus(true)
        // The restore runs asynchronously after the status change, so the test polls until the
        // type is back to CUSTOM.
        tab.waitUntil { tab.storedSettings().alarmType == AlarmType.CUSTOM }

        val restored = tab.storedSettings()
        // the restore leaves the personalized lists alone; the custom times come back as a set
        assertEquals(before, restored.copy(customTimes = restored.customTimes.sorted(),
            personalizedTimes = before.personalizedTimes, personalizedBatteryPercentages = before.personalizedBatteryPercentages))
        // After the restore, the backup store no longer holds the alarm-type key.
        assertFalse(tab.context.getSharedPreferences("AlarmSettingsBackupPrefs", Context.MODE_PRIVATE).contains("backup_alarm_type"))
    }
}
