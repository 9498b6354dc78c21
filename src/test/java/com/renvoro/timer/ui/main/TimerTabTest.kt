package com.renvoro.timer.ui.main

import android.content.DialogInterface
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.TimePicker
import androidx.navigation.fragment.NavHostFragment
import org.robolectric.RuntimeEnvironment
import com.renvoro.timer.R
import com.renvoro.timer.RenvoRoTimerApp
import com.renvoro.timer.data.local.AlarmPreferences
import com.renvoro.timer.data.model.AlarmSettings
import com.renvoro.timer.data.model.TtsCustomAnnouncement
import com.renvoro.timer.data.model.VoiceType
import com.renvoro.timer.service.UnifiedTimerService
import com.renvoro.timer.ui.dialog.TtsAnnouncementHelpDialog
import com.renvoro.timer.utils.DebounceUtils
import com.renvoro.timer.utils.PaymentManager
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * The Timer tab's jobs, reached as a user reaches them: MainActivity after privacy consent, the tab it opens first.
 */
@RunWith(RobolectricTestRunner::class)
class TimerTabTest {

    private val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun consented() {
        app.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putBoolean("privacy_policy_agreed", true).commit()
        // Clicks are debounced per view id in a process-wide map; each test starts from no earlier click.
        (DebounceUtils::class.java.getDeclaredField("lastClickTimeMap").apply { isAccessible = true }
            .get(DebounceUtils) as MutableMap<*, *>).clear()
        // The settings store and the payment manager are process-wide: each test starts as a new user.
        runBlocking { AlarmPreferences(app).updateAlarmSettings(AlarmSettings()) }
        PaymentManager.getInstance(app).getSharedPreferences().edit().clear().commit()
    }

    private fun idle(ms: Long = 1000) = shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS)

    /** Lets IO work (DataStore writes) finish and the main thread see it. */
    private fun settle(done: () -> Boolean) {
        repeat(500) {
            if (done()) return
            Thread.sleep(20)
            idle(100)
        }
    }

    private fun openTimerTab(): TimerFragment {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle(2000)
        val host = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        val tab = host.childFragmentManager.fragments.filterIsInstance<TimerFragment>().single()
        // The cards act on the settings once the store has delivered them.
        settle { tab.settingsViewModel.alarmSettings.value != null }
        return tab
    }

    private fun stored(f: TimerFragment): AlarmSettings = runBlocking { f.alarmPreferences.alarmSettings.first() }

    private fun startedServices(): List<Intent> = generateSequence { shadowOf(app).nextStartedService }.toList()

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    private fun installTtsEngine() {
        val engine = ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "tts.engine"; name = "tts.engine.Service" } }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), engine)
    }

    @Test
    fun showsTimeDatesNextAnnouncementVoiceCardsAndGuides() {
        val f = openTimerTab()
        // The announcement service works out the next announcement; the usage card shows it.
        val service = Robolectric.buildService(UnifiedTimerService::class.java).create().startCommand(0, 1)
        settle { text(f.requireView(), R.id.next_time_value_text).startsWith("将在") }
        val v = f.requireView()
        assertTrue(text(v, R.id.tvCurrentTime), Regex(".*\\d{1,2}:\\d{2}").matches(text(v, R.id.tvCurrentTime)))
        assertTrue(Regex("\\d{4}年\\d{1,2}月\\d{1,2}日").matches(text(v, R.id.tvGregorianDate)))
        assertTrue(text(v, R.id.tvLunarDate).startsWith("农历"))
        assertTrue(text(v, R.id.tvGanZhiDate).isNotBlank())
        assertTrue(text(v, R.id.tvWeekday).startsWith("星期"))
        assertTrue(text(v, R.id.tvPoetry).isNotBlank())
        assertTrue(text(v, R.id.next_time_value_text), text(v, R.id.next_time_value_text).startsWith("将在"))
        assertTrue(v.findViewById<View>(R.id.voiceSettingsCard).isShown)
        assertTrue(v.findViewById<View>(R.id.ttsAnnouncementCard).isShown)
        // Robolectric's device is no brand with its own guide: the general battery and background-run guide shows.
        assertTrue(v.findViewById<View>(R.id.otherBrandContentLayout).isShown)
        assertFalse(v.findViewById<View>(R.id.xiaomiContentLayout).isShown)
        service.destroy()
    }

    @Test
    fun aClosedTimerTabNoLongerFollowsThePaymentStatus() {
        val listeners = RenvoRoTimerApp::class.java.getDeclaredField("paymentStatusListeners").apply { isAccessible = true }.get(null) as Collection<*>
        val before = listeners.size
        Robolectric.buildActivity(MainActivity::class.java).setup().also { idle(2000) }.destroy()
        assertEquals(before, listeners.size)
    }

    @Test
    fun previewingAVoiceAsksTheServiceToSpeakInThatVoice() {
        val v = openTimerTab().requireView()
        startedServices()
        v.findViewById<View>(R.id.cuteVoicePreviewButton).performClick()
        val speak = startedServices().single { it.action == "SPEAK_TIME" }
        assertEquals(VoiceType.voice_1.name, speak.getStringExtra("tempVoiceType"))
        assertFalse(speak.getBooleanExtra("isAutoAnnouncement", true))
    }

    @Test
    fun settingAVoiceSavesItAndTheServiceUsesIt() {
        val f = openTimerTab()
        val v = f.requireView()
        v.findViewById<View>(R.id.rbVoiceLibrary2).performClick()
        startedServices()
        v.findViewById<View>(R.id.lib2Voice8SetButton).performClick()
        // The voice manager is set on the main thread once the store has saved the choice.
        settle { f.voiceResourceManager.getCurrentVoiceType() == VoiceType.voice_8 }
        assertEquals(VoiceType.voice_8, f.voiceResourceManager.getCurrentVoiceType())
        assertEquals(VoiceType.voice_8, stored(f).voiceType)
        assertTrue(startedServices().any { it.action == "ACTION_UPDATE_SETTINGS" && it.getStringExtra("expectedVoiceType") == "voice_8" })
        assertEquals("已将报时语音设置为幺小苗", ShadowToast.getTextOfLatestToast())
        assertEquals("已设置", text(v, R.id.lib2Voice8SetButton))
    }

    @Test
    fun addingATextAnnouncementListsItSavesItForTheServiceAndPreviewsIt() {
        installTtsEngine()
        val f = openTimerTab()
        val v = f.requireView()
        v.findViewById<TimePicker>(R.id.ttsTimePicker).apply { hour = 7; minute = 45 }
        v.findViewById<EditText>(R.id.ttsTextInput).setText("该喝水了")
        startedServices()
        v.findViewById<View>(R.id.ttsAddButton).performClick()
        val list = v.findViewById<LinearLayout>(R.id.ttsListContainer)
        settle { stored(f).ttsCustomAnnouncements.isNotEmpty() && list.childCount == 1 }
        val saved = stored(f).ttsCustomAnnouncements.single()
        assertEquals("07:45", saved.time)
        assertEquals("该喝水了", saved.text)
        assertTrue(startedServices().any { it.action == "ACTION_UPDATE_SETTINGS" })
        assertEquals(1, list.childCount)
        idle()
        // The row: clock, time, text, delete, play, switch.
        (list.getChildAt(0) as LinearLayout).getChildAt(4).performClick()
        val preview = startedServices().single { it.action == "SPEAK_TIME" }
        assertEquals("该喝水了", preview.getStringExtra("previewCustomText"))
        assertEquals("07:45", preview.getStringExtra("previewCustomTime"))
    }

    @Test
    fun deletingAnAnnouncementRemovesIt() {
        val prefs = AlarmPreferences(app)
        runBlocking {
            prefs.updateAlarmSettings(
                prefs.alarmSettings.first().copy(ttsCustomAnnouncements = listOf(TtsCustomAnnouncement(time = "21:00", text = "早点休息")))
            )
        }
        val tab = openTimerTab()
        val list = tab.requireView().findViewById<LinearLayout>(R.id.ttsListContainer)
        settle { list.childCount == 1 }
        (list.getChildAt(0) as LinearLayout).getChildAt(3).performClick()
        settle { stored(tab).ttsCustomAnnouncements.isEmpty() && list.childCount == 0 }
        assertTrue(stored(tab).ttsCustomAnnouncements.isEmpty())
        assertEquals(0, list.childCount)
        assertTrue(tab.requireView().findViewById<View>(R.id.ttsEmptyHint).isShown)
    }

    @Test
    fun addingWithoutTextIsAnsweredAndAddsNothing() {
        installTtsEngine()
        val f = openTimerTab()
        f.requireView().findViewById<View>(R.id.ttsAddButton).performClick()
        idle()
        assertEquals("请输入播报内容", ShadowToast.getTextOfLatestToast())
        assertTrue(stored(f).ttsCustomAnnouncements.isEmpty())
        assertEquals(0, f.requireView().findViewById<LinearLayout>(R.id.ttsListContainer).childCount)
    }

    @Test
    fun aBrandGuideOpensThatBrandsSettingsPage() {
        ShadowBuild.setBrand("Xiaomi")
        ShadowBuild.setManufacturer("Xiaomi")
        val powerKeeper = ComponentName("com.miui.powerkeeper", "com.miui.powerkeeper.ui.HiddenAppsConfigActivity")
        shadowOf(app.packageManager).addActivityIfNotPresent(powerKeeper)
        val v = openTimerTab().requireView()
        assertTrue(v.findViewById<View>(R.id.xiaomiContentLayout).isShown)
        assertFalse(v.findViewById<View>(R.id.otherBrandContentLayout).isShown)
        v.findViewById<View>(R.id.xiaomiBatteryHeader).performClick()
        v.findViewById<View>(R.id.xiaomiBatteryManualButton).performClick()
        idle()
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertTrue(dialog.findViewById<TextView>(R.id.messageText)!!.text.contains("无限制"))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(powerKeeper, opened.component)
        assertEquals(app.packageName, opened.getStringExtra("package_name"))
    }

    @Test
    fun aUserPastTheTrialGetsTheRestrictedTabAndCannotSetAVoice() {
        // Used up the free trial, not paid: payment is required (the default), so the user is restricted.
        PaymentManager.getInstance(app).getSharedPreferences().edit().putInt("login_count", 50).putInt("auto_timer_count", 50).commit()
        val f = openTimerTab()
        val v = f.requireView()
        val before = stored(f).voiceType
        startedServices()
        v.findViewById<View>(R.id.cuteVoiceSetButton).performClick()
        idle()
        assertEquals(before, stored(f).voiceType)
        assertFalse(startedServices().any { it.action == "ACTION_UPDATE_SETTINGS" && it.getStringExtra("expectedVoiceType") == "voice_1" })
        assertEquals("软件未激活", text(v, R.id.next_time_value_text))
        assertTrue(app.getSharedPreferences("ComponentVisibilityPrefs", Context.MODE_PRIVATE).getBoolean("last_is_limited_timer", false))
    }

    @Test
    fun theTtsHelpIconOpensItsHelpDialog() {
        val v = openTimerTab().requireView()
        v.findViewById<View>(R.id.ttsInfoIcon).performClick()
        idle()
        assertTrue(ShadowDialog.getLatestDialog() is TtsAnnouncementHelpDialog && ShadowDialog.getLatestDialog().isShowing)
    }
}
