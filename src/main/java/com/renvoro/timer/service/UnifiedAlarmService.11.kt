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
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import com.renvoro.timer.R
import com.renvoro.timer.data.model.VoiceType
import com.renvoro.timer.ui.main.MainActivity
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

@AndroidEntryPoint
class UnifiedAlarmService : Service() {
    
    // 基础组件
    private val TAG = "UnifiedAlarmService"
    private val handler = Handler(Looper.getMainLooper())
    
    // 同步锁对象
    private val speakMutex = Object()
    
    // 业务状态管理
    private var isSpeaking = false
    
    // 下次报时时间显示
    private var nextAlarmTimeText = "正在计算报时时间..."
    
    // 协程作用域
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    

    

    
    // 音频播放相关
    private var mediaPlayer: MediaPlayer? = null
    /**
     * This is a 0 to 1 scale on the stream volume, applied to both channels.
     */
    private var ttsVolume = 0.7f // 默认音量
    
    /**
     * Plays files one by one, each completion starting the next index. A non-null
     * originalVoiceType means a preview, and that voice type is restored once the list ends.
     */
    private fun playVoiceFileSequence(files: List<String>, index: Int, originalVoiceType: VoiceType? = null) {
        // Failed files are skipped rather than ending the chain, so every sequence reaches this
        // block, which releases the voice type lock.
        if (index >= files.size) {
            // 所有文件播放完成，恢复音频设置
            restoreAudioSettings()
            
            synchronized(speakMutex) {
                isSpeaking = false
                // 完成试听后，解锁语音类型并恢复用户原始语音类型
                if (originalVoiceType != null) {
                    Log.d(TAG, "试听完成: 准备解锁语音类型并恢复原始语音类型 $originalVoiceType (${voiceResourceManager.getVoiceDirForType(originalVoiceType)})" )
                    
                    // 首先解锁语音类型
                    voiceResourceManager.unlockVoiceType()
                    
                    // 然后恢复语音类型
                    voiceResourceManager.setVoiceType(originalVoiceType)
                    
                    Log.d(TAG, "已解锁语音类型并恢复原始语音类型: $originalVoiceType")
                } else {
                    // 即使没有原始类型，也要解锁
                    voiceResourceManager.unlockVoiceType()
                    Log.d(TAG, "试听完成: 已解锁语音类型")
                }
                
                // 播报完成后更新下一次报时时间（在协程中调用suspend函数）
                serviceScope.launch {
                    try {
                        saveCalculationReason("报时完成")
                        val currentSettings = alarmPreferences.getAlarmSettings().first()
                        calculateAndUpdateNextAlarmTime(currentSettings)
                        // 保存下次报时时间
                        saveAlarmTimeToPrefs()
                        Log.d(TAG, "报时完成，已更新下一次报时时间: $nextAlarmTimeText")
                    } catch (e: Exception) {
                        Log.e(TAG, "报时完成后更新下一次报时时间失败", e)
                    }
                }
                
                // 更新通知显示
                val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.notify(NOTIFICATION_ID, createAlarmNotification())
            }
            return
        }
        
        try {
            // 检查是否应该继续播放（防止并发冲突）
            if (index > 0 && !isSpeaking) {
                Log.d(TAG, "检测到isSpeaking已被重置，停止继续播放序列")
                return
            }
            
            val filename = files[index]
            // These two values are only used in the log line.
            val currentVoiceType = voiceResourceManager.getCurrentVoiceType()
            val voiceDir = voiceResourceManager.getVoiceDirForType(currentVoiceType)
            Log.d(TAG, "准备播放语音文件[$index/${files.size}]: $filename, 当前语音类型: $currentVoiceType, 目录: $voiceDir")
            
            // 获取最终路径
            val finalPath = voiceResourceManager.getVoiceFilePath(filename)
            Log.d(TAG, "最终使用的语音文件路径: $finalPath")
            
            // 使用MediaPlayer播放
            try {
                // 创建新的MediaPlayer实例
                val player = MediaPlayer().apply {
                    // USAGE_ALARM plays through the alarm stream, so the alarm volume setting
                    // applies.
                    setAudioAttributes(
                        AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .setUsage(AudioAttributes.USAGE_ALARM)
                            .build()
                    )
                    
                    // 设置数据源
                    applicationContext.assets.openFd(finalPath).use { afd ->
                        setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
                    }
                    
                    // 设置音量
                    setVolume(ttsVolume, ttsVolume)
                    
                    // 准备并开始播放
                    prepare()
                    start()
                    
                    // 设置播放完成监听器
                    setOnCompletionListener {
                        // The finished player is released and cleared before recursing, so each
                        // file gets a fresh instance.
                        it.release()
                        mediaPlayer = null
                        
                        // 播放下一个文件
                        playVoiceFileSequence(files, index + 1, originalVoiceType)
                    }
                    
                    // 设置错误监听器
                    setOnErrorListener { _, what, extra ->
                        Log.e(TAG, "MediaPlayer错误: what=$what, extra=$extra")
                        release()
                        mediaPlayer = null
                        
                        // 尝试播放下一个文件
                        playVoiceFileSequence(files, index + 1, originalVoiceType)
                        // Returning true marks the error as handled, so MediaPlayer does not also
                        // call the completion listener and the sequence advances only once.
                        true
                    }
                }
                
                // 保存当前MediaPlayer实例
                mediaPlayer = player
            } catch (e: Exception) {
                Log.e(TAG, "创建MediaPlayer失败", e)
                // 尝试播放下一个文件
                handler.postDelayed({ playVoiceFileSequence(files, index + 1, originalVoiceType) }, 100)
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "播放语音文件失败: ${files[index]}", e)
            // 尝试播放下一个文件
            handler.postDelayed({ playVoiceFileSequence(files, index + 1, originalVoiceType) }, 100)
        }
    }
    
    private fun createNotificationChannels() {
        // Notification channels exist only on Android 8.0 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 前台服务通道，用于显示报时状态
            val channel = NotificationChannel(
                CHANNEL_ID,
                "浅夏报时通知",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "用于播报时间和保持服务运行的通知"
                setShowBadge(false)
                enableLights(false)
                enableVibration(false)
                // The channel stays silent; speech comes from MediaPlayer, not from the
                // notification.
                setSound(null, null)
                setLockscreenVisibility(Notification.VISIBILITY_SECRET)
            }
            
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }
    
    internal fun createAlarmNotification(): android.app.Notification {
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // FLAG_IMMUTABLE states mutability, which Android 12 and later require. Request code 0
        // makes repeated calls return the same PendingIntent.
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE
        )
        
        // 显示下次报时时间，尚未算出时显示计算中
        val contentText = if (nextAlarmTimeText.contains("下次自动报时时间点~")) {
            nextAlarmTimeText
        } else {
            "下次自动报时时间点~计算中..."
        }
        
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("浅夏报时")
            .setContentText(contentText)
            .setSmallIcon(R.drawable.notification_icon)  // 使用专门的状态栏图标
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setSilent(true)  // 静默通知，不发出声音
            .setVisibility(NotificationCompat.VISIBILITY_SECRET)  // 锁屏时完全隐藏通知
            .setShowWhen(false)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)  // 设置为服务类别
            .build()
    }
    

    override fun onLowMemory() {
        super.onLowMemory()
        // 清理MediaPlayer
        mediaPlayer?.release()
        mediaPlayer = null

    }
    
    companion object {
        /**
         * Posting with this id replaces the existing notification instead of adding a new one.
         */
        private const val NOTIFICATION_ID = 1
        private const val CHANNEL_ID = "time_alarm_channel"

        @Volatile
        private var INSTANCE: UnifiedAlarmService? = null
    }
}
