/*
 * Tests the paywall and the free trial through PaymentManager, PaymentDialog and the screens they
 * open. Each case starts from a PaymentManager rebuilt over prefs written by user. The top-level
 * helpers are shared by both test classes. user clears payment_pref, writes a neutral trial
 * baseline plus the given pairs, drops the PaymentManager singleton and resets PaymentDialog's
 * static marks, so getInstance reads the new values. resetProcessState in each tearDown undoes the
 * process-wide flags. PaymentJobsTest walks from a gated button to each payment method, and
 * TrialAndActivationTest checks trial counts, activation state and their persistence.
 */
package com.renvoro.timer.payment

import android.app.AlarmManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.renvoro.stubserver.AppServer
import com.renvoro.timer.R
import com.renvoro.timer.RenvoRoTimerApp
import com.renvoro.timer.checkAndShowPaymentDialogAsync
import com.renvoro.timer.data.local.AlarmPreferences
import com.renvoro.timer.data.model.AlarmSettings
import com.renvoro.timer.data.model.AlarmType
import com.renvoro.timer.service.UnifiedTimerService
import com.renvoro.timer.ui.main.MainActivity
import com.renvoro.timer.utils.DebounceUtils
import com.renvoro.timer.utils.PaymentDialog
import com.renvoro.timer.utils.PaymentManager
import com.renvoro.timer.wxapi.WXPayEntryActivity
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayResp
import java.time.Duration
import java.util.SimpleTimeZone
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

private val app: Application get() = RuntimeEnvironment.getApplication()

/** A fresh PaymentManager (as at a start) over payment prefs holding [prefs]; dialogs' process-wide marks cleared. */
private fun user(vararg prefs: Pair<String, Any>): PaymentManager {
    val version = app.packageManager.getPackageInfo(app.packageName, 0).versionName
    // Baselines of 0 and the installed version make the trial count from zero unless a test
    // overrides them. Pairs from prefs replace these keys because map + keeps the right-hand
    // value.
    val all = mapOf("trial_baseline_login_count" to 0, "trial_baseline_auto_count" to 0, "trial_version" to version) + prefs
    app.getSharedPreferences("payment_pref", Context.MODE_PRIVATE).edit().clear().apply {
        // Ints and Booleans keep their types. Anything else, such as a Long or a version string,
        // is stored as its string form.
        all.forEach { (k, v) -> if (v is Int) putInt(k, v) else if (v is Boolean) putBoolean(k, v) else putString(k, v.toString()) }
    }.commit()
    forgetPaymentManager()
    // PaymentDialog holds these marks in static fields, so they are reset together with the
    // manager for each user.
    for ((name, value) in listOf("isShowingDialog" to false, "hasShownInCurrentSession" to false, "lastDismissTime" to 0L))
        PaymentDialog::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
    return PaymentManager.getInstance(app)
}

/** The next PaymentManager.getInstance starts afresh (its counts are read again), as in a new process. */
private fun forgetPaymentManager() = PaymentManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)

/** Leaves no process-wide state for later tests. */
private fun resetProcessState() {
    forgetPaymentManager()
    // These flags are static on the app class, so they outlive each test unless cleared here.
    RenvoRoTimerApp.setPrivacyPolicyAgreed(false)
    RenvoRoTimerApp.isAppInForegroundPublic = false
    RenvoRoTimerApp.setShouldShowPaymentDialogOnNextActivity(false)
}

private fun waitFor(what: String, condition: () -> Boolean) {
    // The wait is bounded at 600 rounds, each advancing looper time by 100 ms, which is 60 s of
    // looper time. Each round also sleeps 25 ms of real time, which leaves time for background
    // threads.
    repeat(600) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        if (condition()) return
        Thread.sleep(25)
    }
    // Thrown as AssertionError, so a timeout fails the test and names the awaited state.
    throw AssertionError("$what not reached")
}

/**
 * Reasons are read from every sync broadcast sent so far in the test, in the order sent.
 */
private fun syncReasons() = shadowOf(app).broadcastIntents
    .filter { it.action == "com.renvoro.timer.ACTION_SYNC_USER_STATUS" }.map { it.getStringExtra("reason") }

/** The paywall and the ways to pay, as a user past the free trial meets them. */
@RunWith(RobolectricTestRunner::class)
class PaymentJobsTest {
    private lateinit var pm: PaymentManager

    @Before
    fun setUp() {
        AppServer.ensureStarted()
        // Consent is stored so that MainActivity opens past the privacy prompt.
        app.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putBoolean("privacy_policy_agreed", true).commit()
        // Clicks are debounced per view id in a process-wide map: each test starts from no earlier click.
        (DebounceUtils::class.java.getDeclaredField("lastClickTimeMap").apply { isAccessible = true }.get(DebounceUtils) as MutableMap<*, *>).clear()
        // A login count of 18 puts the user just past the trial, so gated features open the
        // activation dialog.
        pm = user("login_count" to 18)
    }

    @After
    fun tearDown() = resetProcessState()

    @Test
    fun aGatedButtonOpensTheActivationDialogAfterTheTrial() {
        pressGatedButton()
        // The latest dialog must be the activation dialog, recognised by its pay button.
        assertTrue(ShadowDialog.getLatestDialog().let { it.isShowing && it.findViewById<View>(R.id.btnPay) != null })
    }

    @Test
    fun activatingOffersTheWaysToPayForThisDevice() {
        val methods = openPaymentMethods()
        assertEquals("浅夏报时软件激活", methods.text(R.id.tvProductName))
        // The device id shown must be PaymentManager's, and the order id must carry the LST-T
        // prefix.
        assertEquals(pm.getDeviceId(), methods.text(R.id.tvDeviceId))
        assertTrue(methods.text(R.id.tvOrderId).startsWith("LST-T") && methods.text(R.id.tvAmount).startsWith("¥"))
        // Opening the methods marks a payment in progress. While that mark is set,
        // shouldShowPaymentDialog is false even though the trial is over.
        assertTrue("a payment in progress holds back the activation prompt", pm.isInPaymentProcess && !pm.shouldShowPaymentDialog())
    }

    @Test
    fun weChatWithoutTheWeChatAppReportsItAndNothingIsPaid() {
        val methods = openPaymentMethods()
        methods.findViewById<View>(R.id.rbWechatPay).performClick()
        methods.findViewById<View>(R.id.btnPay).performClick()
        // With the app missing, both toasts must appear and nothing is paid.
        waitFor("WeChat result") { ShadowToast.showedToast("微信支付暂不可用,请使用支付宝支付") }
        assertTrue(ShadowToast.showedToast("请先安装微信应用"))
        assertFalse(pm.isPaid())

        // A result that claims success but does not come from WeChat is not taken.
        val claim = Bundle().also { PayResp().apply { errCode = BaseResp.ErrCode.ERR_OK }.toBundle(it) }
        Robolectric.buildActivity(WXPayEntryActivity::class.java, Intent(app, WXPayEntryActivity::class.java)
            .putExtras(claim).putExtra("wx_token_key", "com.tencent.mm.openapi.token")).setup()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(pm.isPaid())
    }

    @Test
    fun alipayAnswersNotPaid() {
        openPaymentMethods().findViewById<View>(R.id.btnPay).performClick()
        waitFor("Alipay result") { ShadowToast.showedToast("支付宝支付暂不可用,请使用微信支付") }
        assertFalse(pm.isPaid())
    }

    @Test
    fun theQrDialogAsksTheServerForACodeAndWithNoneClosesAsCancelled() {
        val methods = openPaymentMethods()
        methods.findViewById<View>(R.id.rbQRPay).performClick()
        methods.findViewById<View>(R.id.btnPay).performClick()
        // Choosing QR pay opens QRPaymentDialog. It asks the server for a code and logs the answer
        // that the method is unavailable.
        val qr = ShadowDialog.getLatestDialog() as QRPaymentDialog
        waitFor("the server's answer") { ShadowLog.getLogsForTag("QRPaymentDialog").any { it.msg.endsWith("微信支付不可用") } }
        // No code image is drawn, but the dialog stays open.
        assertTrue(qr.isShowing && qr.findViewById<ImageView>(R.id.imgQRCode).drawable == null)
        // Advancing the looper by two minutes must close the dialog as cancelled, with the cancel
        // toast shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2))
        assertFalse(qr.isShowing)
        assertTrue(ShadowToast.showedToast("支付已取消"))
        assertFalse(pm.isPaid())
    }

    @Test
    fun afterStartThePromptWaitsForAnActivityAndShowsOnTheNext() {
        RenvoRoTimerApp.setPrivacyPolicyAgreed(true)
        // Created and started but not resumed, so the check below runs while no activity is
        // resumed.
        val activity = Robolectric.buildActivity(MainActivity::class.java).create().start()
        // The check runs on an IO coroutine. With no resumed activity it must only set the
        // deferred flag.
        CoroutineScope(Dispatchers.IO).launch { (app as RenvoRoTimerApp).checkAndShowPaymentDialogAsync() }
        waitFor("the deferred prompt") { RenvoRoTimerApp.shouldShowPaymentDialogOnNextActivity }
        assertNull(ShadowDialog.getLatestDialog())
        // Resuming must show the activation dialog and clear the deferred flag.
        activity.resume()
        assertTrue(ShadowDialog.getLatestDialog().let { it.isShowing && it.findViewById<View>(R.id.btnPay) != null })
        assertFalse(RenvoRoTimerApp.shouldShowPaymentDialogOnNextActivity)
    }

    /** On the Timer tab (the first MainActivity shows), a voice's "set" is a feature button behind the paywall. */
    private fun pressGatedButton() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The button is polled until it is enabled, because the Timer tab fills in after setup.
        waitFor("the Timer tab") { activity.findViewById<View>(R.id.lib2Voice8SetButton)?.isEnabled == true }
        activity.findViewById<View>(R.id.lib2Voice8SetButton).performClick()
    }

    /** With an email bound: the gated button, then "activate" on the dialog it opens. */
    private fun openPaymentMethods(): PaymentMethodDialog {
        // The email is registered directly in prefs before the flow. The methods dialog is then
        // reached from the activation dialog's pay button.
        app.getSharedPreferences("email_registration", Context.MODE_PRIVATE).edit()
            .putBoolean("email_registered", true).putString("registered_email", "user@example.com").commit()
        pressGatedButton()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnPay).performClick()
        // The methods dialog appears asynchronously, so the latest dialog is polled.
        waitFor("the payment methods") { ShadowDialog.getLatestDialog() is PaymentMethodDialog }
        return ShadowDialog.getLatestDialog() as PaymentMethodDialog
    }

    private fun PaymentMethodDialog.text(id: Int) = findViewById<TextView>(id).text.toString()
}

/** Free-trial accounting and expiry, the activation check, and the rules under them. */
@RunWith(RobolectricTestRunner::class)
class TrialAndActivationTest {
    /**
     * Saved so that tearDown can restore the zone that clockAt replaces.
     */
    private val zone = TimeZone.getDefault()

    @Before
    fun setUp() = AppServer.ensureStarted()

    @After
    fun tearDown() {
        TimeZone.setDefault(zone)
        resetProcessState()
    }

    @Test
    fun whenTheTrialsLoginsAreUsedUpTheAppCountsAsRestricted() {
        // 17 logins and a completed remote sync mean one more launch ends the trial.
        val pm = user("login_count" to 17, "has_synced_from_remote" to true)
        val timerApp = app as RenvoRoTimerApp
        // Called once inside the trial and again after it. The second call must queue
        // ACTION_RECALCULATE_SCHEDULE for the service.
        runBlocking { timerApp.handleActivationTransitionIfNeeded() }
        assertTrue(pm.isInFreeTrial())
        // The launch raises the count to 18. The sync broadcast with login_count_exceeded shows
        // that the crossing was handled.
        pm.recordAppLaunch(fromWelcomeScreen = true)
        waitFor("the trial's end") { syncReasons().contains("login_count_exceeded") }
        assertEquals(18, pm.getLoginCount())
        assertFalse(pm.isInFreeTrial())
        assertTrue(pm.shouldShowPaymentDialog())
        runBlocking { timerApp.handleActivationTransitionIfNeeded() }
        // Scans the started-service queue for the recalculate request.
        assertTrue(generateSequence { shadowOf(app).nextStartedService }.any { it.action == "ACTION_RECALCULATE_SCHEDULE" })
    }

    @Test
    fun eachAutomaticAnnouncementCountsAndTheNinthEndsTheTrial() {
        // Eight automatic announcements are already counted, so the next one is the ninth.
        val pm = user("login_count" to 1, "auto_timer_count" to 8)
        // Hourly announcements without the battery part give the schedule that the service arms.
        runBlocking { AlarmPreferences(app).updateAlarmSettings(AlarmSettings(alarmType = AlarmType.HOURLY, announceBattery = false)) }
        // At 9:59:00 local time, the next hourly announcement is due at 10:00.
        clockAt(59, 0, hour = 9)
        val service = Robolectric.buildService(UnifiedTimerService::class.java).create().startCommand(0, 1)
        val armed = shadowOf(app.getSystemService(AlarmManager::class.java))
        // The service arms the announcement asynchronously, so the AlarmManager shadow is polled
        // until an alarm is scheduled.
        waitFor("the armed announcement") { armed.peekNextScheduledAlarm() != null }
        // Local time moves to 10:00:05, just after the armed time.
        clockAt(0, 5, hour = 10)
        // What the alarm receiver does when the alarm goes off and the service is running.
        service.get().triggerAlarmFromReceiver(armed.peekNextScheduledAlarm()!!.triggerAtTime, "TIME_ANNOUNCE")
        waitFor("the trial's end") { syncReasons().contains("auto_count_exceeded") }
        // The count reaches 9, which ends the trial.
        assertEquals(9, pm.getAutoTimerCount())
        assertFalse(pm.isInFreeTrial())
        // Three more seconds of looper time let pending main-thread work run before the service is
        // destroyed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        service.destroy()
    }

    @Test
    fun theActivationCheckKeepsTheAppUnpaid() {
        // Starts from prefs that mark the device as really paid, which isPaid accepts.
        val pm = user("real_paid_server" to true, "payment_status" to true, "activation_source" to "payment_info")
        assertTrue(pm.isPaid())
        pm.checkActivationStatus(force = true)
        // The answer counts as applied once activation_source is cleared. After that, neither paid
        // check holds.
        waitFor("the server's answer") { pm.getSharedPreferences().getString("activation_source", null) == "" }
        assertFalse(pm.isPaid() || pm.isRealPaidOnly())
    }

    @Test
    fun theTrialIsEighteenLaunchesOrNineAutomaticAnnouncements() {
        // The limits are traced here. 17 logins with 8 announcements is still inside the trial,
        // while 18 logins or 9 announcements alone end it.
        assertTrue(user("login_count" to 17, "auto_timer_count" to 8).isInFreeTrial())
        assertFalse(user("login_count" to 18).isInFreeTrial())
        assertFalse(user("auto_timer_count" to 9).isInFreeTrial())
        // Inside the trial no prompt is due, even without payment.
        assertFalse("no prompt inside the trial", user("login_count" to 17).shouldShowPaymentDialog())
    }

    @Test
    fun anUpgradeStartsAFreshTrialFromTheCurrentCountsAndADowngradeDoesNot() {
        // A stored version of 0.9.5 counts as older, so getInstance records the current counts, 40
        // and 20, as the new baseline. The trial then counts from there.
        val upgraded = user("trial_version" to "0.9.5", "login_count" to 40, "auto_timer_count" to 20)
        val prefs = upgraded.getSharedPreferences()
        assertEquals(40, prefs.getInt("trial_baseline_login_count", -1))
        assertEquals(20, prefs.getInt("trial_baseline_auto_count", -1))
        assertTrue(upgraded.isInFreeTrial())
        // 58 logins is 18 past the baseline of 40, which ends the fresh trial.
        prefs.edit().putInt("login_count", 58).commit()
        assertFalse(upgraded.isInFreeTrial())

        // A stored version of 10.0 counts as newer, so the baseline stays 0, and 40 logins are
        // past the trial.
        val downgraded = user("trial_version" to "10.0", "login_count" to 40, "auto_timer_count" to 20)
        assertEquals(0, downgraded.getSharedPreferences().getInt("trial_baseline_login_count", -1))
        assertFalse(downgraded.isInFreeTrial())
    }

    @Test
    fun thePaidFlagIsKeptWhereItIsRead() {
        val pm = user("login_count" to 30)
        // savePremiumStatus must write real_paid_server to payment_pref, which is read back
        // directly on the next line.
        pm.savePremiumStatus(true)
        assertTrue(app.getSharedPreferences("payment_pref", Context.MODE_PRIVATE).getBoolean("real_paid_server", false))
        // Dropping the singleton makes the next getInstance read the flag again, as after a
        // restart.
        forgetPaymentManager()
        val afterRestart = PaymentManager.getInstance(app)
        assertTrue(afterRestart.isPaid() && afterRestart.isRealPaidOnly() && !afterRestart.shouldShowPaymentDialog())
        // Saving false must turn isPaid off in the same instance.
        afterRestart.savePremiumStatus(false)
        assertFalse(afterRestart.isPaid())
    }

    /** Local time becomes [hour]:[minute]:[second] today by moving the zone's offset; the real clock keeps running. */
    private fun clockAt(minute: Int, second: Int, hour: Int) {
        // The offset is the target time of day in ms minus the current UTC time of day in ms,
        // wrapped into 0..86_400_000. For example, at 02:00:00 UTC a target of 09:59:00 gives 7 h
        // 59 min.
        val offset = Math.floorMod(((hour * 60L + minute) * 60L + second) * 1000L - System.currentTimeMillis() % 86_400_000L, 86_400_000L)
        // Offsets of 12 h or more are shifted down by a day, into -12 h..+12 h. For example, 20 h
        // becomes -4 h, which gives the same local time of day. The id "test" is only a label.
        TimeZone.setDefault(SimpleTimeZone((if (offset >= 43_200_000L) offset - 86_400_000L else offset).toInt(), "test"))
    }
}
