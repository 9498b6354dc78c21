package com.renvoro.timer.service

import android.app.AlarmManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.util.Log
import com.renvoro.timer.data.model.AlarmSettings
import com.renvoro.timer.data.model.AlarmType
import com.renvoro.timer.data.model.TimeFormat
import com.renvoro.timer.data.model.VoiceType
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
    
    // 控制高优先级计算任务标志
    private val highPriorityCalculationRequested = AtomicBoolean(false)
    // 计算任务ID计数器
    private val calculationTaskIdCounter = AtomicInteger(0)
    // 当前计算任务ID
    private var currentCalculationTaskId = 0
    
    private val TAG: String = UnifiedAlarmService::class.java.simpleName // 日志标签，使用类名
    
    var nextAlarmTimeText: String? = null  // 明确定义可空类型
    private var currentSettings: AlarmSettings? = null  // 明确定义可空类型
    
    companion object {
        @Volatile
        private var INSTANCE: UnifiedAlarmService? = null
    }
    
    // 单一定时器
    private var singleTimer: Timer? = null
    // 调度互斥锁
    private val scheduleMutex = Any()
    private var isAlarmScheduled = false  // 跟踪是否已设置闹钟
    
    // 目标报时时间（毫秒时间戳）
    private var targetAlarmTime: Long = 0
    
    // 协程作用域
    private lateinit var serviceScope: CoroutineScope
    
    /**
     * 从Intent更新设置和触发报时
     */
    private suspend fun handleUpdateSettingsIntent(intent: Intent) {
        // 为本次计算创建新的任务ID
        val taskId = calculationTaskIdCounter.incrementAndGet()
        currentCalculationTaskId = taskId
        
        // 设置高优先级标志
        highPriorityCalculationRequested.set(true)
        Log.d(TAG, "收到设置更新请求，创建高优先级计算任务(ID:$taskId)")
        saveCalculationReason("设置更新")
        
        // 立即获取当前设置，确保我们有一个基本状态
        val immediateSettings = alarmPreferences.alarmSettings.first()

        // 首先检测Intent中是否包含任何设置更新标志
        val hasCustomTimes = intent.getStringArrayExtra("customTimes")?.isNotEmpty() == true
        val expectedVoiceType = intent.getStringExtra("expectedVoiceType")
        // The half-hour flags default to false rather than to the stored values. They are applied
        // only when the intent carries alarmType CUSTOM, so a CUSTOM request without these extras
        // turns all four off.
        val amHalfHourEnabled = intent.getBooleanExtra("amHalfHourEnabled", false)
        val pmHalfHourEnabled = intent.getBooleanExtra("pmHalfHourEnabled", false)
        val dawnHalfHourEnabled = intent.getBooleanExtra("dawnHalfHourEnabled", false)
        val nightHalfHourEnabled = intent.getBooleanExtra("nightHalfHourEnabled", false)
        val hasAlarmType = intent.getStringExtra("alarmType") != null
        val timeFormatString = intent.getStringExtra("timeFormat")
        
        // 处理时间制设置
        val is24HourFormat = intent.getBooleanExtra("is24HourFormat", immediateSettings.is24HourFormat)
        
        // 处理电池电量播报和音量设置
        val announceBattery = intent.getBooleanExtra("announceBattery", immediateSettings.announceBattery)
        // An absent extra falls back to the stored value, so the later copies of is24HourFormat,
        // announceBattery and volume leave the setting unchanged when the intent omits them.
        val volumeValue = intent.getIntExtra("volume", immediateSettings.volume)
        
        // The stored settings are read before entering this block because a suspending call such
        // as first() cannot run inside synchronized, so everything below works from that one
        // snapshot.
        synchronized(scheduleMutex) {
            try {
                // 清除高优先级标志
                highPriorityCalculationRequested.set(false)
                
                // 检测是否只是语音类型变更
                val onlyVoiceTypeChanged = expectedVoiceType != null && 
                                         !hasAlarmType && 
                                         !hasCustomTimes
                
                // 自定义报时类型时打印半小时报时设置
                if (hasAlarmType && intent.getStringExtra("alarmType") == "CUSTOM") {
                    Log.d(TAG, "收到自定义报时的半小时报时设置: 凌晨=$dawnHalfHourEnabled, 上午=$amHalfHourEnabled, 下午=$pmHalfHourEnabled, 晚上=$nightHalfHourEnabled")
                }
                
                // 打印收到的报时类型
                if (hasAlarmType) {
                    val alarmTypeString = intent.getStringExtra("alarmType")
                    Log.d(TAG, "收到报时类型: $alarmTypeString")
                }

                Log.d(TAG, "从DataStore读取的原始设置: alarmType=${immediateSettings.alarmType}, customTimes=${immediateSettings.customTimes.joinToString(", ")}")
                
                // 从DataStore读取最新设置
                Log.d(TAG, "开始从 alarmPreferences 读取最新设置...")
                // This reuses the snapshot read before the lock, so no second read from DataStore
                // happens here despite the log line above.
                val preferences = immediateSettings
                Log.d(TAG, "从DataStore读取的原始设置: alarmType=${preferences.alarmType}, customTimes=${preferences.customTimes.joinToString(", ")}")
                
                // 创建新设置对象，从DataStore读取最新设置作为基础
                var settings = preferences
                
                // 3. 处理报时类型 - 优先使用Intent中的值
                if (hasAlarmType) {
                    val alarmTypeString = intent.getStringExtra("alarmType")
                    try {
                        // The !! cannot fail because hasAlarmType already checked for null. An
                        // unknown name makes valueOf throw, which is caught below and keeps the
                        // stored alarm type.
                        val alarmType = AlarmType.valueOf(alarmTypeString!!)
                        Log.d(TAG, "使用Intent中的报时类型: $alarmType 替代DataStore中的: ${settings.alarmType}")
                        settings = settings.copy(alarmType = alarmType)
                        
                        // 根据不同报时类型打印日志
                        when (alarmType) {
                            AlarmType.HOURLY -> Log.d(TAG, "HOURLY报时类型将只在整点报时，如3:00、4:00等")
                            AlarmType.HALF_HOUR -> Log.d(TAG, "HALF_HOUR报时类型将在整点和半点时刻报时，如3:00、3:30、4:00等，这是内置行为")
                            AlarmType.CUSTOM -> {
                                Log.d(TAG, "CUSTOM报时类型将在用户选择的时间点报时，半小时报时设置决定是否在半点也报时")
                                // 更新自定义报时的半小时设置到settings
                                settings = settings.copy(
                                    isDawnHalfHourEnabled = dawnHalfHourEnabled,
                                    isAmHalfHourEnabled = amHalfHourEnabled,
                                    isPmHalfHourEnabled = pmHalfHourEnabled,
                                    isNightHalfHourEnabled = nightHalfHourEnabled
                                )
                                Log.d(TAG, "已应用半小时报时设置到CUSTOM报时类型")
                            }
                            else -> {}
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "解析报时类型失败: $alarmTypeString", e)
                    }
                }
                
                // 4. 处理时间格式 - 优先使用Intent中的值
                if (timeFormatString != null) {
                    try {
                        // An unknown format name is caught and logged, and the stored timeFormat
                        // is kept.
                        val timeFormat = TimeFormat.valueOf(timeFormatString)
                        Log.d(TAG, "使用Intent中的时间格式: $timeFormat 替代DataStore中的: ${settings.timeFormat}")
                        settings = settings.copy(timeFormat = timeFormat)
                    } catch (e: Exception) {
                        Log.e(TAG, "解析时间格式失败: $timeFormatString", e)
                    }
                }
                
                // 5. 处理 24小时制设置 - 优先使用Intent中的值
                Log.d(TAG, "使用Intent中的时间制: $is24HourFormat 替代DataStore中的: ${settings.is24HourFormat}")
                settings = settings.copy(is24HourFormat = is24HourFormat)
                
                // 6. 处理电池电量播报设置 - 优先使用Intent中的值
                Log.d(TAG, "使用Intent中的电池电量播报设置: $announceBattery 替代DataStore中的: ${settings.announceBattery}")
                settings = settings.copy(announceBattery = announceBattery)
                
                // 7. 处理音量设置 - 优先使用Intent中的值
                Log.d(TAG, "使用Intent中的音量设置: $volumeValue 替代DataStore中的: ${settings.volume}")
                settings = settings.copy(volume = volumeValue)
                
                // 更新当前设置为最新的设置
                val updateFinalSettings = settings
                // currentSettings is set before the custom times and voice type are merged in, and
                // only the voice-type branch updates it again.
                this.currentSettings = updateFinalSettings
                
                // 处理自定义时间点 - 仅当Intent中包含时才使用
                var customTimesList: List<String> = emptyList()
                if (hasCustomTimes) {
                    customTimesList = intent.getStringArrayExtra("customTimes")?.toList() ?: emptyList()
                    Log.d(TAG, "收到自定义时间点: ${customTimesList.joinToString(", ")}")
                    // 更新自定义时间点，为Intent中传递的值（优先级最高）
                    if (updateFinalSettings.alarmType == AlarmType.CUSTOM) {
                        // Custom times are kept only when the final type is CUSTOM. For other
                        // types the received list is not stored in settings.
                        settings = updateFinalSettings.copy(customTimes = customTimesList)
                    }
                }
                
                Log.d(TAG, "成功读取设置: isEnabled=${settings.isEnabled}, alarmType=${settings.alarmType}, timeFormat=${settings.timeFormat}, is24HourFormat=${settings.is24HourFormat}, announceBattery=${settings.announceBattery}, volume=${settings.volume}, voiceType=${settings.voiceType}, customTimes=${settings.customTimes.joinToString(", ")}, voiceDir=${voiceResourceManager.getVoiceDirForType(settings.voiceType)}")
                
                // 处理语音类型更新的特殊情况
                if (onlyVoiceTypeChanged) {
                    try {
                        val newVoiceType = VoiceType.valueOf(expectedVoiceType!!)
                        Log.d(TAG, "检测到预期的语音类型: $newVoiceType")
                        
                        // 直接使用预期的语音类型，不做手动映射
                        Log.d(TAG, "直接使用预期的语音类型: $newVoiceType (${voiceResourceManager.getVoiceDirForType(newVoiceType)})")
                        
                        // 更新VoiceResourceManager中的语音类型
                        voiceResourceManager.setVoiceType(newVoiceType)
                        
                        // 确认语音类型是否已正确更新
                        val updatedVoiceType = voiceResourceManager.currentVoiceType
                        Log.d(TAG, "确认语音类型已更新: $updatedVoiceType (${voiceResourceManager.getVoiceDirForType(updatedVoiceType)})")
                        
                        // 更新当前设置，保留其他所有设置不变
                        settings = settings.copy(voiceType = newVoiceType)
                        this.currentSettings = settings
                        
                        Log.d(TAG, "仅语音类型设置已更新，无需重新计算报时时间")
                    } catch (e: Exception) {
                        Log.e(TAG, "解析预期语音类型失败: $expectedVoiceType", e)
                        // 出错时尝试从设置中获取语音类型
                        updateVoiceTypeFromSettings(settings)
                    }
                }
                
                // 在后台更新设置到DataStore
                serviceScope.launch {
                    // The DataStore write runs in serviceScope and is not awaited. It finishes
                    // after the lock is released, so a read in the meantime can still see the old
                    // values.
                    updateSettingsInBackground(settings)
                }
                
                Log.d(TAG, "设置已更新，强制重新计算报时时间: alarmType=${settings.alarmType}")
                
                // 标记为未设置，以触发重新计算
                isAlarmScheduled = false
                
                // 使用收到的自定义时间点（如果有），不进行任何其他可能导致设置被覆盖的操作
                if (settings.alarmType == AlarmType.CUSTOM && hasCustomTimes) {
                    // 立即使用收到的自定义时间点计算下次报时时间
                    Log.d(TAG, "立即使用收到的自定义时间点计算下次报时时间")
                    isAlarmScheduled = false  // 强制重新计算
                    calculateNextCustomAlarmTime(customTimesList, settings)
                    // 保存计算结果
                    saveAlarmTimeToPrefs()
                } else {
                    // 在这里直接执行报时时间计算逻辑
                    Log.d(TAG, "在handleUpdateSettingsIntent中直接执行报时时间计算逻辑")
                    
                    val now = Calendar.getInstance()
                    val currentHour = now.get(Calendar.HOUR_OF_DAY)
                    val currentMinute = now.get(Calendar.MINUTE)
                    
                    // 取消之前的单一定时器
                    singleTimer?.cancel()
                    // The Timer starts its own thread when it is constructed. The old one is
                    // cancelled first so that two timers never run side by side.
                    singleTimer = Timer()
                    
                    // 获取AlarmManager
                    val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
                    
                    // 取消可能存在的旧闹钟
                    val intent = Intent(this, AlarmReceiver::class.java)
                    // cancel only matches a PendingIntent made with the same request code 100 and
                    // an equal AlarmReceiver intent. FLAG_IMMUTABLE or FLAG_MUTABLE is required
                    // from Android 12 on.
                    val pendingIntent = PendingIntent.getBroadcast(
                        this, 
                        100, 
                        intent, 
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                    alarmManager.cancel(pendingIntent)
                    
                    when (settings.alarmType) {
                        AlarmType.HOURLY -> {
                            // 计算下一个整点时间
                            val nextHour = Calendar.getInstance()
                            // This adds one hour and then zeroes the minutes. For example, 14:37
                            // becomes 15:00, and exactly 14:00:00.000 also becomes 15:00, so the
                            // current hour is never chosen. Adding to HOUR_OF_DAY rolls over into
                            // the next day after 23:xx.
                            nextHour.add(Calendar.HOUR_OF_DAY, 1)
                            nextHour.set(Calendar.MINUTE, 0)
                            nextHour.set(Calendar.SECOND, 0)
                            nextHour.set(Calendar.MILLISECOND, 0)
                            
                            targetAlarmTime = nextHour.timeInMillis
                            nextAlarmTimeText = getNextAlarmTimeText(targetAlarmTime)
                            
                            // 使用AlarmManager设置准确闹钟
                            scheduleWithAlarmManager(targetAlarmTime)
                            saveAlarmTimeToPrefs()
                        }
                        
                        AlarmType.HALF_HOUR -> {
                            // 计算下一个半点或整点时间
                            val nextTime = Calendar.getInstance()
                            
                            // For example, 14:10 gives 14:30, while 14:30 and 14:59 both give
                            // 15:00. At 23:45 the result is 00:00 on the next day.
                            if (currentMinute < 30) {
                                // 当前不到30分，设置到这小时的30分
                                nextTime.set(Calendar.MINUTE, 30)
                            } else {
                                // 当前大于等于30分，设置到下一小时的0分
                                nextTime.add(Calendar.HOUR_OF_DAY, 1)
                                nextTime.set(Calendar.MINUTE, 0)
                            }
                            
                            nextTime.set(Calendar.SECOND, 0)
                            nextTime.set(Calendar.MILLISECOND, 0)
                            
                            targetAlarmTime = nextTime.timeInMillis
                            nextAlarmTimeText = getNextAlarmTimeText(targetAlarmTime)
                            
                            // 使用AlarmManager设置准确闹钟
                            scheduleWithAlarmManager(targetAlarmTime)
                            saveAlarmTimeToPrefs()
                        }
                        
                        // When customTimes were received with type CUSTOM, the branch above was
                        // taken, so hasCustomTimes is always false here.
                        AlarmType.CUSTOM -> {
                            // 计算下一个自定义时间点
                            if (!hasCustomTimes) {
                                // 使用设置中的自定义时间
                                calculateNextCustomAlarmTime(settings.customTimes, settings)
                                saveAlarmTimeToPrefs()
                            } 
                            // 如果 hasCustomTimes 为 true，则已在上方分支处理过
                        }
                        
                        else -> {
                            Log.w(TAG, "未知的报时类型: ${settings.alarmType}")
                        }
                    }
                    
                    // 重启精确时间检查
                    stopPreciseTimeCheck()
                    startPreciseTimeCheck()
                }
                Log.d(TAG, "设置更新完成，已重新计算报时时间")
            } catch (e: Exception) {
                // Any exception is only logged. The lock is still released, and the settings
                // fields set before the failure stay changed.
                Log.e(TAG, "更新设置失败: ${e.message}", e)
            }
        }
    }
    
    /**
     * 在后台更新设置
     */
    private suspend fun updateSettingsInBackground(settings: AlarmSettings) {
        // 使用DataStore更新设置
        alarmPreferences.updateAlarmSettings(settings)
    }
}
