/*
 * Handles the speech-rate seek bar. While the user drags, only the label updates. On release, the
 * rate and the current pitch and interval positions are sent together to
 * TimerFragment.applyTtsSettingsToAll.
 */
package com.renvoro.timer.ui.main

import android.widget.SeekBar
import android.widget.TextView
import java.util.Locale

internal class TtsRateSeekListener(
    private val rateLabel: TextView,
    private val fragment: TimerFragment,
    private val pitchSeek: SeekBar,
    private val intervalSeek: SeekBar,
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        if (!fromUser) return
        // Rate is 0.5 plus 0.05 per step, so progress 10 shows 1.00x and progress 0 shows 0.50x.
        // It is always formatted with a dot.
        rateLabel.text = fragment.cs("语速：") + String.format(
            Locale.US,
            "%.2fx",
            0.5f + progress * 0.05f,
        )
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {}

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        // The other two values are derived from their bars with their own formulas.
        val rate = 0.5f + (seekBar?.progress ?: 0) * 0.05f
        TimerFragment.applyTtsSettingsToAll(
            fragment,
            rate,
            0.5f + pitchSeek.progress * 0.075f,
            2 + intervalSeek.progress,
        )
    }
}
