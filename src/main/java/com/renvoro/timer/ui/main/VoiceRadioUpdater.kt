/*
 * Sets the five voice radios from the voice type in an AlarmSettings value. Each handled branch
 * writes every radio's state, so exactly one radio ends up checked whatever the layout grouping.
 * Unhandled voice types leave all five radios as they were.
 */
package com.renvoro.timer.ui.main

import android.widget.RadioButton

import com.renvoro.timer.data.model.AlarmSettings
import com.renvoro.timer.data.model.VoiceType

/**
 * The radios map in order to voice_1 through voice_5: cute, gentle, mature, energetic and
 * cantonese.
 */
private class VoiceRadioUpdater(
    private val cuteVoiceRadio: RadioButton,
    private val gentleVoiceRadio: RadioButton,
    private val matureVoiceRadio: RadioButton,
    private val energeticVoiceRadio: RadioButton,
    private val cantoneseVoiceRadio: RadioButton
) : (AlarmSettings) -> Unit {
    /**
     * voice_1 (the cute voice) and SYSTEM_TTS produce the same state, so reading the radios back cannot tell them
     * apart.
     */
    override fun invoke(settings: AlarmSettings) {
        // Setting all five flags, not just the chosen one, clears the previously checked radio
        // even when the radios are not grouped. For example, going from voice_3 to voice_5
        // unchecks mature and checks cantonese.
        when (settings.voiceType) {
            VoiceType.voice_1 -> {
                cuteVoiceRadio.isChecked = true
                gentleVoiceRadio.isChecked = false
                matureVoiceRadio.isChecked = false
                energeticVoiceRadio.isChecked = false
                cantoneseVoiceRadio.isChecked = false
            }

            VoiceType.voice_2 -> {
                cuteVoiceRadio.isChecked = false
                gentleVoiceRadio.isChecked = true
                matureVoiceRadio.isChecked = false
                energeticVoiceRadio.isChecked = false
                cantoneseVoiceRadio.isChecked = false
            }

            VoiceType.voice_3 -> {
                cuteVoiceRadio.isChecked = false
                gentleVoiceRadio.isChecked = false
                matureVoiceRadio.isChecked = true
                energeticVoiceRadio.isChecked = false
                cantoneseVoiceRadio.isChecked = false
            }

            VoiceType.voice_4 -> {
                cuteVoiceRadio.isChecked = false
                gentleVoiceRadio.isChecked = false
                matureVoiceRadio.isChecked = false
                energeticVoiceRadio.isChecked = true
                cantoneseVoiceRadio.isChecked = false
            }

            VoiceType.voice_5 -> {
                cuteVoiceRadio.isChecked = false
                gentleVoiceRadio.isChecked = false
                matureVoiceRadio.isChecked = false
                energeticVoiceRadio.isChecked = false
                cantoneseVoiceRadio.isChecked = true
            }

            // System TTS has no radio of its own and is shown as the cute voice
            VoiceType.SYSTEM_TTS -> {
                // These states match the voice_1 branch; changing either branch without the other
                // breaks that match.
                cuteVoiceRadio.isChecked = true
                gentleVoiceRadio.isChecked = false
                matureVoiceRadio.isChecked = false
                energeticVoiceRadio.isChecked = false
                cantoneseVoiceRadio.isChecked = false
            }
            else -> {}
        }
    }
}
