/*
 * Reads the stored alarm settings once and, on the main thread, applies them to the view, the
 * voice buttons and the service.
 */
package com.renvoro.timer.ui.main

import com.renvoro.timer.data.local.AlarmPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/**
 * 从 AlarmPreferences 重读最新设置，并在主线程刷新 UI 与服务
 */
internal suspend fun TimerFragment.reloadAlarmSettingsUi() {
    val alarmPrefs = AlarmPreferences(requireContext().applicationContext)
    val latest = try {
        // first() takes one current value instead of collecting updates; any read failure becomes
        // null, which skips every update below.
        alarmPrefs.alarmSettings.first()
    } catch (e: Exception) {
        null
    }
    withContext(Dispatchers.Main) {
        if (latest != null) {
            view?.let { v ->
                try {
                    applySettingsToUi(latest, v)
                } catch (e: Exception) {
                }
                try {
                    updateVoiceTypeButtons(latest.voiceType, v)
                } catch (e: Exception) {
                }
                try {
                    sendSettingsToService(latest)
                } catch (e: Exception) {
                }
            }
        }
    }
}
