/*
 * Opens the general system settings screen as a new task; any exception is logged and then handled
 * by requesting battery optimization exemption.
 */
package com.renvoro.timer.ui.main

import android.content.Intent
import com.renvoro.timer.utils.LogUtils

internal fun TimerFragment.openOppoBackRunSettingsOrFallback() {
    try {
        val settingsIntent = Intent("android.settings.SETTINGS")
        settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        requireContext().startActivity(settingsIntent)
    } catch (e: Exception) {
        LogUtils.e("TimerFragment", "无法打开系统设置页面: ${e.message}")
        requestBatteryOptimizationExemption()
    }
}
