/*
 * Passes every AlarmSettings value that the flow emits to the service's updateVoiceType.
 */
package com.renvoro.timer.service

import com.renvoro.timer.data.model.AlarmSettings
import kotlinx.coroutines.flow.FlowCollector

private class SettingsCollector(private val service: UnifiedTimerService) :
    FlowCollector<AlarmSettings> {
    override suspend fun emit(value: AlarmSettings) {
        service.updateVoiceType(value)
    }
}
