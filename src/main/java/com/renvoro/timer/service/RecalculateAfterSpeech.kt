/*
 * Once a spoken time announcement ends, stops the precise time check, reads the latest settings
 * once, recomputes the next announcement time and writes it to SharedPreferences.
 */
package com.renvoro.timer.service

import com.renvoro.timer.utils.LogUtils
import kotlinx.coroutines.flow.first

private suspend fun UnifiedTimerService.recalculateAfterSpeech() {
    try {
        LogUtils.d(TAG, "TTS报时完成，开始重新计算下一次报时时间")

        // 停止所有定时器，准备重新计算
        stopPreciseTimeCheck()

        // 获取最新设置并重新计算
        val currentSettings = alarmPreferences.alarmSettings.first()
        calculateAndUpdateNextAlarmTime(currentSettings)

        // 更新SharedPreferences
        saveAlarmTimeToPrefs()

        LogUtils.d(TAG, "TTS报时完成后重新计算完成，下次报时时间: $nextAlarmTimeText")
    } catch (e: Exception) {
        // Failures are logged and swallowed, so the caller's coroutine keeps running.
        LogUtils.e(TAG, "TTS报时完成后重新计算下一次报时时间失败", e)
    }
}
