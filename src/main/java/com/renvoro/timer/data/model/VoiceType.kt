package com.renvoro.timer.data.model

/**
 * Voice type for TTS.
 */
enum class VoiceType {
    /**
     * These lowercase names are exactly what name() returns and valueOf() accepts.
     */
    voice_1, voice_2, voice_3, voice_4, voice_5, voice_6,
    voice_7, voice_8, voice_9, voice_10, voice_11,
    SYSTEM_TTS,      // 系统 TTS
    TTS_VOICE        // 语音合成 TTS
}
