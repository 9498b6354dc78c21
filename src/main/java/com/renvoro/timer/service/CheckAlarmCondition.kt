/*
 * Clears isAlarmScheduled before recomputing the next alarm from the given settings. Any exception
 * is only logged and never rethrown.
 */
package com.renvoro.timer.service

import android.util.Log

import com.renvoro.timer.data.model.AlarmSettings

suspend fun UnifiedTimerService.checkAlarmCondition(settings: AlarmSettings) {
	try {
			// 更新标志，允许重新安排
			isAlarmScheduled = false
			// 重新安排报时
			calculateAndUpdateNextAlarmTime(settings)
			Log.d(TAG, "已重新安排限制用户的下一次报时，时间: $nextAlarmTimeText")
	} catch (e: Exception) {
			Log.e(TAG, "重新安排限制用户报时失败", e)
	}
}
