/*
 * Controls audio for smart denoise around an announcement. When AudioRouteHelper says denoise
 * applies, it saves the alarm stream volume once and lowers the music stream to 5% of its maximum
 * if other media is playing. It then sets the alarm stream to the requested percentage.
 * scheduleRestoreAudioSettings later writes the saved volumes back on the handler's thread after a
 * short delay and clears speaker or communication routing. The saved values survive repeated
 * applySmartDenoise calls, so a series of announcements restores the levels from before the first
 * one. reset drops that state and any pending restore.
 */
package com.renvoro.timer.utils

import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.renvoro.timer.data.model.AlarmSettings

/**
 * 智能降噪辅助类
 * 负责智能降噪相关的音频控制，包括音量调整、媒体音量控制等
 */
class SmartDenoiseHelper(
    private val audioManager: AudioManager,
    private val handler: Handler = Handler(Looper.getMainLooper())
) {
    companion object {
        private const val TAG = "SmartDenoiseHelper"
        
        // 媒体音量降低为系统最大音量的 5%
        private const val MEDIA_VOLUME_REDUCTION_RATIO = 0.05f  // 5%
        /**
         * The gap between scheduling and running the restore; each new schedule call restarts it.
         */
        private const val RESTORE_AUDIO_DELAY_MS = 80L
    }
    
    // 原始闹钟音量（用于恢复）
    private var originalVolume: Int = 0
    
    // 是否已保存原始闹钟音量（音量为 0 时同样有效）
    private var originalVolumeSaved: Boolean = false
    
    // 原始媒体音量（用于恢复）
    private var originalMediaVolume: Int = 0
    
    // 标记是否已经降低过媒体音量（避免重复降低导致无法正确恢复）
    private var mediaVolumeLoweredByUs: Boolean = false
    
    // 智能降噪恢复 runnable
    private var restoreAudioRunnable: Runnable? = null
    
    /**
     * 检查是否有其他媒体正在播放（公开方法，供外部调用）
     * @return true 如果有其他媒体正在播放，false 否则
     */
    fun isOtherMediaPlaying(): Boolean {
        // Whether the music stream is active; applySmartDenoise lowers media volume only when this
        // is true at call time.
        return audioManager.isMusicActive()
    }
    
    /**
     * 调整媒体音量为系统最大音量的 5%
     */
    fun adjustMediaVolume() {
        // Example: a music maximum of 15 gives 0.75, which truncates to 0 and is raised to 1. A
        // maximum of 160 gives 8. Flag 0 changes the volume without showing the system volume UI.
        try {
            // 保存原始媒体音量（仅在当前无保存值时记录一次，避免重复响铃时二次覆盖用户手动调整）
            saveOriginalMediaVolumeIfNeeded()
            
            // 获取系统最大媒体音量
            val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            
            // 降低为最大音量的 5%，至少为 1
            val reducedVolume = (maxVolume * MEDIA_VOLUME_REDUCTION_RATIO).toInt().coerceAtLeast(1)
            
            LogUtils.d(TAG, "将媒体音量从 $originalMediaVolume 降低到系统最大音量的5%: $reducedVolume")
            
            // 降低媒体音量
            audioManager.setStreamVolume(
                AudioManager.STREAM_MUSIC,
                reducedVolume,
                0
            )
            // Set only after setStreamVolume returns, so if it throws, the restore leaves the
            // music stream alone.
            mediaVolumeLoweredByUs = true
        } catch (e: Exception) {
            LogUtils.e(TAG, "调整媒体音量失败", e)
        }
    }
    
    /**
     * 保存原始闹钟音量（仅在首次调用时保存）
     * 注意：闹钟音量是重复通知的基础，不能在重复时更新
     */
    fun saveOriginalAlarmVolumeIfNeeded() {
        // A separate flag marks the volume as saved, so a real alarm volume of 0 is kept and
        // restored.
        if (!originalVolumeSaved) {
            // Captured once per series; the restore and reset clear the flag so the next series
            // reads a fresh value.
            originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM)
            originalVolumeSaved = true
            LogUtils.d(TAG, "首次保存原始闹钟音量: $originalVolume")
        }
    }
    
    /**
     * 保存原始媒体音量（仅在首次调用时保存）
     * 注意：原始媒体音量是恢复媒体音量的基础，只保存一次
     */
    private fun saveOriginalMediaVolumeIfNeeded() {
        // A stored value of 0 counts as unsaved, so each call re-reads the stream until it
        // captures a positive value. After that, repeated lowering never overwrites it with the
        // already reduced level.
        if (originalMediaVolume <= 0) {
            originalMediaVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
            LogUtils.d(TAG, "保存原始媒体音量: $originalMediaVolume")
        } else {
            LogUtils.d(TAG, "已保存过原始媒体音量: $originalMediaVolume，不再覆盖")
        }
    }
    
    /**
     * 根据当前输出设备设置播报音量
     * 闹钟流：相对于最大音量的百分比
     * @param settings 闹钟设置
     * @param volumePercentage 可选的音量百分比，如果提供则使用此值，否则使用 settings.volume
     */
    fun setAnnouncementVolume(settings: AlarmSettings, volumePercentage: Int? = null) {
        // An explicit percentage overrides the one in settings. When denoise does not apply, the
        // method changes nothing.
        val volume = volumePercentage ?: settings.volume
        if (AudioRouteHelper.shouldApplySmartDenoise(settings, audioManager)) {
            // 内置扬声器：相对于闹钟流最大音量的百分比
            val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM)
            // The product is integer, then divided as a float and truncated. Example: maximum 7 at
            // 60% gives 420 / 100 = 4.2, so 4.
            val targetVolume = (maxVolume * volume / 100.0f).toInt()
            audioManager.setStreamVolume(
                AudioManager.STREAM_ALARM,
                targetVolume,
                0
            )
            LogUtils.d(TAG, "报时音量设置为: $targetVolume (闹钟流，相对于最大音量的${volume}%)")
        }
    }
    
    /**
     * 应用智能降噪（调整媒体音量和闹钟音量）
     * @param settings 闹钟设置
     * @param volumePercentage 可选的音量百分比，如果提供则使用此值，否则使用 settings.volume
     * @param contextTag 日志标签（如"报时"、"语音通知"）
     * @return 用于音量计算的百分比
     */
    fun applySmartDenoise(settings: AlarmSettings, volumePercentage: Int? = null, contextTag: String = "报时"): Float {
        val volume = volumePercentage ?: settings.volume
        // Returned whether or not denoise applies, so callers always get the fraction. For
        // example, 80 becomes 0.8.
        val volumePercent = volume / 100.0f
        
        LogUtils.d(TAG, "$contextTag 前获取最新设置: smartDenoiseEnabled=${settings.smartDenoiseEnabled}, volume=$volume")
        
        // 检查是否需要应用降噪（使用传入的 settings 参数）
        val shouldApply = AudioRouteHelper.shouldApplySmartDenoise(settings, audioManager)
        
        // 不需要降噪时只记录原因
        if (!shouldApply) {
            // Picks only the log text. The headphone reason is used only when a headphone or
            // Bluetooth route is connected and denoise is enabled; every other case logs the
            // disabled message.
            val skipReason = when {
                // 耳机或蓝牙已连接时，不管智能降噪开关如何，都按未降噪处理
                AudioRouteHelper.isHeadphoneOrBluetoothConnected(audioManager) && settings.smartDenoiseEnabled -> {
                    "耳机/蓝牙已连接，跳过智能降噪，按未降噪处理"
                }
                // 其他情况：智能降噪已关闭
                else -> {
                    "智能降噪已关闭，使用系统当前音量"
                }
            }
            LogUtils.d(TAG, "$contextTag：$skipReason")
        }
        
        // Saving the alarm volume must happen before setAnnouncementVolume changes it. Otherwise
        // the restore would put back the announcement level.
        if (shouldApply) {
            // 在多次播报时，第一次播报时保存原始音量（闹钟音量和媒体音量）
            // 注意：即使中途取消智能降噪，后续播报仍然需要恢复到原始音量
            saveOriginalAlarmVolumeIfNeeded()
            
            // 检测其他媒体播放并降低媒体音量为最大音量的5%
            if (isOtherMediaPlaying()) {
                adjustMediaVolume()
                LogUtils.d(TAG, "$contextTag：检测到有其他媒体播放，已将媒体音量降低")
            } else {
                LogUtils.d(TAG, "$contextTag：无其他媒体播放，原始闹钟音量: $originalVolume")
            }
            
            // 设置播报音量（使用传入的 settings 和 volumePercentage）
            setAnnouncementVolume(settings, volumePercentage)
        }
        
        return volumePercent
    }
    
    /**
     * 安排恢复音量设置的延迟任务
     * 延迟时间：RESTORE_AUDIO_DELAY_MS
     */
    fun scheduleRestoreAudioSettings() {
        // 取消之前的恢复任务（如果存在）
        restoreAudioRunnable?.let { handler.removeCallbacks(it) }
        
        // 创建新的恢复任务
        restoreAudioRunnable = Runnable {
            // Runs on the handler's looper RESTORE_AUDIO_DELAY_MS after the latest schedule call.
            // Any earlier pending restore is removed first, so repeated calls inside the window
            // restore once.
            try {
                // 恢复原始闹钟音量
                if (originalVolumeSaved) {
                    LogUtils.d(TAG, "恢复原始闹钟音量: $originalVolume")
                    audioManager.setStreamVolume(
                        AudioManager.STREAM_ALARM,
                        originalVolume,
                        0
                    )
                    // 恢复成功后重置，避免重复恢复
                    originalVolume = 0
                    // Clearing the flag means a restore that runs again without a new save skips
                    // the alarm stream.
                    originalVolumeSaved = false
                } else {
                    LogUtils.d(TAG, "跳过闹钟音量恢复（未保存原始音量，说明未修改过音量）")
                }
                
                // 恢复媒体音量（仅当确实被我们降低过时才恢复，避免误触发恢复逻辑）
                if (mediaVolumeLoweredByUs && originalMediaVolume > 0) {
                    try {
                        LogUtils.d(TAG, "恢复原始媒体音量: $originalMediaVolume")
                        // Kept in a local because the field is reset to 0 after the write.
                        val volumeToRestore = originalMediaVolume
                        audioManager.setStreamVolume(
                            AudioManager.STREAM_MUSIC,
                            volumeToRestore,
                            0
                        )
                        
                        // 验证恢复是否成功（某些系统可能需要短暂延迟）
                        Thread.sleep(50)
                        // The 50 ms sleep runs on the handler's thread, which is the main looper
                        // for the default handler. There is one retry if the read-back differs,
                        // and the result is not checked again.
                        val currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                        if (currentVolume != volumeToRestore) {
                            LogUtils.w(TAG, "媒体音量设置失败，当前音量: $currentVolume，目标音量: $volumeToRestore，尝试重新设置")
                            // 重试一次
                            audioManager.setStreamVolume(
                                AudioManager.STREAM_MUSIC,
                                volumeToRestore,
                                0
                            )
                        }
                        // 只有在成功恢复后才重置标记
                        originalMediaVolume = 0
                        // Reached only if no exception was thrown. If setStreamVolume throws, both
                        // fields stay set so a later restore can try again.
                        mediaVolumeLoweredByUs = false
                        LogUtils.d(TAG, "成功将媒体音量恢复到: $volumeToRestore")
                    } catch (e: Exception) {
                        LogUtils.e(TAG, "恢复媒体音量失败", e)
                    }
                } else {
                    LogUtils.d(TAG, "跳过媒体音量恢复（mediaVolumeLoweredByUs=${mediaVolumeLoweredByUs}, originalMediaVolume=$originalMediaVolume）")
                }
                
                // 按 Android 官方 API 恢复
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // On API 31 and above, this clears any communication device selection and
                    // ignores any Throwable; older versions turn speakerphone off instead.
                    try {
                        val currentDevice = audioManager.communicationDevice
                        if (currentDevice != null) {
                            audioManager.clearCommunicationDevice()
                        } else {
                            audioManager.clearCommunicationDevice()
                        }
                    } catch (e: Throwable) {
                        // 忽略
                    }
                } else {
                    audioManager.setSpeakerphoneOn(false)
                }
                
                LogUtils.d(TAG, "音频设置已完全恢复")
            } catch (e: Exception) {
                LogUtils.e(TAG, "恢复音频设置失败", e)
            }
        }
        
        // 使用延迟时间设置恢复任务
        handler.postDelayed(restoreAudioRunnable!!, RESTORE_AUDIO_DELAY_MS)
    }
    
    /**
     * 重置智能降噪状态（用于停止播放时清理状态）
     */
    fun reset() {
        // Forgets the saved volumes without writing them back, so the streams keep their current
        // levels. A pending restore is cancelled and will not run.
        originalVolume = 0
        originalVolumeSaved = false
        originalMediaVolume = 0
        mediaVolumeLoweredByUs = false
        restoreAudioRunnable?.let { handler.removeCallbacks(it) }
        restoreAudioRunnable = null
        LogUtils.d(TAG, "智能降噪状态已重置")
    }
    
    /**
     * 获取原始媒体音量（用于外部参考）
     */
    fun getOriginalMediaVolume(): Int = originalMediaVolume
    
    /**
     * 获取原始闹钟音量（用于外部参考）
     */
    fun getOriginalVolume(): Int = originalVolume
}
