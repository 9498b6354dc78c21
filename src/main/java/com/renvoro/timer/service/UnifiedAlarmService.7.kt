package com.renvoro.timer.service

import android.content.Intent
import android.support.v4.media.session.MediaSessionCompat
import android.util.Log
import com.renvoro.timer.data.model.AlarmSettings
import com.renvoro.timer.data.model.NotificationType
import com.renvoro.timer.data.preferences.AlarmPreferences
import dagger.hilt.android.AndroidEntryPoint
import java.util.Calendar
import javax.inject.Inject
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first

@AndroidEntryPoint
class UnifiedAlarmService : Hilt_UnifiedAlarmService() {
    private val TAG = "UnifiedAlarmService"
    
    @Inject
    lateinit var alarmPreferences: AlarmPreferences
    
    // 语音播放状态标志
    private var isSpeaking = false
    
    private lateinit var mediaSession: MediaSessionCompat
    private var originalVolume: Int = 0
    private var originalMediaVolume: Int = 0
    private var ttsVolume: Float = 0.8f
    // 区分是自动播报还是手动测试的标志
    private var isAutoAnnouncement = false
    
    private val volumeChangeReceiver = object : android.content.BroadcastReceiver() {
        override fun onReceive(context: android.content.Context?, intent: Intent?) {
            // The listener acts only while speech is playing. At other times user volume changes
            // are left alone.
            if (isSpeaking) {
                val volumeType = intent?.getIntExtra(
                    "android.media.EXTRA_VOLUME_STREAM_TYPE",
                    -1
                )
                
                // Only music-stream changes are re-applied. Other streams, and broadcasts without
                // the extra (read as -1), are ignored.
                if (volumeType != android.media.AudioManager.STREAM_MUSIC) {
                    return
                }
                
                // Raises music volume by ttsVolume*10 steps, capped at 10 above the base. With
                // base 0 and ttsVolume 0.8 the target is 8. With base 5 and ttsVolume 0.8 it is
                // 13, under the cap of 15.
                val targetVolume = (originalMediaVolume + (ttsVolume * 10)).toInt()
                // 静默调整音量，不输出日志
                audioManager.setStreamVolume(
                    android.media.AudioManager.STREAM_MUSIC,
                    targetVolume.coerceIn(0, originalMediaVolume + 10),
                    android.media.AudioManager.FLAG_ALLOW_RINGER_MODES
                )
            }
        }
    }

    // 自定义AudioFocusListener
    private val audioFocusListener = android.media.AudioManager.OnAudioFocusChangeListener { focusChange ->
        Log.d(TAG, "AudioFocus changed: $focusChange")
    }
    
    // 当前时间状态跟踪
    private var lastMinute = -1
    private var isAlarmScheduled = false
    
    companion object {
        @Volatile
        private var INSTANCE: UnifiedAlarmService? = null

        fun getInstance(): UnifiedAlarmService? {
            return INSTANCE
        }
    }

    /**
     * 执行报时任务
     */
    private suspend fun executeAlarmTask(settings: AlarmSettings) {
        try {
            // 再次验证当前时间
            val currentCalendar = Calendar.getInstance()
            val currentMinute = currentCalendar.get(Calendar.MINUTE)
            val currentSecond = currentCalendar.get(Calendar.SECOND)
            val currentHour = currentCalendar.get(Calendar.HOUR_OF_DAY)
            
            // 检查是否是整点或半点（允许前30秒内的误差）
            if ((currentMinute == 0 || currentMinute == 30) && currentSecond <= 30) {
                // Reached only in the first 30 seconds of minute 0 or 30, so a late wake-up still
                // announces but a very late one does not.
                Log.d(TAG, "executeAlarmTask: 当前时间是整点或半点（时:$currentHour, 分:$currentMinute, 秒:$currentSecond），准备执行报时")
                
                // 检查是否已经在播放语音，如果是则跳过此次报时
                if (isSpeaking) {
                    Log.d(TAG, "executeAlarmTask: 已有语音正在播放，跳过本次报时")
                    // Returns before scheduleNextAlarm, so this call schedules nothing further.
                    return
                } else {
                    // 首先重置报时标志，确保下一次报时可以正常执行
                    isAlarmScheduled = false
                    // 先安排下一次报时，确保本次报时不会中断下一次的调度
                    scheduleNextAlarm(settings)
                }
                
                // 获取用户设置的实时数据，确保使用最新的设置
                val latestSettings = alarmPreferences.getAlarmSettings().first()
                Log.d(TAG, "报时前获取最新设置: timeFormat=${latestSettings.timeFormat}, is24HourFormat=${latestSettings.is24HourFormat}, announceBattery=${latestSettings.announceBattery}, volume=${latestSettings.volume}")
                
                when (latestSettings.notificationType) {
                    NotificationType.TTS -> {
                        isAutoAnnouncement = false
                        originalVolume = 0
                        // Zeroing the base makes the receiver's target volume just ttsVolume*10.
                        originalMediaVolume = 0
                        // A setting of 80 gives 0.8.
                        ttsVolume = latestSettings.volume / 100f
                        
                        // 直接执行语音报时，不进行额外的准备
                        Log.d(TAG, "自动报时前准备")
                        
                        // 简短延迟，确保系统准备就绪
                        delay(100)
                        
                        // 使用最新的设置进行语音报时
                        Log.d(TAG, "开始执行语音报时，当前时间：$currentHour:$currentMinute:$currentSecond")
                        speakTime(latestSettings.timeFormat, latestSettings.is24HourFormat, latestSettings.announceBattery)
                    }
                    else -> {
                        Log.d(TAG, "未知的通知类型")
                    }
                }
            } else {
                Log.d(TAG, "executeAlarmTask: 当前时间非整点或半点（时:$currentHour, 分:$currentMinute, 秒:$currentSecond），跳过报时并安排下一次报时")
                // 非报时时间，重置报时标志并安排下一次报时
                isAlarmScheduled = false
                // Rescheduling outside the window keeps an early or late wake-up from ending the
                // chain.
                scheduleNextAlarm(settings)
            }
            
        } catch (e: Exception) {
            // Any exception is logged and swallowed here, including from reading settings or
            // speaking.
            Log.e(TAG, "执行报时任务时发生错误", e)
        }
    }

}
