/*
 * Shows the seek bar progress as a percent label, so 75 becomes "75%". Touch start and stop do
 * nothing.
 */
package com.renvoro.timer.ui.main

import android.widget.SeekBar
import android.widget.TextView

class VolumeSeekBarListener(private val volumeText: TextView?) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        volumeText?.text = "$progress%"
    }
    override fun onStartTrackingTouch(seekBar: SeekBar?) {}
    override fun onStopTrackingTouch(seekBar: SeekBar?) {}
}
