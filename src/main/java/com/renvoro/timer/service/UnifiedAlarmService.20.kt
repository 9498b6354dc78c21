package com.renvoro.timer.service

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.util.Log
import com.renvoro.timer.data.model.AlarmSettings
import com.renvoro.timer.data.model.AlarmType
import dagger.hilt.android.AndroidEntryPoint
import java.util.Calendar
import java.util.Timer
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

@AndroidEntryPoint
class UnifiedAlarmService : Service() {
    
    companion object {
        // 使用 Volatile 确保多线程环境下的可见性
        @Volatile
        private var instance: UnifiedAlarmService? = null
    }
    
    private val TAG = "UnifiedAlarmService"
    
    private lateinit var serviceScope: CoroutineScope
    
    // 当前设置信息
    private var currentSettings: AlarmSettings? = null
    
    // 下次报时时间
    private var nextAlarmTimeText: String? = null
    
    // 用于保证线程安全的锁
    private val scheduleMutex = Object()
    
    // 是否已安排报时
    private var isAlarmScheduled = false
    
    // 单一计时器
    private var singleTimer: Timer? = null

    // 目标报时时间（下一次报时的精确到毫秒的时间戳）
    private var targetAlarmTime: Long = 0

    // 标记是否已请求高优先级计算
    private val highPriorityCalculationRequested = AtomicBoolean(false)
    
    // 计算任务ID计数器，用于区分不同计算任务
    private val calculationTaskIdCounter = AtomicInteger(0)
    
    // 当前正在执行的计算任务ID
    private var currentCalculationTaskId = 0
    
    // 挂起函数，用于重新计算报时时间和更新通知
    suspend fun recalculateAlarmSchedule(isHighPriority: Boolean = false) {
        // 设置高优先级标志
        if (isHighPriority) {
            highPriorityCalculationRequested.set(true)
        }
        
        // 生成任务ID，用于区分不同的计算任务
        val currentTaskId = calculationTaskIdCounter.incrementAndGet()
        // Settings are read before taking the lock because a suspending call such as first() is
        // not allowed inside a synchronized block. Once currentSettings is set, the stored
        // settings are not read here again.
        val settings = currentSettings ?: alarmPreferences.alarmSettings.first()
        
        // 使用synchronized确保同一时间只有一个线程执行
        synchronized(scheduleMutex) {
            // Exceptions are logged and swallowed here. Leaving early through return still
            // releases the lock.
            try {
                // 如果已有更新的计算任务在进行，放弃当前计算任务
                if (currentTaskId < currentCalculationTaskId) {
                    Log.d(TAG, "检测到更新的计算任务(ID:$currentCalculationTaskId)已在进行，放弃当前计算任务(ID:$currentTaskId)")
                    return
                }
                
                // 更新当前正在执行的计算任务ID
                currentCalculationTaskId = currentTaskId
                
                if (isHighPriority) {
                    // The flag is cleared only by a high-priority task that actually runs. A
                    // high-priority task dropped by the ID check leaves it set.
                    highPriorityCalculationRequested.set(false)
                    Log.d(TAG, "开始执行高优先级报时时间计算(任务ID:$currentTaskId)")
                } else {
                    Log.d(TAG, "开始执行普通优先级报时时间计算(任务ID:$currentTaskId)")
                }
                
                Log.d(TAG, "开始重新计算报时时间...")
                val alarmType = settings.alarmType
                val customTimes = settings.customTimes.joinToString(", ")
                Log.d(TAG, "重新计算: 使用的设置 - alarmType=$alarmType, customTimes=$customTimes")
                
                // 获取当前时间
                val now = Calendar.getInstance()
                val currentHour = now.get(Calendar.HOUR_OF_DAY)
                val currentMinute = now.get(Calendar.MINUTE)
                Log.d(TAG, "重新计算: 当前时间=$currentHour:$currentMinute")
                
                // 保存最新设置
                currentSettings = settings

                // 取消现有计时器并创建新计时器
                singleTimer?.cancel()
                // The old Timer is cancelled first so that only one timer thread stays alive per
                // service.
                singleTimer = Timer()
                
                // 取消AlarmManager中已安排的报时
                val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
                val intent = Intent(this@UnifiedAlarmService, AlarmReceiver::class.java)
                // cancel() only matches a PendingIntent with the same request code (100) and an
                // equal Intent. Extras are not compared, so any alarm scheduled for AlarmReceiver
                // with code 100 is removed.
                val pendingIntent = PendingIntent.getBroadcast(
                    this@UnifiedAlarmService,
                    100,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                alarmManager.cancel(pendingIntent)

                // 重置调度标志
                isAlarmScheduled = false
                
                // 根据不同报时类型重新计算
                when (alarmType) {
                    AlarmType.HOURLY -> {
                        // 整点报时
                        Log.d(TAG, "重新计算整点报时时间")
                        // Adding an hour and then zeroing the minutes means 14:37 becomes 15:00.
                        // At exactly 14:00:00.000 the result is also 15:00, so the current hour
                        // never fires again. Calendar rolls 23:xx over to 00:00 the next day.
                        val calendar = Calendar.getInstance()
                        // 计算下一个整点
                        calendar.add(Calendar.HOUR_OF_DAY, 1)
                        calendar.set(Calendar.MINUTE, 0)
                        calendar.set(Calendar.SECOND, 0)
                        calendar.set(Calendar.MILLISECOND, 0)
                        
                        targetAlarmTime = calendar.timeInMillis
                        // 更新显示的下次报时时间
                        nextAlarmTimeText = getNextAlarmTimeText(targetAlarmTime)
                        
                        // 使用AlarmManager安排报时
                        scheduleWithAlarmManager(targetAlarmTime)
                        
                        Log.d(TAG, "已重新计算整点报时时间: ${calendar.get(Calendar.HOUR_OF_DAY)}点")
                    }
                    
                    AlarmType.HALF_HOUR -> {
                        // 计算下一个报时时间（每30分钟）
                        Log.d(TAG, "重新计算半点报时时间")
                        val calendar = Calendar.getInstance()
                        // This shadows the outer currentMinute and reads a fresh Calendar, so both
                        // branches use the same instant that is later modified.
                        val currentMinute = calendar.get(Calendar.MINUTE) // 使用当前的实际分钟而非已经处理过的currentMinute变量
                        
                        // For example, 14:29 becomes 14:30 and 14:30 becomes 15:00. At 23:50 the
                        // add moves the date to 00:00 the next day.
                        if (currentMinute < 30) {
                            // 当前分钟小于30，下次报时在当前小时的30分
                            calendar.set(Calendar.MINUTE, 30)
                            Log.d(TAG, "当前${calendar.get(Calendar.HOUR_OF_DAY)}点${currentMinute}分，下次报时将在${calendar.get(Calendar.HOUR_OF_DAY)}点30分（半点）")
                        } else {
                            // 当前分钟大于等于30，下次报时在下一个小时的整点
                            calendar.add(Calendar.HOUR_OF_DAY, 1)
                            calendar.set(Calendar.MINUTE, 0)
                            Log.d(TAG, "当前${calendar.get(Calendar.HOUR_OF_DAY)}点${currentMinute}分，下次报时将在${calendar.get(Calendar.HOUR_OF_DAY)}点00分（整点）")
                        }
                        calendar.set(Calendar.SECOND, 0)
                        calendar.set(Calendar.MILLISECOND, 0)
                        
                        targetAlarmTime = calendar.timeInMillis
                        // 更新显示的下次报时时间
                        nextAlarmTimeText = getNextAlarmTimeText(targetAlarmTime)
                        
                        // 使用AlarmManager安排报时
                        scheduleWithAlarmManager(targetAlarmTime)
                        
                        Log.d(TAG, "已重新计算半点报时时间: ${calendar.get(Calendar.HOUR_OF_DAY)}点${calendar.get(Calendar.MINUTE)}分")
                    }
                    
                    AlarmType.CUSTOM -> {
                        // 自定义时间报时
                        Log.d(TAG, "重新计算自定义报时时间")
                        calculateNextCustomAlarmTime(settings.customTimes, settings)
                        Log.d(TAG, "已重新计算自定义报时时间: $nextAlarmTimeText")
                    }

                    else -> {}
                }
                
                // 更新通知以显示新的下次报时时间
                val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // Posting with id 1 replaces any existing notification that has that id instead of
                // adding a new one.
                notificationManager.notify(1, createAlarmNotification())
                
                // 重新启动精确时间检查
                stopPreciseTimeCheck()
                // This restarts only after targetAlarmTime has been updated above, so the check
                // works from the new target.
                startPreciseTimeCheck()
                
                Log.d(TAG, "重新计算报时时间完成，新的报时时间：$nextAlarmTimeText")
            } catch (e: Exception) {
                Log.e(TAG, "重新计算报时时间失败", e)
            }
        }
    }
    
    // 公开方法，供外部调用以重新计算报时时间
    fun updateAlarmServiceAfterSettingsChange() {
        // This returns at once. Callers do not wait for the recalculation to finish.
        serviceScope.launch {
            try {
                Log.d(TAG, "设置已更改，立即更新报时服务")
                // 调用内部的重新计算方法，设置为高优先级
                recalculateAlarmSchedule(true)
            } catch (e: Exception) {
                Log.e(TAG, "设置更改后更新报时服务失败: ${e.message}", e)
            }
        }
    }
    
    /**
     * This also replaces currentSettings, which recalculateAlarmSchedule prefers over the stored
     * settings.
     */
    private fun updateVoiceTypeFromSettings(settings: AlarmSettings) {
        // 保存当前设置
        currentSettings = settings
        
        val newVoiceType = settings.voiceType
        val currentVoiceType = voiceResourceManager.getCurrentVoiceType()
        
        Log.d(TAG, "准备更新语音类型: 设置中的类型=$newVoiceType, 当前类型=$currentVoiceType")
        
        // 检查语音类型是否发生变化
        if (newVoiceType != currentVoiceType) {
            // 记录更新前的语音类型目录
            val oldVoiceDir = voiceResourceManager.getVoiceDirForType(currentVoiceType)
            val newVoiceDir = voiceResourceManager.getVoiceDirForType(newVoiceType)
            
            Log.d(TAG, "更新语音类型: 从 $currentVoiceType ($oldVoiceDir) 变更为 $newVoiceType ($newVoiceDir)")
            
            // 设置新的语音类型
            voiceResourceManager.setVoiceType(newVoiceType)
            
            // 立即验证更新是否成功
            val updatedVoiceType = voiceResourceManager.getCurrentVoiceType()
            val updatedVoiceDir = voiceResourceManager.getVoiceDirForType(updatedVoiceType)
            Log.d(TAG, "确认语音类型已更新: $updatedVoiceType ($updatedVoiceDir)")
            
            Log.d(TAG, "语音类型设置已更新，不进行立即报时验证")
        } else {
            val voiceDir = voiceResourceManager.getVoiceDirForType(currentVoiceType)
            Log.d(TAG, "语音类型未变更，保持当前类型: $currentVoiceType ($voiceDir)")
        }
    }
}
