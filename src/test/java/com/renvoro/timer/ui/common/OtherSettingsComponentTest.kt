/*
 * Opens MainActivity with the privacy consent already stored, switches to the My tab and checks
 * the other-settings card found there. One test checks the masked and full device id, the unpaid
 * activation text and the pages the About and privacy entries open. The other test checks the
 * feedback panel, the two dialogs and the website link. openCard must run first in each test,
 * since it starts AppServer and lets the tab settle.
 */
package com.renvoro.timer.ui.common

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.renvoro.stubserver.AppServer
import com.renvoro.timer.R
import com.renvoro.timer.ui.AboutActivity
import com.renvoro.timer.ui.main.MainActivity
import com.renvoro.timer.ui.webview.WebViewActivity
import com.renvoro.timer.utils.DeviceInfoManager
import com.renvoro.timer.utils.EmailRegisterDialog
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The other-settings card on the My tab, reached the way a user reaches it after the privacy consent. */
@RunWith(RobolectricTestRunner::class)
class OtherSettingsComponentTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * AppServer is started and consent is stored before the activity is built. The bottom
     * navigation then selects the My tab, and one second of looper time lets the card appear.
     */
    private fun openCard(): Pair<MainActivity, OtherSettingsComponent> {
        AppServer.ensureStarted()
        app.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putBoolean("privacy_policy_agreed", true).commit()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.myFragment
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
        return main to main.findViewById(R.id.other_settings_component)
    }

    @Test
    fun myTabCardShowsAppInfoAndOpensItsPages() {
        val (main, card) = openCard()
        val id = DeviceInfoManager(app).getDeviceId()
        val tvDeviceId = card.findViewById<TextView>(R.id.tv_device_id)
        // The masked form keeps the id's first and last dash-separated parts: an id "a-b-c" shows
        // as "a-******-c".
        assertEquals(id.substringBefore('-') + "-******-" + id.substringAfterLast('-'), tvDeviceId.text.toString())
        card.findViewById<View>(R.id.btn_toggle_device_id).performClick()
        // The toggle button replaces the masked form with the full id.
        assertEquals(id, tvDeviceId.text.toString())
        // The licence check answers unpaid: no activation method or time is shown.
        assertEquals("激活状态: 未激活", card.findViewById<TextView>(R.id.tv_activation_status).text.toString())
        assertEquals(View.GONE, card.findViewById<View>(R.id.tv_activation_method).visibility)

        card.findViewById<View>(R.id.about_renvoro_item).performClick()
        assertEquals(AboutActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        card.findViewById<View>(R.id.privacy_item).performClick()
        val web = shadowOf(main).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, web.component!!.className)
        assertEquals("privacy_policy.html", web.getStringExtra("fallbackAssetPath"))
    }

    @Test
    fun feedbackEmailTransferAndWebsiteLinks() {
        val (main, card) = openCard()
        card.findViewById<View>(R.id.feedback_item).performClick()
        val feedback = card.findViewById<ViewGroup>(R.id.feedback_container)
        assertEquals(View.VISIBLE, feedback.visibility)
        // Clicking feedback shows the container with a FeedbackComponent as its first child.
        assertTrue(feedback.getChildAt(0) is FeedbackComponent)

        card.findViewById<View>(R.id.ll_bind_email).performClick()
        assertTrue(ShadowDialog.getLatestDialog() is EmailRegisterDialog)
        // Each dialog is dismissed so that getLatestDialog refers to the next one opened.
        ShadowDialog.getLatestDialog().dismiss()
        card.findViewById<View>(R.id.tv_activation_transfer_more).performClick()
        // The transfer entry's dialog is only checked for being shown, not for its type.
        assertTrue(ShadowDialog.getLatestDialog()!!.isShowing)
        ShadowDialog.getLatestDialog().dismiss()

        card.findViewById<View>(R.id.tv_website_settings).performClick()
        val site = shadowOf(main).nextStartedActivity
        // The website entry hands a VIEW intent with the site address to the system.
        assertEquals(Intent.ACTION_VIEW, site.action)
        assertEquals("https://www.timer-app.example", site.dataString)
    }
}
