/*
 * Passes restored settings straight to sendSettingsToService, adding nothing of its own.
 */
package com.renvoro.timer.ui.main

import com.renvoro.timer.data.model.AlarmSettings

internal suspend fun TimerFragment.sendRestoredSettingsToService(restored: AlarmSettings) {
    sendSettingsToService(restored)
}
