/*
 * Tells the given timer service to apply changed settings, falling back in steps: first the update
 * call, then a full schedule recalculation, then the recalculate intent. Only the second failure
 * is logged; the first is swallowed silently.
 */
package com.renvoro.timer.ui.main

import com.renvoro.timer.service.UnifiedTimerService
import com.renvoro.timer.utils.LogUtils

private suspend fun SettingsFragment.triggerAlarmServiceRecalculation(
    alarmService: UnifiedTimerService
) {
    try {
        alarmService.updateAlarmServiceAfterSettingsChange()
        LogUtils.d(TAG, "成功调用服务实例的updateAlarmServiceAfterSettingsChange方法")
    } catch (e: Exception) {
        // Fall back to a full recalculation, and to the intent if that fails too
        try {
            alarmService.recalculateAlarmSchedule()
            LogUtils.d(TAG, "成功调用服务实例的recalculateAlarmSchedule方法")
        } catch (e: Exception) {
            LogUtils.e(TAG, "调用服务实例的方法失败: ${e.message}", e)
            sendRecalculateIntent()
        }
    }
}
