/*
 * Rebuilds all alarm scheduling after a system time event. It logs the reason, refreshes
 * currentSettings, and then, under scheduleMutex, replaces the Timer and cancels the AlarmManager
 * broadcast. It then recalculates and persists the next time, refreshes the notification,
 * schedules again and restarts the precise check. An exception skips the remaining steps and is
 * only logged.
 */
package com.renvoro.timer.service

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log

import java.util.Timer

import kotlinx.coroutines.flow.first

internal suspend fun UnifiedTimerService.timeChangedReschedule(it: Intent?) {
        // 处理系统时间变化事件，重新安排下次报时
        try {
            saveCalculationReason("系统时间变化: ${it?.action}")
            val settings = alarmPreferences.alarmSettings.first()
            currentSettings = settings
            
            // 取消现有定时器
            synchronized(scheduleMutex) {
                singleTimer?.cancel()
                // A fresh Timer replaces the cancelled one, because a cancelled java.util.Timer
                // cannot accept new tasks.
                singleTimer = Timer()
                
                // 取消AlarmManager调度的报时提醒
                val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
                val alarmIntent = Intent(this@timeChangedReschedule, AlarmReceiver::class.java).setAction("com.renvoro.timer.ALARM_TIME")
                // Request code 100, AlarmReceiver and the action must match those used when
                // scheduling, or cancel removes nothing.
                val pendingIntent = PendingIntent.getBroadcast(
                    this@timeChangedReschedule, 
                    100, 
                    alarmIntent, 
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                alarmManager.cancel(pendingIntent)
            }
            
            // 重新计算下次报时时间
            isAlarmScheduled = false
            calculateAndUpdateNextAlarmTime(settings)
            
            // 立即保存计算结果到SharedPreferences，确保UI能获取到最新时间
            saveAlarmTimeToPrefs()
            
            // 更新通知显示
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Posting with id 1 replaces any existing notification with that id instead of adding
            // one.
            notificationManager.notify(1, createAlarmNotification())
            
            // 重新安排精确报时
            scheduleNextAlarm(settings, true)
            
            // 重新启动精确的时间检查Timer
            stopPreciseTimeCheck()
            startPreciseTimeCheck()
            
            Log.d(TAG, "系统事件后成功重新安排报时，新的报时时间：$nextAlarmTimeText")
        } catch (e: Exception) {
            Log.e(TAG, "系统事件后重新安排报时失败", e)
        }
    }
