package com.renvoro.timer.service

import android.app.Service
import android.util.Log
import dagger.hilt.android.AndroidEntryPoint
import java.util.Calendar
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

@AndroidEntryPoint
class UnifiedAlarmService : Service() {
    
    companion object {
        /**
         * Volatile so a write on one thread is seen by the others.
         */
        @Volatile
        private var INSTANCE: UnifiedAlarmService? = null
    }

    private val TAG = "UnifiedAlarmService"

    private lateinit var serviceScope: CoroutineScope
    private var processAliveTimer: Timer? = null
    /**
     * Epoch millis of the next announcement; 0 or less means none is scheduled, and both checks
     * below are skipped.
     */
    private var targetAlarmTime = 0L
    private var originalVolume = 0
    private var originalMediaVolume = 0
    
    // 存储TTS音量
    private var ttsVolume = 1.0f
    private var isAutoAnnouncement = false
    
    // 锁对象，用于同步定时器操作
    private val timerLock = Object()

    private fun startProcessAliveTimer() {
        // Held so that only one Timer exists: the previous one is cancelled before it is replaced,
        // even when this runs again concurrently.
        synchronized(timerLock) {
            processAliveTimer?.cancel()
            processAliveTimer = Timer()
            // Fires first after 1 s and then every 30 s on the Timer's own thread, so suspending
            // work is launched on serviceScope instead.
            processAliveTimer?.schedule(object : TimerTask() {
                override fun run() {
                    val currentTime = System.currentTimeMillis()
                    Log.d(TAG, "进程存活检查(30秒) - PID: ${android.os.Process.myPid()}, 线程: ${Thread.currentThread().name}")
                    
                    // 检查用户状态，如果是受限用户，验证下次报时时间是否为允许的时间点
                    try {
                        // A failure here is caught on its own, so the countdown check below still
                        // runs every tick.
                        val (isPaid, isInFreeTrial, isLimitedUser) = getUserStatus()
                        Log.d(TAG, "定时检查的用户状态: isPaid=$isPaid, isInFreeTrial=$isInFreeTrial, isLimitedUser=$isLimitedUser")
                        
                        if (isLimitedUser && targetAlarmTime > 0) {
                            // 获取下次报时的时间点（小时和分钟）
                            val targetCalendar = Calendar.getInstance()
                            targetCalendar.timeInMillis = targetAlarmTime
                            val targetHour = targetCalendar.get(Calendar.HOUR_OF_DAY)
                            val targetMinute = targetCalendar.get(Calendar.MINUTE)
                            
                            // 检查是否是允许的时间点：6:00、6:30、7:00、7:30、12:00、18:00、19:00、20:00
                            val allowedTimePoints = listOf(
                                Pair(6, 0),
                                Pair(6, 30),
                                Pair(7, 0),
                                Pair(7, 30),
                                Pair(12, 0),
                                Pair(18, 0),
                                Pair(19, 0),
                                Pair(20, 0)
                            )
                            // Hour and minute must match exactly, e.g. a target of 6:15 or 12:30
                            // fails and is rescheduled.
                            val isAllowedTime = allowedTimePoints.any {
                                it.first == targetHour && it.second == targetMinute
                            }
                            
                            if (!isAllowedTime) {
                                Log.d(TAG, "检测到限制用户下次报时时间($targetHour:$targetMinute)不符合规则，立即重新安排")
                                // 重新安排到最近的允许时间点
                                serviceScope.launch {
                                    rescheduleForAllowedTime(allowedTimePoints)
                                }
                            }
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "获取用户状态失败: ${e.message}")
                    }
                    
                    if (targetAlarmTime > 0) {
                        val timeToAlarm = targetAlarmTime - currentTime
                        if (timeToAlarm > 0) {
                            // Whole seconds are truncated, e.g. 95,400 ms left gives 95 s.
                            val totalSeconds = timeToAlarm / 1000
                            val formattedTime = formatTimeWithUnits(totalSeconds)
                            Log.d(TAG, "30秒检查 - 距离下次报时还有：$formattedTime")
                        } else {
                            val currentCalendar = Calendar.getInstance()
                            val currentMinute = currentCalendar.get(Calendar.MINUTE)
                            val currentSecond = currentCalendar.get(Calendar.SECOND)
                            
                            // 只在整点或半点附近才触发报时
                            val isNearHalfHour = (currentMinute == 29 || currentMinute == 59)
                            // An overdue target fires at once only during minute 29 or 59 (any
                            // second) or in the first 30 seconds of minute 0 or 30; at any other
                            // time it is recalculated instead.
                            val isNearFullHour = (currentMinute == 0 || currentMinute == 30) && currentSecond <= 30
                            
                            if (isNearHalfHour || isNearFullHour) {
                                Log.d(TAG, "30秒检查 - 报时时间已过，当前接近整点或半点(${currentMinute}分${currentSecond}秒)，直接触发报时")
                                serviceScope.launch {
                                    triggerAlarmNow()
                                }
                            } else {
                                Log.d(TAG, "30秒检查 - 检测到定时器状态异常，重新计算报时时间")
                                serviceScope.launch {
                                    rescheduleAlarm()
                                }
                            }
                        }
                    }
                }
            }, 1000, 30000)
        }
    }

    
    /**
     * 手动播报当前时间
     */
    private suspend fun speakCurrentTime() {
        // Any failure is only logged and is not passed to the caller.
        try {
            // Takes one snapshot of the settings rather than observing the flow.
            val settings = alarmPreferences.alarmSettings.first()
            
            // 重置音量设置
            isAutoAnnouncement = false
            originalVolume = 0
            originalMediaVolume = 0
            
            // 设置TTS音量
            ttsVolume = (settings.volume / 100.0f)
            
            // 短暂延迟
            kotlinx.coroutines.delay(100)
            
            // 播报时间
            val timeFormat = settings.timeFormat
            // ttsVolume was scaled from the 0–100 setting just above, e.g. 80 gives 0.8f.
            speakTime(timeFormat, settings.is24HourFormat, settings.announceBattery)
            
            Log.d(TAG, "已执行手动报时")
        } catch (e: Exception) {
            Log.e(TAG, "执行手动报时时发生错误", e)
        }
    }
}
