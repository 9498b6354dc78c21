/*
 * Builds AboutActivity through Robolectric's full lifecycle and drives it with clicks. It checks
 * the version label, the device id copied to the clipboard, the page and dialogs its entries open,
 * and the run-log entry that stays hidden until enough icon taps. A second test only builds
 * UserGuaranteeActivity and reads which activity it started.
 */
package com.renvoro.timer.ui

import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.widget.TextView
import com.renvoro.timer.R
import com.renvoro.timer.ui.dialog.ImageZoomDialog
import com.renvoro.timer.ui.dialog.RateAppHintDialog
import com.renvoro.timer.ui.webview.WebViewActivity
import com.renvoro.timer.utils.DeviceInfoManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The About screen the card's About entry opens. */
@RunWith(RobolectricTestRunner::class)
class AboutActivityTest {

    @Test
    fun showsVersionCopiesDeviceIdOpensPagesAndDialogsAndUnlocksTheRunLogOnTheTwentyFirstTap() {
        val app = RuntimeEnvironment.getApplication()
        // The server's file-log switch as the version check caches it.
        app.getSharedPreferences("app_update_prefs", Context.MODE_PRIVATE).edit().putBoolean("file_log_switch", true).commit()
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()

        assertEquals("版本号: 1.0.0", about.findViewById<TextView>(R.id.tv_version).text.toString())
        about.findViewById<View>(R.id.tv_device_id).performClick()
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        // The clipboard must hold the full device id as DeviceInfoManager gives it.
        assertEquals(DeviceInfoManager(app).getDeviceId(), clip.getItemAt(0).text.toString())

        about.findViewById<View>(R.id.faq_item).performClick()
        val faq = shadowOf(about).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, faq.component!!.className)
        // The FAQ page is opened in WebViewActivity and carries a local asset as its fallback.
        assertEquals("faq.html", faq.getStringExtra("fallbackAssetPath"))

        about.findViewById<View>(R.id.rate_app_help_icon).performClick()
        assertTrue(ShadowDialog.getLatestDialog() is RateAppHintDialog)
        about.findViewById<View>(R.id.iv_renvoro_admin).performClick()
        assertTrue(ShadowDialog.getLatestDialog() is ImageZoomDialog)

        val runLog = about.findViewById<View>(R.id.run_log_item)
        val icon = about.findViewById<View>(R.id.iv_app_icon)
        // Twenty taps are not enough, and the entry stays hidden.
        repeat(20) { icon.performClick() }
        assertEquals(View.GONE, runLog.visibility)
        icon.performClick()
        // The twenty-first tap shows the entry.
        assertEquals(View.VISIBLE, runLog.visibility)
        runLog.performClick()
        assertEquals(RunLogViewerActivity::class.java.name, shadowOf(about).nextStartedActivity.component!!.className)
    }

    @Test
    fun userGuaranteeOpensItsWebPage() {
        val guarantee = Robolectric.buildActivity(UserGuaranteeActivity::class.java).setup().get()
        // No click is needed here, because building the activity alone starts WebViewActivity.
        val web = shadowOf(guarantee).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, web.component!!.className)
        assertEquals("user_guarantee.html", web.getStringExtra("fallbackAssetPath"))
    }
}
