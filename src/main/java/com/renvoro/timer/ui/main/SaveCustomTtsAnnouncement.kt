/*
 * Saves the fragment's in-memory custom announcement list. It reads the current alarm settings
 * once and replaces only the announcement list, keeping the other fields as stored. It then stores
 * the result, sends it to the service and re-renders the list on the main thread. Any failure is
 * logged rather than thrown.
 */
package com.renvoro.timer.ui.main

import com.renvoro.timer.utils.LogUtils
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

internal suspend fun TimerFragment.saveCustomTtsAnnouncement(renderListRef: Ref.ObjectRef<(() -> Unit)?>) {
    try {
        // first() takes a single snapshot of the settings flow instead of collecting it.
        val current = alarmPreferences.alarmSettings.first()
        val updated = current.copy(ttsCustomAnnouncements = ttsCurrentList.toList())
        alarmPreferences.updateAlarmSettings(updated)
        sendSettingsToService(updated)
        // Rendering switches to Main because it updates views; if the render callback was never
        // set, the exception raised here is caught and logged below.
        withContext(Dispatchers.Main) {
            (renderListRef.element
                ?: throw UninitializedPropertyAccessException("lateinit property renderList has not been initialized")).invoke()
        }
    } catch (e: Exception) {
        LogUtils.e("TimerFragment", "保存自定义TTS播报失败: ${e.message}", e)
    }
}
