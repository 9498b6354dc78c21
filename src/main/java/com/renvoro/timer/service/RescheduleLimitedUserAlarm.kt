/*
 * Clears the service's scheduled-alarm flag, then recomputes the next fixed-time alarm from the
 * given settings and logs the resulting time text, or logs the failure instead of rethrowing it.
 */
package com.renvoro.timer.service

import com.renvoro.timer.data.model.AlarmSettings
import com.renvoro.timer.utils.LogUtils

/**
 * 重新安排限制用户的下一次固定时间报时
 */
internal fun UnifiedTimerService.rescheduleLimitedUserAlarm(settings: AlarmSettings) {
    try {
        // 先将标志重置为false
        isAlarmScheduled = false
        
        // 使用现有逻辑重新安排下一次固定时间报时
        calculateAndUpdateNextAlarmTime(settings)
        
        LogUtils.d(TAG, "已重新安排限制用户的下一次固定时间报时，时间: ${nextAlarmTimeText}")
        
    } catch (e: Exception) {
        LogUtils.e(TAG, "重新安排限制用户报时失败", e)
    }
}
