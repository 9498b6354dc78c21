/*
 * After the system time changes, rebuilds scheduling from scratch. It records the reason, reloads
 * settings, and cancels both the in-memory Timer and the AlarmManager broadcast while holding
 * scheduleMutex. It then clears the scheduled flag, recomputes, saves, refreshes the notification
 * and schedules again.
 */
package com.renvoro.timer.service

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import java.util.Timer
import kotlinx.coroutines.flow.first

private suspend fun UnifiedTimerService.recalculateAfterTimeChange(timeAction: String) {
    try {
        saveCalculationReason("系统时间变化: $timeAction")

        // 立即重新计算报时时间
        val currentSettings = alarmPreferences.alarmSettings.first()
        this.currentSettings = currentSettings

        synchronized(scheduleMutex) {
            // 取消现有的定时器并新建
            singleTimer?.cancel()
            // A fresh Timer is needed because a cancelled java.util.Timer rejects any new tasks.
            singleTimer = Timer()

            // 取消AlarmManager中的旧闹钟
            val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val oldIntent = Intent(this@recalculateAfterTimeChange, AlarmReceiver::class.java).apply {
                action = "com.renvoro.timer.ALARM_TIME"
            }
            // FLAG_NO_CREATE returns the existing broadcast for request code 100 and this action,
            // or null if none exists, so nothing is created just to cancel it.
            val oldPendingIntent = PendingIntent.getBroadcast(
                this@recalculateAfterTimeChange,
                100,
                oldIntent,
                PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
            )

            oldPendingIntent?.let {
                alarmManager.cancel(it)
            }
        }

        // 重置调度标志
        isAlarmScheduled = false

        // 基于新时间重新计算报时时间
        calculateAndUpdateNextAlarmTime(currentSettings)

        // 更新SharedPreferences
        saveAlarmTimeToPrefs()

        // 更新通知
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Posting under id 1 replaces whatever notification already uses that id.
        notificationManager.notify(
            1,
            createAlarmNotification()
        )

        scheduleNextAlarm(currentSettings, true)
    } catch (e: Exception) {
        logError(TAG, "系统时间变化后重新计算失败", e)
    }
}
