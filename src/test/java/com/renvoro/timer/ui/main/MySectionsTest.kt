/*
 * Checks the foldable sections of the My tab: the alarm-type section starts open and the
 * alarm-mode section starts folded. A header tap opens and closes its section and turns its arrow.
 * The help icon opens VoiceSettingsHelpDialog.
 */
package com.renvoro.timer.ui.main

import android.view.View
import com.renvoro.timer.R
import com.renvoro.timer.ui.dialog.VoiceSettingsHelpDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MySectionsTest {

    @Test
    fun aClosedSectionOpensAndClosesOnItsHeaderWhileTheTypeSectionStartsOpen() {
        val tab = MyTab()
        val content = tab.view<View>(R.id.alarmModeContent)
        val arrow = tab.view<View>(R.id.alarmModeExpandArrow)
        // The alarm-type content starts open while the alarm-mode content starts GONE.
        assertEquals(View.VISIBLE, tab.view<View>(R.id.alarmTypeContent).visibility)
        assertEquals(View.GONE, content.visibility)

        tab.click(R.id.alarmModeHeader)
        // Open means VISIBLE with the arrow turned 180°, and a second tap gives GONE with 0°; the
        // pairs check both values at once.
        assertEquals(View.VISIBLE to 180f, content.visibility to arrow.rotation)

        tab.click(R.id.alarmModeHeader)
        assertEquals(View.GONE to 0f, content.visibility to arrow.rotation)
    }

    @Test
    fun theHelpIconOpensTheSettingsHelp() {
        val tab = MyTab()
        // The icon must be on screen with no section opened, or MyTab.click fails.
        tab.click(R.id.alarmSettingsHelpIcon)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog is VoiceSettingsHelpDialog && dialog.isShowing)
    }
}
