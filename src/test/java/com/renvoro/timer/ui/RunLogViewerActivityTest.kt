/*
 * Turns on LogUtils' file log and writes one error line, then opens RunLogViewerActivity to check
 * the file name and content it shows. It then checks that sharing sends a chooser whose stream Uri
 * comes from the app's FileProvider authority, and that confirming deletion removes the file and
 * shows the empty-log text.
 */
package com.renvoro.timer.ui

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.renvoro.timer.R
import com.renvoro.timer.utils.LogUtils
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The run-log viewer lists the file LogUtils writes, shows it, shares it and deletes it. */
@RunWith(RobolectricTestRunner::class)
class RunLogViewerActivityTest {

    /**
     * Polls up to 100 times, idling the main looper and sleeping 20 ms, so text loaded off the
     * main thread can arrive. It returns quietly if the text never appears, and the caller's
     * assertion then reports the actual content.
     */
    private fun waitForText(view: TextView, part: String) {
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (view.text.contains(part)) return
            Thread.sleep(20)
        }
    }

    @Test
    fun showsSharesAndDeletesTodaysLog() {
        val app = RuntimeEnvironment.getApplication()
        LogUtils.applyFileLogSwitch(app, true)
        LogUtils.e("RunLogTest", "announcement failed")
        // Today's file is timer-yyyyMMdd.ls in the "timer" external files directory, and Locale.US
        // keeps the date digits ASCII.
        val name = "timer-" + SimpleDateFormat("yyyyMMdd", Locale.US).format(Date()) + ".ls"
        val file = File(app.getExternalFilesDir("timer"), name)

        val activity = Robolectric.buildActivity(RunLogViewerActivity::class.java).setup().get()
        val content = activity.findViewById<TextView>(R.id.tv_log_content)
        assertTrue(activity.findViewById<TextView>(R.id.tv_log_file_name).text.startsWith(name))
        waitForText(content, "announcement failed")
        assertTrue(content.text.toString(), content.text.contains("E/RunLogTest: announcement failed"))

        activity.findViewById<android.view.View>(R.id.btn_share).performClick()
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val stream = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.renvoro.timer.fileprovider", stream.authority)

        activity.findViewById<android.view.View>(R.id.btn_delete_log).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(file.exists())
        assertEquals("暂无运行日志", content.text.toString())
        // Turns the file log switch back off, since it was turned on at the start.
        LogUtils.applyFileLogSwitch(app, false)
    }
}
