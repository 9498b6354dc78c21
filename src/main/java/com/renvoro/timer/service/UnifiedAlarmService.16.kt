package com.renvoro.timer.service

import android.app.Service
import android.util.Log
import com.renvoro.timer.data.model.AlarmSettings
import com.renvoro.timer.data.model.AlarmType
import dagger.hilt.android.AndroidEntryPoint
import java.util.Calendar
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

@AndroidEntryPoint
class UnifiedAlarmService : Service() {
    companion object {
        @Volatile
        private var INSTANCE: UnifiedAlarmService? = null
    }

    private val TAG = "UnifiedAlarmService"

    // 当前的报时设置
    private var currentSettings: AlarmSettings? = null

    // 原子布尔值，用于防止并发报时
    private val isProcessingAlarm = AtomicBoolean(false)

    // 使用Dispatchers.IO而不是主线程
    private val serviceScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    
    // 用于跟踪是否正在播报
    private var isSpeaking = false

    // 辅助方法：检查当前报时时间点是否符合报时条件
    // 从Flow获取设置并检查时间
    private suspend fun checkAlarmCondition(): Boolean {
        try {
            // 从Flow获取第一个值
            val settings = alarmPreferences.alarmSettings.first()
            
            // 首先检查报时服务是否已启用
            if (!settings.isEnabled) {
                Log.d(TAG, "报时服务已禁用，不执行报时")
                return false
            }
            
            // 检查用户版本状态
            val (isPaid, isInFreeTrial, isLimitedUser) = getUserStatus()
            Log.d(TAG, "检查报时条件时的用户状态: isPaid=$isPaid, isInFreeTrial=$isInFreeTrial, isLimitedUser=$isLimitedUser")
            
            // 如果是受限制用户，检查是否在允许的时间点
            if (isLimitedUser) {
                val calendar = Calendar.getInstance()
                val currentHour = calendar.get(Calendar.HOUR_OF_DAY)
                val currentMinute = calendar.get(Calendar.MINUTE)
                
                // 受限制用户只能在以下时间点报时：06:00, 06:30, 07:00, 07:30, 12:00, 18:00, 19:00, 20:00
                val allowedTimePoints = listOf(
                    Pair(6, 0), Pair(6, 30), Pair(7, 0), Pair(7, 30),
                    Pair(12, 0), Pair(18, 0), Pair(19, 0), Pair(20, 0)
                )
                
                // The match is exact to the minute: 06:00 passes but 06:01 does not. For these
                // users the period switches and alarm type below are never consulted.
                val isAllowedTime = allowedTimePoints.any { it.first == currentHour && it.second == currentMinute }
                
                if (!isAllowedTime) {
                    Log.d(TAG, "限制用户只能在特定时间点报时，当前时间：${currentHour}点${currentMinute}分，跳过报时")
                    // 记录为跳过的报时
                    serviceScope.launch {
                        // The skip is recorded on its own coroutine, so false is returned without
                        // waiting for it to finish.
                        handleSkippedAlarm(settings)
                    }
                    return false
                } else {
                    Log.d(TAG, "限制用户在允许的时间点(${currentHour}点${currentMinute}分)报时")
                    return true
                }
            }
            
            // 获取当前时段
            val calendar = Calendar.getInstance()
            val currentHour = calendar.get(Calendar.HOUR_OF_DAY)
            val currentMinute = calendar.get(Calendar.MINUTE)
            
            // 检查当前时段是否启用
            val isCurrentHourEnabled = when (currentHour) {
                in 0..5 -> settings.dawnEnabled        // 凌晨
                in 6..12 -> settings.amEnabled         // 上午
                in 13..18 -> settings.pmEnabled        // 下午
                in 19..23 -> settings.nightEnabled     // 晚上
                else -> false
            }
            
            // The bands cover hours 0 to 23, so every HOUR_OF_DAY lands in one; hour 12 counts as
            // morning and 18 as afternoon.
            if (!isCurrentHourEnabled) {
                Log.d(TAG, "当前时段(${currentHour}点)未启用报时，不执行报时")
                return false
            }
            
            Log.d(TAG, "检查报时条件 - 当前报时类型: ${settings.alarmType}")
            
            // 根据报时类型判断当前时间是否应该报时
            when (settings.alarmType) {
                AlarmType.HOURLY -> {
                    // 整点报时类型，只在整点报时
                    if (currentMinute != 0) {
                        Log.d(TAG, "整点报时类型，当前不是整点(${currentMinute}分)，不执行报时")
                        return false
                    }
                    Log.d(TAG, "整点报时类型，当前是整点，允许报时")
                }
                AlarmType.HALF_HOUR -> {
                    // 半点报时类型，在整点和半点报时
                    if (currentMinute != 0 && currentMinute != 30) {
                        Log.d(TAG, "半点报时类型，当前不是整点或半点(${currentMinute}分)，不执行报时")
                        return false
                    }
                    Log.d(TAG, "半点报时类型，当前是${if (currentMinute == 0) "整点" else "半点"}，允许报时")
                }
                // customTimes is matched against the unpadded hour text, so hour 7 is looked up as
                // "7". Once the hour is listed, minute 0 always passes and minute 30 passes only
                // if that period's half-hour switch is on.
                AlarmType.CUSTOM -> {
                    // 自定义报时类型，必须检查当前小时是否在自定义时间点列表中
                    if (!settings.customTimes.contains(currentHour.toString())) {
                        Log.d(TAG, "自定义报时类型，当前小时(${currentHour}点)不在自定义时间点列表中，不执行报时")
                        return false
                    }
                    
                    // 确定当前时段是否启用了半点报时
                    val halfHourEnabled = when (currentHour) {
                        in 0..5 -> settings.dawnHalfHourEnabled        // 凌晨
                        in 6..12 -> settings.amHalfHourEnabled         // 上午
                        in 13..18 -> settings.pmHalfHourEnabled        // 下午
                        in 19..23 -> settings.nightHalfHourEnabled     // 晚上
                        else -> false
                    }
                    
                    // 检查当前分钟是否是整点或半点
                    if (currentMinute == 0) {
                        // 整点报时总是允许
                        Log.d(TAG, "自定义报时类型，当前是整点，允许报时")
                    } else if (currentMinute == 30 && halfHourEnabled) {
                        // 半点报时需要检查对应时段是否启用了半点报时
                        Log.d(TAG, "自定义报时类型，当前是半点且已启用半点报时，允许报时")
                    } else {
                        // 其他情况不允许报时
                        Log.d(TAG, "自定义报时类型，当前不是有效的报时时间点(${currentMinute}分)，不执行报时")
                        return false
                    }
                }
                else -> {
                    // 对于其他类型，只要时段启用就可以报时
                }
            }
            
            return true
        } catch (e: Exception) {
            // Any failure, including reading the settings, counts as "do not alarm".
            Log.e(TAG, "检查报时条件时发生错误", e)
            return false
        }
    }
    
    // 检查当前时间是否需要播报
    private fun checkAndSpeakIfNeeded() {
        // The work runs on IO. With SupervisorJob, one failed launch does not cancel the other
        // coroutines in serviceScope.
        serviceScope.launch {
            try {
                // 获取当前时间信息
                val calendar = Calendar.getInstance()
                // The clock is read here and again inside checkAlarmCondition, so near a minute
                // boundary the two readings can differ.
                val minute = calendar.get(Calendar.MINUTE)
                val second = calendar.get(Calendar.SECOND)
                val hour = calendar.get(Calendar.HOUR_OF_DAY)
                
                // 获取设置 - 使用first()获取第一个值
                val settings = alarmPreferences.alarmSettings.first()
                
                // 检查报时条件
                val shouldAlarm = checkAlarmCondition()
                
                // Even after the conditions pass, the alarm fires only in seconds 0 to 30 of
                // minute 0 or 30. At any other moment only the next alarm time is recomputed.
                if (!shouldAlarm) {
                    // 如果不满足报时条件，不记录日志，直接返回
                    // 因为checkAlarmCondition内部已经记录了详细日志
                    return@launch
                }
                
                // 检查是否是整点或半点，且秒数在00-30之间
                if ((minute == 0 || minute == 30) && second <= 30) {
                    // 通过原子布尔值和播报标志防止重复报时
                    if (!isProcessingAlarm.get() && !isSpeaking) {
                        // Both flags must be clear. They are only read here, and neither is set by
                        // this method.
                        Log.d(TAG, "checkAndSpeakIfNeeded: 当前时间满足报时条件（时:$hour, 分:$minute, 秒:$second），执行报时")
                        
                        // 执行报时任务
                        executeAlarmTask(settings)
                    } else {
                        Log.d(TAG, "checkAndSpeakIfNeeded: 已有报时正在处理中，跳过重复报时")
                    }
                } else {
                    // 不满足报时条件，只更新下次报时时间
                    Log.d(TAG, "checkAndSpeakIfNeeded: 当前时间不满足报时条件（时:$hour, 分:$minute, 秒:$second），只更新下次报时时间")
                    calculateAndUpdateNextAlarmTime(settings)
                }
            } catch (e: Exception) {
                Log.e(TAG, "检查并执行报时时发生错误", e)
            }
        }
    }
    
    // 计算并更新下次报时时间（更新currentSettings）
    private fun calculateNextAlarmTime(settings: AlarmSettings) {
        // currentSettings is stored before the recomputation, so it holds these settings even if
        // that call throws.
        currentSettings = settings
        calculateAndUpdateNextAlarmTime(settings)
    }
    
}
