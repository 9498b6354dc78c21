/*
 * Supplies the labelled voice choices of the second voice library.
 */
package com.renvoro.timer.ui.main

import com.renvoro.timer.data.model.VoiceType

internal object TimerFragmentVoiceLibrary2Items : Function0<List<Pair<String, VoiceType>>> {
    /**
     * Each pair maps a display label to a VoiceType in fixed order, covering voice_6 through
     * voice_11.
     */
    override fun invoke(): List<Pair<String, VoiceType>> = listOf(
        "佟小玉" to VoiceType.voice_6,
        "娱小莉" to VoiceType.voice_7,
        "幺小苗" to VoiceType.voice_8,
        "英小月" to VoiceType.voice_9,
        "孙大圣" to VoiceType.voice_10,
        "懒小羊" to VoiceType.voice_11
    )
}
