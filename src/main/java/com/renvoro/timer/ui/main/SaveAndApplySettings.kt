/*
 * Saves the settings, then shows a short toast, waits, pushes the settings to the alarm service
 * and requests a recalculation, in that order.
 */
package com.renvoro.timer.ui.main

import android.widget.Toast
import com.renvoro.timer.data.model.AlarmSettings
import com.renvoro.timer.utils.LogUtils
import kotlinx.coroutines.delay

private suspend fun SettingsFragment.saveAndApplySettings(settings: AlarmSettings) {
    LogUtils.d("SettingsFragment", "准备保存设置 - alarmType=${settings.alarmType}, customTimes=${settings.customTimes.joinToString(", ")}")
    viewModel.saveSettings(settings)
    Toast.makeText(requireContext(), "设置已保存", Toast.LENGTH_SHORT).show()
    // Suspends for 200 ms, so the caller must run this inside a coroutine.
    delay(200)
    updateAlarmServiceWithSettings(settings)
    sendRecalculateIntent()
}
