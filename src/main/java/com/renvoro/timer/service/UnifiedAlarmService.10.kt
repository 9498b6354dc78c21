package com.renvoro.timer.service

import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.renvoro.timer.data.model.TimeFormat
import com.renvoro.timer.data.model.VoiceType
import com.renvoro.timer.util.VoiceResourceManager
import dagger.hilt.android.AndroidEntryPoint
import java.util.Calendar
import javax.inject.Inject

@AndroidEntryPoint
class UnifiedAlarmService : Hilt_UnifiedAlarmService() {
    
    private lateinit var audioManager: AudioManager
    
    // MediaPlayer
    private var mediaPlayer: MediaPlayer? = null

    @Inject
    lateinit var voiceResourceManager: VoiceResourceManager


    // 音量设置
    private var originalVolume: Int = 0
    private var originalMediaVolume: Int = 0
    private var ttsVolume: Float = 0.8f
    
    // 状态管理
    private var isSpeaking: Boolean = false
    private val speakMutex = Any()
    
    // 播报相关
    private var isAutoAnnouncement: Boolean = false
    private var targetAlarmTime: Long = 0L

    // Handler
    private val handler = Handler(Looper.getMainLooper())

    private val TAG = "UnifiedAlarmService"

    private fun restoreAudioSettings() {
        // The restore runs 500 ms later on the main looper, not inline. Any restore still pending
        // can fire after a new announcement has started.
        handler.postDelayed({
            try {
                // 恢复原始闹钟音量
                if (originalVolume > 0) {
                    Log.d(TAG, "恢复原始闹钟音量: $originalVolume")
                    // Flag 0 changes the volume with no volume UI and no feedback sound.
                    audioManager.setStreamVolume(AudioManager.STREAM_ALARM, originalVolume, 0)
                    originalVolume = 0
                }
                
                // 恢复原始媒体音量
                if (originalMediaVolume > 0) {
                    Log.d(TAG, "恢复原始媒体音量: $originalMediaVolume")
                    // The value is copied before the field is cleared so the success log reports
                    // the level that was actually applied.
                    val volumeToRestore = originalMediaVolume
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeToRestore, 0)
                    originalMediaVolume = 0
                    Log.d(TAG, "成功将媒体音量恢复到: $volumeToRestore")
                }
                
                // 关闭扬声器
                audioManager.setSpeakerphoneOn(false)
                
                // 放弃音频焦点
                abandonAudioFocus()
                
                // 重置自动播报标志
                isAutoAnnouncement = false
                
                Log.d(TAG, "音频设置已完全恢复")
            } catch (e: Exception) {
                Log.e(TAG, "恢复音频设置失败", e)
            }
        }, 500)
    }

    private fun speakTime(timeFormat: TimeFormat, is24HourFormat: Boolean, announceBattery: Boolean, originalVoiceType: VoiceType? = null) {
        // The lock makes the isSpeaking and mediaPlayer checks and setting isSpeaking one step.
        // Without it, two callers could both pass the checks.
        synchronized(speakMutex) {
            // 获取当前选择的语音目录
            val currentVoiceType = voiceResourceManager.getCurrentVoiceType()
            val currentVoiceDir = voiceResourceManager.getVoiceDirForType(currentVoiceType)
            
            if (originalVoiceType != null) {
                Log.d(TAG, "试听模式: 开始播报时间，当前语音类型: $currentVoiceType, 目录: $currentVoiceDir, 原始语音类型: ${originalVoiceType}")
            } else {
                Log.d(TAG, "开始播报时间，当前语音类型: $currentVoiceType, 目录: $currentVoiceDir")
            }
            
            // While a playback is in progress, duplicate requests are dropped rather than queued.
            if (isSpeaking) {
                Log.d(TAG, "已有语音正在播放，忽略重复请求")
                return@synchronized
            }
            
            // 防止多次创建MediaPlayer
            if (mediaPlayer != null) {
                Log.d(TAG, "检测到MediaPlayer已存在，可能有其他播放正在进行，忽略重复请求")
                return@synchronized
            }
            
            // The flag is set before any audio work so that a concurrent request sees it and
            // returns.
            isSpeaking = true
            updateNotificationForSpeaking(true)
            
            // 确保释放旧的MediaPlayer
            try {
                mediaPlayer?.run {
                    stop()
                    release()
                }
                mediaPlayer = null
            } catch (e: Exception) {
                Log.e(TAG, "释放旧MediaPlayer时出错", e)
            }
            
            try {
                // 1. 先检查和保存音量
                if (originalVolume <= 0) {
                    originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM)
                    Log.d(TAG, "首次保存原始闹钟音量: $originalVolume")
                }
                
                // 2. 检查其他媒体播放情况
                if (!isOtherMediaPlaying()) {
                    Log.d(TAG, "无其他媒体播放，原始闹钟音量: $originalVolume")
                } else {
                    adjustMediaVolume()
                    Log.d(TAG, "检测到有其他媒体播放，已将媒体音量降低")
                }
                
                // 3. 设置报时音量
                val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM)
                // toInt truncates, so with a max of 7 and 0.8 the result is 5.6, which becomes 5.
                val targetVolume = (maxVolume * ttsVolume).toInt()

                audioManager.setStreamVolume(AudioManager.STREAM_ALARM, targetVolume, 0)
                Log.d(TAG, "报时音量设置为: $targetVolume (相对于最大音量的${ttsVolume * 100}%)")
                
                // 在生成语音文件列表前确认当前语音类型
                val confirmedVoiceType = voiceResourceManager.getCurrentVoiceType()
                val confirmedVoiceDir = voiceResourceManager.getVoiceDirForType(confirmedVoiceType)
                Log.d(TAG, "生成语音文件列表前确认语音类型: $confirmedVoiceType, 目录: $confirmedVoiceDir")
                
                // 4. 构建要播放的文件列表
                val calendar = Calendar.getInstance().apply {
                    // An automatic announcement speaks the scheduled alarm time, not the moment it
                    // runs, so a late delivery still announces the intended minute.
                    timeInMillis = if (isAutoAnnouncement) targetAlarmTime else System.currentTimeMillis()
                }

                val voiceFiles = mutableListOf<String>()
                
                when (timeFormat) {
                    TimeFormat.FULL -> {
                        val year = calendar.get(Calendar.YEAR)
                        // Calendar.MONTH is zero-based, so January (0) becomes 1.
                        val month = calendar.get(Calendar.MONTH) + 1
                        val day = calendar.get(Calendar.DAY_OF_MONTH)
                        // Calendar counts Sunday as 1. This maps the week to Monday "1" through
                        // Sunday "7".
                        val weekDay = when (calendar.get(Calendar.DAY_OF_WEEK)) {
                            Calendar.MONDAY -> "1"
                            Calendar.TUESDAY -> "2"
                            Calendar.WEDNESDAY -> "3"
                            Calendar.THURSDAY -> "4"
                            Calendar.FRIDAY -> "5"
                            Calendar.SATURDAY -> "6"
                            Calendar.SUNDAY -> "7"
                            else -> ""
                        }

                        val dateFiles = voiceResourceManager.parseDateToVoiceFiles(year, month, day, weekDay)
                        val hour = calendar.get(Calendar.HOUR_OF_DAY)
                        val minute = calendar.get(Calendar.MINUTE)
                        val timeFiles = voiceResourceManager.parseTimeToVoiceFiles(hour, minute, 0, is24HourFormat)
                        // The spoken order is the opening clip, then the date, then the time.
                        voiceFiles.addAll(listOf("timenow.wav") + dateFiles + timeFiles)
                    }
                    TimeFormat.DATE_TIME -> {
                        val month = calendar.get(Calendar.MONTH) + 1
                        val day = calendar.get(Calendar.DAY_OF_MONTH)
                        val weekDay = when (calendar.get(Calendar.DAY_OF_WEEK)) {
                            Calendar.MONDAY -> "1"
                            Calendar.TUESDAY -> "2"
                            Calendar.WEDNESDAY -> "3"
                            Calendar.THURSDAY -> "4"
                            Calendar.FRIDAY -> "5"
                            Calendar.SATURDAY -> "6"
                            Calendar.SUNDAY -> "7"
                            else -> ""
                        }

                        // The year is passed as 0 because this format leaves it out.
                        val dateFiles = voiceResourceManager.parseDateToVoiceFiles(0, month, day, weekDay)
                        val hour = calendar.get(Calendar.HOUR_OF_DAY)
                        val minute = calendar.get(Calendar.MINUTE)
                        val timeFiles = voiceResourceManager.parseTimeToVoiceFiles(hour, minute, 0, is24HourFormat)
                        voiceFiles.addAll(listOf("timenow.wav") + dateFiles + timeFiles)
                    }
                    TimeFormat.WEEK_TIME -> {
                        val weekDay = when (calendar.get(Calendar.DAY_OF_WEEK)) {
                            Calendar.MONDAY -> "1"
                            Calendar.TUESDAY -> "2"
                            Calendar.WEDNESDAY -> "3"
                            Calendar.THURSDAY -> "4"
                            Calendar.FRIDAY -> "5"
                            Calendar.SATURDAY -> "6"
                            Calendar.SUNDAY -> "7"
                            else -> ""
                        }

                        // Year, month and day are all 0 because only the weekday is spoken in this
                        // format.
                        val dateFiles = voiceResourceManager.parseDateToVoiceFiles(0, 0, 0, weekDay)
                        val hour = calendar.get(Calendar.HOUR_OF_DAY)
                        val minute = calendar.get(Calendar.MINUTE)
                        val timeFiles = voiceResourceManager.parseTimeToVoiceFiles(hour, minute, 0, is24HourFormat)
                        voiceFiles.addAll(listOf("timenow.wav") + dateFiles + timeFiles)
                    }
                    TimeFormat.TIME_ONLY -> {
                        val hour = calendar.get(Calendar.HOUR_OF_DAY)
                        val minute = calendar.get(Calendar.MINUTE)

                        val timeFiles = voiceResourceManager.parseTimeToVoiceFiles(hour, minute, 0, is24HourFormat)
                        voiceFiles.addAll(listOf("timenow.wav") + timeFiles)
                    }
                }
                
                // 添加电量播报（如果启用）
                if (announceBattery) {
                    val batteryFiles = getBatteryVoiceFiles()
                    
                    voiceFiles.addAll(batteryFiles)
                }
                
                // 确认当前语音类型
                val finalVoiceType = voiceResourceManager.getCurrentVoiceType()
                val finalVoiceDir = voiceResourceManager.getVoiceDirForType(finalVoiceType)
                Log.d(TAG, "开始播放前最终确认语音类型: $finalVoiceType, 目录: $finalVoiceDir")
                Log.d(TAG, "准备播放的文件列表: ${voiceFiles.joinToString(", ")}")
                
                // 播放报时语音，传递原始语音类型
                playVoiceFileSequence(voiceFiles, 0, originalVoiceType)
                
            } catch (e: Exception) {
                Log.e(TAG, "播报时间失败", e)
                // The flag is reset on failure. Otherwise every later request would be ignored as
                // a duplicate.
                isSpeaking = false
                // 如果出错且是试听模式，恢复原始语音类型
                if (originalVoiceType != null) {
                    Log.d(TAG, "出错时恢复原始语音类型: $originalVoiceType")
                    // In preview mode the voice type is unlocked first, then the original type is
                    // set again.
                    voiceResourceManager.unlockVoiceType()
                    voiceResourceManager.setVoiceType(originalVoiceType)
                }
            }
        }
    }
}
