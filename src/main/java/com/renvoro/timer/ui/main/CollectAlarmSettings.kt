/*
 * Suspends while collecting the preferences settings flow, handing each value to
 * AlarmSettingsCollector.
 */
package com.renvoro.timer.ui.main

internal suspend fun TimerFragment.collectAlarmSettings() {
    try {
        alarmPreferences.alarmSettings.collect(AlarmSettingsCollector(this))
    } catch (_: Exception) {
    }
}
