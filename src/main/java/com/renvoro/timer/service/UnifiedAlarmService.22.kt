package com.renvoro.timer.service

import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.util.Log
import com.renvoro.timer.data.model.AlarmSettings
import dagger.hilt.android.AndroidEntryPoint
import java.util.Calendar
import java.util.Date
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

// This file holds one section of the UnifiedAlarmService class: the code that
// restores and saves alarm times, starts the service and its timers, and reads
// the payment state. The members below are declared in the other sections and
// are used here:
//   val alarmPreferences: AlarmPreferences
//   private fun logImportant(tag: String, message: String)
//   private fun logError(tag: String, message: String, e: Exception)
//   fun scheduleWithAlarmManager(triggerTimeMillis: Long)
//   private fun createNotificationChannels()
//   fun createAlarmNotification(): Notification
//   private fun registerTimeChangedReceiver()
//   fun calculateAndUpdateNextAlarmTime(settings: AlarmSettings)
//   private fun startProcessAliveLogger()
//   private fun increaseServicePriority()
//   fun updateVoiceType(settings: AlarmSettings)
//   fun startPreciseTimeCheck()
@AndroidEntryPoint
class UnifiedAlarmService : Service() {

    companion object {
        private const val NOTIFICATION_ID = 1

        // 服务状态
        @Volatile
        private var INSTANCE: UnifiedAlarmService? = null

        /**
         * Volatile because these flags are written during initialization and may be read from
         * other threads.
         */
        @Volatile
        private var isServiceRunning = false

    }

    // 当前配置
    private var currentSettings: AlarmSettings? = null

    // 时间检测相关变量
    private var lastAnnouncedMinute: Int = -1
    /**
     * 0 means no announcement yet, just as lastAnnouncedMinute starts at -1.
     */
    private var lastAnnouncedTime: Long = 0L
    private val timerMutex = Any() // 用于同步定时器操作

    // 初始化状态
    private val _isInitialized = MutableStateFlow(false)
    // 服务启动时间
    private var serviceStartTime: Long = 0L
    // 当前显示的下次报时时间
    private var nextAlarmTimeText: String? = null
    // 目标报时时间戳（用于跨进程通信）
    private var targetAlarmTime: Long = 0L

    // 音频管理
    private lateinit var audioManager: AudioManager
    private var originalVolume = 0

    // 定时器管理
    private var notificationUpdateTimer: Timer? = null // 通知更新定时器
    private var heartbeatTimer: Timer? = null
    private var processAliveTimer: Timer? = null

    // 广播接收状态
    private var broadcastPaidStatus: Boolean? = null

    // 支付管理
    private lateinit var paymentManager: com.renvoro.timer.utils.PaymentManager

    // 进程监测定时器
    private var processMonitorTimer: Timer? = null
    private val TAG = "UnifiedAlarmService"

    /**
     * 保存报时时间到SharedPreferences
     */
    private fun saveAlarmTimeToPrefs() {
        try {
            val sharedPrefs = getSharedPreferences("com.renvoro.timer_preferences", Context.MODE_PRIVATE)
            sharedPrefs.edit()
                .putLong("target_alarm_time", targetAlarmTime)
                .apply()
        } catch (e: Exception) {
            Log.e(TAG, "保存报时时间到SharedPreferences时出错", e)
        }
    }

    /**
     * 保存计算原因到SharedPreferences
     */
    private fun saveCalculationReason(reason: String) {
        try {
            val sharedPrefs = getSharedPreferences("com.renvoro.timer_preferences", Context.MODE_PRIVATE)
            val lastReason = sharedPrefs.getString("calculation_reason", null)
            val now = System.currentTimeMillis()

            // 如果原因不同，或者距离上次计算超过5分钟，则更新
            if (lastReason != reason || now - sharedPrefs.getLong("last_calculation_time", 0) > 300000) {
                sharedPrefs.edit()
                    .putString("calculation_reason", reason)
                    .putLong("last_calculation_time", now)
                    .apply()
            }
        } catch (e: Exception) {
            Log.e(TAG, "保存计算原因到SharedPreferences失败", e)
        }
    }

    /**
     * 从SharedPreferences加载报时时间
     */
    private fun loadAlarmTimeFromPrefs(): Boolean {
        try {
            // This reads with MODE_MULTI_PROCESS, while the writers in this file use MODE_PRIVATE
            // on the same file name, so the saved time can be picked up when the service runs in
            // its own process.
            val sharedPrefs = getSharedPreferences("com.renvoro.timer_preferences", Context.MODE_MULTI_PROCESS)
            val timeText = sharedPrefs.getString("next_alarm_time", null)
            val timeStamp = sharedPrefs.getLong("target_alarm_time", 0L)

            // Both the text and a positive timestamp must be present; otherwise nothing is loaded
            // and the fields keep their current values.
            if (timeText != null && timeStamp > 0) {
                // 检查时间戳是否有效（是否是未来时间）
                val now = System.currentTimeMillis()
                // Only a future timestamp counts; a past one returns false so the caller
                // recalculates instead of scheduling a time that has already gone.
                if (timeStamp > now) {
                    nextAlarmTimeText = timeText
                    targetAlarmTime = timeStamp
                    Log.d(TAG, "从SharedPreferences加载报时时间: $nextAlarmTimeText, 时间戳: $targetAlarmTime")
                    return true
                } else {
                    Log.d(TAG, "SharedPreferences中的报时时间已过期，需要重新计算")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "从SharedPreferences加载报时时间失败", e)
        }

        return false
    }

    /**
     * 统一初始化服务方法
     * @param isHighPriority 是否为高优先级初始化（跳过缓存检查）
     */
    private suspend fun initializeService(isHighPriority: Boolean = false) {
        try {
            // 1. 设置服务实例
            INSTANCE = this
            isServiceRunning = true
            serviceStartTime = System.currentTimeMillis()

            // 2. 获取设置
            val settings = alarmPreferences.alarmSettings.first()
            currentSettings = settings

            // 3. 初始化语音类型
            updateVoiceType(settings)

            // 4. 尝试从SharedPreferences加载已保存的报时时间
            val loadedFromPrefs = loadAlarmTimeFromPrefs()

            // 5. 初始化音频管理器
            audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager

            // 6. 注册时间变化接收器
            registerTimeChangedReceiver()

            // 7. 立即创建并显示前台通知（必须在startPreciseTimeCheck之前）
            createNotificationChannels()

            // 确保服务立即进入前台状态
            try {
                val notification = createAlarmNotification()
                startForeground(NOTIFICATION_ID, notification)
                Log.d(TAG, "已成功启动前台服务")
            } catch (e: Exception) {
                Log.e(TAG, "启动前台服务失败", e)
            }

            // 8. 提升服务优先级
            increaseServicePriority()

            // 9. 启动进程日志
            startProcessAliveLogger()


            // 10. 计算下次报时时间
            if (loadedFromPrefs && !isHighPriority) {
                // 使用已加载的时间，不重新计算（除非是高优先级初始化）
                Log.d(TAG, "使用SharedPreferences中的报时时间: $nextAlarmTimeText")

                // 确保AlarmManager已设置
                scheduleWithAlarmManager(targetAlarmTime)
            }
            else  {
                // 没有保存的时间或是高优先级初始化，需要重新计算
                saveCalculationReason(if (isHighPriority) "高优先级初始化" else "初始化且无缓存")
                calculateAndUpdateNextAlarmTime(settings)

                // 确保保存计算后的结果
                saveAlarmTimeToPrefs()
            }

            // 11. 再次更新前台通知，因为calculateAndUpdateNextAlarmTime可能已更新通知内容
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The same NOTIFICATION_ID as startForeground, so this replaces the foreground
            // notification rather than adding a second one.
            notificationManager.notify(NOTIFICATION_ID, createAlarmNotification())

            // 12. 启动精确时间检测
            startPreciseTimeCheck()

            // 13. 标记初始化完成
            _isInitialized.value = true

            Log.d(TAG, "服务初始化完成，下次报时时间: $nextAlarmTimeText")

        } catch (e: Exception) {
            // Any failure leaves _isInitialized false and the rest of the steps unrun.
            Log.e(TAG, "服务初始化失败", e)
        }
    }

    
    /**
     * 初始化TTS引擎
     */
    private fun initTTSEngine() {
        try {
            // 初始化音频管理器
            audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // 记录当前媒体音量
            originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)

            _isInitialized.value = true
            logImportant(TAG, "TTS引擎初始化完成")
        } catch (e: Exception) {
            logError(TAG, "TTS引擎初始化失败", e)
            // On failure the service is marked not initialized, even if an earlier call had set
            // it.
            _isInitialized.value = false

        }
    }

    /**
     * 停止进程监测
     */
    private fun stopProcessMonitor() {
        processMonitorTimer?.cancel()
        processMonitorTimer = null
    }

    /**
     * 检查是否在独立进程中运行
     */
    private fun isAlarmServiceProcess(): Boolean {
        return getProcessName().endsWith(":alarm_service")
    }

    /**
     * 获取当前进程名
     */
    private fun getProcessName(): String {
        val pid = android.os.Process.myPid()
        val am = getSystemService(Context.ACTIVITY_SERVICE) as android.app.ActivityManager
        am.runningAppProcesses?.forEach {
            if (it.pid == pid) return it.processName
        }
        // An unlisted pid yields an empty name, so isAlarmServiceProcess then returns false.
        return ""
    }

    /**
     * 获取用户状态
     */
    private fun getUserStatus(): Triple<Boolean, Boolean, Boolean> {
        val isPaid: Boolean
        val isInFreeTrial: Boolean

        // 判断是否使用广播接收的状态还是PaymentManager获取的状态
        if (broadcastPaidStatus != null) {
            // 使用从广播接收到的状态
            isPaid = broadcastPaidStatus!!

            Log.d(TAG, "使用广播接收到的付费状态: isPaid=$isPaid")

            // 确保PaymentManager实例存在，以便后续操作
            paymentManager = com.renvoro.timer.utils.PaymentManager.getInstance(applicationContext)

            // 如果广播状态表明是付费用户，则不在试用期内
            isInFreeTrial = if (isPaid) false else {
                // 仅在本地PaymentManager中尝试获取状态
                paymentManager.isInFreeTrial()
            }
        } else {
            // 使用PaymentManager获取状态（常规模式）
            paymentManager = com.renvoro.timer.utils.PaymentManager.getInstance(applicationContext)
            isPaid = paymentManager.isPaid()
            isInFreeTrial = paymentManager.isInFreeTrial()
            Log.d(TAG, "使用PaymentManager获取的付费状态: isPaid=$isPaid")
        }

        // 用户是否受限：非付费用户且不在试用期
        val isLimitedUser = !isPaid && !isInFreeTrial

        return Triple(isPaid, isInFreeTrial, isLimitedUser)
    }

    /**
     * 判断当前是否接近或刚过整点、半点
     */
    private fun isApproachingExactTime(): Boolean {
        val calendar = Calendar.getInstance()
        val minute = calendar.get(Calendar.MINUTE)
        val second = calendar.get(Calendar.SECOND)

        // Minutes 59 and 29 match for the whole minute; minutes 0 and 30 only up to second 30. So
        // 10:29:05 is true and 10:30:31 is false.
        return (minute == 59 || minute == 29 || // 接近整点或半点
                ((minute == 0 || minute == 30) && second <= 30)) // 刚过整点或半点的30秒内
    }

    /**
     * 停止心跳定时器
     */
    private fun stopHeartbeatTimer() {
        // Cancelling and clearing under timerMutex keeps a concurrent start or stop from seeing a
        // cancelled timer that is still assigned.
        synchronized(timerMutex) {
            heartbeatTimer?.cancel()
            heartbeatTimer = null
            Log.d(TAG, "心跳定时器已停止")
        }
    }

    private fun stopProcessAliveTimer() {
        synchronized(timerMutex) {
            processAliveTimer?.cancel()
            processAliveTimer = null
            Log.d(TAG, "进程存活状态日志定时器已停止")
        }
    }

    /**
     * 检查SharedPreferences中保存的值（测试用）
     */
    private fun testSharedPrefsValues() {
        val prefs = getSharedPreferences("com.renvoro.timer_preferences", Context.MODE_PRIVATE)
        // Defaults of -1 show that no target time has been saved yet.
        val hour = prefs.getInt("target_hour", -1)
        val minute = prefs.getInt("target_minute", -1)
        val isTomorrow = prefs.getBoolean("is_tomorrow", false)

        Log.d(TAG, "服务启动时的SharedPreferences值: targetHour=$hour, targetMinute=$minute, isTomorrow=$isTomorrow")
    }

    /**
     * 发送目标时间变化广播
     */
    private fun sendTargetTimeChangeBroadcast(targetHour: Int, targetMinute: Int, isTomorrow: Boolean) {
        // The extra keys match the preference keys that testSharedPrefsValues reads.
        val intent = Intent("com.renvoro.timer.TARGET_TIME_CHANGED").apply {
            putExtra("target_hour", targetHour)
            putExtra("target_minute", targetMinute)
            putExtra("is_tomorrow", isTomorrow)
        }
        sendBroadcast(intent)
        Log.d(TAG, "已发送目标时间变化广播: $targetHour:$targetMinute, 是否明天: $isTomorrow")
    }

    /**
     * 启动通知更新定时器
     */
    private fun startNotificationUpdateTimer() {
        val timer = Timer()
        timer.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                try {
                    // 定期更新通知以确保显示正确的内容
                    val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    notificationManager.notify(NOTIFICATION_ID, createAlarmNotification())
                    Log.d(TAG, "已定期更新通知内容: $nextAlarmTimeText")
                } catch (e: Exception) {
                    Log.e(TAG, "更新通知内容失败", e)
                }
            }
        }, 10000, 30000) // 每30秒更新一次

        notificationUpdateTimer = timer
    }

    /**
     * 保存最后一次报时记录到SharedPreferences
     */
    private fun saveLastAnnouncedRecord() {
        try {
            val sharedPrefs = getSharedPreferences("com.renvoro.timer_preferences", Context.MODE_PRIVATE)
            sharedPrefs.edit()
                .putInt("last_announced_minute", lastAnnouncedMinute)
                .putLong("last_announced_time", lastAnnouncedTime)
                .apply()

            // A lastAnnouncedTime of 0 means nothing has been announced yet and is logged as such.
            Log.d(TAG, "已保存最后一次报时记录: 分钟=$lastAnnouncedMinute, 时间=${if (lastAnnouncedTime > 0) Date(lastAnnouncedTime) else "未报时"}")
        } catch (e: Exception) {
            Log.e(TAG, "保存最后一次报时记录失败", e)
        }
    }
}
