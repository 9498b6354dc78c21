/*
 * Keeps the countdown interval label in step with its seek bar: every progress change is turned
 * into a countdown interval by TimeToolsCardComponent, labelled by announceIntervalLabel, passed
 * through owner.cs and then shown.
 */
package com.renvoro.timer.ui.common

import android.widget.SeekBar
import android.widget.TextView

/**
 * 时间工具卡片 — 倒计时语音间隔拖动监听。
 *
 * - `onProgressChanged` 把进度换算成间隔，并把间隔文字写到 `intervalValueText`。
 * - `fromUser` 参数未使用。
 */
class CountdownIntervalSeekBarListener(
    private val intervalValueText: TextView,
    private val owner: TimeToolsCardComponent
) : SeekBar.OnSeekBarChangeListener {

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        intervalValueText.text = owner.cs(
            owner.announceIntervalLabel(TimeToolsCardComponent.progressToCountdownInterval(progress))
        )
    }

    /**
     * Touch start and stop do nothing; since fromUser is ignored, progress set from code also
     * refreshes the label.
     */
    override fun onStartTrackingTouch(seekBar: SeekBar?) {}

    override fun onStopTrackingTouch(seekBar: SeekBar?) {}
}
