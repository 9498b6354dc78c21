/*
 * Forces a fresh computation of the next alarm from the latest stored settings, then schedules it;
 * failures are logged and swallowed.
 */
package com.renvoro.timer.service

import android.util.Log

import kotlinx.coroutines.flow.first

internal suspend fun UnifiedTimerService.processAliveRecalculate() {
        try {
            val settings = alarmPreferences.alarmSettings.first()
            
            // 强制重新计算下次报时时间
            isAlarmScheduled = false
            calculateAndUpdateNextAlarmTime(settings)
            // Scheduling uses the same settings snapshot that produced the computed time.
            scheduleNextAlarm(settings)
            
        } catch (e: Exception) {
            Log.e(TAG, "重新计算报时时间失败", e)
        }
    }
