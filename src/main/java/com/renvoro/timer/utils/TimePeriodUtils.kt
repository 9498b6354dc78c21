/*
 * Maps a clock hour onto a TimePeriod and derives from it a label, greeting, 12-hour value, next
 * boundary and alarm check; every path clamps first, so 30 is treated as 23 and -5 as 0.
 */
package com.renvoro.timer.utils

import com.renvoro.timer.data.model.AlarmSettings

object TimePeriodUtils {

    fun normalizeHour(hour: Int): Int = hour.coerceIn(0, 23)

    /**
     * Ranges are tested in order, and any hour matching none falls to NIGHT.
     */
    fun getPeriod(hour: Int): TimePeriod = when (normalizeHour(hour)) {
        in TimePeriod.DAWN_HOURS -> TimePeriod.DAWN
        in TimePeriod.AM_HOURS -> TimePeriod.AM
        in TimePeriod.NOON_HOURS -> TimePeriod.NOON
        in TimePeriod.PM_HOURS -> TimePeriod.PM
        else -> TimePeriod.NIGHT
    }

    fun getPeriodLabel(hour: Int): String = getPeriod(hour).label

    fun toHour12(hour: Int): Int {
        val h = normalizeHour(hour)
        // 15 becomes 3, while 0 stays 0 rather than 12.
        return if (h > 12) h - 12 else h
    }

    fun formatPeriodAndHour(hour: Int): Pair<String, Int> =
        getPeriodLabel(hour) to toHour12(hour)

    fun getGreeting(hour: Int): String = when (getPeriod(hour)) {
        TimePeriod.DAWN -> "凌晨了~"
        TimePeriod.AM -> "上午好~"
        TimePeriod.NOON -> "中午好~"
        TimePeriod.PM -> "下午好~"
        TimePeriod.NIGHT -> "晚上好~"
    }

    fun getNextPeriodBoundaryHour(hour: Int): Int {
        val h = normalizeHour(hour)
        // firstOrNull gives the nearest later boundary only if BOUNDARY_HOURS is ascending; 24
        // means none lies after h.
        return TimePeriod.BOUNDARY_HOURS.firstOrNull { it > h } ?: 24
    }

    fun isAlarmPeriodEnabled(hour: Int, settings: AlarmSettings): Boolean =
        when (getPeriod(hour)) {
            TimePeriod.DAWN -> settings.dawnEnabled
            TimePeriod.AM -> settings.amEnabled
            // NOON counts as enabled when either the morning or afternoon flag is on.
            TimePeriod.NOON -> settings.amEnabled || settings.pmEnabled
            TimePeriod.PM -> settings.pmEnabled
            TimePeriod.NIGHT -> settings.nightEnabled
        }
}
