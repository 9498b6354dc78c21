/*
 * Handles the voice delay seek bar. While it moves, the label shows the progress clamped to 0..180
 * plus 20 as milliseconds, so progress 80 shows 100ms. On release it clears the fragment's
 * dragging flag and copies the current settings with that delay. It then saves them in a
 * view-lifecycle coroutine and sends them to the service.
 */
package com.renvoro.timer.ui.main

import android.widget.SeekBar
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

class VoiceSpeedSeekBarListener(
    private val tvVoiceSpeedValue: TextView?,
    private val fragment: MyFragment
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        val raw = progress.coerceIn(0, 180)
        val ms = 20 + raw
        tvVoiceSpeedValue?.text = fragment.cs("${ms}ms")
    }
    override fun onStartTrackingTouch(seekBar: SeekBar?) {
        fragment.isVoiceSpeedDragging = true
    }
    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        fragment.isVoiceSpeedDragging = false
        val sb = seekBar ?: return
        val raw = sb.progress.coerceIn(0, 180)
        val ms = 20 + raw
        val currentSettings = fragment.viewModel.alarmSettings.value
        // Nothing is saved or sent if the view model holds no settings yet.
        if (currentSettings != null) {
            val newSettings = currentSettings.copy(voiceInterSegmentDelayMs = ms.toLong())
            fragment.viewLifecycleOwner.lifecycleScope.launch {
                try {
                    fragment.viewModel.saveSettings(newSettings)
                } catch (_: Exception) {
                }
            }
            // Sent right away, without waiting for the launched save to finish.
            fragment.sendSettingsToService(newSettings)
        }
    }
}
