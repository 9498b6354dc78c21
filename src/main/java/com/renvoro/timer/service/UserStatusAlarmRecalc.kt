/*
 * Re-evaluates the scheduled chime after the user's payment status changes, as extensions on
 * UnifiedTimerService that share its targetAlarmTime, isAlarmScheduled and nextAlarmTimeText
 * fields. recalculateAfterStatusChange reads the settings once and checks a limited user's
 * existing target against fixed allowed clock points. If the target misses, it launches
 * recalculateAllowedTimes in serviceScope; otherwise it defers to the service's own calculation
 * and scheduling methods. recalculateAllowedTimes picks the next allowed point, stores it, hands
 * it to scheduleWithAlarmManager and refreshes the display text. Exceptions in either function are
 * logged and not rethrown.
 */
package com.renvoro.timer.service

import android.util.Log

import java.util.Calendar

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * 处理用户状态变更后的报时重新计算
 */
internal suspend fun UnifiedTimerService.recalculateAfterStatusChange(
    isLimitedUser: Boolean
) {
    try {
        val alarmSettings = alarmPreferences.alarmSettings.first()
        Log.d(TAG, "支付状态变更，强制重新计算下次报时时间")

        // Cleared on every path, including the limited-user path where an allowed target is kept
        // unchanged.
        isAlarmScheduled = false

        if (isLimitedUser) {
            Log.d(TAG, "用户状态变为限制用户，验证当前报时时间是否符合规则")

            // A value of zero or below counts as no target, which sends the code to a fresh
            // calculation.
            if (targetAlarmTime > 0L) {
                val calendar = Calendar.getInstance()
                calendar.timeInMillis = targetAlarmTime
                val hour = calendar.get(Calendar.HOUR_OF_DAY)
                val minute = calendar.get(Calendar.MINUTE)

                // Must stay in ascending time order: recalculateAllowedTimes takes the first later
                // entry and wraps to index 0.
                val allowedTimePoints = listOf(
                    Pair(6, 0),   // 6:00
                    Pair(6, 30),  // 6:30
                    Pair(7, 0),   // 7:00
                    Pair(7, 30),  // 7:30
                    Pair(12, 0),  // 12:00
                    Pair(18, 0),  // 18:00
                    Pair(19, 0),  // 19:00
                    Pair(20, 0)   // 20:00
                )

                // Only hour and minute are compared, so a target at 12:00:45 passes, but one at
                // 12:15 does not.
                val isCurrentTimeAllowed = allowedTimePoints.any { (h, m) -> h == hour && m == minute }

                if (!isCurrentTimeAllowed) {
                    Log.d(TAG, "检测到限制用户下次报时时间($hour:$minute)不符合规则，立即重新安排")
                    // Launched, not awaited, so this function returns before the reschedule
                    // finishes.
                    serviceScope.launch { recalculateAllowedTimes(allowedTimePoints) }
                }
            } else {
                Log.d(TAG, "没有安排报时时间，立即计算符合限制用户规则的报时时间")
                // Unlike the non-limited branch, scheduleNextAlarm is not called here.
                calculateAndUpdateNextAlarmTime(alarmSettings)
            }
        } else {
            calculateAndUpdateNextAlarmTime(alarmSettings)
            scheduleNextAlarm(alarmSettings)
        }

    } catch (e: Exception) {
        Log.e(TAG, "支付状态变更后重新计算报时时间失败: ", e)
    }
}

/** 为限制用户重新设置最近的一个允许时间点 */
internal suspend fun UnifiedTimerService.recalculateAllowedTimes(
    allowedTimePoints: List<Pair<Int, Int>>
) {
    try {
        val alarmSettings = alarmPreferences.alarmSettings.first()
        isAlarmScheduled = false

        val now = Calendar.getInstance()
        val currentHour = now.get(Calendar.HOUR_OF_DAY)
        val currentMinute = now.get(Calendar.MINUTE)

        var nextHour = -1
        var nextMinute = 0
        for ((hour, minute) in allowedTimePoints) {
            // Strictly later than the current minute: at exactly 7:30, the 7:30 entry is skipped
            // and 12:00 is chosen.
            if (hour > currentHour || (hour == currentHour && minute > currentMinute)) {
                nextHour = hour
                nextMinute = minute
                break
            }
        }

        // No point is left today, for example at 20:05, so the day wraps to the first point.
        if (nextHour == -1) {
            nextHour = allowedTimePoints[0].first // 第一个时间点为明天
            nextMinute = allowedTimePoints[0].second
            val targetTime = Calendar.getInstance()
            targetTime.add(Calendar.DAY_OF_MONTH, 1)
            targetTime.set(Calendar.HOUR_OF_DAY, nextHour)
            targetTime.set(Calendar.MINUTE, nextMinute)
            targetTime.set(Calendar.SECOND, 0)
            targetTime.set(Calendar.MILLISECOND, 0)
            targetAlarmTime = targetTime.timeInMillis
            Log.d(TAG, "当前时间($currentHour:$currentMinute)已超过今天所有允许的报时点，安排到明天的${nextHour}点")
        } else {
            Log.d(TAG, "找到今天的下一个报时点：${nextHour}点")
            val targetTime = Calendar.getInstance()
            targetTime.set(Calendar.HOUR_OF_DAY, nextHour)
            targetTime.set(Calendar.MINUTE, nextMinute)
            targetTime.set(Calendar.SECOND, 0)
            targetTime.set(Calendar.MILLISECOND, 0)
            if (targetTime.timeInMillis <= System.currentTimeMillis()) {
                targetTime.add(Calendar.DAY_OF_MONTH, 1)
                Log.d(TAG, "计算的报时时间已过期，安排到明天的${nextHour}点")
            }
            targetAlarmTime = targetTime.timeInMillis
        }

        // The final target is rebuilt from today's date and overwrites the branch result. A past
        // time is pushed one day, so at 20:05 today's 6:00 becomes tomorrow's 6:00.
        val targetTime = Calendar.getInstance()
        targetTime.set(Calendar.HOUR_OF_DAY, nextHour)
        targetTime.set(Calendar.MINUTE, nextMinute)
        targetTime.set(Calendar.SECOND, 0)
        targetTime.set(Calendar.MILLISECOND, 0)
        if (targetTime.timeInMillis <= System.currentTimeMillis()) {
            targetTime.add(Calendar.DAY_OF_MONTH, 1)
            Log.d(TAG, "计算的报时时间已过期，安排到明天的${nextHour}点")
        }
        targetAlarmTime = targetTime.timeInMillis
        scheduleWithAlarmManager(targetAlarmTime)
        // Derived from the same millis passed to scheduleWithAlarmManager, so the text and the
        // alarm agree.
        nextAlarmTimeText = getNextAlarmTimeText(targetTime.timeInMillis)

        Log.d(TAG, "已为限制用户重新安排报时时间: ${targetTime.time}, 下一个报时时间点: ${nextHour}点")

    } catch (e: Exception) {
        Log.e(TAG, "为限制用户重新安排报时时间失败", e)
    }
}
