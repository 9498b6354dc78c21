package com.renvoro.timer.service

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import com.renvoro.timer.RenvoRoTimerApp
import com.renvoro.timer.data.local.AlarmPreferences
import com.renvoro.timer.data.model.AlarmSettings
import com.renvoro.timer.data.model.AlarmType
import com.renvoro.timer.data.model.TtsCustomAnnouncement
import com.renvoro.timer.provider.AlarmTimeProvider
import com.renvoro.timer.utils.AlarmHistoryManager
import com.renvoro.timer.utils.PaymentManager
import java.time.Duration
import java.util.Calendar
import java.util.SimpleTimeZone
import java.util.TimeZone
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.util.DataSource

/** The announcement service's jobs: arm the next announcement, fire and speak, and re-arm on boot or a clock change. */
@RunWith(RobolectricTestRunner::class)
class UnifiedTimerServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val zone = TimeZone.getDefault()
    private var service: ServiceController<UnifiedTimerService>? = null
    private val played = mutableListOf<String>()

    @Before
    fun setUp() {
        // AlarmReceiver drops an alarm within 500 ms (uptime) of the last one it handled, kept in a static, while each test's clock starts anew
        AlarmReceiver::class.java.getDeclaredField("lastStartElapsed").apply { isAccessible = true }.setLong(null, -60_000L)
        PaymentManager.getInstance(app).getSharedPreferences().edit().clear().commit()
        ShadowMediaPlayer.setMediaInfoProvider { source ->
            played += DataSource::class.java.getDeclaredField("dataSource").apply { isAccessible = true }.get(source) as String
            ShadowMediaPlayer.MediaInfo(50, 0)
        }
    }

    @After
    fun tearDown() {
        service?.destroy()
        TimeZone.setDefault(zone)
        RenvoRoTimerApp.setPrivacyPolicyAgreed(false)
    }

    @Test
    fun armsTheNextHourAndShowsItInTheNotification() {
        val target = startAt(10, AlarmSettings(alarmType = AlarmType.HOURLY))
        assertEquals(nextLocal(hourAhead = 1, minute = 0), target)
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1)
        val text = notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString()
        assertTrue(text, text.matches(Regex("下次自动报时时间点~(明天)?(午夜|凌晨|早上|上午|中午|下午|晚上)\\d+点")))
    }

    @Test
    fun theArmedAlarmFiresAndTheTimeIsSpoken() {
        startAt(59, AlarmSettings(alarmType = AlarmType.HOURLY, announceBattery = false))
        app.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putBoolean("privacy_policy_agreed", true).commit()
        clockAt(0, 5)
        idle(1000)
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()!!
        shadowOf(app.getSystemService(AlarmManager::class.java)).fireAlarm(alarm)
        waitFor { played.any { it.endsWith("voices/type_7/zheng.wav") } }
        assertTrue(played.first().endsWith("voices/type_7/timenow.wav"))
        // the announcement is written into the history the alarm-history dialog lists
        assertEquals("${Calendar.getInstance().get(Calendar.HOUR_OF_DAY)}点", AlarmHistoryManager.getRecent3DaysForDisplay(app).single().timesText)
        idle(3000)
    }

    @Test
    fun quarterHourlyFiresAtAQuarterAndTheTimeIsSpoken() {
        startAt(14, AlarmSettings(alarmType = AlarmType.QUARTER_HOUR, announceBattery = false), hour = 10)
        app.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putBoolean("privacy_policy_agreed", true).commit()
        clockAt(15, 5, hour = 10)
        idle(1000)
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        alarms.fireAlarm(alarms.peekNextScheduledAlarm()!!)
        waitFor { played.size > 1 }
        assertTrue(played.first().endsWith("voices/type_7/timenow.wav"))
        assertEquals("10点15分", AlarmHistoryManager.getRecent3DaysForDisplay(app).single().timesText)
        idle(3000)
    }

    @Test
    fun aCustomAnnouncementBeforeTheNextSlotIsArmedAndSpeaksItsTextItsRepeatCountTimes() {
        // at 10:10 an hourly user's next slot is 11:00; the 10:20 announcement comes first
        val target = startAt(10, AlarmSettings(alarmType = AlarmType.HOURLY, ttsCustomAnnouncements = listOf(
            TtsCustomAnnouncement(time = "10:20", text = "该喝水了", speechRate = 1.5f, repeatCount = 3, repeatInterval = 2))), hour = 10)
        assertEquals(nextLocal(hourAhead = 0, minute = 20), target)
        app.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putBoolean("privacy_policy_agreed", true).commit()
        clockAt(20, 5, hour = 10)
        idle(1000)
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        alarms.fireAlarm(alarms.peekNextScheduledAlarm()!!)
        val spoken = { shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList }
        waitFor { spoken() == listOf("该喝水了") }
        assertTrue(played.none { it.contains("voices/") })
        // each further play is armed 2 s after the last one ends, as a repeat broadcast that AlarmReceiver hands to the service
        for (plays in 2..3) {
            waitFor { shadowOf(alarms.peekNextScheduledAlarm()!!.operation).savedIntent.action == "com.renvoro.timer.ACTION_TTS_REPEAT" }
            val repeat = alarms.peekNextScheduledAlarm()!!
            assertTrue(repeat.triggerAtTime - System.currentTimeMillis() in 0..2000)
            alarms.fireAlarm(repeat)
            waitFor { spoken().size == plays }
        }
        idle(3000)
        assertEquals(List(3) { "该喝水了" }, spoken())
        assertTrue(alarms.scheduledAlarms.none { shadowOf(it.operation).savedIntent.action == "com.renvoro.timer.ACTION_TTS_REPEAT" })
    }

    @Test
    fun eachTypeArmsInsideItsOwnWindow() {
        // half-hourly 8:00-20:00: at 19:40 the next is 20:00, the window's end
        val target = startAt(40, AlarmSettings(alarmType = AlarmType.HALF_HOUR, halfHourAlarmStartHour = 8, halfHourAlarmEndHour = 20), hour = 19)
        assertEquals(nextLocal(hourAhead = 1, minute = 0), target)
        // hourly keeps its own window (7:00-19:00 by default): 20:00 is outside, so 7:00 tomorrow
        service!!.withIntent(Intent("ACTION_UPDATE_SETTINGS").putExtra("alarmType", "HOURLY")).startCommand(0, 2)
        waitFor { armedAt() == nextLocal(hourAhead = 12, minute = 0) }
    }

    @Test
    fun quarterHourlyArmsTheNextQuarterInsideItsWindow() {
        // quarter-hourly 7:00-19:00 (default): at 10:07 the next is 10:15
        val target = startAt(7, AlarmSettings(alarmType = AlarmType.QUARTER_HOUR), hour = 10)
        assertEquals(nextLocal(hourAhead = 0, minute = 15), target)
        // a window starting at 12:00 moves it on quarter by quarter to 12:00
        settings(AlarmSettings(alarmType = AlarmType.QUARTER_HOUR, quarterHourAlarmStartHour = 12))
        service!!.withIntent(Intent("ACTION_UPDATE_SETTINGS").putExtra("alarmType", "QUARTER_HOUR")).startCommand(0, 2)
        waitFor { armedAt() == nextLocal(hourAhead = 2, minute = 0) }
    }

    @Test
    fun aDayThatIsNotActiveIsSkipped() {
        clockAt(10, 0, hour = 20)
        // activeWeekdays counts 1 = Monday … 7 = Sunday; tomorrow is left out
        val tomorrow = listOf(7, 1, 2, 3, 4, 5, 6)[Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 1) }.get(Calendar.DAY_OF_WEEK) - 1]
        val settings = AlarmSettings(alarmType = AlarmType.HALF_HOUR, halfHourAlarmStartHour = 8, halfHourAlarmEndHour = 20,
            activeWeekdays = (1..7).filter { it != tomorrow })
        // at 20:10 today's window is over and tomorrow is off: 8:00 the day after
        val target = startAt(10, settings, hour = 20)
        assertEquals(nextLocal(hourAhead = 36, minute = 0), target)
        // custom hours skip it too
        service!!.withIntent(Intent("ACTION_UPDATE_SETTINGS").putExtra("alarmType", "CUSTOM").putExtra("customTimes", arrayOf("9:00"))).startCommand(0, 2)
        waitFor { armedAt() == nextLocal(hourAhead = 37, minute = 0) }
    }

    @Test
    fun speakNowPlaysTheCurrentTime() {
        clockAt(10, 0)
        val audio = app.getSystemService(AudioManager::class.java)
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 5, 0)
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0)
        service = Robolectric.buildService(UnifiedTimerService::class.java, Intent("SPEAK_TIME")
            .putExtra("timeFormat", "TIME_ONLY").putExtra("is24HourFormat", true).putExtra("announceBattery", false))
            .create().startCommand(0, 1)
        waitFor { played.any { it.endsWith("voices/type_7/point.wav") } }
        assertTrue(played.first().endsWith("voices/type_7/timenow.wav"))
        // afterwards the alarm volume is the user's own again
        idle(3000)
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_ALARM))
    }

    @Test
    fun settingsFromTheScreenAreSavedAndRearmTheAlarm() {
        startAt(10, AlarmSettings(alarmType = AlarmType.HOURLY), hour = 10)
        service!!.withIntent(Intent("ACTION_UPDATE_SETTINGS").putExtra("alarmType", "HALF_HOUR")).startCommand(0, 2)
        waitFor { armedAt() == nextLocal(hourAhead = 0, minute = 30) }
        waitFor { runBlocking { AlarmPreferences(app).alarmSettings.first().alarmType } == AlarmType.HALF_HOUR }
    }

    @Test
    fun aCustomUpdateWithoutHalfHourExtrasKeepsTheStoredHalfHours() {
        startAt(10, AlarmSettings(alarmType = AlarmType.HOURLY, amHalfHourEnabled = true))
        service!!.withIntent(Intent("ACTION_UPDATE_SETTINGS").putExtra("alarmType", "CUSTOM")).startCommand(0, 2)
        waitFor { runBlocking { AlarmPreferences(app).alarmSettings.first() }.let { it.alarmType == AlarmType.CUSTOM && it.amHalfHourEnabled } }
    }

    @Test
    fun customTimesAreArmedAtTheirMinute() {
        clockAt(10, 0)
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        val target = startAt(10, AlarmSettings(alarmType = AlarmType.CUSTOM, customTimes = listOf("$hour:30")))
        assertEquals(nextLocal(hourAhead = 0, minute = 30), target)
    }

    @Test
    fun aRestrictedUserGetsOnlyTheAllowedTimes() {
        PaymentManager.getInstance(app).getSharedPreferences().edit().putInt("login_count", 100).commit()
        // At 21:10 a half-hourly user would hear 21:30; after 20:00 the next allowed time is 06:00 tomorrow.
        val target = startAt(10, AlarmSettings(alarmType = AlarmType.HALF_HOUR), hour = 21)
        assertEquals(nextLocal(hourAhead = 9, minute = 0), target)
    }

    @Test
    fun bootStartsTheServiceWhichRearmsTheAlarm() {
        settings(AlarmSettings(alarmType = AlarmType.HOURLY).allDay())
        RenvoRoTimerApp.setPrivacyPolicyAgreed(true)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        idle(5000)
        var started: Intent? = null
        waitFor { started = shadowOf(app).nextStartedService; started?.action == "START_FROM_BOOT" }
        clockAt(10, 0)
        service = Robolectric.buildService(UnifiedTimerService::class.java, started).create().startCommand(0, 1)
        waitFor { armedAt() == nextLocal(hourAhead = 1, minute = 0) }
    }

    @Test
    fun aClockChangeRearmsTheAlarm() {
        startAt(10, AlarmSettings(alarmType = AlarmType.HOURLY))
        app.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putBoolean("privacy_policy_agreed", true).commit()
        clockAt(40, 0)
        app.sendBroadcast(Intent(Intent.ACTION_TIME_CHANGED).setPackage(app.packageName))
        var started: Intent? = null
        waitFor { started = shadowOf(app).nextStartedService; started?.action == "SYSTEM_TIME_CHANGED" }
        service!!.withIntent(started).startCommand(0, 2)
        waitFor { armedAt() == nextLocal(hourAhead = 1, minute = 0) }
    }

    @Test
    fun theArmedTimeIsReadBackThroughGetLastTargetTimeAndTheProvider() {
        val armed = startAt(10, AlarmSettings(alarmType = AlarmType.HOURLY))
        val target = Calendar.getInstance().apply { timeInMillis = armed }
        val expected = Triple(target.get(Calendar.HOUR_OF_DAY), 0, target.get(Calendar.DAY_OF_YEAR) != Calendar.getInstance().get(Calendar.DAY_OF_YEAR))
        assertEquals(expected, UnifiedTimerService.getLastTargetTime(app))
        assertEquals(expected, AlarmTimeProvider.getAlarmTime(app))
    }

    /** Saves the settings (windows 0:00-23:00 unless the hour is pinned), sets the clock to the given minute of this hour, starts the service; returns the armed time. */
    private fun startAt(minute: Int, settings: AlarmSettings, hour: Int? = null): Long {
        settings(if (hour == null) settings.allDay() else settings)
        clockAt(minute, 0, hour)
        service = Robolectric.buildService(UnifiedTimerService::class.java).create().startCommand(0, 1)
        waitFor { armedAt() != null }
        return armedAt()!!
    }

    private fun settings(settings: AlarmSettings) = runBlocking { AlarmPreferences(app).updateAlarmSettings(settings) }

    private fun AlarmSettings.allDay() = copy(hourlyAlarmStartHour = 0, hourlyAlarmEndHour = 23, halfHourAlarmStartHour = 0, halfHourAlarmEndHour = 23)

    private fun armedAt(): Long? = shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()?.triggerAtTime

    /** Local time becomes [hour] (or this hour):[minute]:[second], by the zone's offset; the real clock keeps running. */
    private fun clockAt(minute: Int, second: Int, hour: Int? = null) {
        val span = if (hour == null) 3_600_000L else 86_400_000L
        val offset = Math.floorMod(((hour ?: 0) * 3600L + minute * 60L + second) * 1000L - System.currentTimeMillis() % span, span)
        TimeZone.setDefault(SimpleTimeZone((if (offset >= 43_200_000L) offset - 86_400_000L else offset).toInt(), "test"))
    }

    private fun nextLocal(hourAhead: Int, minute: Int): Long = Calendar.getInstance().apply {
        add(Calendar.HOUR_OF_DAY, hourAhead)
        set(Calendar.MINUTE, minute)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun waitFor(condition: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (condition()) return
            Thread.sleep(10)
        }
        throw AssertionError("condition not reached")
    }
}
