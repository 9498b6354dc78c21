/*
 * Recomputes the next chime after the user state is synced, using the same branch order as the
 * paid-status path. Settings are re-read from the preferences flow and cached in currentSettings.
 * Unlimited CUSTOM users are rescheduled from their custom times, and notification 1 is reposted.
 * Limited users have a stored target off the :00/:30 grid replaced asynchronously. Remaining cases
 * recalculate, and unlimited users also schedule the alarm. Failures are only logged.
 */
package com.renvoro.timer.service

import android.app.NotificationManager
import android.content.Context
import com.renvoro.timer.data.model.AlarmType
import com.renvoro.timer.utils.LogUtils
import java.util.Calendar
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

suspend fun UnifiedTimerService.userSyncRecalc(isLimitedUser: Boolean) {
	try {
		// Waits for one emission so the decision uses the values persisted in preferences.
		val settings = alarmPreferences.alarmSettings.first()
		currentSettings = settings
		LogUtils.d(TAG, "用户状态同步使用的设置: alarmType=${settings.alarmType}, customTimes=${settings.customTimes} (来源: DataStore强制刷新)")
		LogUtils.d(TAG, "用户状态同步后，强制重新计算下次报时时间")
		// 非限制用户：若为CUSTOM，按自定义时间点重算并通知，避免被半小时/整点覆盖
		if (!isLimitedUser && settings.alarmType == AlarmType.CUSTOM) {
			LogUtils.d(TAG, "非限制用户且当前为CUSTOM，直接按自定义时间点重算，避免被半小时/整点覆盖")
			handleCustomTimes(settings.customTimes)
			val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
			notificationManager.notify(1, createAlarmNotification())
			return
		}
		isAlarmScheduled = false
		if (isLimitedUser) {
			LogUtils.d(TAG, "用户状态为限制用户，验证当前报时时间是否符合规则")
			if (targetAlarmTime > 0L) {
				val targetCal = Calendar.getInstance().apply { timeInMillis = targetAlarmTime }
				val targetHour = targetCal.get(Calendar.HOUR_OF_DAY)
				val targetMinute = targetCal.get(Calendar.MINUTE)
				// For example 8:00 and 8:30 pass, while 8:05 triggers rescheduling.
				val isAllowedTime = targetMinute == 0 || targetMinute == 30
				if (!isAllowedTime) {
					LogUtils.d(TAG, "检测到限制用户下次报时时间($targetHour:$targetMinute)不符合半小时规则，立即重新安排")
					// Runs on serviceScope independently, so callers see the old targetAlarmTime
					// until it finishes.
					serviceScope.launch {
						try {
							isAlarmScheduled = false
							val now = Calendar.getInstance()
							val nextHalfHour = Calendar.getInstance()
							// With now at 10:29 the result is 10:30:00.000; with now at 10:31 it
							// is 11:00:00.000, seconds and milliseconds being cleared below.
							when {
								now.get(Calendar.MINUTE) < 30 -> nextHalfHour.set(Calendar.MINUTE, 30)
								else -> {
									nextHalfHour.add(Calendar.HOUR_OF_DAY, 1)
									nextHalfHour.set(Calendar.MINUTE, 0)
								}
							}
							nextHalfHour.set(Calendar.SECOND, 0)
							nextHalfHour.set(Calendar.MILLISECOND, 0)
							targetAlarmTime = nextHalfHour.timeInMillis
							scheduleWithAlarmManager(targetAlarmTime)
							nextAlarmTimeText = getNextAlarmTimeText(nextHalfHour.timeInMillis)
							LogUtils.d(TAG, "已为限制用户重新安排报时时间: ${nextHalfHour.time}")
						} catch (e: Exception) {
							LogUtils.e(TAG, "为限制用户重新安排报时时间失败", e)
						}
					}
				}
				return
			}
			LogUtils.d(TAG, "没有安排报时时间，立即计算符合限制用户规则的报时时间")
			// No target exists yet, so a fresh one is computed from the settings.
			calculateAndUpdateNextAlarmTime(settings)
			return
		}
		when (settings.alarmType) {
			AlarmType.CUSTOM -> {
				handleCustomTimes(settings.customTimes)
				val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
				notificationManager.notify(1, createAlarmNotification())
			}
			else -> {
				calculateAndUpdateNextAlarmTime(settings)
				scheduleNextAlarm(settings)
			}
		}
	} catch (e: Exception) {
		LogUtils.e(TAG, "用户状态同步后重新计算报时时间失败: ", e)
	}
}
