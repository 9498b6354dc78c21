/*
 * Copies an AlarmSettings value onto the settings screen: alarm type, time format, 12/24-hour
 * choice, custom hours, the battery and on-hour switches, the volume bar and label, and the voice.
 * Radios are looked up by id in the given view on each call. The container, switches, seek bar and
 * label are passed in.
 */
package com.renvoro.timer.ui.main

import android.view.View
import android.widget.FrameLayout
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView

import com.renvoro.timer.R
import com.renvoro.timer.data.model.AlarmSettings
import com.renvoro.timer.data.model.AlarmType
import com.renvoro.timer.data.model.TimeFormat
import com.renvoro.timer.data.model.VoiceType

private class SettingsCardsUpdater(
    private val view: View,
    private val fragment: SettingsFragment,
    private val customHourSelectContainer: FrameLayout,
    private val announceBatterySwitch: Switch,
    private val fullHourZhengSwitch: Switch?,
    private val volumeSeekBar: SeekBar,
    private val volumeText: TextView
) : (AlarmSettings) -> Unit {
    override fun invoke(settings: AlarmSettings) {
        // Alarm types other than the three listed fall to the else branch and change no radio.
        when (settings.alarmType) {
            AlarmType.HOURLY -> view.findViewById<RadioButton>(R.id.hourlyRadio).isChecked = true
            AlarmType.HALF_HOUR -> view.findViewById<RadioButton>(R.id.halfHourRadio).isChecked = true
            AlarmType.CUSTOM -> view.findViewById<RadioButton>(R.id.customRadio).isChecked = true
            else -> {}
        }
        // Only the radio for the current format is checked; the others are not cleared here, so
        // unchecking them depends on how the layout groups them.
        when (settings.timeFormat) {
            TimeFormat.FULL -> view.findViewById<RadioButton>(R.id.fullFormatRadio).isChecked = true
            TimeFormat.DATE_TIME -> view.findViewById<RadioButton>(R.id.dateTimeFormatRadio).isChecked = true
            TimeFormat.WEEK_TIME -> view.findViewById<RadioButton>(R.id.weekTimeFormatRadio).isChecked = true
            TimeFormat.TIME_ONLY -> view.findViewById<RadioButton>(R.id.timeOnlyFormatRadio).isChecked = true
        }
        if (settings.is24HourFormat) {
            view.findViewById<RadioButton>(R.id.format24Radio).isChecked = true
        } else {
            view.findViewById<RadioButton>(R.id.format12Radio).isChecked = true
        }
        // Skipped when the fragment has no hour select view; customTimes is passed through as is.
        fragment.hourSelectView?.setSelectedHours(settings.customTimes)
        // The hour picker shows only for CUSTOM; for example, HOURLY sets GONE, so the container
        // takes no layout space.
        customHourSelectContainer.visibility =
            if (settings.alarmType == AlarmType.CUSTOM) View.VISIBLE else View.GONE
        announceBatterySwitch.isChecked = settings.announceBattery
        // The on-hour switch may be missing from the layout, and then this flag is not shown.
        fullHourZhengSwitch?.isChecked = settings.speakZhengOnHour
        // The label is written directly rather than left to a seek listener; for example, volume
        // 60 gives progress 60 and the text "60%".
        volumeSeekBar.progress = settings.volume
        volumeText.text = "${settings.volume}%"
        // Voice types other than these six leave the voice radios unchanged.
        when (settings.voiceType) {
            VoiceType.voice_1 -> view.findViewById<RadioButton>(R.id.cuteVoiceRadio).isChecked = true
            VoiceType.voice_2 -> view.findViewById<RadioButton>(R.id.gentleVoiceRadio).isChecked = true
            VoiceType.voice_3 -> view.findViewById<RadioButton>(R.id.matureVoiceRadio).isChecked = true
            VoiceType.voice_4 -> view.findViewById<RadioButton>(R.id.energeticVoiceRadio).isChecked = true
            VoiceType.voice_5 -> view.findViewById<RadioButton>(R.id.cantoneseVoiceRadio).isChecked = true
            // System TTS has no radio of its own and is shown as the cute voice
            VoiceType.SYSTEM_TTS -> view.findViewById<RadioButton>(R.id.cuteVoiceRadio).isChecked = true
            else -> {}
        }
    }
}
