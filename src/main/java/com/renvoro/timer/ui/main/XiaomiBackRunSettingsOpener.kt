/*
 * Opens the system app-details screen for this app's package. If building or starting that
 * activity throws, it calls fragment.requestBatteryOptimizationExemption instead.
 */
package com.renvoro.timer.ui.main

import android.content.Intent
import android.net.Uri
import android.provider.Settings

internal class XiaomiBackRunSettingsOpener(private val fragment: TimerFragment) : () -> Unit {
    override fun invoke() {
        try {
            val appDetailIntent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                data = Uri.fromParts("package", fragment.requireContext().packageName, null)
                // The new-task flag lets the activity start from a context that is not an
                // activity.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            fragment.requireContext().startActivity(appDetailIntent)
        } catch (e: Exception) {
            fragment.requestBatteryOptimizationExemption()
        }
    }
}
