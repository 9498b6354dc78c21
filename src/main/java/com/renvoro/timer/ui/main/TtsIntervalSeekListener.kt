/*
 * Handles the loop-interval seek bar. User drags only relabel the interval, and programmatic
 * changes are ignored. On release, it reads the rate and pitch bars as well and sends all three
 * values to TimerFragment.applyTtsSettingsToAll.
 */
package com.renvoro.timer.ui.main

import android.widget.SeekBar
import android.widget.TextView

internal class TtsIntervalSeekListener(
    private val intervalLabel: TextView,
    private val fragment: TimerFragment,
    private val rateSeek: SeekBar,
    private val pitchSeek: SeekBar,
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        if (!fromUser) return
        intervalLabel.text = fragment.cs("循环间隔：") +
            "${2 + (seekBar?.progress ?: 0)}" +
            fragment.cs("秒")
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {}

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        // Seconds are progress plus two, so progress 0 gives 2 s and progress 8 gives 10 s. The
        // same offset is used by the rate and pitch listeners.
        val interval = 2 + (seekBar?.progress ?: 0)
        TimerFragment.applyTtsSettingsToAll(
            fragment,
            0.5f + rateSeek.progress * 0.05f,
            0.5f + pitchSeek.progress * 0.075f,
            interval,
        )
    }
}
