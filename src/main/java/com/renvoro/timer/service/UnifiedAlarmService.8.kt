package com.renvoro.timer.service

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.util.Log
import com.renvoro.timer.data.model.AlarmSettings
import com.renvoro.timer.provider.AlarmTimeProvider
import dagger.hilt.android.AndroidEntryPoint
import java.util.Calendar
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

@AndroidEntryPoint
class UnifiedAlarmService : Hilt_UnifiedAlarmService() {

    private val TAG = "UnifiedAlarmService"

    private lateinit var serviceScope: CoroutineScope

    private var currentSettings: AlarmSettings? = null
    private var isAlarmScheduled = false
    private var nextAlarmTimeText: String? = null

    companion object {
        @Volatile private var INSTANCE: UnifiedAlarmService? = null

        // 静态变量存储目标报时时间及是否为明天的计划
        private var lastTargetHour = -1
        /**
         * Companion values are shared by all instances and are lost when the process dies. The
         * preference and provider copies persist them.
         */
        private var lastTargetMinute = -1
        private var isTomorrow = false
        
    }

    /**
     * 使用AlarmManager安排下一次报时
     */
    private fun scheduleWithAlarmManager(triggerTimeMillis: Long) {
        val currentTime = System.currentTimeMillis()
        
        // 如果计算出的时间已经过去或者是过去的某个未播放的时间，则必须重新计算
        if (triggerTimeMillis <= currentTime) {
            // A trigger time at or before now is never scheduled. Settings are re-read, the flag
            // is cleared and the time recalculated in a coroutine, and the method returns with no
            // alarm set by this call.
            serviceScope.launch {
                try {
                    // 读取当前设置
                    val updatedSettings = alarmPreferences.alarmSettings.first()
                    
                    // 设置isAlarmScheduled为false，确保重新计算生效
                    isAlarmScheduled = false
                    
                    // 重新计算下一次报时时间
                    recalculateNextAlarmTimeImmediately(updatedSettings)
                } catch (e: Exception) {
                    Log.e(TAG, "重新计算下次报时时间失败", e)
                }
            }
            return
        }

        // 获取用户状态
        val (isPreviewUser, isRestricted, isLimitedUser) = getUserStatus()
        
        if (isLimitedUser) {
            // 检查是否是非允许的时间点
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = triggerTimeMillis
            val targetHour = calendar.get(Calendar.HOUR_OF_DAY)
            val targetMinute = calendar.get(Calendar.MINUTE)
            
            // 限制用户允许的整点和半点时间
            val allowedTimePoints = listOf(
                Pair(6, 0),  // 早上6点整点
                Pair(6, 30), // 早上6点半半点
                Pair(7, 0),  // 早上7点整点
                Pair(7, 30), // 早上7点半半点
                Pair(12, 0), // 中午12点整点
                Pair(18, 0), // 下午6点整点
                Pair(19, 0), // 晚上7点整点
                Pair(20, 0)  // 晚上8点整点
            )
            
            // Only the exact hour and minute are compared, so 7:30 passes and 7:31 does not.
            // Seconds are not checked.
            val isAllowedTime = allowedTimePoints.any { it.first == targetHour && it.second == targetMinute }
            
            // A disallowed time schedules nothing here and returns. The asynchronous recalculation
            // is expected to call back in with an allowed time.
            if (!isAllowedTime) {
                Log.d(TAG, "限制用户的报时时间($targetHour:$targetMinute)不符合规则，重新计算正确的报时时间")
                // 强制重新计算限制用户的报时时间
                serviceScope.launch {
                    try {
                        val updatedSettings = alarmPreferences.alarmSettings.first()
                        isAlarmScheduled = false
                        calculateAndUpdateNextAlarmTime(updatedSettings)
                    } catch (e: Exception) {
                        Log.e(TAG, "重新计算限制用户报时时间失败", e)
                    }
                }
                return
            }
            
            Log.d(TAG, "限制用户报时时间验证通过: $targetHour:$targetMinute")
        }

        val alarmManager = getSystemService(ALARM_SERVICE) as AlarmManager

        val intent = Intent(this, AlarmReceiver::class.java)
        intent.action = "com.renvoro.timer.ALARM_TIME"
        intent.putExtra("ALARM_TYPE", "TIME_ANNOUNCE")
        intent.putExtra("SCHEDULED_TIME", triggerTimeMillis)

        // Request code 100 and the same action give every call the same PendingIntent. Passing it
        // to AlarmManager replaces the previously scheduled announcement instead of adding a
        // second one.
        val pendingIntent = PendingIntent.getBroadcast(
            this,
            100,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        nextAlarmTimeText = getNextAlarmTimeText(triggerTimeMillis)

        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Notification id 1 replaces the earlier notification, so it always shows the latest
        // next-alarm text.
        notificationManager.notify(1, createAlarmNotification())

        // 计算目标报时时间，记录日志便于调试
        val calendar = Calendar.getInstance()
        val currentHour = calendar.get(Calendar.HOUR_OF_DAY)
        val currentMinute = calendar.get(Calendar.MINUTE)

        val targetCalendar = Calendar.getInstance()
        targetCalendar.timeInMillis = triggerTimeMillis
        val targetHour = targetCalendar.get(Calendar.HOUR_OF_DAY)
        val targetMinute = targetCalendar.get(Calendar.MINUTE)

        // 记录目标时间信息到日志
        Log.d(TAG, "安排报时: 当前时间=$currentHour:$currentMinute, 目标报时时间=$targetHour:$targetMinute")

        // 设置静态变量记录最后的目标时间
        val currentCalendar = Calendar.getInstance()
        // 目标日期晚于今天（含跨年的情况）即视为明天
        val isTomorrowTarget = targetCalendar.get(Calendar.DAY_OF_YEAR) > currentCalendar.get(Calendar.DAY_OF_YEAR) ||
            (targetCalendar.get(Calendar.DAY_OF_YEAR) < currentCalendar.get(Calendar.DAY_OF_YEAR) &&
                targetCalendar.get(Calendar.YEAR) > currentCalendar.get(Calendar.YEAR))

        // 更新本地静态变量
        lastTargetHour = targetHour
        lastTargetMinute = targetMinute
        // This counts any later calendar day, not only the next one. For example, now Dec 31 (day
        // 365) and a target of Jan 1 (day 1) counts only through the year check.
        isTomorrow = isTomorrowTarget

        // 直接保存到SharedPreferences，确保使用commit()而不是apply()来同步写入
        val prefs = getSharedPreferences("com.renvoro.timer_preferences", MODE_PRIVATE)
        // commit() writes synchronously on the calling thread and returns false if the write
        // failed. The result is only logged.
        val saveResult = prefs.edit()
            .putInt("target_hour", targetHour)
            .putInt("target_minute", targetMinute)
            .putBoolean("is_tomorrow", isTomorrowTarget)
            .commit() // 使用commit()确保同步写入
        
        Log.d(TAG, "保存目标报时时间到SharedPreferences结果: $saveResult, 值: $targetHour:$targetMinute, 是否明天: $isTomorrowTarget")
        
        // 验证保存是否成功
        val saved = prefs.getInt("target_hour", -1)
        val savedMinute = prefs.getInt("target_minute", -1)
        val savedIsTomorrow = prefs.getBoolean("is_tomorrow", false)
        Log.d(TAG, "保存后立即读取SharedPreferences: $saved:$savedMinute, 是否明天: $savedIsTomorrow")

        // 使用ContentProvider保存到数据库
        val providerResult = AlarmTimeProvider.saveAlarmTime(this, targetHour, targetMinute, isTomorrowTarget)
        Log.d(TAG, "通过ContentProvider保存目标报时时间结果: $providerResult")

        // 在安排下次报时之前，先广播将要播放的目标时间到UI界面
        sendTargetTimeChangeBroadcast(targetHour, targetMinute, isTomorrowTarget)

        // 使用setExactAndAllowWhileIdle()确保在设备休眠时也能准确触发
        alarmManager.setExactAndAllowWhileIdle(
            AlarmManager.RTC_WAKEUP,
            triggerTimeMillis,
            pendingIntent
        )

        // This is set only after the alarm is actually registered. Every early return leaves it
        // unchanged or resets it in the coroutine.
        isAlarmScheduled = true
        Log.d(TAG, "已使用AlarmManager安排下次报时，时间：${Date(triggerTimeMillis)}")
    }

    /**
     * 处理自定义时间点
     */
    private fun handleCustomTimes(customTimes: List<String>, isHighPriority: Boolean = false) {
        // An empty list returns before the limited-user check, so nothing is recalculated.
        if (customTimes.isEmpty()) return
        
        // 获取设置，如果currentSettings为null，则直接从AlarmPreferences获取
        val settings = currentSettings ?: runBlocking { 
            // runBlocking blocks the calling thread until the first settings value arrives. This
            // happens only when currentSettings is null.
            alarmPreferences.alarmSettings.first()
        }
        
        Log.d(TAG, "处理自定义时间点，使用设置: alarmType=${settings.alarmType}, " +
              "amHalfHourEnabled=${settings.amHalfHourEnabled}, pmHalfHourEnabled=${settings.pmHalfHourEnabled}, " +
              "dawnHalfHourEnabled=${settings.dawnHalfHourEnabled}, nightHalfHourEnabled=${settings.nightHalfHourEnabled}")
        
        // 获取用户状态
        val (isPreviewUser, isRestricted, isLimitedUser) = getUserStatus()
        
        // Limited users never use custom times, and isHighPriority is dropped on this path.
        if (isLimitedUser) {
            Log.d(TAG, "检测到限制用户，忽略自定义时间点，使用限制用户的时间点")
            // 对于限制用户，忽略自定义时间点，直接重新计算
            calculateAndUpdateNextAlarmTime(settings)
            return
        }
        
        // 非限制用户按自定义时间点计算
        calculateNextCustomAlarmTime(customTimes, settings, isHighPriority)
    }
}
