/*
 * Opens the background-launch settings through the OEM helper. If that throws, it falls back to
 * requesting a battery optimization exemption.
 */
package com.renvoro.timer.ui.main

import com.renvoro.timer.utils.OemSettingsHelper

internal class VivoBackRunSettingsOpener(private val fragment: TimerFragment) : () -> Unit {
    override fun invoke() {
        // requireContext throws when the fragment is detached, which also takes the fallback path.
        try {
            OemSettingsHelper.openVivoBackgroundSettingsIfPossible(fragment.requireContext())
        } catch (_: Exception) {
            fragment.requestBatteryOptimizationExemption()
        }
    }
}
