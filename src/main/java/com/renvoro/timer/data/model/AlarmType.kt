package com.renvoro.timer.data.model

/**
 * Alarm type enum
 */
enum class AlarmType {
    /**
     * Declaration order sets each constant's ordinal, so reordering changes them.
     */
    HOURLY,         // 每小时
    HALF_HOUR,      // 每半小时
    QUARTER_HOUR,   // 每15分钟
    CUSTOM          // 自定义
}
