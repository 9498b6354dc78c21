/*
 * Keeps the app's process busy by running a foreground service that loops a silent audio asset
 * through MediaPlayer at zero volume, under an ongoing notification showing the next announcement
 * time. onCreate creates the notification channel, promotes the service to the foreground, starts
 * playback and schedules a five-minute health check. Each check restarts playback if it has
 * stopped and reposts the notification with fresh text. The player and the destroyed flag are
 * guarded by the service's own monitor. The static isRunning flag lets the companion start and
 * stop helpers skip redundant requests.
 */
package com.renvoro.timer.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.renvoro.timer.R
import com.renvoro.timer.provider.AlarmTimeProvider
import com.renvoro.timer.ui.main.MainActivity
import com.renvoro.timer.utils.DeviceStrategyManager
import com.renvoro.timer.utils.LogUtils
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.atomic.AtomicInteger

/**
 * 媒体保活服务
 * 作为前台服务在后台循环播放无声音频，保持服务运行
 */
class MediaKeepAliveService : Service() {

    /**
     * Null before the first start and after each release; read and written only while holding the
     * service monitor.
     */
    private var mediaPlayer: MediaPlayer? = null
    private var healthCheckTimer: Timer? = null
    /**
     * Set once in onDestroy under the lock, so a health check that is already running cannot
     * restart playback after teardown.
     */
    private var destroyed = false
    
    /**
     * 创建通知
     */
    private fun createNotification(): android.app.Notification {
        val intent = Intent(this, MainActivity::class.java)
        // Request code 0 with FLAG_IMMUTABLE: tapping the notification opens MainActivity.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, intent, PendingIntent.FLAG_IMMUTABLE
        )

        // 获取下次自动报时时间文本
        val nextTimeText = getNextAlarmTimeText()

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("浅夏报时")
            .setContentText(nextTimeText)
            .setSmallIcon(R.drawable.notification_icon)
            .setContentIntent(pendingIntent)

            /*
             * PRIORITY_HIGH: 高优先级（Android 7.1 及以下使用）
             * - 在 Android 7.1 及以下版本，NotificationChannel 不存在
             *   系统会直接使用 Notification 对象上设置的 priority 值
             * - 兼容性：对于 Android 8.0+，此参数会被忽略，以 Channel 的 importance 为准
             */
            .setPriority(NotificationCompat.PRIORITY_HIGH)

            /*
             * CATEGORY_SERVICE: 通知类别（Android 5.0+）
             * - 作用：标识这是一个后台服务通知
             * - 用途：系统可以根据类别管理通知行为，也可以用于通知过滤
             * - 兼容性：Android 4.x 会忽略此参数，不影响通知显示
             */
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            
            /*
             * setOngoing(true): 常驻通知
             * - 作用：让通知成为常驻通知，用户无法通过滑动清除
             * - 用途：对于前台服务，通常希望通知常驻，避免用户误清除
             */
            .setOngoing(true)
            
            /*
             * setSilent(true): 静默通知
             * - 作用：确保通知不会发出声音或振动
             * - 用途：对于后台服务通知，通常不需要打扰用户
             * - 兼容性：
             *   - Android 8.0+：主要依赖 Channel 的 sound=null 和 enableVibration(false)
             *   - Android 7.1-：通过此参数确保静默行为
             */
            .setSilent(true)
            
            /*
             * setVisibility(VISIBILITY_SECRET): 锁屏可见性
             * - 作用：控制通知在锁屏界面上的显示方式
             * - VISIBILITY_SECRET：在锁屏上完全隐藏
             * - VISIBILITY_PRIVATE：显示但隐藏内容（默认）
             * - VISIBILITY_PUBLIC：完全显示
             * - 为什么用 SECRET：对于保活服务，不希望锁屏界面显示任何信息
             * - 兼容性：作用于 Android 5.0+，更低版本会忽略此参数
             */
            .setVisibility(NotificationCompat.VISIBILITY_SECRET)
            
            /*
             * setShowWhen(false): 隐藏时间戳
             * - 作用：不在通知中显示创建时间
             * - 用途：对于常驻的服务通知，时间戳不重要
             */
            .setShowWhen(false)
            .build()
    }

    /**
     * 循环播放无声音频
     */
    @Synchronized
    private fun startSilentPlayback() {
        try {
            // 如果已有播放器，先释放
            releasePlayer()
            
            mediaPlayer = MediaPlayer()
            // openFd works only for uncompressed assets; the offset and length select the file's
            // bytes inside the APK, and use closes the descriptor once the player holds it.
            assets.openFd(SILENT_AUDIO_FILE).use { afd ->
                mediaPlayer?.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
            }
            mediaPlayer?.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
            )
            mediaPlayer?.isLooping = true
            mediaPlayer?.setVolume(0f, 0f) // 静音
            // prepare is synchronous; it runs on the main thread from onCreate and on the Timer
            // thread from the health check.
            mediaPlayer?.prepare()
            mediaPlayer?.start()

        } catch (e: Exception) {
            // If setup fails, mediaPlayer may remain non-null but not playing, so the next
            // ensurePlaying sees isPlaying false and rebuilds it through releasePlayer.
            LogUtils.e(TAG, "启动无声媒体播放失败", e)
            return
        }
        
        try {
            // A failing getStrategy counts as null; any value other than DYNAMIC only changes the
            // log label.
            val strategy = try { DeviceStrategyManager.getStrategy() } catch (e: Exception) { null }
            val strategyName = when (strategy) {
                DeviceStrategyManager.KeepAliveStrategy.DYNAMIC -> "动态保活策略"
                else -> "策略未初始化"
            }
            val pid = android.os.Process.myPid()
            LogUtils.d(TAG, "无声媒体保活机制已启动 - PID: $pid, 线程: ${Thread.currentThread().name}, 策略: $strategyName")
        } catch (e: Exception) {
            LogUtils.e(TAG, "启动无声媒体播放失败", e)
        }
    }
    
    /**
     * 释放MediaPlayer资源
     */
    @Synchronized
    private fun releasePlayer() {
        try {
            mediaPlayer?.let {
                // stop is called only on a playing player, but release always runs.
                if (it.isPlaying) {
                    it.stop()
                }
                it.release()
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "释放MediaPlayer失败", e)
        } finally {
            // Clearing the field in finally means a release that throws still leaves no stale
            // player for the next start.
            mediaPlayer = null
        }
    }
    
    /**
     * 确保媒体在播放中
     */
    @Synchronized
    private fun ensurePlaying() {
        try {
            // A null player gives null == true, which is false, so a missing player is restarted
            // just like a stopped one.
            if (destroyed || mediaPlayer?.isPlaying == true) {
                return
            }
            LogUtils.d(TAG, "检测到无声媒体未播放，正在重新启动...")
            startSilentPlayback()
        } catch (e: Exception) {
            LogUtils.e(TAG, "检查媒体播放状态失败", e)
        }
    }

    /**
     * 启动定期健康检查（直接检查自身）
     */
    private fun startHealthCheck() {
        // Cancelling any earlier timer keeps repeated calls from stacking several checks.
        healthCheckTimer?.cancel()
        healthCheckTimer = Timer()
        
        val checkIntervalMs = 5 * 60 * 1000L // 统一5分钟检查一次

        // 300000 / 60000 = 5; used only in the log text.
        val intervalMinutes = checkIntervalMs / 60000
        
        // The first run comes after five minutes and then every five minutes, on the Timer's own
        // background thread.
        healthCheckTimer?.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                // this@MediaKeepAliveService is needed because a bare this here would be the
                // TimerTask, not the monitor that the synchronized methods use.
                val isPlaying = synchronized(this@MediaKeepAliveService) { mediaPlayer?.isPlaying ?: false }
                val pid = android.os.Process.myPid()
                LogUtils.d(TAG, "无声媒体健康检查(${intervalMinutes}分钟间隔) - PID: $pid, 播放状态: ${if (isPlaying) "正常" else "异常"}")
                
                ensurePlaying()
                
                // 刷新通知内容
                try {
                    val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                    // Posting again under the same id replaces the notification, so the next-time
                    // text stays current; failures are ignored.
                    nm.notify(NOTIFICATION_ID, createNotification())
                } catch (e: Exception) {
                    // 静默忽略更新通知错误
                }
            }
        }, checkIntervalMs, checkIntervalMs)
    }

    override fun onCreate() {
        super.onCreate()
        LogUtils.d(TAG, "========== MediaKeepAliveService.onCreate() ==========")
        // The flag is raised before foreground promotion, so startService calls arriving now are
        // skipped.
        isRunning = true
        // On Android 8.0+ the channel must exist before startForeground posts to it.
        ensureChannel()

        try {
            // 启动前台服务
            LogUtils.d(TAG, "正在启动前台服务...")
            // If promotion fails, the error is only logged; playback and the health check still
            // start.
            startForeground(
                NOTIFICATION_ID,
                createNotification()
            )
            LogUtils.d(TAG, "✅ 前台服务已启动")
        } catch (e: Exception) {
            LogUtils.e(TAG, "❌ 启动前台服务失败", e)
        }

        startSilentPlayback()
        startHealthCheck()
        
        // Process-wide count of onCreate calls, including restarts by the system within the same
        // process.
        startCount.incrementAndGet()
        LogUtils.d(TAG, "MediaKeepAliveService 启动次数: ${startCount.get()}")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        try {
            // Each start command reposts the foreground notification, so every
            // startForegroundService call is matched by a startForeground call.
            startForeground(
                NOTIFICATION_ID,
                createNotification()
            )
        } catch (e: Exception) {
            LogUtils.e(TAG, "更新前台通知失败", e)
        }
        ensurePlaying()
        // START_STICKY lets the system recreate the service after a kill, possibly with a null
        // intent, which is harmless because the intent is unused.
        return START_STICKY
    }

    /**
     * Binding is not supported; the service is only started.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // The timer stops first; a check already in progress is still blocked by destroyed before
        // it can restart playback.
        healthCheckTimer?.cancel()
        healthCheckTimer = null
        synchronized(this) { destroyed = true }
        releasePlayer()
        isRunning = false
        
        val strategy = try { DeviceStrategyManager.getStrategy() } catch (e: Exception) { null }
        val strategyName = when (strategy) {
            DeviceStrategyManager.KeepAliveStrategy.DYNAMIC -> "动态保活策略"
            else -> "未知策略"
        }
        val pid = android.os.Process.myPid()
        LogUtils.d(TAG, "无声媒体保活机制已停止 - PID: $pid（$strategyName）")
        
        super.onDestroy()
    }

    /**
     * 获取下次自动报时时间文本显示在通知上（使用通用时间处理组件）
     */
    private fun getNextAlarmTimeText(): String {
        return try {
            // Negative hour or minute values mean the time is not known yet, and any exception
            // gives the same placeholder text.
            val (hour, minute, isTomorrow) = AlarmTimeProvider.getAlarmTime(this)

            if (hour < 0 || minute < 0) {
                "下次自动报时时间点~计算中..."
            } else {
                // 通知栏格式：简短紧凑，便于在通知栏阅读
                val (timePeriod, hour12) = when (hour) {
                    in 1..5 -> "凌晨" to hour
                    in 6..11 -> "上午" to hour
                    12 -> "中午" to 12
                    in 13..17 -> "下午" to (hour - 12)
                    0 -> "晚上" to 12
                    else -> "晚上" to (if (hour > 12) hour - 12 else hour)
                }

                // 格式化显示
                val timeStr = if (minute == 0) {
                    "${timePeriod}${hour12}点"
                } else {
                    "${timePeriod}${hour12}点${minute}分"
                }
                // The tomorrow prefix is left off when the hour is 0.
                val dayPrefix = if (isTomorrow && hour != 0) "明天" else ""
                "下次自动报时时间点~$dayPrefix$timeStr"
            }
        } catch (_: Exception) {
            "下次自动报时时间点~计算中..."
        }
    }

    /**
     * 确保通知渠道存在
     */
    private fun ensureChannel() {
        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            
            // 检查渠道是否已存在
            val existingChannel = notificationManager.getNotificationChannel(CHANNEL_ID)
            // The channel is created only when missing, so the settings below apply just the first
            // time; later changes to this code do not alter an existing channel.
            if (existingChannel == null) {
                val channel = NotificationChannel(
                    CHANNEL_ID,
                    "浅夏报时通知",
                    NotificationManager.IMPORTANCE_HIGH
                ).apply {
                    description = "用于播报时间和保持服务运行的通知"
                    setShowBadge(false)
                    enableLights(false)
                    enableVibration(false)
                    setSound(null, null)
                    lockscreenVisibility = Notification.VISIBILITY_SECRET
                }
                notificationManager.createNotificationChannel(channel)

            }
        }
    }

    companion object {
        private const val TAG = "MediaKeepAliveService"
        private const val CHANNEL_ID = "time_alarm_channel"
        private const val NOTIFICATION_ID = 1
        private const val SILENT_AUDIO_FILE = "novoice.mp3"
        
        /**
         * Volatile, so the start and stop helpers on any thread see the value the service last
         * wrote; it reflects only this process.
         */
        @Volatile
        private var isRunning = false
        
        private val startCount = AtomicInteger(0)
        
        /**
         * 启动服务
         */
        fun startService(context: Context) {
            if (isRunning) {
                LogUtils.d(TAG, "媒体保活服务已在运行，跳过启动")
                return
            }
            
            try {
                val intent = Intent(context, MediaKeepAliveService::class.java)
                // From API 26, startForegroundService is used, which obliges the service to call
                // startForeground soon after it starts.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intent)
                } else {
                    context.startService(intent)
                }
                LogUtils.d(TAG, "已请求启动媒体保活服务")
            } catch (e: Exception) {
                LogUtils.e(TAG, "启动媒体保活服务失败", e)
            }
        }
        
        /**
         * 停止服务
         */
        fun stopService(context: Context) {
            // A stop request is sent only while the flag says the service is running.
            if (!isRunning) {
                LogUtils.d(TAG, "媒体保活服务未运行，跳过停止")
                return
            }
            
            try {
                val intent = Intent(context, MediaKeepAliveService::class.java)
                context.stopService(intent)
                LogUtils.d(TAG, "已请求停止媒体保活服务")
            } catch (e: Exception) {
                LogUtils.e(TAG, "停止媒体保活服务失败", e)
            }
        }
    }
}
