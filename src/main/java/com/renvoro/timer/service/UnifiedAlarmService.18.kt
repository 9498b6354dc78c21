package com.renvoro.timer.service

import android.util.Log
import com.renvoro.timer.data.model.AlarmSettings
import dagger.hilt.android.AndroidEntryPoint
import java.util.Calendar
import java.util.Date
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.first

@AndroidEntryPoint
class UnifiedAlarmService : Hilt_UnifiedAlarmService() {
    
    companion object {
        
        @Volatile
        private var INSTANCE: UnifiedAlarmService? = null
        
    }
    
    // 记录上次播放报时语音的时间
    private var lastAnnouncedTime: Long = 0
    
    // 记录上次播报的分钟
    private var lastAnnouncedMinute: Int = -1
    
    // 定义最小播报间隔（毫秒）
    private val MIN_ANNOUNCE_INTERVAL = 0L
    
    // 语音是否正在播放
    private var isSpeaking: Boolean = false
    
    // 服务状态
    private var currentSettings: AlarmSettings? = null
    private var isAlarmScheduled: Boolean = false
    // 报时进行中的执行互斥标记
    private val isProcessingAlarm: AtomicBoolean = AtomicBoolean(false)
    private var nextAlarmTimeText: String? = null
    private val TAG = ""
    
    /**
     * 内部处理报时触发的方法
     */
    private suspend fun processAlarmInternal(triggerTime: Long) {
        // 使用原子标记，防止重复触发导致同一分钟播报多次
        if (!isProcessingAlarm.compareAndSet(false, true)) {
            // A trigger that arrives while one is being processed is dropped, not queued.
            Log.d(TAG, "已有报时正在处理中，忽略重复触发")
            return
        }
        try {
            Log.d(TAG, "开始处理报时触发事件 - 触发时间: ${Date(triggerTime)}")
            
            // 获取当前报时设置
            val settings = alarmPreferences.getAlarmSettings().first()
            Log.d(TAG, "当前报时类型: ${settings.alarmType}，自定义时间点: ${settings.customTimes.joinToString(", ")}")
            // Stored before any skip path, so it reflects the latest settings even when nothing is
            // announced.
            currentSettings = settings
            
            // 在所有模式的报时前检查时间条件
            val calendar = Calendar.getInstance()
            // Hour, minute and second all come from one Calendar snapshot, so they cannot straddle
            // a minute boundary.
            val currentMinute = calendar.get(Calendar.MINUTE)
            val currentSecond = calendar.get(Calendar.SECOND)
            val currentHour = calendar.get(Calendar.HOUR_OF_DAY)
            
            // 检查用户状态
            val userStatus = getUserStatus()
            val isLimitedUser = userStatus.third
            
            // 如果是限制用户，只允许在6:00、6:30、7:00、7:30、12:00、18:00、19:00和20:00报时
            if (isLimitedUser) {
                // 检查当前时间是否处于限制用户允许的时间点
                val allowedTimePoints = listOf(
                    Pair(6, 0),  // 6:00
                    Pair(6, 30), // 6:30
                    Pair(7, 0),  // 7:00
                    Pair(7, 30), // 7:30
                    Pair(12, 0), // 12:00
                    Pair(18, 0), // 18:00
                    Pair(19, 0), // 19:00
                    Pair(20, 0)  // 20:00
                )
                
                // Both checks must pass: a limited user at 12:30 is still skipped here, and at
                // 6:30:45 is skipped by the seconds check below.
                val isAllowedTime = allowedTimePoints.any { (hour, minute) ->
                    currentHour == hour && currentMinute == minute
                }
                
                if (!isAllowedTime) {
                    Log.d(TAG, "限制用户只能在特定时间点报时，当前时间：${currentHour}点${currentMinute}分，跳过报时并重新安排")
                    isAlarmScheduled = false
                    
                    // 重新安排下一次报时
                    scheduleNextAlarm(settings)
                    return
                }
                
                Log.d(TAG, "限制用户在允许的时间点(${currentHour}点${currentMinute}分)报时，继续处理")
            }
            
            // 只允许在整点或半点（分钟为0或30，且秒在30秒内）时执行
            val isExactTimePoint = (currentMinute == 0 || currentMinute == 30) && currentSecond <= 30
            
            // The window is 0 to 30 seconds inclusive, so 8:30:30 passes and 8:30:31 does not.
            // Every skip path reschedules, so the alarm chain keeps going.
            if (!isExactTimePoint) {
                Log.d(TAG, "当前时间非整点或半点（时:$currentHour, 分:$currentMinute, 秒:$currentSecond），跳过报时")
                isAlarmScheduled = false
                
                // 重新安排下一次报时
                scheduleNextAlarm(settings)
                return
            }
            
            Log.d(TAG, "当前时间在整点或半点（时:$currentHour, 分:$currentMinute, 秒:$currentSecond），允许报时")
            
            // 检查报时条件是否满足
            if (!checkAlarmCondition()) {
                Log.d(TAG, "报时条件检查不通过，跳过本次报时")
                isAlarmScheduled = false
                scheduleNextAlarm(settings)
                return
            }
            
            // 检查是否正在播报，如果是则跳过本次报时
            if (isSpeaking) {
                Log.d(TAG, "检测到语音正在播放，跳过本次报时")
                isAlarmScheduled = false
                scheduleNextAlarm(settings)
                return
            }
            
            // 检查上次播报时间，如果时间合适，则播报时间
            val now = System.currentTimeMillis()
            if (lastAnnouncedTime > 0 && now - lastAnnouncedTime < MIN_ANNOUNCE_INTERVAL) {
                Log.d(TAG, "距离上次报时仅${(now - lastAnnouncedTime)/1000}秒，小于最小间隔" +
                        "${MIN_ANNOUNCE_INTERVAL/1000}秒，跳过本次报时")
                isAlarmScheduled = false
                scheduleNextAlarm(settings)
                return
            }
            
            // 执行报时任务
            executeAlarmTask(settings)
            
            // 更新上次报时信息
            lastAnnouncedMinute = currentMinute
            // Taken after executeAlarmTask returns, so the interval check counts from the end of
            // the task, not from the trigger.
            lastAnnouncedTime = System.currentTimeMillis()
            Log.d(TAG, "已更新报时记录: 分钟=$currentMinute, 时间=${Date(lastAnnouncedTime)}")
            
            saveLastAnnouncedRecord()
            
            // 安排下一次报时
            isAlarmScheduled = false
            // Only a completed announcement reschedules with high priority. The skip paths use the
            // default.
            scheduleNextAlarm(settings, isHighPriority = true)
            
            Log.d(TAG, "报时任务执行完成，已安排下一次报时，更新后的nextAlarmTimeText: $nextAlarmTimeText")
            
        } catch (e: Exception) {
            // On an exception, no next alarm is scheduled by this method.
            Log.e(TAG, "执行报时任务时发生错误", e)
        } finally {
            // Cleared on every exit, including early returns and exceptions, so a failed or
            // skipped run never blocks later triggers.
            isProcessingAlarm.set(false)
        }
    }
    
}
