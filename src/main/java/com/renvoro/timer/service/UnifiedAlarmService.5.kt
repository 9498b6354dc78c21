package com.renvoro.timer.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.renvoro.timer.data.model.AlarmSettings
import dagger.hilt.android.AndroidEntryPoint
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

@AndroidEntryPoint
class UnifiedAlarmService : Hilt_UnifiedAlarmService() {

    companion object {
        /**
         * Volatile so that a write from one thread is seen by reads on other threads.
         */
        @Volatile
        private var instance: UnifiedAlarmService? = null
    }

    private val TAG = "UnifiedAlarmService"

    // 用于投递播报任务
    private val handler = Handler(Looper.getMainLooper())

    // 保护调度相关共享字段的锁
    private val scheduleMutex = Any()

    // 音频管理
    private lateinit var audioManager: AudioManager
    private var ttsVolume = 0.6f
    private var originalVolume = 0 // 原始闹钟音量
    private var hasFocus = false   // 是否拥有音频焦点
    private var isAutoAnnouncement = false // 是否为自动报时

    // 当前设置
    private var currentSettings: AlarmSettings? = null

    // 高优先级计算相关标志
    private val highPriorityCalculationRequested = AtomicBoolean(false)

    // 计算任务ID计数器
    private val calculationTaskIdCounter = AtomicInteger(0)

    // 当前正在执行的计算任务ID
    private var currentCalculationTaskId = 0

    // 服务级别的协程作用域
    private lateinit var serviceScope: CoroutineScope

    /**
     * 服务初始化操作
     */
    private suspend fun initializeServiceOperations() {
        // 服务初始化：记录基本状态，不触发任何计算

        // 生成任务ID用于跟踪初始化相关的计算任务
        val initTaskId = calculationTaskIdCounter.incrementAndGet()
        // The flag is raised before the suspending read of settings. It is cleared only under
        // scheduleMutex once the settings are in memory.
        currentCalculationTaskId = initTaskId
        highPriorityCalculationRequested.set(true)

        Log.d(TAG, "服务初始化，创建高优先级计算任务(ID:$initTaskId)")

        // 加载设置到内存，但不触发scheduleNextAlarm()计算
        val settings = alarmPreferences.alarmSettings.first()

        // 使用同步锁保护对共享字段的访问
        synchronized(scheduleMutex) {
            // Failures are logged and not rethrown, so initialization does not crash the service.
            try {
                // 清除高优先级标志并设置当前设置
                highPriorityCalculationRequested.set(false)
                currentSettings = settings
                Log.d(TAG, "服务初始化操作 - 加载到的报时类型: ${settings.alarmType}")
                Log.d(TAG, "服务初始化完成，等待设置更新事件")

                // 重启精确时间检查机制
                stopPreciseTimeCheck()
                startPreciseTimeCheck()
            } catch (e: Exception) {
                Log.e(TAG, "服务初始化操作失败: ${e.message}", e)
            }
        }
    }

    private fun createNotificationChannel() {
        // Notification channels exist only from API 26. Older versions skip this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                "time_alarm_channel",
                "浅夏报时通知",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "用于播报时间和保持服务运行的通知"
                setShowBadge(false)
                enableLights(false)
                enableVibration(false)
                // A null sound, with no lights or vibration, keeps the channel silent even at
                // IMPORTANCE_HIGH.
                setSound(null, null)
                lockscreenVisibility = Notification.VISIBILITY_SECRET
            }

            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Creating a channel whose ID already exists does not change its importance. Only the
            // name and description are updated.
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * 处理SPEAK_TIME意图，支持试听时的临时语音类型
     */
    private fun handleSpeakTimeIntent(intent: Intent) {
        Log.d(TAG, "handleSpeakTimeIntent: 开始处理SPEAK_TIME意图")
        Log.d(TAG, "handleSpeakTimeIntent: intent.action=${intent.action}")
        Log.d(TAG, "handleSpeakTimeIntent: intent.extras=${intent.extras?.keySet()?.joinToString(", ")}")

        // 解析Intent参数
        val timeFormatStr = intent.getStringExtra("timeFormat") ?: return
        val is24HourFormat = intent.getBooleanExtra("is24HourFormat", true)
        val announceBattery = intent.getBooleanExtra("announceBattery", false)
        // Volume is a percentage (0 to 100). The default of 60 gives a ttsVolume of 0.6.
        val volume = intent.getIntExtra("volume", 60)

        Log.d(TAG, "handleSpeakTimeIntent: 解析基本参数 - timeFormat=$timeFormatStr, is24HourFormat=$is24HourFormat, announceBattery=$announceBattery, volume=$volume")

        // 检查是否有临时语音类型参数（试听请求）
        val tempVoiceTypeStr = intent.getStringExtra("tempVoiceType")
        if (tempVoiceTypeStr != null) {
            Log.d(TAG, "收到试听请求: 临时语音类型=$tempVoiceTypeStr")
        }

        // 保存原始语音类型供后续恢复
        var originalVoiceType: com.renvoro.timer.data.model.VoiceType? = null

        // 处理临时语音类型（用于试听功能）
        if (tempVoiceTypeStr != null) {
            // 保存当前原始语音类型
            originalVoiceType = voiceResourceManager.getCurrentVoiceType()
            Log.d(TAG, "试听前的当前语音类型: $originalVoiceType (${voiceResourceManager.getVoiceDirForType(originalVoiceType)})")

            try {
                // An unknown name makes valueOf throw. originalVoiceType is then null, so the
                // failure paths below only unlock and never call setVoiceType.
                val tempVoiceType = com.renvoro.timer.data.model.VoiceType.valueOf(tempVoiceTypeStr)
                Log.d(TAG, "试听功能: 准备从 $originalVoiceType (${voiceResourceManager.getVoiceDirForType(originalVoiceType)}) 切换到 $tempVoiceType (${voiceResourceManager.getVoiceDirForType(tempVoiceType)})")

                // 锁定临时语音类型并确认
                voiceResourceManager.lockVoiceType(tempVoiceType)
                val confirmedType = voiceResourceManager.getCurrentVoiceType()
                Log.d(TAG, "确认临时语音类型已设置并锁定: $confirmedType (${voiceResourceManager.getVoiceDirForType(confirmedType)})")

                Log.d(TAG, "使用临时语音类型进行试听: $tempVoiceTypeStr, 对应目录: ${voiceResourceManager.getVoiceDirForType(tempVoiceType)}")
            } catch (e: Exception) {
                Log.e(TAG, "解析临时语音类型失败: $tempVoiceTypeStr", e)
                originalVoiceType = null // 出错时清空
            }
        }

        // 通过handler处理播报
        handler.post {
            // This runs later on the main looper. By then originalVoiceType holds its final value
            // from the parsing above.
            try {
                // 保存原始闹钟音量（保持不变）
                if (originalVolume <= 0) {
                    originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM)
                    Log.d(TAG, "首次保存原始闹钟音量: $originalVolume")
                }

                // 设置TTS音量（不影响系统音量）
                ttsVolume = volume / 100f

                // 请求音频焦点
                hasFocus = requestAudioFocus()
                if (hasFocus) {
                    // 添加延迟，确保音频焦点完全获取
                    Thread.sleep(500)

                    // 记录是否为自动报时，并检查是否有其他媒体播放
                    isAutoAnnouncement = intent.getBooleanExtra("isAutoAnnouncement", false)
                    if (isOtherMediaPlaying()) {
                        adjustMediaVolume()
                        Log.d(TAG, "检测到有其他媒体播放，已将媒体音量降低")
                    } else {
                        Log.d(TAG, "无其他媒体播放，原始闹钟音量: $originalVolume")
                    }

                    // 设置闹钟音量为相同比例的最大音量
                    val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM)
                    // The Int product is divided as a Float and then truncated. For example, with
                    // a max of 7 and a volume of 60, 420 / 100f = 4.2, which becomes 4.
                    val alarmVolume = (maxVolume * volume / 100f).toInt()

                    audioManager.setStreamVolume(AudioManager.STREAM_ALARM, alarmVolume, 0)
                    Log.d(TAG, "报时音量设置为: $alarmVolume (相对于最大音量的${volume}%)")

                    // 播放时间
                    // 先确认语音类型后再进行播报（仅临时语音类型）
                    if (tempVoiceTypeStr != null) {
                        try {
                            // If this throws, the catch below only logs. The voice type stays as
                            // locked earlier and playback continues.
                            val tempVoiceType = com.renvoro.timer.data.model.VoiceType.valueOf(tempVoiceTypeStr)
                            // 确保语音类型不被意外修改
                            val currentVoiceType = voiceResourceManager.getCurrentVoiceType()
                            // Something between the lock and playback may have changed the voice
                            // type, so it is locked again.
                            if (currentVoiceType != tempVoiceType) {
                                Log.w(TAG, "检测到语音类型被意外修改，重新锁定为临时语音类型: $tempVoiceType")
                                voiceResourceManager.lockVoiceType(tempVoiceType)
                            }
                            Log.d(TAG, "播报前最终确认语音类型: ${voiceResourceManager.getCurrentVoiceType()} (${voiceResourceManager.getVoiceDirForType(voiceResourceManager.getCurrentVoiceType())})")
                        } catch (e: Exception) {
                            Log.e(TAG, "重新设置临时语音类型失败", e)
                        }
                    }

                    // An unknown format name throws here. The outer catch then restores audio and
                    // releases any temporary voice type.
                    val timeFormat = com.renvoro.timer.data.model.TimeFormat.valueOf(timeFormatStr)
                    // 传入原始语音类型供恢复使用
                    speakTime(timeFormat, is24HourFormat, announceBattery, originalVoiceType)

                } else {
                    Log.w(TAG, "无法获取音频焦点，取消播报")
                    // Without focus, audio is restored and a preview lock is released, so a failed
                    // request leaves no state behind.
                    restoreAudioSettings()

                    // 如果是临时语音类型但获取音频焦点失败，仍需要解锁并恢复原始语音类型
                    if (tempVoiceTypeStr != null) {
                        Log.d(TAG, "由于无法获取音频焦点，解锁语音类型")
                        voiceResourceManager.unlockVoiceType()
                        // 同时恢复原始语音类型
                        if (originalVoiceType != null) {
                            voiceResourceManager.setVoiceType(originalVoiceType)
                            Log.d(TAG, "已恢复原始语音类型: $originalVoiceType")
                        }
                    }
                }

            } catch (e: Exception) {
                Log.e(TAG, "处理SPEAK_TIME意图失败", e)
                restoreAudioSettings()

                // 如果有异常，也要确保解锁语音类型并恢复原始类型
                if (tempVoiceTypeStr != null) {
                    Log.d(TAG, "由于处理失败，解锁语音类型")
                    voiceResourceManager.unlockVoiceType()
                    // 同时恢复原始语音类型
                    if (originalVoiceType != null) {
                        Log.d(TAG, "出错时恢复原始语音类型: $originalVoiceType")
                        voiceResourceManager.setVoiceType(originalVoiceType)
                    }
                }
            }
        }
    }

    /**
     * 处理定时触发的报时事件
     */
    private fun handleAlarmTriggered() {
        // The trigger is stamped with the wall-clock time at which it is handled.
        handleAlarmRequest(System.currentTimeMillis(), "AlarmManager")
    }

    /**
     * 重新加载设置并安排下一次报时
     */
    private fun startAlarmService() {
        serviceScope.launch {
            // first() takes a single snapshot of the settings. Later changes do not reschedule
            // from here.
            val settings = alarmPreferences.alarmSettings.first()
            scheduleNextAlarm(settings)
        }
    }

}
