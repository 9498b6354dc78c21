package com.renvoro.timer.data.model

/**
 * Time format options for alarm announcements.
 */
enum class TimeFormat {
    /**
     * Ordinals follow this order, FULL first and TIME_ONLY last.
     */
    FULL,       // 完整
    DATE_TIME,  // 日期时间
    WEEK_TIME,  // 星期时间
    TIME_ONLY   // 只有时间
}
