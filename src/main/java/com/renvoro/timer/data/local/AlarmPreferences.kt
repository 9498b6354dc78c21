/*
 * Persists the alarm settings in a Preferences DataStore and rebuilds them as one AlarmSettings
 * value. Every read goes through the alarmSettings flow, which passes each stored snapshot to
 * readAlarmSettingsFromPreferences; that method fills absent keys with literal defaults and clamps
 * several ranges. updateAlarmSettings compares the incoming value with the first snapshot the flow
 * emits, and only when they differ does it write every field in a single edit. The custom
 * announcements are packed into one string by encodeTtsCustomAnnouncements and unpacked by
 * decodeTtsCustomAnnouncements, so a change to the format must be made in both.
 */
package com.renvoro.timer.data.local

import android.content.Context
import android.util.Base64
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.renvoro.timer.data.model.AlarmSettings
import com.renvoro.timer.data.model.AlarmType
import com.renvoro.timer.data.model.AnnouncementType
import com.renvoro.timer.data.model.NotificationType
import com.renvoro.timer.data.model.TimeFormat
import com.renvoro.timer.data.model.TtsCustomAnnouncement
import com.renvoro.timer.data.model.VoiceType
import com.renvoro.timer.util.DefaultVoiceTypeHelper
import com.renvoro.timer.util.NotificationSoundHelper
import com.renvoro.timer.utils.LogUtils
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.Locale
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * The delegate creates the store once and reuses it for the file "alarm_settings"; DataStore does
 * not allow a second store on the same file in one process, so all access should go through this
 * property.
 */
private val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "alarm_settings")

/** 未保存过自定义报时时使用的默认列表（为空）。 */
private val DEFAULT_TTS_CUSTOM_ANNOUNCEMENTS: List<TtsCustomAnnouncement> = emptyList()

/**
 * 闹钟设置本地存储类
 * 使用DataStore Preferences进行数据持久化
 */
@Singleton
class AlarmPreferences @Inject constructor(
    @ApplicationContext private val context: Context
) {

    /**
     * 保存闹钟设置到本地存储的键
     */
    private object PreferencesKeys {
        /**
         * The key strings are the identity of the stored values; renaming one leaves the old value
         * unreachable, and reads then fall back to the default.
         */
        val IS_ENABLED = booleanPreferencesKey("is_enabled")
        val INTERVAL_MINUTES = intPreferencesKey("interval_minutes")
        val ALARM_TYPE = stringPreferencesKey("alarm_type")
        val NOTIFICATION_TYPE = stringPreferencesKey("notification_type")
        val TIME_FORMAT = stringPreferencesKey("time_format")
        val IS_24_HOUR_FORMAT = booleanPreferencesKey("is_24_hour_format")
        /**
         * Saved as a string set, so duplicate custom times collapse and the list order is not
         * kept; reads return them in set iteration order.
         */
        val CUSTOM_TIMES = stringSetPreferencesKey("custom_times")
        val PERSONALIZED_REMINDER_ENABLED = booleanPreferencesKey("personalized_reminder_enabled")
        val PERSONALIZED_TIMES = stringSetPreferencesKey("personalized_times")
        val PERSONALIZED_BATTERY_REMINDER_ENABLED = booleanPreferencesKey("personalized_battery_reminder_enabled")
        val PERSONALIZED_BATTERY_PERCENTAGES = stringSetPreferencesKey("personalized_battery_percentages")
        val PERSONALIZED_BATTERY_START_HOUR = intPreferencesKey("personalized_battery_start_hour")
        val PERSONALIZED_BATTERY_END_HOUR = intPreferencesKey("personalized_battery_end_hour")
        /**
         * Weekdays are stored as decimal strings, each one clamped to 1..7 on write.
         */
        val ACTIVE_WEEKDAYS = stringSetPreferencesKey("active_weekdays")
        val ANNOUNCE_BATTERY = booleanPreferencesKey("announce_battery")
        val SIMPLE_SPEECH_ENABLED = booleanPreferencesKey("simple_speech_enabled")
        val NOTIFICATION_SOUND_ENABLED = booleanPreferencesKey("notification_sound_enabled")
        val NOTIFICATION_SOUND_INDEX = intPreferencesKey("notification_sound_index")
        val NOTIFICATION_SOUND_ONLY_ENABLED = booleanPreferencesKey("notification_sound_only_enabled")
        val SPEAK_ZHENG_ON_HOUR = booleanPreferencesKey("speak_zheng_on_hour")
        val VOLUME = intPreferencesKey("volume")
        val DAWN_HALF_HOUR = booleanPreferencesKey("dawn_half_hour")
        val AM_HALF_HOUR = booleanPreferencesKey("am_half_hour")
        val PM_HALF_HOUR = booleanPreferencesKey("pm_half_hour")
        val NIGHT_HALF_HOUR = booleanPreferencesKey("night_half_hour")
        val DAWN_ENABLED = booleanPreferencesKey("dawn_enabled")
        val AM_ENABLED = booleanPreferencesKey("am_enabled")
        val PM_ENABLED = booleanPreferencesKey("pm_enabled")
        val NIGHT_ENABLED = booleanPreferencesKey("night_enabled")
        val VOICE_TYPE = stringPreferencesKey("voice_type")
        val SMART_DENOISE_ENABLED = booleanPreferencesKey("smart_denoise_enabled")
        val HOURLY_ALARM_START_HOUR = intPreferencesKey("hourly_alarm_start_hour")
        val HOURLY_ALARM_END_HOUR = intPreferencesKey("hourly_alarm_end_hour")
        val HALF_HOUR_ALARM_START_HOUR = intPreferencesKey("half_hour_alarm_start_hour")
        val HALF_HOUR_ALARM_END_HOUR = intPreferencesKey("half_hour_alarm_end_hour")
        val QUARTER_HOUR_ALARM_START_HOUR = intPreferencesKey("quarter_hour_alarm_start_hour")
        val QUARTER_HOUR_ALARM_END_HOUR = intPreferencesKey("quarter_hour_alarm_end_hour")
        val ALARM_MODE = intPreferencesKey("alarm_mode")
        val VOICE_VIBRATE_DURATION = intPreferencesKey("voice_vibrate_duration")
        val VIBRATE_ONLY_DURATION = intPreferencesKey("vibrate_only_duration")
        /**
         * An empty string here means a saved empty list. An absent key means nothing was ever
         * saved.
         */
        val TTS_CUSTOM_ANNOUNCEMENTS = stringPreferencesKey("tts_custom_announcements") // Base64 编码的自定义文本列表
        /**
         * Stored as a Long; when the key is absent, the read default is 80.
         */
        val VOICE_INTER_SEGMENT_DELAY = longPreferencesKey("voice_inter_segment_delay") // 两段语音之间的间隔（毫秒）
        // 以下为已废弃的旧设置键
        val USE_ONLY_ALARM_MANAGER = booleanPreferencesKey("use_only_alarm_manager")
        val ALARM_TRIGGER_MODE = stringPreferencesKey("alarm_trigger_mode")
    }

    /**
     * 获取推荐的默认语音类型
     */
    private fun getDefaultVoiceType(): VoiceType {
        // Serves as the fallback when no voice type is stored, and also replaces SYSTEM_TTS or an
        // unknown stored name on read.
        return DefaultVoiceTypeHelper.getRecommendedDefaultVoiceType()
    }

    /**
     * 获取闹钟设置Flow
     */
    val alarmSettings: Flow<AlarmSettings> = context.dataStore.data.map { preferences ->
        readAlarmSettingsFromPreferences(preferences)
    }

    /**
     * 保存闹钟设置
     */
    suspend fun updateAlarmSettings(settings: AlarmSettings) {
        LogUtils.d("AlarmPreferences", "开始更新设置: alarmType=${settings.alarmType}, customTimes=${settings.customTimes.joinToString(",")}")

        // Reads the current snapshot once. Any exception, for example a read failure or a stored
        // enum name that valueOf rejects, becomes null so the write still goes ahead.
        val current = try {
            alarmSettings.first()
        } catch (e: Exception) {
            null
        }
        // The comparison uses AlarmSettings equality against the normalized read-back. A value the
        // reader would clamp never matches: personalizedBatteryStartHour 30 reads back as 23, so
        // such a value is always written.
        if (current != null && current == settings) {
            LogUtils.d("AlarmPreferences", "设置值与当前持久化值一致，跳过重复写入")
            return
        }
        
        // All fields are written in one transaction, so collectors of alarmSettings see either the
        // old snapshot or the complete new one, never a mix.
        context.dataStore.edit { preferences ->
            preferences[PreferencesKeys.IS_ENABLED] = settings.isEnabled
            preferences[PreferencesKeys.INTERVAL_MINUTES] = settings.intervalMinutes
            preferences[PreferencesKeys.ALARM_TYPE] = settings.alarmType.name
            LogUtils.d("AlarmPreferences", "保存的alarmType=${settings.alarmType.name}, customTimes=${settings.customTimes.toSet()}")
            preferences[PreferencesKeys.NOTIFICATION_TYPE] = settings.notificationType.name
            preferences[PreferencesKeys.TIME_FORMAT] = settings.timeFormat.name
            preferences[PreferencesKeys.IS_24_HOUR_FORMAT] = settings.is24HourFormat
            
            // toSet drops duplicates: ["08:00", "08:00"] is saved as a single entry.
            preferences[PreferencesKeys.CUSTOM_TIMES] = settings.customTimes.toSet()
            
            preferences[PreferencesKeys.PERSONALIZED_REMINDER_ENABLED] = settings.personalizedReminderEnabled
            preferences[PreferencesKeys.PERSONALIZED_TIMES] = settings.personalizedTimes.toSet()
            preferences[PreferencesKeys.PERSONALIZED_BATTERY_REMINDER_ENABLED] =
                settings.personalizedBatteryReminderEnabled
            preferences[PreferencesKeys.PERSONALIZED_BATTERY_PERCENTAGES] =
                settings.personalizedBatteryPercentages.toSet()
            // The start hour is clamped to 0..23 and the end hour to 1..24. The reader applies the
            // same ranges, so these values stay stable across a round trip; for example, -1 is
            // saved as 0.
            preferences[PreferencesKeys.PERSONALIZED_BATTERY_START_HOUR] =
                settings.personalizedBatteryStartHour.coerceIn(0, 23)
            preferences[PreferencesKeys.PERSONALIZED_BATTERY_END_HOUR] =
                settings.personalizedBatteryEndHour.coerceIn(1, 24)
            preferences[PreferencesKeys.ACTIVE_WEEKDAYS] =
                settings.activeWeekdays.map { weekday -> weekday.coerceIn(1, 7).toString() }.toSet()
            preferences[PreferencesKeys.ANNOUNCE_BATTERY] = settings.announceBattery
            preferences[PreferencesKeys.SIMPLE_SPEECH_ENABLED] = settings.simpleSpeechEnabled
            preferences[PreferencesKeys.NOTIFICATION_SOUND_ENABLED] = settings.notificationSoundEnabled
            preferences[PreferencesKeys.NOTIFICATION_SOUND_INDEX] =
                NotificationSoundHelper.normalizeIndex(settings.notificationSoundIndex)
            preferences[PreferencesKeys.NOTIFICATION_SOUND_ONLY_ENABLED] = settings.notificationSoundOnlyEnabled
            preferences[PreferencesKeys.SPEAK_ZHENG_ON_HOUR] = settings.speakZhengOnHour
            preferences[PreferencesKeys.VOLUME] = settings.volume
            preferences[PreferencesKeys.DAWN_HALF_HOUR] = settings.dawnHalfHourEnabled
            preferences[PreferencesKeys.AM_HALF_HOUR] = settings.amHalfHourEnabled
            preferences[PreferencesKeys.PM_HALF_HOUR] = settings.pmHalfHourEnabled
            preferences[PreferencesKeys.NIGHT_HALF_HOUR] = settings.nightHalfHourEnabled
            preferences[PreferencesKeys.DAWN_ENABLED] = settings.dawnEnabled
            preferences[PreferencesKeys.AM_ENABLED] = settings.amEnabled
            preferences[PreferencesKeys.PM_ENABLED] = settings.pmEnabled
            preferences[PreferencesKeys.NIGHT_ENABLED] = settings.nightEnabled
            preferences[PreferencesKeys.VOICE_TYPE] = settings.voiceType.name
            preferences[PreferencesKeys.SMART_DENOISE_ENABLED] = settings.smartDenoiseEnabled
            // These hour ranges are written and read back without clamping, unlike the
            // personalized battery hours above.
            preferences[PreferencesKeys.HOURLY_ALARM_START_HOUR] = settings.hourlyAlarmStartHour
            preferences[PreferencesKeys.HOURLY_ALARM_END_HOUR] = settings.hourlyAlarmEndHour
            preferences[PreferencesKeys.HALF_HOUR_ALARM_START_HOUR] = settings.halfHourAlarmStartHour
            preferences[PreferencesKeys.HALF_HOUR_ALARM_END_HOUR] = settings.halfHourAlarmEndHour
            preferences[PreferencesKeys.QUARTER_HOUR_ALARM_START_HOUR] = settings.quarterHourAlarmStartHour
            preferences[PreferencesKeys.QUARTER_HOUR_ALARM_END_HOUR] = settings.quarterHourAlarmEndHour
            preferences[PreferencesKeys.ALARM_MODE] = settings.alarmMode
            preferences[PreferencesKeys.VOICE_VIBRATE_DURATION] = settings.voiceVibrateDuration
            preferences[PreferencesKeys.VIBRATE_ONLY_DURATION] = settings.vibrateOnlyDuration
            // An empty list encodes to "", which still sets the key. Both the present-but-empty
            // key and the absent key then read back as an empty list.
            preferences[PreferencesKeys.TTS_CUSTOM_ANNOUNCEMENTS] =
                encodeTtsCustomAnnouncements(settings.ttsCustomAnnouncements)
            preferences[PreferencesKeys.VOICE_INTER_SEGMENT_DELAY] = settings.voiceInterSegmentDelayMs
        }
        
        LogUtils.d("AlarmPreferences", "设置已更新完成，customTimes已保存: ${settings.customTimes.joinToString(",")}")
    }

    // Builds settings from one snapshot. Each absent key falls back to the literal default next to
    // it, and those defaults are what a store with nothing saved produces.
    internal fun readAlarmSettingsFromPreferences(preferences: Preferences): AlarmSettings {
        val isEnabled = preferences[PreferencesKeys.IS_ENABLED] ?: true
        val intervalMinutes = preferences[PreferencesKeys.INTERVAL_MINUTES] ?: 60
        // valueOf throws for a stored name that is not in the enum. That exception leaves this
        // method and ends the alarmSettings flow; only voiceType below is guarded.
        val alarmType = AlarmType.valueOf(
            preferences[PreferencesKeys.ALARM_TYPE] ?: AlarmType.HALF_HOUR.name
        )
        // Defaults to RINGTONE when nothing is stored; an unknown name throws just as for
        // alarmType.
        val notificationType = NotificationType.valueOf(
            preferences[PreferencesKeys.NOTIFICATION_TYPE] ?: NotificationType.RINGTONE.name
        )
        val timeFormat = TimeFormat.valueOf(
            preferences[PreferencesKeys.TIME_FORMAT] ?: TimeFormat.TIME_ONLY.name
        )
        // Reads return a fresh list built from the stored set, or an empty list when the key is
        // absent.
        val is24HourFormat = preferences[PreferencesKeys.IS_24_HOUR_FORMAT] ?: false
        
        // 加载自定义时间列表
        val customTimes = preferences[PreferencesKeys.CUSTOM_TIMES]?.toList() ?: emptyList()

        val personalizedReminderEnabled = preferences[PreferencesKeys.PERSONALIZED_REMINDER_ENABLED] ?: false
        val personalizedTimes = preferences[PreferencesKeys.PERSONALIZED_TIMES]?.toList() ?: emptyList()
        val personalizedBatteryReminderEnabled = preferences[PreferencesKeys.PERSONALIZED_BATTERY_REMINDER_ENABLED] ?: false
        val personalizedBatteryPercentages = preferences[PreferencesKeys.PERSONALIZED_BATTERY_PERCENTAGES]?.toList() ?: emptyList()
        // Defaults 7 and 19, clamped to the same ranges the writer uses.
        val personalizedBatteryStartHour = (preferences[PreferencesKeys.PERSONALIZED_BATTERY_START_HOUR] ?: 7)
            .coerceIn(0, 23)
        val personalizedBatteryEndHour = (preferences[PreferencesKeys.PERSONALIZED_BATTERY_END_HOUR] ?: 19)
            .coerceIn(1, 24)
        
        // 加载有效星期设置，转换回整数列表，并限制范围、去重、排序；
        // 结果为空时使用默认值。
        val activeWeekdays = preferences[PreferencesKeys.ACTIVE_WEEKDAYS]
            ?.mapNotNull { it.toIntOrNull() }
            ?.map { it.coerceIn(1, 7) }
            ?.distinct()
            ?.sorted()
            ?.takeIf { it.isNotEmpty() }
            ?: AlarmSettings.DEFAULT_ACTIVE_WEEKDAYS

        // Battery announcements are on by default, but simple speech is off.
        val announceBattery = preferences[PreferencesKeys.ANNOUNCE_BATTERY] ?: true
        val simpleSpeechEnabled = preferences[PreferencesKeys.SIMPLE_SPEECH_ENABLED] ?: false
        val notificationSoundEnabled = preferences[PreferencesKeys.NOTIFICATION_SOUND_ENABLED] ?: true
        // The stored index, or 1 when absent, goes through normalizeIndex, so an out-of-range
        // stored value never reaches AlarmSettings directly.
        val notificationSoundIndex = NotificationSoundHelper.normalizeIndex(
            preferences[PreferencesKeys.NOTIFICATION_SOUND_INDEX] ?: 1
        )
        val notificationSoundOnlyEnabled = preferences[PreferencesKeys.NOTIFICATION_SOUND_ONLY_ENABLED] ?: false
        val speakZhengOnHour = preferences[PreferencesKeys.SPEAK_ZHENG_ON_HOUR] ?: true
        // The default volume is 85. The value is neither clamped nor checked here or on write.
        val volume = preferences[PreferencesKeys.VOLUME] ?: 85
        val dawnHalfHour = preferences[PreferencesKeys.DAWN_HALF_HOUR] ?: false
        val amHalfHour = preferences[PreferencesKeys.AM_HALF_HOUR] ?: false
        val pmHalfHour = preferences[PreferencesKeys.PM_HALF_HOUR] ?: false
        val nightHalfHour = preferences[PreferencesKeys.NIGHT_HALF_HOUR] ?: false
        // All four day segments are enabled by default, while their half-hour options default to
        // off.
        val dawnEnabled = preferences[PreferencesKeys.DAWN_ENABLED] ?: true
        val amEnabled = preferences[PreferencesKeys.AM_ENABLED] ?: true
        val pmEnabled = preferences[PreferencesKeys.PM_ENABLED] ?: true
        val nightEnabled = preferences[PreferencesKeys.NIGHT_ENABLED] ?: true
        // The try block covers unknown stored names. valueOf throws, and the catch returns the
        // recommended default instead of failing the flow.
        val voiceType = try {
            val voiceTypeName = preferences[PreferencesKeys.VOICE_TYPE] ?: getDefaultVoiceType().name
            var vt = VoiceType.valueOf(voiceTypeName)

            // 存储中的 SYSTEM_TTS 在读取时纠正为推荐的默认语音类型，不写回存储。
            if (vt == VoiceType.SYSTEM_TTS) {
                vt = getDefaultVoiceType()
            }

            vt
        } catch (e: Exception) {
            getDefaultVoiceType()
        }
        val smartDenoiseEnabled = preferences[PreferencesKeys.SMART_DENOISE_ENABLED] ?: false
        
        // All three alarm kinds default to the same 7 to 19 window.
        val hourlyAlarmStartHour = preferences[PreferencesKeys.HOURLY_ALARM_START_HOUR] ?: 7
        val hourlyAlarmEndHour = preferences[PreferencesKeys.HOURLY_ALARM_END_HOUR] ?: 19
        val halfHourAlarmStartHour = preferences[PreferencesKeys.HALF_HOUR_ALARM_START_HOUR] ?: 7
        val halfHourAlarmEndHour = preferences[PreferencesKeys.HALF_HOUR_ALARM_END_HOUR] ?: 19
        val quarterHourAlarmStartHour = preferences[PreferencesKeys.QUARTER_HOUR_ALARM_START_HOUR] ?: 7
        val quarterHourAlarmEndHour = preferences[PreferencesKeys.QUARTER_HOUR_ALARM_END_HOUR] ?: 19
        
        // alarmMode defaults to 0, and both vibrate durations default to 3; none of them are
        // range-checked.
        val alarmMode = preferences[PreferencesKeys.ALARM_MODE] ?: 0
        val voiceVibrateDuration = preferences[PreferencesKeys.VOICE_VIBRATE_DURATION] ?: 3
        val vibrateOnlyDuration = preferences[PreferencesKeys.VIBRATE_ONLY_DURATION] ?: 3
        // contains separates a key that was never saved from a saved empty string. Both currently
        // produce an empty list.
        val ttsCustomAnnouncements = if (preferences.contains(PreferencesKeys.TTS_CUSTOM_ANNOUNCEMENTS)) {
            decodeTtsCustomAnnouncements(preferences[PreferencesKeys.TTS_CUSTOM_ANNOUNCEMENTS])
        } else {
            DEFAULT_TTS_CUSTOM_ANNOUNCEMENTS
        }
        // The default gap between voice segments is 80 ms when nothing is stored.
        val voiceInterSegmentDelay = preferences[PreferencesKeys.VOICE_INTER_SEGMENT_DELAY] ?: 80L

        // Every value read above is passed by name, so reordering the AlarmSettings constructor
        // parameters does not affect this mapping.
        return AlarmSettings(
            isEnabled = isEnabled,
            intervalMinutes = intervalMinutes,
            alarmType = alarmType,
            notificationType = notificationType,
            timeFormat = timeFormat,
            is24HourFormat = is24HourFormat,
            customTimes = customTimes,
            personalizedReminderEnabled = personalizedReminderEnabled,
            personalizedTimes = personalizedTimes,
            personalizedBatteryReminderEnabled = personalizedBatteryReminderEnabled,
            personalizedBatteryPercentages = personalizedBatteryPercentages,
            personalizedBatteryStartHour = personalizedBatteryStartHour,
            personalizedBatteryEndHour = personalizedBatteryEndHour,
            activeWeekdays = activeWeekdays,
            announceBattery = announceBattery,
            simpleSpeechEnabled = simpleSpeechEnabled,
            notificationSoundEnabled = notificationSoundEnabled,
            notificationSoundIndex = notificationSoundIndex,
            notificationSoundOnlyEnabled = notificationSoundOnlyEnabled,
            speakZhengOnHour = speakZhengOnHour,
            volume = volume,
            voiceInterSegmentDelayMs = voiceInterSegmentDelay,
            dawnHalfHourEnabled = dawnHalfHour,
            amHalfHourEnabled = amHalfHour,
            pmHalfHourEnabled = pmHalfHour,
            nightHalfHourEnabled = nightHalfHour,
            dawnEnabled = dawnEnabled,
            amEnabled = amEnabled,
            pmEnabled = pmEnabled,
            nightEnabled = nightEnabled,
            voiceType = voiceType,
            smartDenoiseEnabled = smartDenoiseEnabled,
            hourlyAlarmStartHour = hourlyAlarmStartHour,
            hourlyAlarmEndHour = hourlyAlarmEndHour,
            halfHourAlarmStartHour = halfHourAlarmStartHour,
            halfHourAlarmEndHour = halfHourAlarmEndHour,
            quarterHourAlarmStartHour = quarterHourAlarmStartHour,
            quarterHourAlarmEndHour = quarterHourAlarmEndHour,
            alarmMode = alarmMode,
            voiceVibrateDuration = voiceVibrateDuration,
            vibrateOnlyDuration = vibrateOnlyDuration,
            ttsCustomAnnouncements = ttsCustomAnnouncements,
        )
    }

    // Entries are joined by "|", and each entry holds nine fields joined by "::": time, enabled
    // flag, Base64 text, rate, pitch, repeat count, interval seconds, type flag and duration. The
    // text is Base64 encoded, and the Base64 alphabet contains neither "|" nor ":", so the text
    // cannot break the split in decode. An empty list returns "" early.
    internal fun encodeTtsCustomAnnouncements(announcements: List<TtsCustomAnnouncement>): String {
        if (announcements.isEmpty()) return ""
        return announcements.joinToString("|") { item ->
            val encodedText = Base64.encodeToString(item.text.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
            // Locale.US fixes "." as the decimal mark, so a rate of 1.0 is written as "1.00" and
            // toFloatOrNull can parse it back. A locale with a comma would give "1,00", which the
            // parse rejects and replaces with 1.0.
            val speechRate = String.format(Locale.US, "%.2f", item.speechRate)
            val pitch = String.format(Locale.US, "%.2f", item.pitch)
            // The repeat count is raised to at least 1 and the interval clamped to 2..5, matching
            // the ranges decode enforces.
            val repeatCount = item.repeatCount.coerceAtLeast(1)
            val repeatIntervalSeconds = item.repeatInterval.coerceIn(2, 5)
            // "1" marks a recording and "0" marks text; decode treats anything other than "1" as
            // text.
            val typeFlag = if (item.type == AnnouncementType.RECORDING) "1" else "0"
            // Negative durations are saved as 0.
            val durationMs = item.recordingDurationMs.coerceAtLeast(0L)
            "${item.time}::${if (item.enabled) "1" else "0"}::$encodedText::$speechRate::$pitch::$repeatCount::$repeatIntervalSeconds::$typeFlag::$durationMs"
        }
    }

    // Reverses encodeTtsCustomAnnouncements. Entries that cannot form an announcement are dropped
    // rather than failing the whole list, and null or empty input gives an empty list.
    private fun decodeTtsCustomAnnouncements(raw: String?): List<TtsCustomAnnouncement> {
        if (raw.isNullOrEmpty()) return emptyList()
        return raw.split("|").mapNotNull { entry ->
            val parts = entry.split("::", limit = 9)
            // An entry with fewer than three parts has no text field and is dropped.
            if (parts.size >= 3) {
                val time = parts[0]
                val enabled = parts[1] == "1"
                val encodedText = parts[2]
                // If Base64 decoding throws, the raw field is kept as the text as it stands.
                val text = try {
                    String(Base64.decode(encodedText, Base64.NO_WRAP), Charsets.UTF_8)
                } catch (exception: Exception) {
                    encodedText
                }
                
                // An entry with an empty time is dropped even when its other fields are valid.
                if (time.isEmpty()) {
                    null
                } else {
                    // Each optional field falls back on a missing or unparsable part: rate and
                    // pitch 1.0, repeat count 1, interval 2 and duration 0. Parsed values are
                    // clamped to the same ranges the encoder uses.
                    val speechRate = parts.getOrNull(3)?.toFloatOrNull() ?: 1.0f
                    val pitch = parts.getOrNull(4)?.toFloatOrNull() ?: 1.0f
                    val repeatCount = parts.getOrNull(5)?.toIntOrNull()?.coerceAtLeast(1) ?: 1
                    val repeatInterval = parts.getOrNull(6)?.toIntOrNull()?.coerceIn(2, 5) ?: 2
                    // Only the exact flag "1" gives RECORDING; a missing eighth part gives TEXT.
                    val type = if (parts.getOrNull(7) == "1") AnnouncementType.RECORDING else AnnouncementType.TEXT
                    val recordingDurationMs = parts.getOrNull(8)?.toLongOrNull()?.coerceAtLeast(0L) ?: 0L
                    // A text announcement with empty text is dropped, but a recording is kept even
                    // when its text is empty.
                    if (type == AnnouncementType.TEXT && text.isEmpty()) {
                        null
                    } else {
                        TtsCustomAnnouncement(
                            time = time,
                            text = text,
                            enabled = enabled,
                            speechRate = speechRate,
                            pitch = pitch,
                            repeatCount = repeatCount,
                            repeatInterval = repeatInterval,
                            type = type,
                            recordingDurationMs = recordingDurationMs
                        )
                    }
                }
            } else null
        }
    }
}
