/*
 * Shows the seek bar's current progress as a percentage in the given text view, e.g. progress 40
 * becomes "40%".
 */
package com.renvoro.timer.ui.main

import android.widget.SeekBar
import android.widget.TextView

class BatteryPercentSeekBarListener(private val percentText: TextView) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        percentText.text = "$progress%"
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
    }

}
