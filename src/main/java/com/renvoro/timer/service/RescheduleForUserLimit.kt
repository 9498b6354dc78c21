/*
 * Snaps the next announcement to the coming half-hour mark, schedules it with AlarmManager, and
 * stores the target millis and its text.
 */
package com.renvoro.timer.service

import com.renvoro.timer.utils.LogUtils
import java.util.Calendar

// 为限制用户重新安排报时时间（每半小时）
private fun UnifiedTimerService.rescheduleForUserLimit() {
    try {
        isAlarmScheduled = false

        val currentTime = Calendar.getInstance()
        val nextTime = Calendar.getInstance()

        // At 10:17 the target is 10:30:00. At 10:30 or 10:45 it is 11:00:00.
        if (currentTime.get(Calendar.MINUTE) < 30) {
            nextTime.set(Calendar.MINUTE, 30)
        } else {
            // The hour is added before the minutes are zeroed, so Calendar rolls the date, turning
            // 23:45 into 00:00 the next day.
            nextTime.add(Calendar.HOUR_OF_DAY, 1)
            nextTime.set(Calendar.MINUTE, 0)
        }

        nextTime.set(Calendar.SECOND, 0)
        nextTime.set(Calendar.MILLISECOND, 0)

        targetAlarmTime = nextTime.timeInMillis
        scheduleWithAlarmManager(targetAlarmTime)

        nextAlarmTimeText = getNextAlarmTimeText(nextTime.timeInMillis)

        LogUtils.d(TAG, "已为限制用户重新安排报时时间: ${nextTime.time}")
    } catch (e: Exception) {
        LogUtils.e(TAG, "为限制用户重新安排报时时间失败", e)
    }
}
