/*
 * Re-evaluates the next time announcement after the user's status has been synced, using the
 * service's shared fields isAlarmScheduled, targetAlarmTime and nextAlarmTimeText. For a limited
 * user with a stored target, the target's local hour and minute are checked against a fixed list
 * of allowed points. If the target does not match, a coroutine in serviceScope picks the next
 * allowed point, stores it, hands it to scheduleWithAlarmManager and refreshes the display text. A
 * limited user with no target, or any other user, gets a fresh calculation through
 * calculateAndUpdateNextAlarmTime, and only the non-limited path also calls scheduleNextAlarm.
 * Failures are logged and not rethrown.
 */
package com.renvoro.timer.service

import android.util.Log
import java.util.Calendar
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

// 在用户状态同步后重新评估并准备报时时间
internal suspend fun UnifiedTimerService.rescheduleAfterUserStatusSync(isLimitedUser: Boolean) {
    try {
        // first() suspends until the preferences flow emits, then uses that one snapshot; only the
        // calculateAndUpdateNextAlarmTime and scheduleNextAlarm branches read it.
        val settings = alarmPreferences.alarmSettings.first()
        
        // 强制重新计算下次报时时间
        Log.d(TAG, "用户状态同步后，强制重新计算下次报时时间")
        // This is cleared before any branch runs. In the limited-user case where the stored time
        // is already allowed, it stays false and nothing else is rescheduled here.
        isAlarmScheduled = false
        
        // 如果是限制用户，我们需要检查当前的报时时间是否符合限制用户规则
        if (isLimitedUser) {
            Log.d(TAG, "用户状态为限制用户，验证当前报时时间是否符合规则")
            // 检查targetAlarmTime是否符合限制用户规则
            if (targetAlarmTime > 0) {
                // The stored epoch millis are read in the default time zone, and only hour and
                // minute are kept, so a target of 07:30 on any day counts as allowed.
                val targetCalendar = Calendar.getInstance()
                targetCalendar.timeInMillis = targetAlarmTime
                val targetHour = targetCalendar.get(Calendar.HOUR_OF_DAY)
                val targetMinute = targetCalendar.get(Calendar.MINUTE)
                
                // 限制用户允许的特定时间点
                val allowedTimePoints = listOf(
                    Pair(6, 0),   // 06:00
                    Pair(6, 30),  // 06:30
                    Pair(7, 0),   // 07:00
                    Pair(7, 30),  // 07:30
                    Pair(12, 0),  // 12:00
                    Pair(18, 0),  // 18:00
                    Pair(19, 0),  // 19:00
                    Pair(20, 0)   // 20:00
                )
                
                // 检查当前的目标时间是否为允许的时间点
                val isAllowedTime = allowedTimePoints.any { it.first == targetHour && it.second == targetMinute }
                
                // For example, a stored target of 08:00 matches no pair, so it is replaced.
                if (!isAllowedTime) {
                    Log.d(TAG, "检测到限制用户下次报时时间(${targetHour}:${targetMinute})不符合规则，立即重新安排")
                    // 立即重新安排报时时间到允许的时间点
                    serviceScope.launch {
                        // The launched coroutine runs on its own, so the outer function returns
                        // before this finishes. The outer try does not catch this block's errors,
                        // so it has its own catch.
                        try {
                            // This re-reads the settings, shadowing the outer value.
                            val settings = alarmPreferences.alarmSettings.first()
                            // 强制标记为未安排，以确保重新计算
                            isAlarmScheduled = false
                            
                            // 计算新的报时时间 - 使用特定时间点
                            val now = Calendar.getInstance()
                            val currentHour = now.get(Calendar.HOUR_OF_DAY)
                            val currentMinute = now.get(Calendar.MINUTE)
                            
                            // 找到下一个允许的时间点
                            var nextAllowedHour = -1
                            var nextAllowedMinute = 0
                            
                            // 首先检查今天剩余的时间点
                            for (point in allowedTimePoints) {
                                // The list is in ascending order, so the first point strictly
                                // later than now is the earliest one left today. At 07:15 that is
                                // 07:30; at exactly 12:00, 12:00 is not later, so 18:00 is chosen.
                                val (pointHour, pointMinute) = point
                                
                                // 如果这个时间点在当前时间之后，选择它
                                if (pointHour > currentHour || 
                                    (pointHour == currentHour && pointMinute > currentMinute)) {
                                    nextAllowedHour = pointHour
                                    nextAllowedMinute = pointMinute
                                    break
                                }
                            }
                            
                            // 如果今天没有剩余的时间点，选择明天的第一个时间点
                            if (nextAllowedHour == -1) {
                                // This runs from 20:00 onward, for example at 21:45, when no point
                                // remains today, so the first entry, 06:00, is taken for tomorrow.
                                nextAllowedHour = allowedTimePoints[0].first  // 选择第一个时间点的小时部分
                                nextAllowedMinute = allowedTimePoints[0].second
                                val targetTime = Calendar.getInstance().apply {
                                    // The day is added before the fields are set, and Calendar
                                    // carries the change over month and year ends.
                                    add(Calendar.DATE, 1)
                                    set(Calendar.HOUR_OF_DAY, nextAllowedHour)
                                    set(Calendar.MINUTE, nextAllowedMinute)
                                    set(Calendar.SECOND, 0)
                                    set(Calendar.MILLISECOND, 0)
                                }
                                
                                // 更新目标报时时间
                                targetAlarmTime = targetTime.timeInMillis
                                Log.d(TAG, "当前时间(${currentHour}:${currentMinute})已超过今天所有允许的报时点，安排到明天的${nextAllowedHour}点")
                            } else {
                                Log.d(TAG, "找到今天的下一个报时点：${nextAllowedHour}点")
                                val targetTime = Calendar.getInstance().apply {
                                    set(Calendar.HOUR_OF_DAY, nextAllowedHour)
                                    set(Calendar.MINUTE, nextAllowedMinute)
                                    set(Calendar.SECOND, 0)
                                    set(Calendar.MILLISECOND, 0)
                                    // 如果时间点已经过去，则安排到明天
                                    if (timeInMillis <= System.currentTimeMillis()) {
                                        // This moves the time one day forward if the computed
                                        // instant is not strictly in the future, for example if
                                        // the clock has passed that minute since now was read.
                                        add(Calendar.DATE, 1)
                                        Log.d(TAG, "计算的报时时间已过期，安排到明天的${nextAllowedHour}点")
                                    }
                                }
                                
                                // 更新目标报时时间
                                targetAlarmTime = targetTime.timeInMillis
                            }
                            
                            // 使用选定的时间点创建Calendar对象
                            val targetTime = Calendar.getInstance().apply {
                                set(Calendar.HOUR_OF_DAY, nextAllowedHour)
                                set(Calendar.MINUTE, nextAllowedMinute)
                                set(Calendar.SECOND, 0)
                                set(Calendar.MILLISECOND, 0)
                                // 如果时间点已经过去，则安排到明天
                                if (timeInMillis <= System.currentTimeMillis()) {
                                    // This rebuilds today's instant from the chosen hour and
                                    // minute and adds a day if it has passed. After 20:00, 06:00
                                    // today is already past, so it also lands on tomorrow's 06:00;
                                    // this value is the one assigned and scheduled.
                                    add(Calendar.DATE, 1)
                                    Log.d(TAG, "计算的报时时间已过期，安排到明天的${nextAllowedHour}点")
                                }
                            }
                            
                            // 更新目标报时时间
                            targetAlarmTime = targetTime.timeInMillis
                            
                            // 重新安排报时任务
                            scheduleWithAlarmManager(targetAlarmTime)
                            // The display text is derived from the same millis that were sent to
                            // the alarm manager.
                            nextAlarmTimeText = getNextAlarmTimeText(targetTime.timeInMillis)
                            
                            Log.d(TAG, "已为限制用户重新安排报时时间: ${targetTime.time}, 下一个报时时间点: ${nextAllowedHour}点")
                        } catch (e: Exception) {
                            Log.e(TAG, "为限制用户重新安排报时时间失败", e)
                        }
                    }
                }
            } else {
                // 如果没有目标时间，则立即计算
                Log.d(TAG, "没有安排报时时间，立即计算符合限制用户规则的报时时间")
                // A target of zero or less means none is stored; unlike the non-limited path,
                // scheduleNextAlarm is not called here.
                calculateAndUpdateNextAlarmTime(settings)
            }
        } else {
            // 不是限制用户，则正常计算
            calculateAndUpdateNextAlarmTime(settings)
            
            // 确保报时任务已正确安排
            scheduleNextAlarm(settings)
        }
    } catch (e: Exception) {
        // This catch covers only the synchronous part, including the first settings read.
        Log.e(TAG, "用户状态同步后重新计算报时时间失败: ", e)
    }
}
