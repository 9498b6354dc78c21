package com.renvoro.timer.service

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.renvoro.timer.utils.PaymentManager
import dagger.hilt.android.AndroidEntryPoint
import java.util.Calendar
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

@AndroidEntryPoint
class UnifiedAlarmService : Service() {
    private val TAG = "UnifiedAlarmService"
    private val alarmRequestQueue: ConcurrentLinkedQueue<Long> = ConcurrentLinkedQueue()
    private val queueMutex = Any()
    private val _isInitialized = MutableStateFlow(false)
    private val isInitialized: StateFlow<Boolean> = _isInitialized
    private var mediaPlayer: MediaPlayer? = null
    private var useVoiceFile = true // 是否使用语音文件
    private var ttsVolume = 1.0f // 0.0 至 1.0
    private var nextAlarmTimeText = "下次自动报时时间点~尚未设置"
    private var hasFocus: Boolean = false
    private lateinit var paymentManager: PaymentManager
    private var serviceScope = CoroutineScope(Dispatchers.Default + Job())
    private var applicationScope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    private val timerMutex = Any()
    private val handler = Handler(Looper.getMainLooper())
    private val onAudioFocusChangeListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
        when (focusChange) {
            AudioManager.AUDIOFOCUS_GAIN -> {
                Log.d(TAG, "获得音频焦点")
                hasFocus = true
                mediaPlayer?.setVolume(ttsVolume, ttsVolume)
                mediaPlayer?.start()
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                Log.d(TAG, "临时失去音频焦点，降低音量")
                hasFocus = false
                mediaPlayer?.setVolume(0.2f, 0.2f)
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                Log.d(TAG, "临时失去音频焦点")
                hasFocus = false
                mediaPlayer?.pause()
            }
            AudioManager.AUDIOFOCUS_LOSS -> {
                Log.d(TAG, "永久失去音频焦点")
                hasFocus = false
                stopAllPlayback()
            }
        }
    }
    // 精确时间检查相关变量
    private val timeCheckHandler = Handler(Looper.getMainLooper())
    private var targetAlarmTime: Long = 0
    private var isPreciseTimeCheckRunning = false
    private var isProcessingAlarm = AtomicBoolean(false) // 原子变量，防止并发访问
    private var isSpeaking = false // 跟踪语音是否正在播放中
    private val speakMutex = Any() // 互斥锁
    private val MIN_ANNOUNCE_INTERVAL = 5000L // 最小报时间隔（毫秒）
    private val scheduleMutex = Any()
    private var isExactAlarmMechanismWorking = true // 精确闹钟机制是否正常工作
    private var serviceStartTime = System.currentTimeMillis()
    private var broadcastPaidStatus: Boolean? = null // 保存广播中的付费状态
    private var lastLogTimes: MutableMap<String, Long> = mutableMapOf()
    // 精确时间检查Runnable
    private val timeCheckRunnable = object : Runnable {
        // 上一次记录日志时的剩余分钟数，用于减少日志
        private var lastLoggedMinutes: Int = -1
        private var lastLogTime: Long = 0
        // 跟踪精确闹钟机制失败次数
        private var exactAlarmFailureCount: Int = 0
        private val MAX_FAILURE_COUNT = 3 // 最大失败尝试次数
        // 标记是否已安排预判报时
        private var hasScheduledPreemptiveAlarm: Boolean = false
        // 标记是否已经由精确检查触发报时
        private var hasTriggeredExactAlarm: Boolean = false
        
        override fun run() {
            try {
                val currentTime = System.currentTimeMillis()
                
                // 获取当前分钟和秒数
                val calendarNow = Calendar.getInstance()
                val currentMinute = calendarNow.get(Calendar.MINUTE)
                val currentSecond = calendarNow.get(Calendar.SECOND)
                
                // 检测是否接近整点（:59:30-:59:59）或半点（:29:30-:29:59）
                val isNearExactTime = (currentMinute == 59 && currentSecond >= 30) || 
                                     (currentMinute == 29 && currentSecond >= 30)
                
                // 检查目标时间是否已经过期
                val timeDifference = targetAlarmTime - currentTime
                
                if (timeDifference < 0) {
                    // 当前时间在整点或半点附近时不重新计算，这是跨小时的正常情况
                    val isNearExactHour = currentMinute >= 57 || currentMinute <= 3 || (currentMinute >= 27 && currentMinute <= 33)
                    
                    if (!isNearExactHour) {
                        Log.d(TAG, "目标报时时间已过且当前不在整点或半点附近，立即重新计算下次报时时间")
                        serviceScope.launch {
                            rescheduleNextAlarm()
                        }
                    }
                } else {
                    // 根据剩余时间智能调整检查频率
                    val delay = when {
                        timeDifference < 60000 -> 500L // 剩余不到1分钟，每500毫秒检查一次，大幅提高精度
                        timeDifference < 300000 -> 5000L // 剩余不到5分钟，每5秒检查一次
                        timeDifference < 1800000 -> 30000L // 剩余不到30分钟，每30秒检查一次
                        else -> 60000L // 剩余超过30分钟，每分钟检查一次
                    }
                    
                    // 只在状态变化时打印日志，减少噪音
                    // 使用步进每分钟的方式来记录日志，避免频繁打印
                    if (currentTime - lastLogTime > 60000) { // 每分钟最多记录一次
                        lastLogTime = currentTime
                        val minutesRemaining = (timeDifference / 60000).toInt()
                        val secondsRemaining = ((timeDifference % 60000) / 1000).toInt()
                        
                        if (minutesRemaining != lastLoggedMinutes) {
                            lastLoggedMinutes = minutesRemaining
                            
                            val totalSeconds = timeDifference / 1000
                            
                            Log.d(TAG, "距离下次报时还有：${formatTimeWithUnits(totalSeconds)}，下次检查间隔：${delay / 1000}秒")
                        }
                    }
                    
                    // 如果时间差小于指定阈值，立即报时
                    if (timeDifference <= 500) {
                        Log.d(TAG, "精确时间检查：当前时间已接近目标报时时间(差值" + timeDifference + "毫秒)，立即触发报时")
                        hasTriggeredExactAlarm = true
                        handleAlarmRequest(targetAlarmTime, "精确时间检查")
                    } else {
                        timeCheckHandler.postDelayed(this, delay)
                    }
                }
                
                // 接近整点或半点时安排预判报时
                if (isNearExactTime && !hasScheduledPreemptiveAlarm && !hasTriggeredExactAlarm) {
                    Log.d(TAG, "接近整点/半点时间（${currentMinute}分${currentSecond}秒），准备预判报时...")
                    
                    // 计算下一个精确时间点（整点或半点）
                    val nextExactTimeCalendar = Calendar.getInstance()
                    if (currentMinute == 59) {
                        // 即将到达整点
                        nextExactTimeCalendar.add(Calendar.HOUR_OF_DAY, 1)
                        nextExactTimeCalendar.set(Calendar.MINUTE, 0)
                    } else {
                        // 即将到达半点
                        nextExactTimeCalendar.set(Calendar.MINUTE, 30)
                    }
                    nextExactTimeCalendar.set(Calendar.SECOND, 0)
                    nextExactTimeCalendar.set(Calendar.MILLISECOND, 0)
                    
                    // 计算剩余等待时间
                    val waitTime = nextExactTimeCalendar.timeInMillis - currentTime
                    if (waitTime in 1..30000) { // 只在剩余30秒以内时预判
                        Log.d(TAG, "距离下个整点/半点还有${waitTime/1000}秒，安排预判报时")
                        
                        // 标记已安排预判报时，防止多次安排
                        hasScheduledPreemptiveAlarm = true
                        
                        // 安排预判报时任务
                        timeCheckHandler.postDelayed({
                            // 再次检查是否已经被精确检查触发或正在处理中
                            hasScheduledPreemptiveAlarm = false
                            if (!hasTriggeredExactAlarm && !isProcessingAlarm.get() && !isSpeaking) {
                                Log.d(TAG, "预判机制：精确时间点到达，执行报时")
                                handleAlarmRequest(nextExactTimeCalendar.timeInMillis, "预判机制")
                            } else {
                                Log.d(TAG, "预判机制：检测到精确时间检查已触发报时或报时正在处理中，跳过预判报时")
                            }
                        }, waitTime)
                    }
                }
                
                // 每小时的0分或半点(30分)重置触发标志
                if (currentMinute == 0 || currentMinute == 30) {
                    if (currentSecond > 30) {
                        hasTriggeredExactAlarm = false
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "精确时间检查出错", e)
                timeCheckHandler.postDelayed(this, 5000) // 出错后5秒重试
            }
        }
    }
    
    // 处理请求队列的标志
    private var isProcessingQueue = AtomicBoolean(false)
    // 用于高优先级任务的标志
    private val highPriorityCalculationRequested = AtomicBoolean(false)
    // 计算任务的ID计数器
    private val calculationTaskIdCounter = AtomicInteger(0)
    private val timeChangedReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when(intent?.action) {
                Intent.ACTION_DATE_CHANGED,
                Intent.ACTION_TIME_CHANGED,
                Intent.ACTION_TIMEZONE_CHANGED,
                Intent.ACTION_BOOT_COMPLETED,
                Intent.ACTION_LOCKED_BOOT_COMPLETED,
                Intent.ACTION_MY_PACKAGE_REPLACED -> {
                    Log.d(TAG, "系统事件: ${intent?.action}，重新计算报时时间")
                    
                    // 检查是否是日期变更事件，并且是否是凌晨12点
                    if (intent?.action == Intent.ACTION_DATE_CHANGED) {
                        val calendar = Calendar.getInstance()
                        val hour = calendar.get(Calendar.HOUR_OF_DAY)
                        val minute = calendar.get(Calendar.MINUTE)
                        val second = calendar.get(Calendar.SECOND)
                        
                        // 如果是凌晨12点且离0秒不到30秒，直接触发报时
                        if (hour == 0 && minute == 0 && second < 30) {
                            Log.d(TAG, "检测到午夜12点日期变更事件，直接触发报时")
                            // 使用serviceScope来触发报时，确保在协程中执行
                            serviceScope.launch {
                                forceAlarmAtMidnightIfNeeded(applicationContext)
                            }
                        }
                    }
                    
                    serviceScope.launch {
                        rescheduleNextAlarm()
                    }
                }
                Intent.ACTION_SCREEN_ON, Intent.ACTION_USER_PRESENT -> {
                    Log.d(TAG, "检测到屏幕点亮或用户解锁，确保服务正常运行")
                    // 确保精确定时检查已启动
                    if (!isPreciseTimeCheckRunning) {
                        // 恢复精确时间检查
                        startPreciseTimeCheck()
                    }
                }
            }
        }
    }
    // 用户状态广播接收器 - 用于触发状态同步
    private val userStatusReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "com.renvoro.timer.ACTION_PAYMENT_STATUS_CHANGED" -> {
                    val isPaid = intent.getBooleanExtra("isPaid", false)
                    Log.d(TAG, "收到支付状态变更广播: isPaid=$isPaid")
                    
                    // 保存广播中的付费状态，确保即使PaymentManager状态不一致也使用正确状态
                    broadcastPaidStatus = isPaid
                    
                    // 记录状态更新信息，用于调试
                    Log.d(TAG, "已保存广播通知的付费状态: isPaid=$isPaid")
                    
                    // 立即更新用户状态
                    val isInFreeTrial = if (isPaid) false else {
                        paymentManager = PaymentManager.getInstance(applicationContext)
                        paymentManager.isInFreeTrial()
                    }
                    val isLimitedUser = !isPaid && !isInFreeTrial
                    
                    Log.d(TAG, "广播通知后的用户状态: isPaid=$isPaid, isInFreeTrial=$isInFreeTrial, isLimitedUser=$isLimitedUser")
                    
                    serviceScope.launch {
                        // 调用rescheduleNextAlarm更新状态
                        rescheduleNextAlarm()
                    }
                }
                "com.renvoro.timer.ACTION_SYNC_USER_STATUS" -> {
                    Log.d(TAG, "收到同步用户状态广播，强制刷新用户状态")
                    
                    // 获取当前用户状态，注意在广播场景下可能不一致
                    val isPaid = if (broadcastPaidStatus != null) {
                        Log.d(TAG, "使用之前保存的广播状态: isPaid=$broadcastPaidStatus")
                        broadcastPaidStatus!!
                    } else {
                        paymentManager = PaymentManager.getInstance(applicationContext)
                        paymentManager.isPaid().also {
                            Log.d(TAG, "无广播状态缓存，使用PaymentManager状态: isPaid=$it")
                        }
                    }
                    
                    val isInFreeTrial = if (isPaid) false else {
                        paymentManager = PaymentManager.getInstance(applicationContext)
                        paymentManager.isInFreeTrial()
                    }
                    val isLimitedUser = !isPaid && !isInFreeTrial
                    
                    Log.d(TAG, "同步后的用户状态: isPaid=$isPaid, isInFreeTrial=$isInFreeTrial, isLimitedUser=$isLimitedUser")
                    
                    serviceScope.launch {
                        // 强制刷新所有用户状态相关数据
                        rescheduleNextAlarm()
                    }
                }
            }
        }
    }
}
