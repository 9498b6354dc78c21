/*
 * Reloads settings once, clears the scheduled flag so a new alarm may be set, and hands off to the
 * immediate recalculation; errors are only logged.
 */
package com.renvoro.timer.service

import com.renvoro.timer.utils.LogUtils
import kotlinx.coroutines.flow.first

private suspend fun UnifiedTimerService.recalculateFromTimeCheck() {
    try {
        // 获取最新设置并重新计算
        val currentSettings = alarmPreferences.alarmSettings.first()

        // 清除调度标志，允许重新安排
        isAlarmScheduled = false

        // 立即重新计算下一次报时时间
        recalculateNextAlarmTimeImmediately(currentSettings)
    } catch (e: Exception) {
        LogUtils.e(TAG, "重新计算下一次报时时间失败", e)
    }
}
