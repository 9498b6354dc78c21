/*
 * Opens the helper's battery-detail screen, requesting battery optimization exemption instead
 * whenever that call throws.
 */
package com.renvoro.timer.ui.main

import com.renvoro.timer.utils.OemSettingsHelper

internal fun TimerFragment.openOppoBatterySettingsOrFallback() {
    try {
        OemSettingsHelper.openOppoBatteryDetailIfPossible(requireContext())
    } catch (e: Exception) {
        requestBatteryOptimizationExemption()
    }
}
