/*
 * Robolectric tests of the start path through WelcomeActivity and the Application. Agreeing stores
 * the flag in app_settings and starts MainActivity. A recreate during the splash still starts it
 * only once. Disagreeing goes through an exit confirmation that can lead back to the privacy
 * dialog. initializeApp starts UnifiedTimerService and enqueues the unique alarm_work job. Dialogs
 * are found by fragment tag, and each click is followed by 100 ms of clock.
 */
package com.renvoro.timer

import android.content.Context
import android.os.Looper
import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.renvoro.timer.service.UnifiedTimerService
import com.renvoro.timer.ui.common.ExitConfirmDialog
import com.renvoro.timer.ui.common.PrivacyPolicyDialog
import com.renvoro.timer.ui.main.MainActivity
import com.renvoro.timer.ui.welcome.WelcomeActivity
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The start path: the launcher's privacy consent, the flag's store, and what the Application starts after it. */
@RunWith(RobolectricTestRunner::class)
class StartPathTest {

    private val app get() = RuntimeEnvironment.getApplication() as RenvoRoTimerApp

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS)

    private fun dialog(activity: WelcomeActivity, tag: String) =
        activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment?

    private fun click(d: DialogFragment?, id: Int) {
        d!!.dialog!!.window!!.decorView.findViewById<View>(id).performClick()
        idle(100)
    }

    @Test
    fun agreeingStoresTheFlagAndOpensMainActivity() {
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        idle(100)
        // A fresh test application starts without the flag stored.
        assertFalse(RenvoRoTimerApp.readPrivacyPolicyAgreedFromStorage(app))

        click(dialog(welcome, "PrivacyPolicyDialog"), R.id.btn_agree)
        // The clock is moved 2.5 s, so the start of MainActivity has been recorded before it is
        // checked.
        idle(2500)

        assertTrue(app.getSharedPreferences("app_settings", Context.MODE_PRIVATE).getBoolean("privacy_policy_agreed", false))
        assertTrue(RenvoRoTimerApp.readPrivacyPolicyAgreedFromStorage(app))
        assertTrue(RenvoRoTimerApp.isPrivacyPolicyAgreed())
        val next = shadowOf(welcome).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertTrue(next.getBooleanExtra("FROM_WELCOME_SCREEN", false))
    }

    @Test
    fun turningTheScreenDuringTheSplashOpensMainActivityOnce() {
        // Already agreed, so no privacy dialog interrupts the splash.
        app.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putBoolean("privacy_policy_agreed", true).commit()
        val controller = Robolectric.buildActivity(WelcomeActivity::class.java).setup()
        idle(500)
        controller.recreate()
        idle(3000)
        // Drains every recorded start; a single MainActivity entry shows the recreated activity
        // didn't start it again.
        val started = generateSequence { shadowOf(app).nextStartedActivity }.map { it.component!!.className }.toList()
        assertEquals(listOf(MainActivity::class.java.name), started)
    }

    @Test
    fun disagreeingAsksBeforeLeavingAndStartsNothing() {
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        idle(100)
        click(dialog(welcome, "PrivacyPolicyDialog"), R.id.btn_disagree)
        assertTrue(dialog(welcome, "ExitConfirmDialog") is ExitConfirmDialog)

        click(dialog(welcome, "ExitConfirmDialog"), R.id.btn_reconsider)
        idle(3000)
        // After reconsidering, the privacy dialog is back, nothing is stored and no activity has
        // been started.
        assertTrue(dialog(welcome, "PrivacyPolicyDialog") is PrivacyPolicyDialog)
        assertFalse(RenvoRoTimerApp.readPrivacyPolicyAgreedFromStorage(app))
        assertNull(shadowOf(welcome).nextStartedActivity)
    }

    @Test
    fun initializingStartsTheServiceAndItsKeepAliveWork() {
        app.initializeApp()
        // Wall-clock bound of 10 s while the looper idles in 100 ms steps until a service start is
        // recorded.
        val deadline = System.currentTimeMillis() + 10_000
        var service: android.content.Intent? = null
        while (service == null && System.currentTimeMillis() < deadline) {
            idle(100)
            service = shadowOf(app).nextStartedService
        }
        assertEquals(UnifiedTimerService::class.java.name, service!!.component!!.className)
        // The unique work named alarm_work must hold exactly one job, still enqueued.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("alarm_work").get()
        assertEquals(WorkInfo.State.ENQUEUED, work.single().state)
    }
}
