/*
 * Checks the stopwatch screen: one click starts it, 1.5 s of looper time puts its display at one
 * second, and a second click resets the display and adds a lap line with the elapsed time.
 */
package com.renvoro.timer.ui

import android.os.Looper
import android.widget.Button
import android.widget.TextView
import com.renvoro.timer.R
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The stopwatch screen nothing in the app starts, launched directly (trial period of a new install). */
@RunWith(RobolectricTestRunner::class)
class TimerActivityTest {

    @Test
    fun startsStopsAndRecordsALap() {
        val activity = Robolectric.buildActivity(TimerActivity::class.java).setup().get()
        val button = activity.findViewById<Button>(R.id.btnStartStop)
        val timer = activity.findViewById<TextView>(R.id.tvTimer)

        button.performClick()
        assertEquals("停止", button.text.toString())
        // 1500 ms of main-looper time is enough to pass 00:00:01 without reaching two seconds.
        shadowOf(Looper.getMainLooper()).idleFor(1500, TimeUnit.MILLISECONDS)
        assertTrue(timer.text.toString(), timer.text.startsWith("00:00:01:"))

        button.performClick()
        assertEquals("开始", button.text.toString())
        assertEquals("00:00:00:00", timer.text.toString())
        val record = activity.findViewById<TextView>(R.id.tvRecord).text.toString()
        // The record line holds the time that was on display when the stopwatch stopped.
        assertTrue(record, record.contains(":  00:00:01:"))
    }
}
