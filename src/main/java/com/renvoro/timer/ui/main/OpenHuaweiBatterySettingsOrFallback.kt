/*
 * Tries the helper's battery-detail screen and, if that call throws, falls back to requesting
 * battery optimization exemption.
 */
package com.renvoro.timer.ui.main

import com.renvoro.timer.utils.OemSettingsHelper

internal fun TimerFragment.openHuaweiBatterySettingsOrFallback() {
    try {
        OemSettingsHelper.openHuaweiBatteryDetailIfPossible(requireContext())
    } catch (e: Exception) {
        requestBatteryOptimizationExemption()
    }
}
