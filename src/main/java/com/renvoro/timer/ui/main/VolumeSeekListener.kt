/*
 * Keeps the volume label in step with the seek bar as a percent; for example, progress 40 shows
 * "40%". Starting and stopping a touch do nothing.
 */
package com.renvoro.timer.ui.main

import android.widget.SeekBar
import android.widget.TextView

private class VolumeSeekListener(private val volumeText: TextView) : SeekBar.OnSeekBarChangeListener {
    /**
     * fromUser is ignored, so progress changes made in code update the text as well.
     */
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        volumeText.text = "$progress%"
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {}
    override fun onStopTrackingTouch(seekBar: SeekBar?) {}
}
