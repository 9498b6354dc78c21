/*
 * Keeps the stopwatch interval label in step with its seek bar, converting progress through
 * TimeToolsCardComponent's stopwatch mapping and then announceIntervalLabel and owner.cs.
 */
package com.renvoro.timer.ui.common

import android.widget.SeekBar
import android.widget.TextView

/**
 * 时间工具卡片 — 秒表语音间隔拖动监听。
 *
 * 与 [CountdownIntervalSeekBarListener] 一对：拖动时把进度换算成间隔并更新间隔文字。
 */
class StopwatchIntervalSeekBarListener(
    private val intervalValueText: TextView,
    private val owner: TimeToolsCardComponent
) : SeekBar.OnSeekBarChangeListener {

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        intervalValueText.text = owner.cs(
            owner.announceIntervalLabel(TimeToolsCardComponent.progressToStopwatchInterval(progress))
        )
    }

    /**
     * Touch start and stop are left empty, so any progress change, whether made by the user or
     * from code, updates the label.
     */
    override fun onStartTrackingTouch(seekBar: SeekBar?) {}

    override fun onStopTrackingTouch(seekBar: SeekBar?) {}
}
