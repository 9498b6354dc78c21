package com.renvoro.timer.service

import android.app.ActivityManager
import android.app.NotificationManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.LifecycleService
import com.renvoro.timer.data.model.AlarmType
import dagger.hilt.android.AndroidEntryPoint
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

@AndroidEntryPoint
class UnifiedAlarmService : LifecycleService() {

    
    /**
     * INSTANCE and isServiceRunning are volatile so writes made on one thread are seen by the
     * coroutine and timer threads.
     */
    companion object {
        // 当前服务实例
        @Volatile
        private var INSTANCE: UnifiedAlarmService? = null
        
        // 服务状态标志，是否正在运行
        @Volatile
        private var isServiceRunning = false
        
        const val NOTIFICATION_ID = 1
    }
    
    private var heartbeatTimer: Timer? = null
    var isAlarmScheduled = false
    private var isPreciseTimeCheckRunning = false
    
    // 目标报时时间
    var targetAlarmTime = 0L
    
    // 使用服务内部的协程作用域
    lateinit var serviceScope: CoroutineScope
    
    // 应用级协程作用域
    private lateinit var applicationScope: CoroutineScope
    
    // 心跳定时器的锁对象
    private val timerMutex = Any()
    
    // 保存下一次报时时间的文本，用于通知栏显示
    var nextAlarmTimeText: String = ""
    
    // 精确时间检查使用的Handler
    private val timeCheckHandler = Handler(Looper.getMainLooper())
    
    // 日志标签
    val TAG = this::class.java.simpleName
    
    // 标记是否已设置精确闹钟机制
    private var isExactAlarmMechanismWorking = false
    
    // 提高进程与线程优先级
    private fun increaseProcessPriority() {
        try {
            // 第一种方式：提高线程优先级
            Thread.currentThread().priority = Thread.MAX_PRIORITY
            
            // 第二种方式：使用系统API提升进程优先级（谨慎使用）
            try {
                val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                
                val myPid = android.os.Process.myPid()
                // getMethod throws when the method does not exist, and the inner catch treats that
                // as an expected outcome.
                val setProcessImportanceMethod = ActivityManager::class.java.getMethod(
                    "setProcessImportance", 
                    Int::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType
                )
                
                // 尝试提高进程重要性
                setProcessImportanceMethod.invoke(activityManager, myPid, 
                    ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
                
                Log.d(TAG, "成功设置进程优先级")
            } catch (e: Exception) {
                // 这是一个可预期的失败，避免记录为错误
                Log.d(TAG, "设置进程优先级失败（预期行为，非错误）: ${e.message}")
            }
            
            // 设置线程优先级为前台级别(不一定成功，但值得尝试)
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_FOREGROUND)
            
            Log.d(TAG, "已尝试提高进程和线程优先级")
        } catch (e: Exception) {
            // This outer catch only sees failures from the thread priority calls, since the
            // reflective call has its own catch.
            Log.e(TAG, "提高进程优先级时出错", e)
        }
    }
    
    private fun startServiceStateCheck() {
        // Launched in applicationScope rather than serviceScope, so the isServiceRunning flag, not
        // the service's scope, ends this check.
        applicationScope.launch {
            try {
                val settings = alarmPreferences.getAlarmSettings().first()
                if (!settings.isEnabled) {
                    Log.d(TAG, "报时未启用，停止服务状态检查")
                    return@launch
                }
                // Settings are read once before this loop, so changes made later are not seen
                // here; if报时 is disabled at that moment the loop never runs. The loop stops only
                // when isServiceRunning turns false.
                while (isServiceRunning) {
                    // 仅当“定时器被取消”或“目标时间缺失/过期”时，才执行一次重新调度
                    if (!isAlarmScheduled || targetAlarmTime <= System.currentTimeMillis()) {
                        Log.d(TAG, "检测到定时器状态异常，重新计算报时时间")
                        isAlarmScheduled = false
                        calculateAndUpdateNextAlarmTime(settings)
                        scheduleNextAlarm(settings)
                    }
                    // 周期性检查，降低非必要唤醒
                    delay(5 * 60 * 1000L)
                }
            } catch (e: Exception) {
                Log.e(TAG, "服务状态检查失败", e)
            }
        }
    }
    
    private fun syncTargetAlarmTimeOnStartup() {
        serviceScope.launch {
            try {
                val settings = alarmPreferences.getAlarmSettings().first()
                
                // 检查用户是否受限
                val (_, _, restricted) = getUserStatus()
                // Restricted users are always rescheduled, skipping the validity checks below.
                if (restricted) {
                    Log.d(TAG, "服务启动时检测到限制用户，强制重新计算下一个报时时间点")
                    isAlarmScheduled = false
                    scheduleNextAlarm(settings)
                    return@launch
                }
                
                val currentTime = System.currentTimeMillis()
                
                // 检查targetAlarmTime是否有效
                if (targetAlarmTime <= 0 || targetAlarmTime < currentTime) {
                    Log.d(TAG, "服务启动时发现targetAlarmTime无效，重新计算目标报时时间")
                    isAlarmScheduled = false
                    scheduleNextAlarm(settings)
                } else {
                    // 检查targetAlarmTime是否符合当前报时类型
                    val calendar = Calendar.getInstance().apply { timeInMillis = targetAlarmTime }
                    // Calendar.getInstance uses the default time zone, so the minute is read in
                    // local time.
                    val posM = calendar.get(Calendar.MINUTE)
                    
                    // A target at 14:30 is valid for HALF_HOUR but not for HOURLY. Any other alarm
                    // type is always treated as wrong and forces a recalculation.
                    val isCorrectTime = when (settings.alarmType) {
                        AlarmType.HOURLY -> posM == 0
                        AlarmType.HALF_HOUR -> posM == 0 || posM == 30
                        else -> false
                    }
                    
                    if (!isCorrectTime) {
                        Log.d(TAG, "服务启动时发现targetAlarmTime不符合当前报时类型，重新计算")
                        isAlarmScheduled = false
                        scheduleNextAlarm(settings)
                    } else {
                        // 更新通知栏文本，确保它正确显示
                        nextAlarmTimeText = getNextAlarmTimeText(targetAlarmTime)
                        Log.d(TAG, "服务启动时更新通知栏文本：$nextAlarmTimeText")
                        
                        // 立即更新通知
                        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                        // Reusing NOTIFICATION_ID replaces the existing notification instead of
                        // posting a second one.
                        notificationManager.notify(NOTIFICATION_ID, createAlarmNotification())
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "同步目标报时时间失败", e)
            }
        }
    }
    
    /**
     * 格式化时间，包含时分秒单位
     * @param totalSeconds 需要格式化的总秒数
     * @return 格式化后的时间字符串，如 "1小时5分30秒"
     */
    private fun formatTimeWithUnits(totalSeconds: Long): String {
        // 3930 seconds gives "1小时5分30秒". Lower units are printed once a higher one is, so 3605
        // gives "1小时0分5秒", and 0 gives "0秒".
        val days = totalSeconds / 86400
        val hours = (totalSeconds % 86400) / 3600
        val minutes = (totalSeconds % 3600) / 60
        val seconds = totalSeconds % 60
        
        val result = StringBuilder()
        if (days > 0) {
            result.append("${days}天")
        }
        if (hours > 0 || days > 0) {
            result.append("${hours}小时")
        }
        if (minutes > 0 || hours > 0 || days > 0) {
            result.append("${minutes}分")
        }
        result.append("${seconds}秒")
        
        return result.toString()
    }
    
    /**
     * 启动精确时间检查机制
     */
    fun startPreciseTimeCheck() {
        // The guard keeps a second call from starting a parallel chain of checks.
        if (!isPreciseTimeCheckRunning) {
            // 记录当前时间和目标报时时间，用于日志记录
            val now = System.currentTimeMillis()
            val timeFormat = SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault())
            Log.i(TAG, "启动精确时间检查机制，当前时间=${timeFormat.format(Date(now))}，目标报时时间=${timeFormat.format(Date(targetAlarmTime))}")
            
            // 标记精确时间检查已启动
            isPreciseTimeCheckRunning = true
            // The running flag must be set before the first check, because the runnable only
            // continues the chain while it is true.
            isExactAlarmMechanismWorking = true
            
            // 开始动态精确调度
            checkExactTimeAndTrigger()
        }
    }
    
    /**
     * 停止精确时间检查机制
     */
    fun stopPreciseTimeCheck() {
        // Clearing the flag also makes any callback already queued do nothing when it runs.
        if (isPreciseTimeCheckRunning) {
            // 记录当前时间，用于日志记录
            val now = System.currentTimeMillis()
            val timeFormat = SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault())
            Log.i(TAG, "停止精确时间检查机制，当前时间=${timeFormat.format(Date(now))}")
            
            // 停止精确时间检查
            isPreciseTimeCheckRunning = false
            
            // 移除所有定时回调
            timeCheckHandler.removeCallbacks(timeCheckRunnable)
        }
    }
    
    /**
     * 精确时间检查的核心逻辑
     * 动态调度下一次检查，避免固定间隔导致的误差
     */
    private val timeCheckRunnable = object : Runnable {
        override fun run() {
            // This check lets a callback that fires after stopPreciseTimeCheck end the chain.
            if (isPreciseTimeCheckRunning) {
                checkExactTimeAndTrigger()
            }
        }
    }
    
    /**
     * 初始化报时提醒
     */
    private fun initializeAlarm() {
        // 注册时间变更广播接收器
        registerTimeChangedReceiver()
        startSettingsCollector()
        syncTargetAlarmTimeOnStartup()
        startServiceStateCheck()
    }
    
    /**
     * 低电量省电逻辑已移除
     */
    private fun registerBatteryReceiver() {
        logImportant(TAG, "低电量省电逻辑已移除")
    }
    
    /**
     * 启动心跳定时器：10秒后首次执行，之后每30秒执行一次
     */
    private fun startHeartbeatTimer() {
        synchronized(timerMutex) {
            // Cancelling under the lock means repeated starts leave only one timer. Timer.schedule
            // with a period is fixed-delay, so late runs push later ones back.
            heartbeatTimer?.cancel()
            heartbeatTimer = Timer()
            heartbeatTimer?.schedule(object : TimerTask() {
                override fun run() {
                    // This runs on the Timer's own thread, not the main thread.
                    doHeartbeat()
                }
            }, 10_000L, 30_000L)
            Log.d(TAG, "已启动心跳定时器，30秒一次")
        }
    }
}
