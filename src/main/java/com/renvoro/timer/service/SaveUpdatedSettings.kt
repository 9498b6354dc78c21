/*
 * Writes the updated alarm settings through the service's preferences store and logs before the
 * write; if the write throws, the error is logged instead of rethrown.
 */
package com.renvoro.timer.service

import com.renvoro.timer.data.model.AlarmSettings
import com.renvoro.timer.utils.LogUtils

/**
 * 将更新后的设置保存到DataStore
 */
private suspend fun UnifiedTimerService.saveUpdatedSettings(updatedSettings: AlarmSettings) {
    try {
        LogUtils.d(TAG, "将更新后的设置保存到DataStore")
        alarmPreferences.updateAlarmSettings(updatedSettings)
    } catch (e: Exception) {
        LogUtils.e(TAG, "保存设置到DataStore失败", e)
    }
}
