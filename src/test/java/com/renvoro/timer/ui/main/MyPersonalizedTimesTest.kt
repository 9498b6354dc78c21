/*
 * Adds personalized reminder times through the time picker on the My tab. It checks that the list
 * shows them sorted and zero-padded, that the store receives them without a save press, and that
 * picking a time already listed is refused with a toast.
 */
package com.renvoro.timer.ui.main

import android.app.TimePickerDialog
import android.content.DialogInterface
import android.widget.LinearLayout
import android.widget.TextView
import com.renvoro.timer.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MyPersonalizedTimesTest {

    /**
     * Reads the time label of each row in display order.
     */
    private fun MyTab.listedTimes(): List<String> {
        val container = view<LinearLayout>(R.id.personalizedTimesContainer)
        return (0 until container.childCount).map { container.getChildAt(it).findViewById<TextView>(R.id.tvTime).text.toString() }
    }

    /**
     * Opens the TimePickerDialog from the add button, sets the time, confirms with the positive
     * button, and idles so the row and toast appear.
     */
    private fun MyTab.pickTime(hour: Int, minute: Int) {
        click(R.id.btnAddPersonalizedTime)
        val picker = ShadowAlertDialog.getLatestAlertDialog() as TimePickerDialog
        picker.updateTime(hour, minute)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun addedTimeIsListedAndSavedAndADuplicateIsRefused() {
        val tab = MyTab()
        tab.click(R.id.personalizedReminderHeader)
        // A fresh store already holds one personalized time, 20:23.
        assertEquals(listOf("20:23"), tab.listedTimes())

        tab.pickTime(7, 5)
        // 7:05 becomes "07:05" and is placed before 20:23, so the list is sorted by time.
        assertEquals(listOf("07:05", "20:23"), tab.listedTimes())
        // Compared as a set because the stored order is not pinned.
        tab.waitUntil { tab.storedSettings().personalizedTimes.toSet() == setOf("07:05", "20:23") }

        // Picking the same time again gives the "time already exists" toast and leaves the list
        // unchanged.
        tab.pickTime(7, 5)
        assertEquals("该时刻点已存在", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("07:05", "20:23"), tab.listedTimes())
    }
}
