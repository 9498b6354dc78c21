/*
 * Supplies the labelled voice choices of the first voice library.
 */
package com.renvoro.timer.ui.main

import com.renvoro.timer.data.model.VoiceType

internal object TimerFragmentVoiceLibrary1Items : Function0<List<Pair<String, VoiceType>>> {
    /**
     * Each pair maps a display label to a VoiceType, kept in this order. This is the list that
     * includes TTS_VOICE.
     */
    override fun invoke(): List<Pair<String, VoiceType>> = listOf(
        "少年音(女)" to VoiceType.voice_1,
        "青年音(女)" to VoiceType.voice_2,
        "少年音(男)" to VoiceType.voice_3,
        "青年音(男)" to VoiceType.voice_4,
        "TTS语音" to VoiceType.TTS_VOICE,
        "粤语音(男)" to VoiceType.voice_5
    )
}
