/*
 * Uses the same null and view checks as applyLatestSettingsToUi, but also logs the personalized
 * battery reminder fields after a successful apply.
 */
package com.renvoro.timer.ui.main

import com.renvoro.timer.data.model.AlarmSettings
import com.renvoro.timer.utils.LogUtils

internal suspend fun TimerFragment.syncFallbackSettingsToUi(latestSettings: AlarmSettings?) {
    // Null settings or no view skip both the apply and the log.
    if (latestSettings != null && view != null) {
        try {
            applySettingsToUi(latestSettings, view!!)
            LogUtils.d("TimerFragment", "退出限制态，兜底UI同步: personalizedBatteryEnabled=${latestSettings.personalizedBatteryReminderEnabled}, percentages=${latestSettings.personalizedBatteryPercentages}")
        } catch (_: Exception) {}
    }
}
