/*
 * Sets the payment counters past the trial before the My tab opens, then tries to save a new alarm
 * type. It checks that no saved toast appears, that the stored type stays HALF_HOUR, and that no
 * backup was written.
 */
package com.renvoro.timer.ui.main

import android.content.Context
import com.renvoro.timer.R
import com.renvoro.timer.data.model.AlarmType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MyRestrictedUserTest {

    @Test
    fun aUserWhoseTrialEndedCannotSave() {
        // trial used up (payment required is the default), not paid
        RuntimeEnvironment.getApplication().getSharedPreferences("payment_pref", Context.MODE_PRIVATE).edit()
            .putInt("login_count", 100).putInt("auto_timer_count", 100).commit()
        // MyTab resets only the PaymentManager instance, not the payment_pref file, so the counts
        // written above still apply.
        val tab = MyTab()
        tab.click(R.id.hourlyRadio)

        tab.click(R.id.saveButton)
        // A full second of looper time is given instead of waiting on a condition, because nothing
        // positive is expected.
        tab.idle(1000)

        assertNotEquals("设置已保存", ShadowToast.getTextOfLatestToast())
        assertEquals(AlarmType.HALF_HOUR, tab.storedSettings().alarmType)
        // No backup key shows that the refusal comes before the backup step that a successful save
        // takes.
        assertFalse(tab.context.getSharedPreferences("AlarmSettingsBackupPrefs", Context.MODE_PRIVATE).contains("backup_alarm_type"))
    }
}
