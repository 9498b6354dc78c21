/*
 * Applies restored settings to the current view when one exists, then logs the personalized
 * battery reminder values.
 */
package com.renvoro.timer.ui.main

import com.renvoro.timer.data.model.AlarmSettings
import com.renvoro.timer.utils.LogUtils

internal suspend fun TimerFragment.restoreSettingsToUi(restored: AlarmSettings) {
    view?.let { v ->
        try {
            applySettingsToUi(restored, v)
            // Logged only after the apply call returns without throwing.
            LogUtils.d("TimerFragment", "退出限制态，立即应用UI更新: personalizedBatteryEnabled=${restored.personalizedBatteryReminderEnabled}, percentages=${restored.personalizedBatteryPercentages}")
        } catch (_: Exception) {}
    }
}
