package com.renvoro.timer.service

import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import com.renvoro.timer.R
import com.renvoro.timer.ui.main.MainActivity
import dagger.hilt.android.AndroidEntryPoint
import java.util.Calendar
import java.util.Date
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * 整点报时统一服务
 */
@AndroidEntryPoint
class UnifiedAlarmService : Service() {


    companion object {
        // 单例实例 - volatile 确保内存可见性
        @Volatile
        private var INSTANCE: UnifiedAlarmService? = null
    }

    private val TAG = "UnifiedAlarmService"

    // Alarm preferences
    @Inject lateinit var alarmPreferences: AlarmPreferences
    
    // 协程作用域
    private lateinit var serviceScope: CoroutineScope
    
    // 状态管理
    private var isSpeaking = false     // 是否正在播放语音
    private var isAlarmScheduled = false  // 是否已设置下一个闹钟
    private var ttsVolume = 0.8f // TTS 音量
    private val handler = Handler(Looper.getMainLooper()) // 主线程 Handler
    private var isProcessingAlarm = AtomicBoolean(false) // 防止重复触发标志
    private var nextAlarmTimeText: String? = null  // 保存下一次报时时间文本
    
    // 提示音播放器
    private var mediaPlayer: MediaPlayer? = null
    
    private val alarmRequestQueue = ConcurrentLinkedQueue<Long>() // 报时请求队列
    private var isProcessingQueue = AtomicBoolean(false) // 队列处理状态标志

    /**
     * 设置精确的闹钟触发
     */
    private fun setupAlarmManager() {
        serviceScope.launch {
            try {
                // Settings are read once per call, so later changes apply only when this runs
                // again.
                val settings = alarmPreferences.alarmSettings.first()
                // When disabled, this returns without scheduling, and alarms set earlier are not
                // cancelled here.
                if (!settings.isEnabled) {
                    Log.d(TAG, "报时服务已禁用，不设置AlarmManager")
                    return@launch
                }
                
                isAlarmScheduled = false
                
                // 计算并保存下一个报时时间（用于UI显示和通知）
                calculateAndUpdateNextAlarmTime(settings)
                
                // 重置闹钟，确保设置最新的时间
                scheduleNextAlarm(settings)
                
                // 同时启动精确的时间检查
                startPreciseTimeCheck()
                
                Log.d(TAG, "已设置AlarmManager")
            } catch (e: Exception) {
                Log.e(TAG, "设置AlarmManager时发生错误", e)
            }
        }
    }

    /**
     * 播放提示音
     */
    private fun playSound() {
        try {
            // The previous player is released before it is replaced, which stops any sound still
            // playing and frees its resources.
            mediaPlayer?.release()  // 先释放之前的实例
            // create returns null when the sound cannot be prepared, and the safe calls then skip
            // volume and start.
            mediaPlayer = MediaPlayer.create(this, R.raw.notify_sound)
            mediaPlayer?.setVolume(ttsVolume, ttsVolume)
            mediaPlayer?.start()
        } catch (e: Exception) {
            Log.e(TAG, "播放提示音失败", e)
        }
    }

    /**
     * 构建时间文本
     */
    private fun buildTimeText(): String {
        val calendar = Calendar.getInstance()
        val hour = calendar.get(Calendar.HOUR_OF_DAY)
        val minute = calendar.get(Calendar.MINUTE)

        // 根据分钟数确定时间表达
        return when {
            // The time uses the 0–23 hour and no zero padding, e.g. 14:05 gives "现在是14点5分" and
            // 14:00 gives "现在是14点整".
            minute == 0 -> "现在是${hour}点整"
            else -> "现在是${hour}点${minute}分"
        }
    }

    /**
     * 更新通知栏状态
     */
    private fun updateNotificationForSpeaking(isSpeaking: Boolean) {
        try {
            val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            val builder = NotificationCompat.Builder(this, "time_alarm_channel")
                .setContentTitle("浅夏报时")
                .setContentText(if (isSpeaking) "正在播报时间..." else nextAlarmTimeText)
                .setSmallIcon(R.drawable.notification_icon)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .apply {
                    // 设置点击通知时打开主界面
                    val intent = Intent(this@UnifiedAlarmService, MainActivity::class.java).apply {
                        // NEW_TASK is needed to start an activity from a service, and CLEAR_TOP
                        // reuses an existing MainActivity.
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    }
                    val pendingIntent = PendingIntent.getActivity(
                        this@UnifiedAlarmService,
                        0,
                        intent,
                        PendingIntent.FLAG_IMMUTABLE
                    )
                    setContentIntent(pendingIntent)
                }
                .setOngoing(true)  
                .setSilent(true)  
                .setVisibility(NotificationCompat.VISIBILITY_SECRET)  // SECRET 级别
                .setShowWhen(false)  
                .setCategory(NotificationCompat.CATEGORY_SERVICE)  // 设置为服务类别
            
            val notification = builder.build()
            // A fixed id of 1 makes each update replace the same notification instead of adding
            // another.
            notificationManager.notify(1, notification)
            
        } catch (e: Exception) {
            Log.e(TAG, "更新播报状态通知失败", e)
        }
    }
    
    /**
     * 统一处理报时请求的入口方法
     */
    private fun handleAlarmRequest(triggerTime: Long, source: String) {
        // 防止重复处理
        if (isProcessingAlarm.get()) {
            // A request that arrives while a task is running is dropped, not queued.
            Log.d(TAG, "已有报时任务正在处理中，忽略重复请求")
            return
        }
        
        // 设置处理中标志
        isProcessingAlarm.set(true)
        
        try {
            // 启动协程
            serviceScope.launch {
                try {
                    // 读取设置
                    val settings = alarmPreferences.alarmSettings.first()
                    
                    // 触发实际的报时任务
                    executeAlarmTask(settings)
                } catch (e: Exception) {
                    Log.e(TAG, "处理报时请求失败", e)
                } finally {
                    // 重置处理中标志
                    isProcessingAlarm.set(false)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "启动报时协程失败", e)
            // If launch itself throws, the finally block inside the coroutine never runs. Clearing
            // the flag here keeps later requests from being ignored for good.
            isProcessingAlarm.set(false)
        }
    }

    /**
     * 处理报时队列
     */
    private fun processAlarmQueue() {
        // 检查是否已经在处理队列
        if (!isProcessingQueue.compareAndSet(false, true)) {
            Log.d(TAG, "已有队列处理器在运行，不重复启动")
            return
        }
        
        serviceScope.launch {
            try {
                while (!alarmRequestQueue.isEmpty()) {
                    // 如果正在播放语音，等待
                    if (isSpeaking) {
                        Log.d(TAG, "检测到语音正在播放，暂停处理队列中的报时请求")
                        delay(1000)
                        continue
                    }
                    
                    // 获取队列中的最早报时
                    val triggerTime = alarmRequestQueue.poll() ?: break
                    
                    Log.d(TAG, "开始处理队列中的报时请求 - 触发时间: ${Date(triggerTime)}")
                    
                    // 处理报时请求
                    processAlarmInternal(triggerTime)
                    
                    // 处理完一个请求后等待一小段时间，避免请求过快
                    delay(500)
                }
            } catch (e: Exception) {
                Log.e(TAG, "处理报时队列时发生错误", e)
            } finally {
                // 重置处理状态
                isProcessingQueue.set(false)
                
                // 如果队列中还有请求，重新处理
                if (!alarmRequestQueue.isEmpty()) {
                    // A request added after the loop saw an empty queue but before the flag was
                    // cleared would otherwise sit unhandled, so the queue is checked again and a
                    // new run is posted 500 ms later on the main thread.
                    handler.postDelayed({ processAlarmQueue() }, 500)
                }
            }
        }
    }
}
