/*
 * Applies settings to the fragment's view; a null value or a missing view makes it a no-op.
 */
package com.renvoro.timer.ui.main

import com.renvoro.timer.data.model.AlarmSettings

internal suspend fun TimerFragment.applyLatestSettingsToUi(latestSettings: AlarmSettings?) {
    if (latestSettings != null && view != null) {
        try { applySettingsToUi(latestSettings, view!!) } catch (_: Exception) {}
    }
}
