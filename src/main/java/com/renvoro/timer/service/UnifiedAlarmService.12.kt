package com.renvoro.timer.service

import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.util.Log
import com.renvoro.timer.data.model.AlarmSettings
import com.renvoro.timer.data.model.AlarmType
import com.renvoro.timer.receiver.ServiceStateReceiver
import com.renvoro.timer.utils.PaymentManager
import dagger.hilt.android.AndroidEntryPoint
import java.util.Calendar
import java.util.Date
import java.util.Timer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

@AndroidEntryPoint
class UnifiedAlarmService : Service() {

    companion object {
        private const val TAG = "UnifiedAlarmService"

        /**
         * Volatile so that threads other than the main thread see the latest instance.
         */
        @Volatile
        private var instance: UnifiedAlarmService? = null
        

        fun getInstance(): UnifiedAlarmService? = instance

        @Volatile
        private var isServiceRunning = false

        fun isServiceRunning(): Boolean = isServiceRunning

        // 全局锁对象
        private val instanceLock = Object()

    }

    private lateinit var paymentManager: PaymentManager
    
    // 通知更新定时器，用于刷新通知显示
    private var notificationUpdateTimer: Timer? = null

    private lateinit var serviceScope: CoroutineScope
    private lateinit var applicationScope: CoroutineScope
    private lateinit var audioManager: AudioManager
    private var mediaPlayer: MediaPlayer? = null
    private var textToSpeech: TextToSpeech? = null

    // 音频焦点状态
    private var audioFocusRequest: AudioFocusRequest? = null
    private var hasFocus = false

    private var batteryReceiver: BroadcastReceiver? = null

    // 统一锁对象
    private val timerMutex = Any()

    // 单个精准定时器句柄
    private var singleTimer: Timer? = null

    private val handler = Handler(Looper.getMainLooper())

    // 目标报时时间（毫秒）
    private var targetAlarmTime: Long = 0
    // 下次报时时间的文本表示
    private lateinit var nextAlarmTimeText: String
    
    private val timeCheckHandler = Handler(Looper.getMainLooper())
    private var heartbeatTimer: Timer? = null
    private var processAliveTimer: Timer? = null

    private val timeChangedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            logImportant(TAG, "收到系统事件: $action，重新检查报时状态")
            // Time, date, timezone, power and other registered actions match neither branch and
            // are only logged.
            if (action == Intent.ACTION_BOOT_COMPLETED || action == Intent.ACTION_MY_PACKAGE_REPLACED) {
                logImportant(TAG, "开机或应用升级事件，重新初始化服务")
                val serviceIntent = Intent(context, UnifiedAlarmService::class.java)
                serviceIntent.action = "RESTORE_ALARM"
                context.startService(serviceIntent)
            } else if (action == Intent.ACTION_SCREEN_ON || action == Intent.ACTION_USER_PRESENT) {
                // 屏幕开启或用户解锁，重新检查报时状态
                checkAndScheduleNextAlarm()
            }
        }
    }

    private val userStatusReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Log.d(TAG, "收到用户状态变化广播: ${intent.action}")
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        logImportant(TAG, "服务被销毁，开始清理资源")
        
        // 0. 取消所有定时器和处理器
        synchronized(timerMutex) {
            singleTimer?.cancel()
            singleTimer = null
            heartbeatTimer?.cancel()
            heartbeatTimer = null
            processAliveTimer?.cancel()
            processAliveTimer = null
            notificationUpdateTimer?.cancel()
            notificationUpdateTimer = null
        }
        // Passing null removes every pending callback and message, so nothing posted runs after
        // destruction.
        timeCheckHandler.removeCallbacksAndMessages(null)
        handler.removeCallbacksAndMessages(null)
        
        // 1. 取消所有协程
        try {
            // The scopes are lateinit. If they were never set, the access throws, and the catch
            // lets cleanup continue.
            serviceScope.cancel()
            applicationScope.cancel()
        } catch (e: Exception) {
            Log.e(TAG, "取消协程失败", e)
        }
        // 2. 停止所有音频/语音
        stopAllPlayback()
        // 3. 清理MediaPlayer资源
        mediaPlayer?.release()
        mediaPlayer = null
        
        // 4. 清理TextToSpeech引擎
        try {
            if (textToSpeech != null) {
                textToSpeech?.stop()
                textToSpeech?.shutdown()
                textToSpeech = null
            }
        } catch (e: Exception) {
            Log.e(TAG, "关闭TTS引擎失败", e)
        }
        
        // 5. 重置音频焦点（如有）
        try {
            // Focus is abandoned only if it was gained. On O and later the same AudioFocusRequest
            // object must be passed back.
            if (hasFocus) {
                val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    audioFocusRequest?.let { audioManager.abandonAudioFocusRequest(it) }
                } else {
                    @Suppress("DEPRECATION")
                    audioManager.abandonAudioFocus(null)
                }
                hasFocus = false
            }
            // The request is dropped even when focus was not held, so a stale request is never
            // abandoned later.
            audioFocusRequest = null
        } catch (e: Exception) {
            Log.e(TAG, "释放音频焦点失败", e)
        }
        // 6. 取消所有BroadcastReceiver注册
        try {
            if (batteryReceiver != null) {
                unregisterReceiver(batteryReceiver)
                batteryReceiver = null
            }
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered. The inner catch keeps that from skipping the rest of this block.
            try {
                unregisterReceiver(timeChangedReceiver)
            } catch (e: Exception) {}
        } catch (e: Exception) {
            logError(TAG, "注销广播接收器失败", e)
        }
        
        // 12. 清空单例并更新运行状态（使用同步锁）
        synchronized(instanceLock) {
            // This clears the singleton only if it still points at this object, leaving a newer
            // instance in place.
            if (instance == this) {
                instance = null
            }
        }
        isServiceRunning = false  // 服务销毁时清除状态
        
        logImportant(TAG, "服务资源已清理完毕")
        
        // 停止进程监控
        stopProcessMonitor()
        
        // 发送服务被杀死的广播（如果是报时服务进程）
        if (isAlarmServiceProcess()) {
            try {
                val processName = getProcessName()
                Log.w(TAG, "报时服务进程被终止: $processName")
                // The process name is built from the package name plus ":alarm_service", not taken
                // from processName.
                ServiceStateReceiver.sendServiceKilledBroadcast(applicationContext, "${applicationContext.packageName}:alarm_service")
            } catch (e: Exception) {
                Log.e(TAG, "发送服务被杀死通知失败", e)
            }
        }
        try {
            unregisterReceiver(userStatusReceiver)
        } catch (e: Exception) {
            Log.e(TAG, "注销广播接收器失败: ${e.message}")
        }

        stopPreciseTimeCheck()
        stopProcessMonitor()
        stopHeartbeatTimer() // 停止心跳定时器
        stopProcessAliveTimer() // 停止进程活跃标记定时器
        
        // 确保在服务销毁时保存所有时间
        paymentManager.saveAllSessionTime()

        // 停止播放声音
        mediaPlayer?.release()
        mediaPlayer = null

        // 清理静态引用
        instance = null
        isServiceRunning = false

        Log.d(TAG, "服务已销毁")
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * 注册时间变化广播接收器
     */
    private fun registerTimeChangedReceiver() {
        val filter = IntentFilter().apply {
            // 系统时间相关事件
            addAction(Intent.ACTION_TIME_CHANGED)
            addAction(Intent.ACTION_DATE_CHANGED)
            addAction(Intent.ACTION_TIMEZONE_CHANGED)
            
            // 系统启动相关事件
            addAction(Intent.ACTION_BOOT_COMPLETED)
            addAction(Intent.ACTION_MY_PACKAGE_REPLACED)
            addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE)
            addAction(Intent.ACTION_LOCKED_BOOT_COMPLETED)
            
            // 用户相关事件
            addAction(Intent.ACTION_USER_PRESENT)
            
            // 屏幕相关事件
            addAction(Intent.ACTION_SCREEN_ON)
            
            // 电源相关事件
            addAction(Intent.ACTION_POWER_CONNECTED)
            addAction(Intent.ACTION_POWER_DISCONNECTED)
        }
        // The same receiver handles every action in this filter. onDestroy unregisters it.
        registerReceiver(timeChangedReceiver, filter)
    }

    /**
     * 生成下次报时时间的文本表示
     */
    private fun getNextAlarmTimeText(triggerTimeMillis: Long): String {
        val currentTime = System.currentTimeMillis()
        // A past or current trigger returns a placeholder and leaves nextAlarmTimeText unchanged.
        if (triggerTimeMillis <= currentTime) {
            return "下次自动报时时间点~正在计算..."
        }
        
        val currentCalendar = Calendar.getInstance()
        val targetCalendar = Calendar.getInstance().apply { timeInMillis = triggerTimeMillis }
        
        // 检查是否是明天
        val isTomorrow = targetCalendar.get(Calendar.DAY_OF_YEAR) > currentCalendar.get(Calendar.DAY_OF_YEAR) ||
                        (targetCalendar.get(Calendar.DAY_OF_YEAR) < currentCalendar.get(Calendar.DAY_OF_YEAR) &&
                         targetCalendar.get(Calendar.YEAR) > currentCalendar.get(Calendar.YEAR))
        
        val hour = targetCalendar.get(Calendar.HOUR_OF_DAY)
        val minute = targetCalendar.get(Calendar.MINUTE)
        
        // 获取时段描述和小时数
        val (dayPeriod, hourOfDay) = when (hour) {
            0 -> "午夜" to 12
            in 1..5 -> "凌晨" to hour
            in 6..8 -> "早上" to hour
            in 9..11 -> "上午" to hour
            12 -> "中午" to 12
            in 13..18 -> "下午" to hour - 12
            else -> "晚上" to if (hour == 0) 12 else hour - 12
        }
        
        // 构建时间文本
        val timeText = when (minute) {
            // Midnight never gets the 明天 prefix. A target of tomorrow 13:30 yields
            // "下次自动报时时间点~明天下午1点30分".
            0 -> "下次自动报时时间点~${if (isTomorrow && hour != 0) "明天" else ""}$dayPeriod${hourOfDay}点"
            30 -> "下次自动报时时间点~${if (isTomorrow && hour != 0) "明天" else ""}$dayPeriod${hourOfDay}点30分"
            else -> "下次自动报时时间点~${if (isTomorrow && hour != 0) "明天" else ""}$dayPeriod${hourOfDay}点${minute}分"
        }
        
        nextAlarmTimeText = timeText
        return nextAlarmTimeText
    }
    
    /**
     * 立即重新计算下一个报时时间
     */
    private fun recalculateNextAlarmTimeImmediately(settings: AlarmSettings) {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = System.currentTimeMillis()
        
        val currentHour = calendar.get(Calendar.HOUR_OF_DAY)
        val currentMinute = calendar.get(Calendar.MINUTE)
        
        Log.d(TAG, "立即重新计算下一个报时时间点，当前时间: $currentHour:$currentMinute")
        
        // 检测用户状态（三个维度）
        val (isSpecialUser, isAutoRenewActive, isLimitedUser) = getUserStatus()
        
        // 特别处理限制用户的报时时间
        if (isLimitedUser) {
            Log.d(TAG, "检测到限制用户，计算下一个允许的报时时间点")
            
            // 定义允许的报时时间点
            val allowedTimePoints = listOf(
                "06:00", "06:30",  // 早晨
                "07:00", "07:30",  // 早晨  
                "12:00",           // 中午
                "18:00",           // 晚间
                "19:00",           // 晚间
                "20:00"            // 晚间
            )
            
            // 找到当前时间之后的下一个允许时间点
            var nextTimeFound = false
            for (timePoint in allowedTimePoints) {
                val parts = timePoint.split(":")
                val pointHour = parts[0].toInt()
                val pointMinute = parts[1].toInt()
                
                // 如果当前时间在这个时间点之前，就使用这个时间点
                if (pointHour > currentHour || (pointHour == currentHour && pointMinute > currentMinute)) {
                    calendar.set(Calendar.HOUR_OF_DAY, pointHour)
                    calendar.set(Calendar.MINUTE, pointMinute)
                    calendar.set(Calendar.SECOND, 0)
                    calendar.set(Calendar.MILLISECOND, 0)
                    nextTimeFound = true
                    Log.d(TAG, "找到今天的下一个报时点：$pointHour:${String.format("%02d", pointMinute)}")
                    break
                }
            }
            
            // 如果今天没有找到合适的时间点，安排到明天的第一个时间点
            if (!nextTimeFound) {
                val (firstHour, firstMinute) = allowedTimePoints[0].split(":").map { it.toInt() }
                calendar.add(Calendar.DAY_OF_MONTH, 1)
                calendar.set(Calendar.HOUR_OF_DAY, firstHour)
                calendar.set(Calendar.MINUTE, firstMinute)
                calendar.set(Calendar.SECOND, 0)
                calendar.set(Calendar.MILLISECOND, 0)
                Log.d(TAG, "当前时间($currentHour:$currentMinute)已超过今天所有允许的报时点，安排到明天的$firstHour:${String.format("%02d", firstMinute)}")
            }

            // 计算结果已过期时，改到明天的第一个报时点
            if (calendar.timeInMillis <= System.currentTimeMillis()) {
                Log.d(TAG, "计算的报时时间已过期，安排到明天的第一个报时点")
                val (firstHour, firstMinute) = allowedTimePoints[0].split(":").map { it.toInt() }
                calendar.add(Calendar.DAY_OF_MONTH, 1)
                calendar.set(Calendar.HOUR_OF_DAY, firstHour)
                calendar.set(Calendar.MINUTE, firstMinute)
                calendar.set(Calendar.SECOND, 0)
                calendar.set(Calendar.MILLISECOND, 0)
            }

            // The limited-user path uses the period-style text. It does not write next_alarm_time
            // to SharedPreferences, unlike the path below.
            targetAlarmTime = calendar.timeInMillis
            nextAlarmTimeText = getNextAlarmTimeText(targetAlarmTime)

            // 更新通知并重新安排报时任务
            val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            // Posting with the same id 1 replaces the notification already shown instead of adding
            // one.
            notificationManager.notify(1, createAlarmNotification())
            scheduleWithAlarmManager(targetAlarmTime)

            Log.d(TAG, "已为限制用户重新计算下次报时时间: ${Date(targetAlarmTime)}")
            return
        } else {
        // 根据报时类型重新计算下一个时间点
        when (settings.alarmType) {
            AlarmType.HOURLY -> {
                // 下一个整点
                calendar.add(Calendar.HOUR_OF_DAY, 1)
                calendar.set(Calendar.MINUTE, 0)
                    calendar.set(Calendar.SECOND, 0)
                    calendar.set(Calendar.MILLISECOND, 0)
            }
                
                AlarmType.HALF_HOUR -> {
                    // 下一个半点或整点
                    if (currentMinute < 30) {
                        calendar.set(Calendar.MINUTE, 30)
                        calendar.set(Calendar.SECOND, 0)
                        calendar.set(Calendar.MILLISECOND, 0)
                    } else {
                        calendar.add(Calendar.HOUR_OF_DAY, 1)
                        calendar.set(Calendar.MINUTE, 0)
                        calendar.set(Calendar.SECOND, 0)
                        calendar.set(Calendar.MILLISECOND, 0)
                    }
            }
                
                AlarmType.CUSTOM -> {
                    // 对于自定义时间，使用原有的逻辑
                    handleCustomTimes(settings.customTimes)
                    // This skips the text, preference and notification updates below.
                    return // 早期返回，因为handleCustomTimes已经处理了调度
                }
                
                else -> {
                    // 其他类型沿用当前时间
                }
            }
        }
        
        // 更新目标报时时间
        targetAlarmTime = calendar.timeInMillis
        
        // 更新下次报时时间显示文本
        val nextHour = calendar.get(Calendar.HOUR_OF_DAY)
        val nextMinute = calendar.get(Calendar.MINUTE)
        
        // This text uses plain 24-hour form, such as "下次自动报时时间点~14点30分", not the period labels of
        // getNextAlarmTimeText.
        val timeText = if (nextMinute == 0) {
            "下次自动报时时间点~${nextHour}点"
        } else {
            "下次自动报时时间点~${nextHour}点${nextMinute}分"
        }
        
        nextAlarmTimeText = timeText
        
        // 保存到SharedPreferences
        val prefs = getSharedPreferences("com.renvoro.timer_preferences", Context.MODE_PRIVATE)
        // commit() writes synchronously and blocks the calling thread until the file is written.
        prefs.edit().putString("next_alarm_time", timeText).commit()
        
        // 更新通知显示新的报时时间
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(
            1,
            createAlarmNotification()
        )
        
        // 重新安排报时任务
        scheduleWithAlarmManager(targetAlarmTime)
        
        Log.d(TAG, "已重新计算下次报时时间: ${Date(targetAlarmTime)}")
    }
    

}
