/*
 * Handles the pitch seek bar. While the user drags, only the label changes. On release, the new
 * pitch and the values read from the rate and interval bars are sent together to
 * TimerFragment.applyTtsSettingsToAll.
 */
package com.renvoro.timer.ui.main

import android.widget.SeekBar
import android.widget.TextView
import java.util.Locale

internal class TtsPitchSeekListener(
    private val pitchLabel: TextView,
    private val fragment: TimerFragment,
    private val rateSeek: SeekBar,
    private val intervalSeek: SeekBar,
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        if (!fromUser) return
        // Pitch is 0.5 plus 0.075 per step, so progress 10 shows 1.25x. Locale.US keeps the
        // decimal separator a dot in any device locale.
        pitchLabel.text = fragment.cs("语调：") + String.format(
            Locale.US,
            "%.2fx",
            0.5f + progress * 0.075f,
        )
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {}

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        // The pitch is recomputed here from the bar's final position, with the same formula the
        // label uses.
        val pt = 0.5f + (seekBar?.progress ?: 0) * 0.075f
        TimerFragment.applyTtsSettingsToAll(
            fragment,
            0.5f + rateSeek.progress * 0.05f,
            pt,
            2 + intervalSeek.progress,
        )
    }
}
