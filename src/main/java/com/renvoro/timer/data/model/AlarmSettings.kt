/*
 * Holds the timed-announcement configuration as one immutable value. Every field is a val with a
 * default, so a change is made with the generated copy(), which returns a new instance and leaves
 * the old one untouched. The generated equals compares all fields, including list contents, so two
 * instances with the same settings are equal. Time windows are plain start and end hours, and each
 * pair defaults to 7 and 19.
 */
package com.renvoro.timer.data.model

import com.renvoro.timer.util.DefaultVoiceTypeHelper

/**
 * No field is checked here. Volume, hours, sound index and weekday numbers are stored exactly as
 * passed, and times and battery percentages are kept as unparsed strings. Any range or format rule
 * must be applied by the code that builds or reads the instance.
 */
data class AlarmSettings(
    val isEnabled: Boolean = true,  // 总开关：闹铃开关
    val intervalMinutes: Int = 60,
    val alarmType: AlarmType = AlarmType.HALF_HOUR,
    val notificationType: NotificationType = NotificationType.RINGTONE,  // 通知类型
    val timeFormat: TimeFormat = TimeFormat.TIME_ONLY,  // 时间播报方式
    val is24HourFormat: Boolean = false,  // 是否使用24小时制
    val customTimes: List<String> = emptyList(),
    val personalizedReminderEnabled: Boolean = false,  // 是否启用个性化提醒
    val personalizedTimes: List<String> = emptyList(),  // 个性化提醒时间列表
    val personalizedBatteryReminderEnabled: Boolean = false,  // 是否启用个性化电量提醒
    val personalizedBatteryPercentages: List<String> = emptyList(),  // 个性化电量提醒百分比列表
    val personalizedBatteryStartHour: Int = 7,  // 个性化电量播报开始时间（小时）
    val personalizedBatteryEndHour: Int = 19,  // 个性化电量播报结束时间（小时）
    val activeWeekdays: List<Int> = DEFAULT_ACTIVE_WEEKDAYS,  // 有效星期，默认全部七天
    val announceBattery: Boolean = true,  // 是否在时间播报时带报电量，默认开启
    val simpleSpeechEnabled: Boolean = false,  // 是否启用简单报时，默认关闭
    val notificationSoundEnabled: Boolean = true,  // 是否启用通知音，默认开启
    val notificationSoundIndex: Int = 1,  // 通知音序号，默认为1
    val notificationSoundOnlyEnabled: Boolean = false,  // 是否使用仅响铃模式，默认关闭
    val speakZhengOnHour: Boolean = true,  // 是否在正点播报时播报"整点"，默认开启
    val volume: Int = 85,  // 整体音量
    val voiceInterSegmentDelayMs: Long = 80L,  // 语音分段间隔 ms
    val dawnHalfHourEnabled: Boolean = false,  // 凌晨时段是否播报半点时间
    val amHalfHourEnabled: Boolean = false,    // 上午时段是否播报半点时间
    val pmHalfHourEnabled: Boolean = false,    // 下午时段是否播报半点时间
    val nightHalfHourEnabled: Boolean = false, // 夜晚时段是否播报半点时间
    val dawnEnabled: Boolean = true,  // 凌晨时段是否发声，默认开启
    val amEnabled: Boolean = true,    // 上午时段是否发声，默认开启
    val pmEnabled: Boolean = true,    // 下午时段是否发声，默认开启
    val nightEnabled: Boolean = true, // 夜晚时段是否发声，默认开启
    val voiceType: VoiceType = DefaultVoiceTypeHelper.STATIC_DEFAULT_VOICE_TYPE,  // 语音类型
    val smartDenoiseEnabled: Boolean = false,  // 智能降噪开关，默认关闭
    // 各播报类型生效时间段
    val hourlyAlarmStartHour: Int = 7,  // 整点提醒开始时间（小时）
    val hourlyAlarmEndHour: Int = 19,  // 整点提醒结束时间（小时）
    val halfHourAlarmStartHour: Int = 7,  // 半点提醒开始时间（小时）
    val halfHourAlarmEndHour: Int = 19,  // 半点提醒结束时间（小时）
    val quarterHourAlarmStartHour: Int = 7,  // 刻钟提醒开始时间（小时）
    val quarterHourAlarmEndHour: Int = 19,  // 刻钟提醒结束时间（小时）
    val alarmMode: Int = 0,  // 闹铃模式，默认0
    // 语音/静默模式震动时长
    val voiceVibrateDuration: Int = 3,  // 语音提醒前的震动时长，默认3
    val vibrateOnlyDuration: Int = 3,  // 仅震动模式的震动时长，默认3
    val ttsCustomAnnouncements: List<TtsCustomAnnouncement> = emptyList()  // 自定义 TTS 语音提醒列表
) {
    companion object {
        /**
         * Declared in the companion so that one shared read-only list is the activeWeekdays
         * default for every instance built without that argument.
         */
        val DEFAULT_ACTIVE_WEEKDAYS = listOf(1, 2, 3, 4, 5, 6, 7)
    }
}
