/*
 * Picks the next allowed hour from a list of (hour, minute) points and schedules an alarm on the
 * hour at that time, today if it is still ahead and otherwise tomorrow. Only the hour of each
 * point is used. The result is written to targetAlarmTime, handed to scheduleWithAlarmManager and
 * formatted into nextAlarmTimeText. Failures are logged.
 */
package com.renvoro.timer.service

import android.util.Log

import java.util.Calendar

import kotlinx.coroutines.flow.first

suspend fun UnifiedTimerService.rescheduleAllowedTime(allowedTimePoints: List<Pair<Int, Int>>) {
	try {
			// 重新调用安排报时逻辑
			val settings = alarmPreferences.alarmSettings.first()
			isAlarmScheduled = false
			
			// 获取当前时间
			val now = Calendar.getInstance()
			val currentHour = now.get(Calendar.HOUR_OF_DAY)
			// Only the hour decides. At 15:10, a point (15,30) is not later and is skipped.
			val currentMinute = now.get(Calendar.MINUTE)
			
			// 检查今天剩余的允许报时点
			var nextAllowedHour: Int = -1
			// The first point whose hour is later than the current hour, in list order, wins. At 14:30 with (9,0),(15,30),
			// the hour is 15.
			for (timePoint in allowedTimePoints) {
					// 如果报时点比当前时间晚
					if (timePoint.first > currentHour) {
							nextAllowedHour = timePoint.first
							break
					}
			}
			
			// 如果今天没有下一个允许的报时点，找第一个报时点
			if (nextAllowedHour == -1) {
					// With an empty list this throws, and the catch below logs it.
					nextAllowedHour = allowedTimePoints[0].first
					
					// 计算明天的报时时间
					val newTargetTime = Calendar.getInstance()
					newTargetTime.add(Calendar.DAY_OF_MONTH, 1)
					newTargetTime.set(Calendar.HOUR_OF_DAY, nextAllowedHour)
					newTargetTime.set(Calendar.MINUTE, 0)
					newTargetTime.set(Calendar.SECOND, 0)
					newTargetTime.set(Calendar.MILLISECOND, 0)
					targetAlarmTime = newTargetTime.timeInMillis
					
					Log.d(TAG, "当前时间($currentHour:$currentMinute)已超过今天所有允许的报时点，安排到明天的${nextAllowedHour}点")
			} else {
					// 计算今天的下一个报时时间
					Log.d(TAG, "找到今天的下一个报时点：${nextAllowedHour}点")
					val newTargetTime = Calendar.getInstance()
					newTargetTime.set(Calendar.HOUR_OF_DAY, nextAllowedHour)
					newTargetTime.set(Calendar.MINUTE, 0)
					newTargetTime.set(Calendar.SECOND, 0)
					newTargetTime.set(Calendar.MILLISECOND, 0)
					
					// 检查时间是否已过当前时间，如果是则设置为明天
					if (newTargetTime.timeInMillis <= System.currentTimeMillis()) {
							newTargetTime.add(Calendar.DAY_OF_MONTH, 1)
							Log.d(TAG, "计算的报时时间已过期，安排到明天的${nextAllowedHour}点")
					}
					targetAlarmTime = newTargetTime.timeInMillis
			}
			
			// 再次检查目标时间，确保它在未来
			val correctedTime = Calendar.getInstance()
			correctedTime.set(Calendar.HOUR_OF_DAY, nextAllowedHour)
			correctedTime.set(Calendar.MINUTE, 0)
			correctedTime.set(Calendar.SECOND, 0)
			correctedTime.set(Calendar.MILLISECOND, 0)
			
			// 如果计算的时间在过去，调整到明天
			if (correctedTime.timeInMillis <= System.currentTimeMillis()) {
					correctedTime.add(Calendar.DAY_OF_MONTH, 1)
					Log.d(TAG, "计算的报时时间已过期，安排到明天的${nextAllowedHour}点")
			}
			
			targetAlarmTime = correctedTime.timeInMillis
			// Scheduled from the corrected value, not the branch results.
			scheduleWithAlarmManager(targetAlarmTime)
			nextAlarmTimeText = getNextAlarmTimeText(correctedTime.timeInMillis)
			Log.d(TAG, "已为限制用户重新安排报时时间: ${correctedTime.time}, 下一个报时时间点: ${nextAllowedHour}点")
	} catch (e: Exception) {
			Log.e(TAG, "为限制用户重新安排报时时间失败", e)
	}
}
