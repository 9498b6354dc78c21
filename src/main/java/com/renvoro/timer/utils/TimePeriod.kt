/*
 * Splits the 24 local hours into five labeled periods with inclusive ranges; BOUNDARY_HOURS holds
 * each period's exclusive end hour, e.g. NOON ends at 13.
 */
package com.renvoro.timer.utils

/**
 * 按本地小时划分的时段：
 * - 凌晨 00-05
 * - 上午 06-11
 * - 中午 12
 * - 下午 13-17
 * - 晚上 18-23
 */
enum class TimePeriod(
    val label: String,
) {
    DAWN("凌晨"),
    AM("上午"),
    NOON("中午"),
    PM("下午"),
    NIGHT("晚上"),
    ;

    companion object {
        val BOUNDARY_HOURS = intArrayOf(6, 12, 13, 18, 24)
        val DAWN_HOURS = 0..5
        val AM_HOURS = 6..11
        val NOON_HOURS = 12..12
        val PM_HOURS = 13..17
        val NIGHT_HOURS = 18..23
    }
}
