package com.renvoro.timer.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import com.renvoro.timer.data.local.AlarmPreferences
import com.renvoro.timer.data.model.AlarmSettings
import com.renvoro.timer.util.VoiceResourceManager
import com.renvoro.timer.utils.PaymentManager
import dagger.hilt.android.AndroidEntryPoint
import java.util.Timer
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

// Alarm service: scheduling, announcements, audio focus, text-to-speech and its timers.
@AndroidEntryPoint
class UnifiedAlarmService : Hilt_UnifiedAlarmService() {
    
    @Inject
    lateinit var alarmPreferences: AlarmPreferences
    
    @Inject
    lateinit var voiceResourceManager: VoiceResourceManager
    
    // Service state
    var isAlarmScheduled: Boolean = false
    var currentSettings: AlarmSettings? = null
    var singleTimer: Timer? = null
        set(value) {
            // Assigning a timer, or null, cancels the one it replaces while holding timerMutex.
            // The "= null" initializer writes the backing field directly, so this setter never
            // runs before timerMutex is created.
            synchronized(timerMutex) {
                // 先取消旧timer
                field?.let { safeCancelTimer(it) }
                field = value
            }
        }

    var targetAlarmTime: Long = 0L
    /**
     * -1 until a minute has been recorded.
     */
    private var lastAnnouncedMinute: Int = -1
    
    // 系统状态
    private var isSpeaking: Boolean = false
    private var originalVolume: Int = 0
    private var mediaPlayer: MediaPlayer? = null
    
    /**
     * 55 000 ms is five seconds short of a minute.
     */
    private val MIN_ANNOUNCE_INTERVAL: Long = 55000
    private var lastAnnouncedTime: Long = 0
    
    // 协程相关
    private lateinit var serviceScope: CoroutineScope
    private var applicationScope: CoroutineScope? = null // 明确为可空类型
    private var settingsCollectorJob: kotlinx.coroutines.Job? = null
    private val timerMutex = Any() // 用于同步timer访问

    // 服务是否已初始化
    private val _isInitialized = kotlinx.coroutines.flow.MutableStateFlow(false)
    /**
     * A read-only view of _isInitialized, so only this class can change it.
     */
    private val isInitialized: StateFlow<Boolean> = _isInitialized

    // 音频焦点
    private var hasFocus = false
    
    // 打点文件
    private var useVoiceFile = false
    
    private var ttsVolume: Float = 1.0f
    
    private var originalMediaVolume: Int = 0
    private var broadcastPaidStatus: Boolean? = null
    
    /**
     * Work posted here runs on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Only a full AUDIOFOCUS_GAIN counts as holding focus. Every other change, including transient
     * gains and any loss, sets it to false.
     */
    private val onAudioFocusChangeListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
        hasFocus = focusChange == AudioManager.AUDIOFOCUS_GAIN
    }
    
    private var serviceStartTime: Long = 0L
    
    private val TAG = "UnifiedAlarmService"
    
    val scheduleMutex = Any()
    
    /**
     * State kept here is shared by every service instance in the process.
     */
    companion object : TimerConstants {
        // 服务常量
        const val ACTION_ALARM_TRIGGERED = "ALARM_TRIGGERED"
        const val ACTION_UPDATE_SETTINGS = "ACTION_UPDATE_SETTINGS"
        const val ACTION_SPEAK_TIME = "SPEAK_TIME"
        const val ACTION_TARGET_TIME_CHANGED = "com.renvoro.timer.TARGET_TIME_CHANGED"
        const val ACTION_RECALCULATE_SCHEDULE = "ACTION_RECALCULATE_SCHEDULE"
        const val ACTION_RECOVER_INSTANCE = "RECOVER_INSTANCE"
        const val ALARM_NOTIFICATION_ID = 1
        private const val PREFS_NAME = "com.renvoro.timer_preferences"
        private const val KEY_NEXT_ALARM_TIME = "next_alarm_time"
        private const val KEY_LAST_ANNOUNCED_TIME = "last_announced_time"
        private const val KEY_TARGET_ALARM_TIME = "target_alarm_time"
        private const val KEY_IS_TOMORROW = "is_tomorrow"
        private const val KEY_TARGET_HOUR = "target_hour"
        private const val KEY_TARGET_MINUTE = "target_minute"
        private const val KEY_LAST_ANNOUNCED_MINUTE = "last_announced_minute"
        private const val KEY_LAST_CALCULATION_TIME = "last_calculation_time"
        private const val KEY_CALCULATION_REASON = "calculation_reason"
        const val ALARM_CHANNEL_ID = "time_alarm_channel"
        // Same value as the instance TAG, so log lines from either scope share one tag.
        private const val TAG = "UnifiedAlarmService"
        // 缓存变量
        private var isTomorrow = false
        private var lastTargetHour = -1
        private var lastTargetMinute = -1
        const val ALARM_REQUEST_CODE = 100 // 为警报请求定义一个唯一的请求码
        // Same string as KEY_IS_TOMORROW. EXTRA_TARGET_HOUR and EXTRA_TARGET_MINUTE likewise match
        // their KEY_ counterparts.
        const val EXTRA_IS_TOMORROW = "is_tomorrow" // 用于传递目标时间是否为明天的Intent额外数据键
        const val EXTRA_TARGET_HOUR = "target_hour"
        const val EXTRA_TARGET_MINUTE = "target_minute"

        // The interval constants are in milliseconds: 60 000 is one minute, 300 000 is five
        // minutes, 30 000 is thirty seconds.
        private const val LOG_RATE_LIMIT = 60000L // 每分钟最多一条日志
        private const val SERVICE_CHECK_INTERVAL = 300000L // 服务检查间隔
        private const val PROCESS_CHECK_INTERVAL = 30000L // 进程检查间隔
        private const val RESTART_SERVICE_INTERVAL = 60000L // 服务重启间隔
        // One second.
        private const val RESTART_AFTER_KILL_DELAY = 1000L
        
        private val PROCESS_ALIVE_LOCK = Any()
        private val INSTANCE_LOCK = Any()
        
        // 进程相关
        private const val ALARM_SERVICE_PROCESS = ":alarm_service"
        
        // 服务运行状态
        @Volatile
        private var isServiceRunning = false
        
        // 静态实例持有者
        @Volatile
        private var INSTANCE: UnifiedAlarmService? = null
    }

    private var isExactAlarmMechanismWorking = false
    /**
     * Thread-safe without locking. poll() returns null once the queue is empty.
     */
    private val alarmRequestQueue = ConcurrentLinkedQueue<Long>()
    private val queueMutex = Any()
    private var isProcessingQueue = AtomicBoolean(false)
    
    private val highPriorityCalculationRequested = AtomicBoolean(false)

    /**
     * incrementAndGet hands out a distinct id to each caller, even across threads.
     */
    private val calculationTaskIdCounter = AtomicInteger(0)
    private var currentCalculationTaskId = 0

    /**
     * Bound to the main looper, like handler, so time checks run on the main thread.
     */
    private val timeCheckHandler = Handler(Looper.getMainLooper())
    private var isPreciseTimeCheckRunning = false

    private val speakMutex = Any()
    private var lastLogTimes = mutableMapOf<String, Long>()

    private var paymentManager: PaymentManager? = null
    private val timeCheckRunnable = object : Runnable {
        override fun run() {
        }
    }
    private val timeChangedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
        }
    }
    private val userStatusReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
        }
    }
    
    private var nextAlarmTimeText: String? = null
    private var isAutoAnnouncement: Boolean = false
    private var audioManager: AudioManager? = null
    private var audioFocusRequest: AudioFocusRequest? = null
    private var textToSpeech: TextToSpeech? = null
    
    // 定时器
    private var heartbeatTimer: Timer? = null
    private var processAliveTimer: Timer? = null
    private var processMonitorTimer: Timer? = null
    private var notificationUpdateTimer: Timer? = null

    private var isProcessingAlarm = AtomicBoolean(false)

    // 系统状态
    private var isBatterySavingMode: Boolean = false
    private var batteryReceiver: BroadcastReceiver? = null
}
