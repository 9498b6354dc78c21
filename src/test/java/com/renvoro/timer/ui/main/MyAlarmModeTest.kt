/*
 * Checks two ways a setting on the My tab reaches the stored AlarmSettings. Vibrate-only mode and
 * its duration are stored through the save button and its toast. Voice speed is written when the
 * slider is released, with no save press.
 */
package com.renvoro.timer.ui.main

import android.widget.SeekBar
import com.renvoro.timer.R
import com.renvoro.timer.utils.Constants
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MyAlarmModeTest {

    @Test
    fun vibrateOnlyWithItsDurationIsSaved() {
        val tab = MyTab()
        tab.click(R.id.alarmModeHeader)
        tab.click(R.id.rbVibrateOnly)
        // The section was opened first so the slider is on screen, and a progress of 5 is expected
        // back unchanged as the duration.
        tab.view<SeekBar>(R.id.vibrateOnlySeekBar).progress = 5

        tab.click(R.id.saveButton)
        // The save finishes asynchronously, and the "settings saved" toast is the sign that the
        // store write is done.
        tab.waitUntil { ShadowToast.getTextOfLatestToast() == "设置已保存" }

        val saved = tab.storedSettings()
        assertEquals(Constants.ALARM_MODE_VIBRATE_ONLY, saved.alarmMode)
        assertEquals(5, saved.vibrateOnlyDuration)
    }

    @Test
    fun voiceSpeedIsSavedWhenTheSliderIsReleased() {
        val tab = MyTab()
        tab.click(R.id.voiceSpeedHeader)
        val slider = tab.view<SeekBar>(R.id.voiceSpeedSeekBar)
        val listener = shadowOf(slider).onSeekBarChangeListener

        // Setting progress from code does not fire the touch-tracking callbacks, so start and stop
        // are called by hand around the change, as a drag would do.
        listener.onStartTrackingTouch(slider)
        slider.progress = 100
        listener.onStopTrackingTouch(slider)

        // Progress 100 must come out as a 120 ms inter-segment delay; since save is never pressed,
        // only the release callback can have written it.
        tab.waitUntil { tab.storedSettings().voiceInterSegmentDelayMs == 120L }
    }
}
