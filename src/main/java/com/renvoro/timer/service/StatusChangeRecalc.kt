/*
 * Recomputes the next chime after a paid-status change, first reloading settings from the
 * preferences flow into currentSettings. Unlimited users on CUSTOM go to handleCustomTimes and
 * refresh notification 1. Limited users keep an existing target only if it falls on :00 or :30,
 * otherwise it is moved to the next half-hour mark. Other cases use
 * calculateAndUpdateNextAlarmTime, plus scheduleNextAlarm for unlimited users. Exceptions are
 * logged, not rethrown.
 */
package com.renvoro.timer.service

import android.app.NotificationManager
import android.content.Context
import com.renvoro.timer.data.model.AlarmType
import com.renvoro.timer.utils.LogUtils
import java.util.Calendar
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

suspend fun UnifiedTimerService.statusChangeRecalc(calcLimited: Boolean) {
	try {
		// first() suspends for one emission, so the branches below use the stored settings, not
		// the earlier cached value.
		val settings = alarmPreferences.alarmSettings.first()
		currentSettings = settings
		LogUtils.d(TAG, "支付状态变更使用的设置: alarmType=${settings.alarmType}, customTimes=${settings.customTimes} (来源: DataStore强制刷新)")
		LogUtils.d(TAG, "支付状态变更，强制重新计算下次报时时间")
		// 非限制用户：若为CUSTOM，按自定义时间点重算并通知，避免被半小时/整点覆盖
		if (!calcLimited && settings.alarmType == AlarmType.CUSTOM) {
			LogUtils.d(TAG, "非限制用户且当前为CUSTOM，直接按自定义时间点重算，避免被半小时/整点覆盖")
			handleCustomTimes(settings.customTimes)
			val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
			notificationManager.notify(1, createAlarmNotification())
			return
		}
		isAlarmScheduled = false
		if (calcLimited) {
			LogUtils.d(TAG, "用户状态变为限制用户，验证当前报时时间是否符合规则")
			if (targetAlarmTime > 0L) {
				val targetCalendar = Calendar.getInstance().apply { timeInMillis = targetAlarmTime }
				val targetHour = targetCalendar.get(Calendar.HOUR_OF_DAY)
				val targetMinute = targetCalendar.get(Calendar.MINUTE)
				// A target at 9:15, for example, fails this check and is replaced.
				val isAllowedTime = targetMinute == 0 || targetMinute == 30
				if (!isAllowedTime) {
					LogUtils.d(TAG, "检测到限制用户下次报时时间($targetHour:$targetMinute)不符合半小时规则，立即重新安排")
					// launch does not suspend, so this function returns before the new target is
					// stored.
					serviceScope.launch {
						try {
							isAlarmScheduled = false
							val now = Calendar.getInstance()
							val nextHalfHour = Calendar.getInstance()
							// Rounds up from now: 14:17 gives 14:30, while 14:30 or 14:45 give
							// 15:00. add carries past midnight, so 23:45 becomes 00:00 the next
							// day.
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
			// Reached only when targetAlarmTime is 0 or below, meaning no target is stored.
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
		LogUtils.e(TAG, "支付状态变更后重新计算报时时间失败: ", e)
	}
}
