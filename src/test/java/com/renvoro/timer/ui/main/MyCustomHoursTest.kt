/*
 * Ticks hours in the custom-time picker, saves, and checks both the store and the
 * ACTION_UPDATE_SETTINGS intent sent to the service. A custom type with no hour ticked is refused
 * with a toast, and the stored type stays as it was.
 */
package com.renvoro.timer.ui.main

import com.renvoro.timer.R
import com.renvoro.timer.data.model.AlarmType
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MyCustomHoursTest {

    @Test
    fun tickedHoursAreSavedAndHandedToTheService() {
        val tab = MyTab()
        tab.click(R.id.customRadio)
        // checkBoxLabelled returns the checkbox beside the label; `!!` fails the test when no such
        // label exists.
        tab.checkBoxLabelled("7点")!!.performClick()
        tab.checkBoxLabelled("21点半")!!.performClick()
        // Draining the started-service queue here leaves only intents sent after the save for the
        // read below.
        tab.startedServices()

        tab.click(R.id.saveButton)
        tab.waitUntil { ShadowToast.getTextOfLatestToast() == "设置已保存" }

        val saved = tab.storedSettings()
        assertEquals(AlarmType.CUSTOM, saved.alarmType)
        // "7点" is stored as "7:00", without zero padding, and "21点半" as "21:30". Both sides are
        // compared as sets because the order is not pinned.
        assertEquals(setOf("7:00", "21:30"), saved.customTimes.toSet())
        val update = tab.startedServices().last { it.action == "ACTION_UPDATE_SETTINGS" }
        assertEquals(setOf("7:00", "21:30"), update.getStringArrayExtra("customTimes")!!.toSet())
    }

    @Test
    fun customWithNoHourTickedIsNotSaved() {
        val tab = MyTab()
        tab.click(R.id.customRadio)

        tab.click(R.id.saveButton)
        // No toast wait here, since no success toast comes; 500 ms lets the refusal toast appear.
        tab.idle(500)

        assertEquals("请至少选择一个时间点", ShadowToast.getTextOfLatestToast())
        // HALF_HOUR is the type a fresh store holds, so an unchanged store proves nothing was
        // saved.
        assertEquals(AlarmType.HALF_HOUR, tab.storedSettings().alarmType)
    }
}
