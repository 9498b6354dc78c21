package com.renvoro.timer.service

import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.provider.Settings
import android.util.Log
import com.renvoro.timer.data.model.AlarmSettings
import dagger.hilt.android.AndroidEntryPoint
import java.util.Calendar
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

@AndroidEntryPoint
class UnifiedAlarmService : Hilt_UnifiedAlarmService() {
    internal val TAG = "UnifiedAlarmService"
    private lateinit var audioManager: AudioManager
    private var mediaPlayer: MediaPlayer? = null
    private var originalMediaVolume = -1
    private val speakMutex = Object()
    internal val scheduleMutex = Object()
    private var isSpeaking = false
    private var audioFocusRequest: AudioFocusRequest? = null
    private var hasFocus = false
    private val highPriorityCalculationRequested = AtomicBoolean(false)
    private val calculationTaskIdCounter = AtomicInteger(0)
    private var currentCalculationTaskId = 0
    internal var nextAlarmTimeText = ""
    internal var targetAlarmTime: Long = 0
    /**
     * Focus changes can arrive while an announcement is pending or playing. LOSS ends all
     * playback, the two transient losses only lower the music stream, and GAIN restores the saved
     * volume and starts any deferred announcement.
     */
    private val onAudioFocusChangeListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
        when (focusChange) {
            AudioManager.AUDIOFOCUS_LOSS -> {
                Log.d(TAG, "AUDIOFOCUS_LOSS: 其他应用已获取焦点，停止TTS")
                hasFocus = false
                synchronized(speakMutex) {
                    if (isSpeaking) {
                        Log.d(TAG, "因音频焦点丢失，中断所有播放")
                    }
                }
                stopAllPlayback()
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                Log.d(TAG, "AUDIOFOCUS_LOSS_TRANSIENT: 暂时失去焦点，降低音量")
                try {
                    // This is a quarter of the maximum, for example 15 → 3. The can-duck case
                    // below uses half, for example 15 → 7.
                    audioManager.setStreamVolume(
                        AudioManager.STREAM_MUSIC,
                        audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 4,
                        0
                    )
                } catch (e: Exception) {
                    Log.e(TAG, "降低音量失败", e)
                }
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                Log.d(TAG, "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK: 降低音量播放")
                try {
                    audioManager.setStreamVolume(
                        AudioManager.STREAM_MUSIC,
                        audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2,
                        0
                    )
                } catch (e: Exception) {
                    Log.e(TAG, "调整音量失败", e)
                }
            }
            AudioManager.AUDIOFOCUS_GAIN -> {
                Log.d(TAG, "AUDIOFOCUS_GAIN: 重新获得焦点")
                hasFocus = true
                if (originalMediaVolume > 0) {
                    try {
                        audioManager.setStreamVolume(
                            AudioManager.STREAM_MUSIC,
                            originalMediaVolume,
                            0
                        )
                        Log.d(TAG, "恢复原始媒体音量：$originalMediaVolume")
                    } catch (e: Exception) {
                        Log.e(TAG, "恢复音量失败", e)
                    }
                }
                synchronized(speakMutex) {
                    // isSpeaking is set before startSpeaking while speakMutex is held, so a
                    // repeated GAIN cannot start the same pending announcement twice.
                    if (!isSpeaking && timeAnnouncementPending) {
                        isSpeaking = true
                        startSpeaking(
                            timeToBeAnnounced,
                            descriptionToBeAnnounced,
                            minuteToBeAnnounced
                        )
                        timeAnnouncementPending = false
                    }
                }
            }
        }
    }

    private fun calculateNextCustomAlarmTime(
        customTimes: List<String>,
        settings: AlarmSettings,
        isHighPriority: Boolean = false
    ) {
        // The task id and flag are set before waiting on scheduleMutex. The flag is cleared once
        // the lock is held, so it is true only while a high-priority caller is still waiting.
        if (isHighPriority) {
            val newTaskId = calculationTaskIdCounter.incrementAndGet()
            currentCalculationTaskId = newTaskId
            highPriorityCalculationRequested.set(true)
            Log.d(TAG, "收到高优先级自定义报时计算请求，任务ID:$newTaskId")
        }
        synchronized(scheduleMutex) {
            try {
                if (isHighPriority) highPriorityCalculationRequested.set(false)
                if (customTimes.isEmpty()) {
                    Log.w(TAG, "自定义时间点列表为空，无法计算下次报时时间")
                    return
                }
                Log.d(TAG, "开始计算自定义报时时间，输入的自定义时间点: ${customTimes.joinToString(", ")}")
                val now = Calendar.getInstance()
                val currentHour = now.get(Calendar.HOUR_OF_DAY)
                val currentMinute = now.get(Calendar.MINUTE)
                Log.d(TAG, "当前时间：${currentHour}:${currentMinute}")
                // HOUR_OF_DAY is always 0..23, so the else branch cannot be taken. Noon (12)
                // belongs to the morning band, and 18 belongs to the afternoon band.
                val currentTimeEnabled =
                    when {
                        currentHour in 0..5 -> settings.dawnEnabled
                        currentHour in 6..12 -> settings.amEnabled
                        currentHour in 13..18 -> settings.pmEnabled
                        currentHour in 19..23 -> settings.nightEnabled
                        else -> true
                    }
                if (!currentTimeEnabled) {
                    Log.d(TAG, "当前时段未启用，将查找下一个启用的时段")
                }
                // The half-hour choice follows the band of the current hour, not the band of the
                // target hour.
                val isHalfHourAnnounceEnabled =
                    when {
                        currentHour in 0..5 -> settings.dawnHalfHourEnabled
                        currentHour in 6..12 -> settings.amHalfHourEnabled
                        currentHour in 13..18 -> settings.pmHalfHourEnabled
                        currentHour in 19..23 -> settings.nightHalfHourEnabled
                        else -> false
                    }
                Log.d(TAG, "当前小时(${currentHour}点)半小时报时是否启用: $isHalfHourAnnounceEnabled")
                // Entries that are not integers in 0..23 are dropped, and duplicates are kept. For
                // example, ["22","8","x","25"] becomes [8, 22]. Sorting means first() is the
                // earliest hour, which is used for tomorrow.
                val validTimePoints =
                    customTimes.mapNotNull { time ->
                        val hour = time.toIntOrNull()
                        if (hour != null && hour in 0..23) hour else null
                    }.sorted()
                if (validTimePoints.isEmpty()) {
                    Log.w(TAG, "转换后的有效时间点列表为空")
                    return
                }
                Log.d(TAG, "有效的自定义时间点: ${validTimePoints.joinToString(", ")}")
                val nextCalendar = Calendar.getInstance()
                var foundNext = false
                // The half-hour slot only applies when the current hour is itself a chosen point
                // and :30 has not yet been reached. The target is today at HH:30.
                if (
                    isHalfHourAnnounceEnabled &&
                        currentMinute < 30 &&
                        validTimePoints.contains(currentHour)
                ) {
                    val halfHourCalendar = Calendar.getInstance()
                    halfHourCalendar.set(Calendar.MINUTE, 30)
                    halfHourCalendar.set(Calendar.SECOND, 0)
                    halfHourCalendar.set(Calendar.MILLISECOND, 0)
                    if (halfHourCalendar.timeInMillis > System.currentTimeMillis()) {
                        nextCalendar.timeInMillis = halfHourCalendar.timeInMillis
                        foundNext = true
                        Log.d(TAG, "当前小时半点报时已启用，下次报时时间将是今天 $currentHour:30")
                    } else {
                        Log.d(TAG, "当前小时半点报时时间已过，将查找下一个时间点")
                    }
                } else {
                    var foundToday = false
                    for (hour in validTimePoints) {
                        // An hour equal to the current one passes this test, but its HH:00 has
                        // already gone, so the check below rejects it. For example, at 08:10 with
                        // [8, 22], 22:00 is chosen.
                        if (
                            hour > currentHour ||
                                (hour == currentHour && currentMinute < 30)
                        ) {
                            val todayCalendar = Calendar.getInstance()
                            todayCalendar.set(Calendar.HOUR_OF_DAY, hour)
                            todayCalendar.set(Calendar.MINUTE, 0)
                            todayCalendar.set(Calendar.SECOND, 0)
                            todayCalendar.set(Calendar.MILLISECOND, 0)
                            if (todayCalendar.timeInMillis > System.currentTimeMillis()) {
                                nextCalendar.timeInMillis = todayCalendar.timeInMillis
                                foundNext = true
                                foundToday = true
                                Log.d(TAG, "找到今天的下一个报时时间点: $hour:00")
                                break
                            } else {
                                Log.d(TAG, "计算的时间点$hour:00已过，继续查找")
                            }
                        }
                    }
                    // No later point remains today, so the earliest point tomorrow is used. add()
                    // rolls over month and year ends.
                    if (!foundToday) {
                        val tomorrowCalendar = Calendar.getInstance()
                        tomorrowCalendar.add(Calendar.DAY_OF_MONTH, 1)
                        tomorrowCalendar.set(Calendar.HOUR_OF_DAY, validTimePoints.first())
                        tomorrowCalendar.set(Calendar.MINUTE, 0)
                        tomorrowCalendar.set(Calendar.SECOND, 0)
                        tomorrowCalendar.set(Calendar.MILLISECOND, 0)
                        nextCalendar.timeInMillis = tomorrowCalendar.timeInMillis
                        foundNext = true
                        Log.d(
                            TAG,
                            "今天没有更多报时时间点，安排到明天 ${validTimePoints.first()}:00"
                        )
                    }
                }
                if (foundNext) {
                    // This guarantees the scheduled time is strictly after now, falling back to
                    // tomorrow's earliest point.
                    if (nextCalendar.timeInMillis <= System.currentTimeMillis()) {
                        Log.w(
                            TAG,
                            "计算的下次报时时间(${nextCalendar.time})不在当前时间之后，重新计算"
                        )
                        val tomorrowCalendar = Calendar.getInstance()
                        tomorrowCalendar.add(Calendar.DAY_OF_MONTH, 1)
                        tomorrowCalendar.set(Calendar.HOUR_OF_DAY, validTimePoints.first())
                        tomorrowCalendar.set(Calendar.MINUTE, 0)
                        tomorrowCalendar.set(Calendar.SECOND, 0)
                        tomorrowCalendar.set(Calendar.MILLISECOND, 0)
                        nextCalendar.timeInMillis = tomorrowCalendar.timeInMillis
                    }
                    // targetAlarmTime is assigned first because both the display text and the
                    // AlarmManager schedule are derived from it.
                    targetAlarmTime = nextCalendar.timeInMillis
                    nextAlarmTimeText = getNextAlarmTimeText(targetAlarmTime)
                    scheduleWithAlarmManager(targetAlarmTime)
                    val scheduledHour = nextCalendar.get(Calendar.HOUR_OF_DAY)
                    val scheduledMinute = nextCalendar.get(Calendar.MINUTE)
                    if (nextCalendar.get(Calendar.DATE) > now.get(Calendar.DATE)) {}
                    val notificationManager =
                        getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    // Id 1 replaces any earlier notification posted with the same id rather than
                    // adding another.
                    notificationManager.notify(1, createAlarmNotification())
                } else {
                    Log.w(TAG, "未找到有效的下一个自定义报时时间")
                }
            } catch (e: Exception) {
                Log.e(TAG, "计算自定义报时时间出错: ${e.message}", e)
            }
        }
    }

    private fun playRingtone() {
        // The previous player is released first so that two players never hold resources at once.
        mediaPlayer?.release()
        mediaPlayer =
            android.media.MediaPlayer.create(
                this,
                android.provider.Settings.System.DEFAULT_NOTIFICATION_URI
            )
        // MediaPlayer.create returns null when the sound cannot be prepared, and start is then
        // skipped.
        mediaPlayer?.start()
    }

    private fun isOtherMediaPlaying(): Boolean {
        return audioManager.isMusicActive
    }

    private fun adjustMediaVolume() {
        try {
            // The original level is captured only once, so repeated calls do not overwrite it with
            // the already lowered level. A saved value of 0 counts as not saved, and GAIN restores
            // only values above 0.
            if (originalMediaVolume <= 0) {
                originalMediaVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                Log.d(TAG, "保存原始媒体音量: $originalMediaVolume")
            } else {
                Log.d(TAG, "已保存过原始媒体音量: $originalMediaVolume，不再覆盖")
            }
            val maxMediaVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            // This is 5% of the maximum, truncated and then raised to at least 1. For example, max
            // 15 gives 0.75 → 0 → 1.
            val targetMediaVolume =
                (maxMediaVolume * 0.05f)
                    .toInt()
                    .coerceAtLeast(1) // 确保音量不低于1
            Log.d(
                TAG,
                "将媒体音量从 $originalMediaVolume 降低到系统最大音量的5%: $targetMediaVolume"
            )
            audioManager.setStreamVolume(
                AudioManager.STREAM_MUSIC,
                targetMediaVolume,
                0 // 不显示系统UI
            )
        } catch (e: Exception) {
            Log.e(TAG, "调整媒体音量失败", e)
        }
    }

    /**
     * This returns true only when focus is granted immediately. With delayed gain accepted, a
     * delayed result returns false and the listener receives GAIN later. hasFocus is not set here.
     */
    private fun requestAudioFocus(): Boolean {
        var focusRequested = false
        try {
            val audioAttributes =
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                audioFocusRequest =
                    AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                        .setAudioAttributes(audioAttributes)
                        .setAcceptsDelayedFocusGain(true)
                        .setOnAudioFocusChangeListener(onAudioFocusChangeListener)
                        .build()

                val result = audioManager.requestAudioFocus(audioFocusRequest!!)
                focusRequested = (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
            } else {
                val result =
                    @Suppress("DEPRECATION")
                    audioManager.requestAudioFocus(
                        onAudioFocusChangeListener,
                        AudioManager.STREAM_ALARM,
                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
                    )
                focusRequested = (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
            }
        } catch (e: Exception) {
            Log.e(TAG, "请求音频焦点失败", e)
        }
        return focusRequested
    }

    private fun abandonAudioFocus() {
        try {
            // Within this class hasFocus becomes true only in the GAIN callback, so focus granted
            // without that callback is not abandoned here.
            if (hasFocus) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    audioFocusRequest?.let { audioManager.abandonAudioFocusRequest(it) }
                } else {
                    @Suppress("DEPRECATION")
                    audioManager.abandonAudioFocus(onAudioFocusChangeListener)
                }
                hasFocus = false
                Log.d(TAG, "成功释放音频焦点")
            }
        } catch (e: Exception) {
            Log.e(TAG, "释放音频焦点失败", e)
        }
    }

    /**
     * Playback is stopped before release, and isSpeaking is cleared under speakMutex so the GAIN
     * handler sees a consistent state.
     */
    private fun stopAllPlayback() {
        mediaPlayer?.stop()
        mediaPlayer?.release()
        mediaPlayer = null
        synchronized(speakMutex) {
            isSpeaking = false
        }
        restoreAudioSettings()
    }
}
