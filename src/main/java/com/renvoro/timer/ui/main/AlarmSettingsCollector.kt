/*
 * Pushes each emitted settings value's 24-hour flag into the fragment and its usage panel, then
 * redraws the time info and the usage panel.
 */
package com.renvoro.timer.ui.main

import com.renvoro.timer.data.model.AlarmSettings
import kotlinx.coroutines.flow.FlowCollector

internal class AlarmSettingsCollector(private val fragment: TimerFragment) : FlowCollector<AlarmSettings> {
    override suspend fun emit(settings: AlarmSettings) {
        fragment.is24HourFormat = settings.is24HourFormat
        // 同步当前使用记录面板的 24 小时显示
        try { fragment.usageComponent.is24HourFormat = settings.is24HourFormat } catch (_: Exception) {}
        // Each step has its own try, so one failure never skips the next step.
        try {
            fragment.updateAllTimeInfo()
        } catch (_: Exception) {}
        try {
            fragment.usageComponent.refresh()
        } catch (_: Exception) {}
    }
}
