/*
 * Passes the limited UI settings straight to sendSettingsToService with no changes of its own.
 */
package com.renvoro.timer.ui.main

import com.renvoro.timer.data.model.AlarmSettings

internal suspend fun TimerFragment.sendLimitedSettingsToService(limitedUiSettings: AlarmSettings) {
    sendSettingsToService(limitedUiSettings)
}
