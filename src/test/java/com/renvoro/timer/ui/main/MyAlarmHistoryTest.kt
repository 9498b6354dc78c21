/*
 * Records two automatic announcements through AlarmHistoryManager, as the service would, then taps
 * the history entry on the My tab. It checks that an AlarmHistoryDialog opens and lists both times
 * in the hour-and-minute wording.
 */
package com.renvoro.timer.ui.main

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.renvoro.timer.R
import com.renvoro.timer.ui.dialog.AlarmHistoryDialog
import com.renvoro.timer.utils.AlarmHistoryManager
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MyAlarmHistoryTest {

    /**
     * Unlike the walk in AppInfoDialogTest, this one keeps hidden TextViews too.
     */
    private fun texts(v: View): List<String> = when (v) {
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        is TextView -> listOf(v.text.toString())
        else -> emptyList()
    }

    @Test
    fun historyListsTheAnnouncementsTheServiceRecorded() {
        val tab = MyTab()
        // what UnifiedTimerService records after an automatic announcement
        AlarmHistoryManager.appendNow(tab.context, isAutoAnnouncement = true, targetHour = 8, targetMinute = 30)
        AlarmHistoryManager.appendNow(tab.context, isAutoAnnouncement = true, targetHour = 9, targetMinute = 0)

        // MyTab.click refuses a view that is not shown, so the history entry must be on screen
        // without opening any section.
        tab.click(R.id.tvAlarmHistoryMy)

        // If the click opened no dialog, this is null and the `is` check fails.
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog is AlarmHistoryDialog && dialog.isShowing)
        val shown = texts(dialog.window!!.decorView).joinToString("\n")
        // These are substring checks, so "9点" also matches any longer wording that starts with it,
        // and the test does not pin how a zero minute is written.
        assertTrue(shown, shown.contains("8点30分") && shown.contains("9点"))
    }
}
