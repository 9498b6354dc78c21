package com.renvoro.timer.service

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import dagger.hilt.android.AndroidEntryPoint
import java.util.Calendar
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@AndroidEntryPoint
class UnifiedAlarmService : Hilt_UnifiedAlarmService() {

    companion object {
        // 单例模式，用于在其他组件中访问服务实例
        @Volatile
        private var INSTANCE: UnifiedAlarmService? = null
        
        // 添加一个标志来检查服务是否真正运行
        @Volatile
        private var isServiceRunning = false
        
        private var isTomorrow = false
        
        // 保护实例赋值的锁
        private val INSTANCE_LOCK = Any()
        
        fun setInstance(instance: UnifiedAlarmService?) {
            synchronized(INSTANCE_LOCK) {
                INSTANCE = instance
            }
        }
        
        fun getInstance(): UnifiedAlarmService? {
            return INSTANCE
        }
        
        // 添加一个静态方法来检查服务是否真正运行
        fun isRunning(): Boolean {
            // Both the flag and a live instance are required, so a stale flag alone does not
            // report the service as running.
            return isServiceRunning && INSTANCE != null
        }
        
        /**
         * 获取上次设置的目标报时时间和是否为明天标记
         * 供外部组件获取上次设置的时间
         */
        fun getLastTargetTime(context: Context): Triple<Int, Int, Boolean> {
            val sharedPrefs = context.getSharedPreferences("com.renvoro.timer_preferences", Context.MODE_PRIVATE)
            // A value of -1 means no target time has been saved.
            val targetHour = sharedPrefs.getInt("target_hour", -1)
            val targetMinute = sharedPrefs.getInt("target_minute", -1)
            val isTomorrow = sharedPrefs.getBoolean("is_tomorrow", false)
            
            Log.d("UnifiedAlarmService", "从SharedPreferences获取目标报时时间: $targetHour:$targetMinute, 是否明天: $isTomorrow")
            
            return Triple(targetHour, targetMinute, isTomorrow)
        }
    }

    private val TAG = "UnifiedAlarmService"

    lateinit var serviceScope: CoroutineScope
    
    // 目标报时时间
    var targetAlarmTime: Long = 0
    
    // 状态存储
    private var lastAnnouncedMinute: Int = -1 // 上次报时的分钟数
    private var lastAnnouncedTime: Long = 0  // 上次报时的时间戳，用于恢复状态
    private var isPreciseTimeCheckRunning = false // 精确时间检查运行标志
    private var serviceStartTime: Long = 0 // 服务启动时间，用于调试
    private val timeCheckHandler: Handler = Handler(Looper.getMainLooper()) // 用于精确时间检查的Handler
    /**
     * 从SharedPreferences恢复最后一次报时记录
     */
    private fun restoreLastAnnouncedRecord() {
        try {
            val sharedPrefs = getSharedPreferences("com.renvoro.timer_preferences", Context.MODE_PRIVATE)
            val savedMinute = sharedPrefs.getInt("last_announced_minute", -1)
            val savedTime = sharedPrefs.getLong("last_announced_time", 0)
            
            // 只恢复最近10分钟之内的记录，避免旧记录影响
            val currentTime = System.currentTimeMillis()
            val timeSinceLastAnnounce = currentTime - savedTime
            
            // A record is restored only if it is under 600,000 ms (10 minutes) old. Otherwise
            // lastAnnouncedMinute stays -1, meaning no announcement has been recorded.
            if (savedTime > 0 && timeSinceLastAnnounce < 600000) { // 10分钟=600000毫秒
                lastAnnouncedMinute = savedMinute
                lastAnnouncedTime = savedTime
                Log.d(TAG, "已恢复最后一次报时记录: 分钟=$lastAnnouncedMinute, 时间=${Date(lastAnnouncedTime)}, 距今${timeSinceLastAnnounce/1000}秒")
            } else {
                lastAnnouncedMinute = -1
                lastAnnouncedTime = 0
                Log.d(TAG, "最后一次报时记录已过期或无效，重置为初始值")
            }
        } catch (e: Exception) {
            Log.e(TAG, "恢复最后一次报时记录失败", e)
            lastAnnouncedMinute = -1
            lastAnnouncedTime = 0
        }
    }
    
    /**
     * 更新服务状态，确保服务保持在运行状态
     */
    private fun updateServiceState() {
        try {
            // The flag and INSTANCE disagree, so the service restarts itself through an intent and
            // skips the notification update for this call.
            if (!isServiceRunning || INSTANCE == null) {
                Log.w(TAG, "检测到服务状态异常，尝试恢复")
                
                // 重新设置实例和运行状态
                val intent = Intent(this, UnifiedAlarmService::class.java)
                intent.action = "RECOVER_INSTANCE"
                startService(intent)
                return
            }
            
            // 更新通知
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Reusing id 1 replaces the existing notification instead of adding a new one.
            notificationManager.notify(1, createAlarmNotification())
            
            // 确保精确时间检查正常运行
            if (!isPreciseTimeCheckRunning) {
                startPreciseTimeCheck()
            }
            
            Log.d(TAG, "服务状态正常，已运行时间: ${(System.currentTimeMillis() - serviceStartTime)/1000}秒")
        } catch (e: Exception) {
            Log.e(TAG, "更新服务状态失败", e)
        }
    }

    /**
     * 精确时间检查和报时触发逻辑
     */
    private fun checkExactTimeAndTrigger() {
        // Each run posts the next one, so clearing this flag ends the polling chain at its next
        // tick.
        if (!isPreciseTimeCheckRunning) {
            return
        }
        
        try {
            val currentTime = System.currentTimeMillis()
            // A negative difference means the target time has already passed, so every branch
            // below that tests timeDiff < 500 also covers overdue targets.
            val timeDiff = targetAlarmTime - currentTime
            
            // 获取当前时间的详细信息
            val calendar = Calendar.getInstance()
            val currentMinute = calendar.get(Calendar.MINUTE)
            val currentSecond = calendar.get(Calendar.SECOND)
            val currentMillisecond = calendar.get(Calendar.MILLISECOND)
            
            // 计算下次检查间隔
            val nextCheckInterval = when {
                // 1. 当前时间已接近目标报时时间（差值小于500毫秒），且当前分钟不是0或30，应该等待到0或30
                timeDiff < 500 && currentMinute != 0 && currentMinute != 30 -> {
                    // 计算下一个0或30分时刻
                    val nextTargetMinute = if (currentMinute >= 30) 0 else 30
                    val nextTargetSecond = 0
                    val nextTargetMillisecond = 0
                    
                    // 计算还需要等待的毫秒数
                    val minuteDiff = (nextTargetMinute - currentMinute).coerceAtLeast(0)
                    // Seconds and milliseconds are clamped at zero rather than borrowed. For
                    // example, 12:40.300 gives 18 * 60000 + 0 + 0 = 1,080,000 ms.
                    val secondDiff = (nextTargetSecond - currentSecond).coerceAtLeast(0)
                    val millisecondDiff = (nextTargetMillisecond - currentMillisecond).coerceAtLeast(0)
                    val totalTimeToWait = (minuteDiff * 60 * 1000) + (secondDiff * 1000) + millisecondDiff
                    
                    // 限制检查间隔，确保在接近目标时间的最后5秒内才使用100ms的短间隔
                    if (totalTimeToWait < 5000) {
                        Log.d(TAG, "精确时间检查：当前时间已接近目标报时时间(差值${timeDiff}毫秒)，即将触发报时，等待到整点或半点，剩余时间${totalTimeToWait}毫秒")
                        100 // 在最后5秒内使用100ms的短间隔
                    } else {
                        Log.d(TAG, "精确时间检查：距离下次报时还有${totalTimeToWait}毫秒，继续等待")
                        1000 // 1秒检查间隔
                    }
                }
                
                // 2. 当前时间已精确达到目标报时时间（0分或30分），允许报时
                timeDiff < 500 && (currentMinute == 0 || currentMinute == 30) -> {
                    Log.d(TAG, "精确时间检查：当前时间已达到目标报时时间(差值${timeDiff}毫秒)，立即触发报时")
                    
                    // 立即触发报时
                    serviceScope.launch {
                        if (checkAlarmCondition()) {
                            handleAlarmRequest(targetAlarmTime, "精确时间检查")
                        }
                    }
                    // The wait is counted from this tick, not from when the launched alarm
                    // finishes.
                    30000 // 触发后30秒再次检查
                }
                
                // 3. 如果距离目标报时时间在5分钟内，使用较小的检查间隔
                timeDiff < 300000 -> {
                    Log.d(TAG, "精确时间检查：距离下次报时还有${timeDiff/1000}秒，使用5秒检查间隔")
                    5000 // 5秒检查间隔
                }
                
                // 4. 其他情况，计算到目标时间前5分钟的间隔，再加1秒缓冲
                else -> {
                    Log.d(TAG, "精确时间检查：距离下次报时还有${timeDiff/60000}分钟，距离较远暂停检查")
                    (timeDiff - 300000 + 1000).coerceAtLeast(60000).toInt() // 减去5分钟再给1秒缓冲，最小间隔1分钟
                }
            }
            
            // 安排下次检查
            timeCheckHandler.postDelayed({ checkExactTimeAndTrigger() }, nextCheckInterval.toLong())
        } catch (e: Exception) {
            Log.e(TAG, "精确时间检查出错", e)
            
            // 出错时也要继续检查，但使用较长间隔
            timeCheckHandler.postDelayed({ checkExactTimeAndTrigger() }, 5000)
        }
    }
}
