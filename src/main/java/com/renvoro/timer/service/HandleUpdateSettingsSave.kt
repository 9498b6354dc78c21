/*
 * Writes the updated settings through alarmPreferences. A failure is logged and swallowed, so
 * callers cannot tell whether the save succeeded.
 */
package com.renvoro.timer.service

import android.util.Log

import com.renvoro.timer.data.model.AlarmSettings

suspend fun UnifiedTimerService.saveUpdatedSettings(updatedSettings: AlarmSettings) {
    try {
        // 将更新后的设置保存到DataStore
        Log.d(TAG, "将更新后的设置保存到DataStore")
        alarmPreferences.updateAlarmSettings(updatedSettings)
    } catch (e: Exception) {
        Log.e(TAG, "保存设置到DataStore失败", e)
    }
}
