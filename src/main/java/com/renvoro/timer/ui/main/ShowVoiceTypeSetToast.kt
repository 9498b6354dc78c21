/*
 * Shows a short toast confirming the chosen voice type, using getVoiceTypeName for its display
 * text.
 */
package com.renvoro.timer.ui.main

import android.widget.Toast
import com.renvoro.timer.data.model.VoiceType

internal fun TimerFragment.showVoiceTypeSetToast(voiceType: VoiceType) {
    val voiceName = getVoiceTypeName(voiceType)
    Toast.makeText(requireContext(), cs("已将报时语音设置为$voiceName"), Toast.LENGTH_SHORT).show()
}
