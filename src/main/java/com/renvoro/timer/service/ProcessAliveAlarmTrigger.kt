/*
 * Announces the time at once for the process-alive check, passing the current time to
 * handleAlarmRequest without rescheduling; any exception is only logged.
 */
package com.renvoro.timer.service

import android.util.Log

import kotlinx.coroutines.flow.first

internal suspend fun UnifiedTimerService.processAliveAlarmTrigger() {
        try {
            val settings = alarmPreferences.alarmSettings.first()
            
            // 直接触发报时，不进行重新调度
            handleAlarmRequest(System.currentTimeMillis(), "进程存活检查-整点半点触发")
            
        } catch (e: Exception) {
            Log.e(TAG, "直接触发报时失败", e)
        }
    }
