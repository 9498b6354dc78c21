/*
 * Runs a countdown tab and a stopwatch tab whose timing state lives entirely in ToolsTimerSession,
 * so this view only sends commands and redraws. Button clicks call the session method that fits
 * the current state. The session reports back through sessionListener, which redraws the matching
 * panel, and that listener is registered only while the view is attached to a window.
 * applyDisplaySettings redraws every label through cs and runs at the end of init. The voice
 * dialogs write switch changes to the session at once, but write the chosen interval only on the
 * positive button, and they refresh the hint on any dismiss.
 */
package com.renvoro.timer.ui.common

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.renvoro.timer.databinding.LayoutTimeToolsCardBinding
import com.renvoro.timer.util.ChineseScriptUtil
import com.renvoro.timer.utils.ToolsTimerSession
import com.renvoro.timer.utils.ToolsTimerSession.CountdownState
import com.renvoro.timer.utils.ToolsTimerSession.StopwatchState
import com.renvoro.timer.utils.ToolsTimerSession.TimerToolTab

/**
 * 首页时间工具卡片：倒计时与秒表两个标签页。
 * 计时状态全在 [ToolsTimerSession] 里，切换底部标签、视图重建后照常继续。
 */
class TimeToolsCardComponent @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * The seek bars in the voice dialogs hold an index into these tables, not seconds; the
     * functions here convert between the two.
     */
    companion object {
        /** 倒计时语音间隔档位（秒）。 */
        private val COUNTDOWN_INTERVALS = intArrayOf(5, 10, 15, 20, 30, 60, 120, 300, 600)
        /** 秒表语音间隔档位（秒）。 */
        private val STOPWATCH_INTERVALS = intArrayOf(5, 10, 15, 30, 60, 120, 300, 600, 1800)

        /**
         * Out-of-range progress is clamped instead of throwing: progress 12 becomes index 8 and
         * gives 600 seconds, and -1 becomes index 0 and gives 5.
         */
        fun progressToCountdownInterval(progress: Int): Int =
            COUNTDOWN_INTERVALS[progress.coerceIn(0, COUNTDOWN_INTERVALS.size - 1)]

        /**
         * Uses the same clamping on the stopwatch table, so any progress maps to a value from 5 to
         * 1800 seconds.
         */
        fun progressToStopwatchInterval(progress: Int): Int =
            STOPWATCH_INTERVALS[progress.coerceIn(0, STOPWATCH_INTERVALS.size - 1)]

        /** 最接近该间隔的档位。 */
        private fun intervalToProgress(intervals: IntArray, sec: Int): Int =
            intervals.indices.minByOrNull { Math.abs(intervals[it] - sec) } ?: 0
    }

    /**
     * Inflated in init with this view as the parent, so the card's layout hangs directly under
     * this LinearLayout.
     */
    private val binding: LayoutTimeToolsCardBinding

    /**
     * Sends session callbacks to the renderers. It is kept in a field so that onDetachedFromWindow
     * can remove the same instance it added.
     */
    private val sessionListener = object : ToolsTimerSession.Listener {
        override fun onCountdownChanged() = renderCountdown()
        override fun onStopwatchChanged() = renderStopwatch()
        // Only shows a toast; redrawing the panel is left to onCountdownChanged.
        override fun onCountdownFinished() {
            Toast.makeText(context, cs("倒计时结束"), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Order matters here. The orientation is set before inflating, and the session receives a
     * context before any button can call it. applyDisplaySettings runs last, so the new views show
     * whatever state the session already holds.
     */
    init {
        orientation = VERTICAL
        binding = LayoutTimeToolsCardBinding.inflate(LayoutInflater.from(context), this)
        ToolsTimerSession.bindContext(context)

        binding.tabCountdown.setOnClickListener { selectTab(TimerToolTab.COUNTDOWN) }
        binding.tabStopwatch.setOnClickListener { selectTab(TimerToolTab.STOPWATCH) }

        val countdown = binding.panelCountdown
        // One button drives all four countdown states: IDLE starts, RUNNING pauses, PAUSED resumes
        // and FINISHED restarts. renderCountdown relabels the button to match.
        countdown.btnCountdownStart.setOnClickListener {
            when (ToolsTimerSession.countdownState) {
                CountdownState.IDLE -> ToolsTimerSession.startCountdown(context)
                CountdownState.RUNNING -> ToolsTimerSession.pauseCountdown()
                CountdownState.PAUSED -> ToolsTimerSession.resumeCountdown(context)
                CountdownState.FINISHED -> ToolsTimerSession.restartCountdownFromFinished(context)
            }
        }
        countdown.btnCountdownReset.setOnClickListener { ToolsTimerSession.resetCountdown() }
        countdown.btnCountdownVoiceHint.setOnClickListener { showCountdownVoiceDialog() }
        // 空闲或已结束时点圆环设定时长
        countdown.circularCountdown.setOnClickListener {
            // While the countdown is running or paused, the ring ignores taps, so the duration
            // cannot change under a live countdown.
            val state = ToolsTimerSession.countdownState
            if (state == CountdownState.IDLE || state == CountdownState.FINISHED) showDurationPicker()
        }

        val stopwatch = binding.panelStopwatch
        // Any state other than RUNNING, that is IDLE or PAUSED, goes to startStopwatch, so one
        // call both begins and resumes.
        stopwatch.btnStopwatchStart.setOnClickListener {
            if (ToolsTimerSession.stopwatchState == StopwatchState.RUNNING) {
                ToolsTimerSession.pauseStopwatch()
            } else {
                ToolsTimerSession.startStopwatch(context)
            }
        }
        stopwatch.btnStopwatchReset.setOnClickListener { ToolsTimerSession.resetStopwatch(context) }
        stopwatch.btnStopwatchVoiceSetting.setOnClickListener { showStopwatchVoiceDialog() }

        applyDisplaySettings()
    }

    /**
     * Passes each literal through ChineseScriptUtil with this view's context, so every label on
     * the card follows the user's chosen script.
     */
    fun cs(text: String): String = ChineseScriptUtil.convertText(context, text)

    /** 间隔文字，如"每30秒"、"每2分钟"、"每1分30秒"。 */
    fun announceIntervalLabel(sec: Int): String {
        // Integer division splits the seconds: 600 gives m = 10 and s = 0, which takes the
        // minutes-only form; 5 gives m = 0, which takes the seconds-only form.
        val m = sec / 60
        val s = sec % 60
        return when {
            m == 0 -> "每${s}秒"
            s == 0 -> "每${m}分钟"
            else -> "每${m}分${s}秒"
        }
    }

    /** 按当前标签、状态和简繁设置刷新整张卡片的文字。 */
    fun applyDisplaySettings() {
        // Fixed captions are set first. selectTab then receives the tab stored in the session, so
        // a rebuilt card reopens on the tab that was last shown.
        binding.tvTimerCardTitle.text = cs("时间工具")
        binding.tabCountdown.text = cs("倒计时")
        binding.tabStopwatch.text = cs("秒表")
        binding.panelCountdown.btnCountdownReset.text = cs("重置")
        binding.panelStopwatch.btnStopwatchReset.text = cs("重置")
        selectTab(ToolsTimerSession.currentTimerTab)
        renderCountdown()
        renderStopwatch()
        refreshCountdownVoiceHint()
        refreshStopwatchVoiceHint()
    }

    /**
     * The hint shows only one mode. Interval announcing wins over the last-ten-seconds voice, and
     * the hint reads off only when both are disabled.
     */
    fun refreshCountdownVoiceHint() {
        val text = when {
            ToolsTimerSession.isCountdownIntervalAnnounceEnabled() ->
                "语音:" + announceIntervalLabel(ToolsTimerSession.getCountdownAnnounceIntervalSec())
            ToolsTimerSession.isCountdownFinalVoiceEnabled() -> "语音:最后10秒"
            else -> "语音:关"
        }
        binding.panelCountdown.btnCountdownVoiceHint.text = cs(text)
    }

    fun refreshStopwatchVoiceHint() {
        // The interval appears only when both stopwatch switches are on; if either is off, the
        // hint reads off.
        val on = ToolsTimerSession.isStopwatchAnnounceEnabled() && ToolsTimerSession.isStopwatchIntervalAnnounceEnabled()
        val text = if (on) "语音:" + announceIntervalLabel(ToolsTimerSession.getStopwatchAnnounceIntervalSec()) else "语音:关"
        binding.panelStopwatch.btnStopwatchVoiceSetting.text = cs(text)
    }

    private fun selectTab(tab: TimerToolTab) {
        // The tab is written into the session first, so the choice outlives this view. The rest
        // only sets selection state, panel visibility and the subtitle.
        ToolsTimerSession.selectTimerTab(tab)
        val isCountdown = tab == TimerToolTab.COUNTDOWN
        binding.tabCountdown.isSelected = isCountdown
        binding.tabStopwatch.isSelected = !isCountdown
        binding.panelCountdown.root.visibility = if (isCountdown) View.VISIBLE else View.GONE
        binding.panelStopwatch.root.visibility = if (isCountdown) View.GONE else View.VISIBLE
        binding.tvTimerSubtitle.text = cs(if (isCountdown) "点圆环设定时长，可语音报剩余时间" else "秒表计时，可按间隔语音报时")
    }

    private fun renderCountdown() {
        val panel = binding.panelCountdown
        // Remaining and total milliseconds both come from the session, so the ring looks the same
        // after a rebuild as before it.
        panel.circularCountdown.setTime(ToolsTimerSession.remainingMillis, ToolsTimerSession.totalMillis)
        panel.btnCountdownStart.text = cs(
            when (ToolsTimerSession.countdownState) {
                CountdownState.IDLE -> "开始"
                CountdownState.RUNNING -> "暂停"
                CountdownState.PAUSED -> "继续"
                CountdownState.FINISHED -> "重新开始"
            }
        )
    }

    private fun renderStopwatch() {
        val panel = binding.panelStopwatch
        panel.circularStopwatch.setElapsed(ToolsTimerSession.getStopwatchElapsed())
        // The stopwatch has no finished state, so three labels cover every case.
        panel.btnStopwatchStart.text = cs(
            when (ToolsTimerSession.stopwatchState) {
                StopwatchState.IDLE -> "开始"
                StopwatchState.RUNNING -> "暂停"
                StopwatchState.PAUSED -> "继续"
            }
        )
    }

    /**
     * Builds a picker running from 0 to max whose entries show the value followed by the unit; max
     * 59 with unit 分 gives 60 labels, 0分 to 59分. displayedValues needs one entry per value in this
     * range. Zero width with weight 1 makes the three pickers share the row equally.
     */
    private fun numberPicker(max: Int, value: Int, unit: String) = NumberPicker(context).apply {
        minValue = 0
        maxValue = max
        displayedValues = Array(max + 1) { "$it" + cs(unit) }
        this.value = value
        layoutParams = LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
    }

    private fun showDurationPicker() {
        // The pickers open on the hours, minutes and seconds last chosen in the session. Hours run
        // from 0 to 23; minutes and seconds run from 0 to 59.
        val hour = numberPicker(23, ToolsTimerSession.selectedHour, "时")
        val minute = numberPicker(59, ToolsTimerSession.selectedMinute, "分")
        val second = numberPicker(59, ToolsTimerSession.selectedSecond, "秒")
        val row = LinearLayout(context).apply {
            orientation = HORIZONTAL
            addView(hour)
            addView(minute)
            addView(second)
        }
        // Only the positive button writes the new duration, through updateDurationSelection.
        // Cancelling or dismissing leaves the session unchanged.
        MaterialAlertDialogBuilder(context)
            .setTitle(cs("设定倒计时时长"))
            .setView(row)
            .setNegativeButton(cs("取消"), null)
            .setPositiveButton(cs("确定")) { _, _ ->
                ToolsTimerSession.updateDurationSelection(hour.value, minute.value, second.value)
            }
            .show()
    }

    /**
     * Each toggle reaches onChange at once, so a switch change takes effect even if the dialog is
     * later closed without the positive button.
     */
    private fun voiceSwitch(label: String, checked: Boolean, onChange: (Boolean) -> Unit) = Switch(context).apply {
        text = cs(label)
        isChecked = checked
        setOnCheckedChangeListener { _: CompoundButton, on: Boolean -> onChange(on) }
    }

    /** 间隔文字 + 拖动条，拖动时由 [listenerFor] 给出的监听更新文字。 */
    private fun intervalRow(
        container: LinearLayout, intervals: IntArray, currentSec: Int,
        listenerFor: (TextView) -> SeekBar.OnSeekBarChangeListener
    ): SeekBar {
        // The listener is attached before progress is set, so setting the starting progress
        // already goes through it. The label is also written directly afterwards, which covers a
        // starting index of 0, where the bar reports no change.
        val label = TextView(context)
        val seekBar = SeekBar(context).apply {
            max = intervals.size - 1
            setOnSeekBarChangeListener(listenerFor(label))
            // The nearest table entry wins, and a tie goes to the lower one. On the countdown
            // table, 45 seconds is 15 away from both 30 and 60, so progress 4 (30 s) is chosen.
            progress = intervalToProgress(intervals, currentSec)
        }
        label.text = cs(announceIntervalLabel(intervals[seekBar.progress]))
        container.addView(label)
        container.addView(seekBar)
        return seekBar
    }

    /**
     * Padding is 20 dp on the sides and 10 dp on top, converted to pixels with the screen density;
     * at density 3 that is 60 px and 30 px.
     */
    private fun dialogContainer() = LinearLayout(context).apply {
        orientation = VERTICAL
        val pad = (20 * resources.displayMetrics.density).toInt()
        setPadding(pad, pad / 2, pad, 0)
    }

    /**
     * The two switches write to the session immediately. The interval bar's value is saved, mapped
     * from progress to seconds, only on the positive button. The dismiss listener refreshes the
     * hint after any way of closing the dialog.
     */
    private fun showCountdownVoiceDialog() {
        val container = dialogContainer()
        container.addView(voiceSwitch("间隔播报剩余时间", ToolsTimerSession.isCountdownIntervalAnnounceEnabled()) {
            ToolsTimerSession.setCountdownIntervalAnnounceEnabled(it)
        })
        val seekBar = intervalRow(container, COUNTDOWN_INTERVALS, ToolsTimerSession.getCountdownAnnounceIntervalSec()) {
            CountdownIntervalSeekBarListener(it, this)
        }
        container.addView(voiceSwitch("最后10秒语音倒数", ToolsTimerSession.isCountdownFinalVoiceEnabled()) {
            ToolsTimerSession.setCountdownFinalVoiceEnabled(it)
        })
        MaterialAlertDialogBuilder(context)
            .setTitle(cs("倒计时语音"))
            .setView(container)
            .setPositiveButton(cs("确定")) { _, _ ->
                ToolsTimerSession.setCountdownAnnounceIntervalSec(progressToCountdownInterval(seekBar.progress))
            }
            .setOnDismissListener { refreshCountdownVoiceHint() }
            .show()
    }

    /**
     * Follows the same pattern as the countdown dialog, using the two stopwatch switches and the
     * stopwatch table.
     */
    private fun showStopwatchVoiceDialog() {
        val container = dialogContainer()
        container.addView(voiceSwitch("开始时语音提示", ToolsTimerSession.isStopwatchAnnounceEnabled()) {
            ToolsTimerSession.setStopwatchAnnounceEnabled(it)
        })
        container.addView(voiceSwitch("间隔播报已用时间", ToolsTimerSession.isStopwatchIntervalAnnounceEnabled()) {
            ToolsTimerSession.setStopwatchIntervalAnnounceEnabled(it)
        })
        val seekBar = intervalRow(container, STOPWATCH_INTERVALS, ToolsTimerSession.getStopwatchAnnounceIntervalSec()) {
            StopwatchIntervalSeekBarListener(it, this)
        }
        MaterialAlertDialogBuilder(context)
            .setTitle(cs("秒表语音"))
            .setView(container)
            .setPositiveButton(cs("确定")) { _, _ ->
                ToolsTimerSession.setStopwatchAnnounceIntervalSec(progressToStopwatchInterval(seekBar.progress))
            }
            .setOnDismissListener { refreshStopwatchVoiceHint() }
            .show()
    }

    /**
     * Registers for session updates only while attached, and calls ensureTickingActive with this
     * context on every attach, including after the card is rebuilt.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        ToolsTimerSession.addListener(sessionListener)
        ToolsTimerSession.ensureTickingActive(context)
    }

    override fun onDetachedFromWindow() {
        // Removes the listener before calling super, so the session stops calling into a detached
        // view; the next attach adds it back.
        ToolsTimerSession.removeListener(sessionListener)
        super.onDetachedFromWindow()
    }
}
