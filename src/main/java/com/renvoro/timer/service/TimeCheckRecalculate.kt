/*
 * Clears the scheduled flag and recalculates the next alarm from the stored settings via
 * recalculateNextAlarmTimeImmediately; errors are logged, not rethrown.
 */
package com.renvoro.timer.service

import android.util.Log

import kotlinx.coroutines.flow.first

internal suspend fun UnifiedTimerService.timeCheckRecalculate() {
        try {
            val settings = alarmPreferences.alarmSettings.first()

            // 强制重新计算下次报时时间
            isAlarmScheduled = false
            recalculateNextAlarmTimeImmediately(settings)

        } catch (e: Exception) {
            Log.e(TAG, "重新计算下次报时时间失败", e)
        }
    }
