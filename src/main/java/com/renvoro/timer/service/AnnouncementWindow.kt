package com.renvoro.timer.service

import com.renvoro.timer.data.model.AlarmSettings
import com.renvoro.timer.data.model.AlarmType
import com.renvoro.timer.data.model.TtsCustomAnnouncement
import java.util.Calendar

// 有效星期与各播报类型生效时间段（“我的”页保存的 activeWeekdays 与 *AlarmStartHour/EndHour）

/** activeWeekdays numbering: 1 = Monday … 7 = Sunday (Calendar counts Sunday as 1). */
internal fun isoWeekday(cal: Calendar): Int = (cal.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1

/**
 * True when [cal]'s minute lies on an active weekday and, for hourly, half-hourly and
 * quarter-hourly announcements, inside that type's window start:00 … end:00 (ends included, as
 * the settings screen shows it, e.g. "8:00 - 20:00"). Custom times are their own window.
 */
internal fun AlarmSettings.allowsAnnouncementAt(cal: Calendar): Boolean {
    val window = when (alarmType) {
        AlarmType.HOURLY -> hourlyAlarmStartHour..hourlyAlarmEndHour
        AlarmType.HALF_HOUR -> halfHourAlarmStartHour..halfHourAlarmEndHour
        AlarmType.QUARTER_HOUR -> quarterHourAlarmStartHour..quarterHourAlarmEndHour
        AlarmType.CUSTOM -> null
    }
    val minuteOfDay = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)
    return isoWeekday(cal) in activeWeekdays &&
        (window == null || minuteOfDay in window.first * 60..window.last * 60)
}

/**
 * Moves [cal], the next plain slot of this type, on slot by slot (60, 30 or 15 minutes) to the
 * first allowed one. Stops after a week of slots, which only happens when nothing is allowed.
 */
internal fun AlarmSettings.advanceToAllowedSlot(cal: Calendar) {
    repeat(7 * 24 * 60 / slotMinutes) {
        if (allowsAnnouncementAt(cal)) return
        cal.add(Calendar.MINUTE, slotMinutes)
    }
}

/** Minutes between this type's plain slots: 60 hourly, 15 quarter-hourly, else 30. */
internal val AlarmSettings.slotMinutes: Int
    get() = when (alarmType) { AlarmType.HOURLY -> 60; AlarmType.QUARTER_HOUR -> 15; else -> 30 }

/** Moves [cal] day by day to an active weekday, at the day's first custom time [firstMinute]. */
internal fun AlarmSettings.advanceToActiveDay(cal: Calendar, firstMinute: Int) {
    repeat(7) {
        if (isoWeekday(cal) in activeWeekdays) return
        cal.add(Calendar.DAY_OF_MONTH, 1)
        cal.set(Calendar.HOUR_OF_DAY, firstMinute / 60)
        cal.set(Calendar.MINUTE, firstMinute % 60)
    }
}

/** Moves [cal] back to the next enabled custom announcement ("HH:mm", today or tomorrow) when that comes first. */
internal fun AlarmSettings.takeEarlierCustomAnnouncement(cal: Calendar) {
    UnifiedTimerService.customTimeMinutes(ttsCustomAnnouncements.filter { it.enabled }.map { it.time }).forEach { point ->
        val at = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, point / 60); set(Calendar.MINUTE, point % 60); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }
        if (at.timeInMillis <= System.currentTimeMillis()) at.add(Calendar.DAY_OF_MONTH, 1)
        if (at.before(cal)) cal.timeInMillis = at.timeInMillis
    }
}

/** The enabled custom announcement set for [cal]'s minute, if any. */
internal fun AlarmSettings.customAnnouncementAt(cal: Calendar): TtsCustomAnnouncement? =
    String.format("%02d:%02d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE)).let { hhmm -> ttsCustomAnnouncements.firstOrNull { it.enabled && it.time == hhmm } }
