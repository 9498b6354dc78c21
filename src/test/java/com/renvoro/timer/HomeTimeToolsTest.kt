/*
 * Robolectric tests of the Home tab's time tools. One is a one-minute countdown set through a time
 * dialog, with spoken progress and a final sound clip. The other is a stopwatch that keeps running
 * while another tab is shown. ToolsTtsPlayer and ToolsTimerSession are process-wide, so each test
 * starts with a fresh speech engine and ends with both timers reset. Time moves only through
 * HomeScreen.idle, and the shown time is read from the rings' content descriptions.
 */
package com.renvoro.timer

import androidx.appcompat.app.AlertDialog
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import android.view.View
import android.widget.NumberPicker
import android.widget.TextView
import com.renvoro.timer.utils.ToolsTimerSession
import com.renvoro.timer.utils.ToolsTtsPlayer
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class HomeTimeToolsTest {

    @Before
    fun freshSpeechEngine() {
        // The speech player is process-wide: let this test's engine be created anew.
        ToolsTtsPlayer.shutdown()
    }

    @After
    fun resetSession() {
        // The session is a process-wide object: leave it idle for the next test.
        ToolsTimerSession.resetCountdown()
        ToolsTimerSession.pauseStopwatch()
        ToolsTimerSession.resetStopwatch(org.robolectric.RuntimeEnvironment.getApplication())
    }

    @Test
    fun oneMinuteCountdownCountsDownAndAnnouncesItsEnd() {
        val played = CopyOnWriteArrayList<DataSource>()
        // Every prepared clip is recorded and given a 3000 ms length.
        ShadowMediaPlayer.setMediaInfoProvider { played.add(it); ShadowMediaPlayer.MediaInfo(3000, 0) }
        val screen = HomeScreen()
        val circle = screen.find<View>(R.id.circularCountdown)

        // Tap the ring and set 0:01:00.
        circle.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The dialog's pickers are taken in tree order as hours, minutes and seconds.
        val (h, m, s) = HomeScreen.all<NumberPicker>(dialog.window!!.decorView)
        h.value = 0; m.value = 1; s.value = 0
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        screen.idle()
        assertEquals("01:00", circle.contentDescription)

        screen.find<TextView>(R.id.btnCountdownStart).performClick()
        // Starting wakes the speech engine; it reports ready.
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // The shadow engine's init listener is invoked by hand with SUCCESS, so speech can go
        // ahead.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        screen.idle(Duration.ofSeconds(20))
        // 20 s into 60 leaves 00:40; 11 s more leaves 29 s, past the 30-second announcement.
        assertEquals("00:40", circle.contentDescription)
        assertEquals("暂停", screen.find<TextView>(R.id.btnCountdownStart).text.toString())
        screen.idle(Duration.ofSeconds(11))
        assertEquals("还剩 30秒", tts.lastSpokenText)

        // 31 + 30 = 61 s since the start, past the one-minute end.
        screen.idle(Duration.ofSeconds(30))
        assertEquals("00:00", circle.contentDescription)
        assertEquals("倒计时结束", ShadowToast.getTextOfLatestToast())
        assertEquals("重新开始", screen.find<TextView>(R.id.btnCountdownStart).text.toString())
        // The last ten seconds are counted down by voice: one merged clip, 10…1 and the end tone.
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5)
        while (played.isEmpty() && System.nanoTime() < deadline) Thread.sleep(20)
        assertEquals(1, played.size)
    }

    @Test
    fun stopwatchKeepsTimeAcrossATabSwitch() {
        val screen = HomeScreen()
        screen.find<View>(R.id.tabStopwatch).performClick()
        assertEquals(View.VISIBLE, screen.find<View>(R.id.panelStopwatch).visibility)
        screen.find<View>(R.id.btnStopwatchStart).performClick()
        // elapsedRealtime follows the Robolectric clock, so 5 + 5 + 2 s of idling plus the tab
        // switches' frames make runningMs at least 12 000.
        val startedAt = SystemClock.elapsedRealtime()
        screen.idle(Duration.ofSeconds(5))

        screen.switchTo(R.id.timerFragment)
        screen.idle(Duration.ofSeconds(5))
        screen.switchTo(R.id.homeFragment)
        screen.idle(Duration.ofSeconds(2))

        // The Home view was rebuilt, on the stopwatch tab, with the clock still running.
        assertEquals(View.VISIBLE, screen.find<View>(R.id.panelStopwatch).visibility)
        assertEquals("暂停", screen.find<TextView>(R.id.btnStopwatchStart).text.toString())
        // Read as minutes and seconds, with seconds possibly fractional: 0:12.35 gives 12 350 ms.
        val (min, sec) = screen.find<View>(R.id.circularStopwatch).contentDescription.split(":")
        val shownMs = (min.toLong() * 60 + sec.toDouble()) * 1000
        val runningMs = SystemClock.elapsedRealtime() - startedAt
        // The shown time may trail the running time by at most 100 ms, never lead it.
        assertTrue("$shownMs of $runningMs", runningMs >= 12_000 && shownMs in (runningMs - 100.0)..runningMs.toDouble())
    }
}
