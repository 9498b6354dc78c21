/*
 * Applies each emitted settings value to the bound view, then sets the voice type buttons from it.
 */
package com.renvoro.timer.ui.main

import android.view.View
import com.renvoro.timer.data.model.AlarmSettings
import kotlinx.coroutines.flow.FlowCollector

internal class SettingsUiCollector(private val fragment: TimerFragment, private val view: View) : FlowCollector<AlarmSettings> {
    override suspend fun emit(settings: AlarmSettings) {
        try {
            // If this throws, the voice type buttons are not updated for that emission.
            fragment.applySettingsToUi(settings, view)
            fragment.updateVoiceTypeButtons(settings.voiceType, view)
        } catch (_: Exception) {}
    }
}
