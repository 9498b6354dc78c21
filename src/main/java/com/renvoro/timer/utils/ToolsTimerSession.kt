/*
 * Runs one in-memory countdown timer and one stopwatch as a singleton, driven by main-looper
 * Handler ticks and reported to registered listeners. Every tick recomputes time from
 * SystemClock.elapsedRealtime against a stored end or start instant, so ticking can stop and be
 * restarted by ensureTickingActive without losing time. The countdown's hour/minute/second choice
 * is saved to SharedPreferences and read back once, after bindContext supplies an application
 * context. Voice settings are read from the same preferences on each tick. Without a bound
 * context, the getters return defaults and nothing is spoken.
 */
package com.renvoro.timer.utils

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.util.concurrent.CopyOnWriteArraySet

/**
 * 工具界面倒计时 / 秒表会话。
 * 计时状态常驻内存。
 */
object ToolsTimerSession {

    private const val TAG = "ToolsTimerSession"
    private const val PREFS_NAME = "RenvoRoTimerPrefs"
    private const val PREF_COUNTDOWN_DURATION_SAVED = "tools_countdown_duration_saved"
    private const val PREF_COUNTDOWN_HOUR = "tools_countdown_hour"
    private const val PREF_COUNTDOWN_MINUTE = "tools_countdown_minute"
    private const val PREF_COUNTDOWN_SECOND = "tools_countdown_second"
    private const val PREF_STOPWATCH_ANNOUNCE_ENABLED = "tools_stopwatch_announce_enabled"
    private const val PREF_STOPWATCH_ANNOUNCE_INTERVAL = "tools_stopwatch_announce_interval"
    private const val DEFAULT_STOPWATCH_ANNOUNCE_INTERVAL_SEC = 30
    private const val PREF_COUNTDOWN_INTERVAL_ANNOUNCE_ENABLED = "tools_countdown_interval_announce_enabled"
    private const val DEFAULT_ANNOUNCE_INTERVAL_SEC = 30
    private const val PREF_COUNTDOWN_ANNOUNCE_INTERVAL = "tools_countdown_announce_interval"
    private const val PREF_COUNTDOWN_FINAL_VOICE_ENABLED = "tools_countdown_final_voice_enabled"
    private const val PREF_STOPWATCH_INTERVAL_ANNOUNCE_ENABLED = "tools_stopwatch_interval_announce_enabled"
    /**
     * Once the rounded-up remaining seconds fall to this value, interval announcements stop and
     * the final-countdown voice is started once per run.
     */
    private const val FINAL_COUNTDOWN_SECONDS = 10

    /**
     * Set only by the first bindContext call. While null, the preference getters return their
     * fallbacks; the stopwatch switches fall back to true and the countdown switches to false.
     */
    private var appContext: Context? = null
    /**
     * Set before the context check, so preferences are read at most once per process. bindContext
     * calls the loader only after appContext is set.
     */
    private var countdownDurationLoaded = false
    private var countdownVoicePlayer: CountdownVoicePlayer? = null

    enum class CountdownState { IDLE, RUNNING, PAUSED, FINISHED }

    enum class StopwatchState { IDLE, RUNNING, PAUSED }

    enum class TimerToolTab { COUNTDOWN, STOPWATCH }

    interface Listener {
        fun onCountdownChanged()
        fun onStopwatchChanged()
        fun onCountdownFinished()
    }

    var currentTimerTab: TimerToolTab = TimerToolTab.COUNTDOWN
        private set

    var selectedHour: Int = 0
        private set

    var selectedMinute: Int = 0
        private set

    /**
     * Defaults to 15 seconds, matching the initial totalMillis and the default used when reading
     * the saved second.
     */
    var selectedSecond: Int = 15
        private set

    /**
     * Derived from the selected fields by syncDurationFromPickers and kept at 1000 or more there.
     */
    var totalMillis: Long = 15_000L
        private set

    var remainingMillis: Long = totalMillis
        private set

    var countdownState: CountdownState = CountdownState.IDLE
        private set

    var stopwatchState: StopwatchState = StopwatchState.IDLE
        private set

    private val listeners = CopyOnWriteArraySet<Listener>()
    private val tickHandler = Handler(Looper.getMainLooper())
    private val stopwatchTickHandler = Handler(Looper.getMainLooper())

    /**
     * The elapsedRealtime instant at which a running countdown hits zero; start and resume set it,
     * and every tick derives remainingMillis from it.
     */
    var endAtElapsed: Long = 0L
        private set
    /**
     * While running, the elapsed time is stopwatchBaseElapsed plus (now - stopwatchStartAt); the
     * base holds the time from earlier runs, which pause folds in.
     */
    var stopwatchStartAt: Long = 0L
        private set
    var stopwatchBaseElapsed: Long = 0L
        private set
    /**
     * Both marks use -1 for "nothing announced since reset". The stopwatch counts up, so it
     * compares elapsed - mark; the countdown compares mark - remaining.
     */
    private var lastStopwatchAnnounceSec = -1
    private var lastCountdownAnnounceSec = -1
    /**
     * Keeps the final-countdown voice to one start per run; stopFinalCountdownVoice clears it.
     */
    private var finalCountdownVoiceStarted = false

    /**
     * Re-posts itself every 50 ms while RUNNING. The state check makes a stale post exit after a
     * pause or reset. Example: end 100000, now 96500 gives remaining 3500 ms.
     */
    private val tickRunnable = object : Runnable {
        override fun run() {
            if (countdownState != CountdownState.RUNNING) return
            val now = SystemClock.elapsedRealtime()
            remainingMillis = (endAtElapsed - now).coerceAtLeast(0L)
            if (remainingMillis <= 0L) {
                onCountdownFinishedInternal()
            } else {
                maybeAnnounceCountdown(remainingMillis)
                notifyCountdownChanged()
                tickHandler.postDelayed(this, 50L)
            }
        }
    }

    /**
     * Computes elapsed only to drive announcements; listeners are expected to read the time
     * through getStopwatchElapsed.
     */
    private val stopwatchTickRunnable = object : Runnable {
        override fun run() {
            if (stopwatchState != StopwatchState.RUNNING) return
            val elapsed = stopwatchBaseElapsed + (SystemClock.elapsedRealtime() - stopwatchStartAt)
            maybeAnnounceStopwatch(elapsed)
            notifyStopwatchChanged()
            stopwatchTickHandler.postDelayed(this, 30L)
        }
    }

    /**
     * Stores the application context rather than the given one, and creates the voice player and
     * TTS only once. Later calls reach the loader, which returns at once.
     */
    fun bindContext(context: Context) {
        if (appContext == null) {
            appContext = context.applicationContext
            countdownVoicePlayer = CountdownVoicePlayer(appContext!!)
            ToolsTtsPlayer.init(appContext!!)
        }
        loadCountdownDurationFromPrefs()
    }

    /**
     * If the saved flag is absent, the defaults 0/0/15 stay. Stored values are clamped: hour to
     * 0-23, minute and second to 0-59. totalMillis is then recomputed.
     */
    private fun loadCountdownDurationFromPrefs() {
        if (countdownDurationLoaded) return
        countdownDurationLoaded = true
        val ctx = appContext ?: return
        val prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        if (!prefs.getBoolean(PREF_COUNTDOWN_DURATION_SAVED, false)) {
            syncDurationFromPickers()
            return
        }
        selectedHour = prefs.getInt(PREF_COUNTDOWN_HOUR, 0).coerceIn(0, 23)
        selectedMinute = prefs.getInt(PREF_COUNTDOWN_MINUTE, 0).coerceIn(0, 59)
        selectedSecond = prefs.getInt(PREF_COUNTDOWN_SECOND, 15).coerceIn(0, 59)
        syncDurationFromPickers()
    }

    /**
     * Writes the flag with the values so the loader can tell saved values from defaults; apply
     * writes in the background.
     */
    private fun saveCountdownDurationToPrefs() {
        val ctx = appContext ?: return
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(PREF_COUNTDOWN_DURATION_SAVED, true)
            .putInt(PREF_COUNTDOWN_HOUR, selectedHour)
            .putInt(PREF_COUNTDOWN_MINUTE, selectedMinute)
            .putInt(PREF_COUNTDOWN_SECOND, selectedSecond)
            .apply()
    }

    /**
     * This master switch gates both the "start" phrase and the interval announcements of the
     * stopwatch.
     */
    fun isStopwatchAnnounceEnabled(): Boolean {
        val ctx = appContext ?: return true
        return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(PREF_STOPWATCH_ANNOUNCE_ENABLED, true)
    }

    /**
     * The interval is clamped to at least 5 both here and in the setter. As a result, the interval
     * <= 0 checks in the announce methods never fire from these values.
     */
    fun getStopwatchAnnounceIntervalSec(): Int {
        val ctx = appContext ?: return DEFAULT_STOPWATCH_ANNOUNCE_INTERVAL_SEC
        return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getInt(PREF_STOPWATCH_ANNOUNCE_INTERVAL, DEFAULT_STOPWATCH_ANNOUNCE_INTERVAL_SEC)
            .coerceAtLeast(5)
    }

    fun setStopwatchAnnounceEnabled(enabled: Boolean) {
        appContext?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            ?.edit()
            ?.putBoolean(PREF_STOPWATCH_ANNOUNCE_ENABLED, enabled)
            ?.apply()
    }

    fun setStopwatchAnnounceIntervalSec(intervalSec: Int) {
        appContext?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            ?.edit()
            ?.putInt(PREF_STOPWATCH_ANNOUNCE_INTERVAL, intervalSec.coerceAtLeast(5))
            ?.apply()
    }

    /**
     * While the interval-specific key has never been written, the stored master switch value is
     * used as its default.
     */
    fun isStopwatchIntervalAnnounceEnabled(): Boolean {
        val ctx = appContext ?: return true
        val prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val legacy = prefs.getBoolean(PREF_STOPWATCH_ANNOUNCE_ENABLED, true)
        return prefs.getBoolean(PREF_STOPWATCH_INTERVAL_ANNOUNCE_ENABLED, legacy)
    }

    fun setStopwatchIntervalAnnounceEnabled(enabled: Boolean) {
        appContext?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            ?.edit()
            ?.putBoolean(PREF_STOPWATCH_INTERVAL_ANNOUNCE_ENABLED, enabled)
            ?.apply()
    }

    fun getCountdownAnnounceIntervalSec(): Int {
        val ctx = appContext ?: return DEFAULT_ANNOUNCE_INTERVAL_SEC
        return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getInt(PREF_COUNTDOWN_ANNOUNCE_INTERVAL, DEFAULT_ANNOUNCE_INTERVAL_SEC)
            .coerceAtLeast(5)
    }

    fun setCountdownAnnounceIntervalSec(intervalSec: Int) {
        appContext?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            ?.edit()
            ?.putInt(PREF_COUNTDOWN_ANNOUNCE_INTERVAL, intervalSec.coerceAtLeast(5))
            ?.apply()
    }

    /**
     * Defaults to true when nothing is stored, but returns false when no context is bound.
     */
    fun isCountdownFinalVoiceEnabled(): Boolean {
        val ctx = appContext ?: return false
        return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(PREF_COUNTDOWN_FINAL_VOICE_ENABLED, true)
    }

    fun setCountdownFinalVoiceEnabled(enabled: Boolean) {
        appContext?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            ?.edit()
            ?.putBoolean(PREF_COUNTDOWN_FINAL_VOICE_ENABLED, enabled)
            ?.apply()
    }

    fun isCountdownIntervalAnnounceEnabled(): Boolean {
        val ctx = appContext ?: return false
        return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(PREF_COUNTDOWN_INTERVAL_ANNOUNCE_ENABLED, true)
    }

    fun setCountdownIntervalAnnounceEnabled(enabled: Boolean) {
        appContext?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            ?.edit()
            ?.putBoolean(PREF_COUNTDOWN_INTERVAL_ANNOUNCE_ENABLED, enabled)
            ?.apply()
    }

    /**
     * Skips speaking while ToolsTtsPlayer reports ringing. TTS exceptions are logged rather than
     * thrown, so the calling tick still re-posts.
     */
    private fun announceToTts(text: String) {
        val ctx = appContext ?: return
        if (ToolsTtsPlayer.isRinging()) return
        try {
            ToolsTtsPlayer.speakOnce(ctx, text)
            LogUtils.d(TAG, "语音报时: $text")
        } catch (e: Exception) {
            LogUtils.e(TAG, "语音报时TTS异常", e)
        }
    }

    /**
     * Clears the flag before stopping the player, so a later run can start the voice again even if
     * stop throws.
     */
    private fun stopFinalCountdownVoice() {
        finalCountdownVoiceStarted = false
        try {
            countdownVoicePlayer?.stop()
        } catch (e: Exception) {
            LogUtils.e(TAG, "停止无缝倒数播报异常", e)
        }
    }

    private fun playFinalCountdownVoice(fromSec: Int) {
        if (appContext == null) return
        try {
            countdownVoicePlayer?.playFinalCountdown(fromSec)
            LogUtils.d(TAG, "无缝倒数播报: ${fromSec}~1 + sjd")
        } catch (e: Exception) {
            LogUtils.e(TAG, "无缝倒数播报异常", e)
        }
    }

    /**
     * Drops the smallest unit when all three are nonzero: 3725 s gives h=1, m=2, sec=5, which is
     * spoken as "1小时2分". 3605 gives "1小时5秒", and 0 or a negative value gives "0秒".
     */
    private fun formatDurationSpeech(totalSeconds: Int): String {
        val s = totalSeconds.coerceAtLeast(0)
        val h = s / 3600
        val m = (s % 3600) / 60
        val sec = s % 60
        return when {
            h > 0 && m > 0 -> "${h}小时${m}分"
            h > 0 && sec > 0 -> "${h}小时${sec}秒"
            h > 0 -> "${h}小时"
            m > 0 && sec > 0 -> "${m}分${sec}秒"
            m > 0 -> "${m}分钟"
            else -> "${sec}秒"
        }
    }

    /**
     * Elapsed seconds are truncated. Example with interval 30 and mark 0: elapsedSec 30 speaks and
     * moves the mark to 30, and the next announcement comes at 60.
     */
    private fun maybeAnnounceStopwatch(elapsedMillis: Long) {
        if (!isStopwatchAnnounceEnabled() || !isStopwatchIntervalAnnounceEnabled()) return
        if (stopwatchState != StopwatchState.RUNNING) return
        val interval = getStopwatchAnnounceIntervalSec()
        if (interval <= 0) return
        val elapsedSec = (elapsedMillis / 1000).toInt()
        // The mark is -1 only after a reset. The first tick then speaks the current
        // elapsed time, unless it is 0, and sets the mark.
        if (lastStopwatchAnnounceSec < 0) {
            lastStopwatchAnnounceSec = elapsedSec
            if (elapsedSec > 0) {
                announceToTts("已经过去 ${formatDurationSpeech(elapsedSec)}啦")
            }
            return
        }
        // The mark moves to the second actually reached. With 30 ms ticks that second equals the
        // threshold, so announcements stay on even steps from the mark.
        if (elapsedSec - lastStopwatchAnnounceSec >= interval) {
            lastStopwatchAnnounceSec = elapsedSec
            announceToTts("已经过去 ${formatDurationSpeech(elapsedSec)}啦")
        }
    }

    private fun maybeAnnounceCountdown(remainingMillis: Long) {
        if (countdownState != CountdownState.RUNNING) return
        // Rounds up, so 10001 ms counts as 11 s and stays out of the final window, while exactly
        // 10000 ms counts as 10 and enters it.
        val remainingSec = ((remainingMillis + 999) / 1000).toInt()
        if (remainingSec <= 0) return

        // Returns here even when the final voice is off or already started, so no "还剩" phrase can
        // overlap the final countdown. The voice starts from the current second, usually 10.
        if (remainingSec <= FINAL_COUNTDOWN_SECONDS) {
            if (isCountdownFinalVoiceEnabled() && !finalCountdownVoiceStarted) {
                finalCountdownVoiceStarted = true
                playFinalCountdownVoice(remainingSec)
            }
            return
        }

        if (!isCountdownIntervalAnnounceEnabled()) return
        val interval = getCountdownAnnounceIntervalSec()
        if (interval <= 0) return
        // Reached only when interval announcing was off at startCountdown and later turned on. It
        // then speaks at once and sets the mark.
        if (lastCountdownAnnounceSec < 0) {
            lastCountdownAnnounceSec = remainingSec
            announceToTts("还剩 ${formatDurationSpeech(remainingSec)}")
            return
        }
        // Example: a 125 s start with interval 30 sets the mark to 125, then speaks at 95, 65 and
        // 35. At 5 s the final window has already taken over.
        if (lastCountdownAnnounceSec - remainingSec >= interval) {
            lastCountdownAnnounceSec = remainingSec
            announceToTts("还剩 ${formatDurationSpeech(remainingSec)}")
        }
    }

    /**
     * Calls both change callbacks at once so a new listener shows the current state. The
     * copy-on-write set ignores duplicates and lets a listener remove itself during a callback.
     */
    fun addListener(listener: Listener) {
        listeners.add(listener)
        listener.onCountdownChanged()
        listener.onStopwatchChanged()
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    fun shouldAutoReturnToTools(): Boolean {
        return countdownState == CountdownState.RUNNING || stopwatchState == StopwatchState.RUNNING
    }

    fun selectTimerTab(tab: TimerToolTab) {
        currentTimerTab = tab
    }

    /**
     * Example: 0 h 1 m 30 s gives 90000 ms. An all-zero pick becomes 1000 ms with selectedSecond
     * 1. remainingMillis is not touched while RUNNING or PAUSED, so a paused countdown keeps its
     * time.
     */
    fun syncDurationFromPickers() {
        totalMillis = (selectedHour * 3600L + selectedMinute * 60L + selectedSecond) * 1000L
        if (totalMillis <= 0L) {
            totalMillis = 1000L
            selectedSecond = 1
        }
        if (countdownState == CountdownState.IDLE || countdownState == CountdownState.FINISHED) {
            remainingMillis = totalMillis
        }
    }

    /**
     * Unlike the loader, this method does not clamp the values. It saves them before notifying
     * listeners.
     */
    fun updateDurationSelection(hour: Int, minute: Int, second: Int) {
        selectedHour = hour
        selectedMinute = minute
        selectedSecond = second
        syncDurationFromPickers()
        if (countdownState == CountdownState.IDLE || countdownState == CountdownState.FINISHED) {
            remainingMillis = totalMillis
        }
        saveCountdownDurationToPrefs()
        notifyCountdownChanged()
    }

    /**
     * Always restarts from the full duration, even from PAUSED. When interval announcing is on, it
     * sets the mark to the total seconds so the first tick does not repeat the opening phrase, and
     * it speaks only above the final window.
     */
    fun startCountdown(context: Context) {
        bindContext(context)
        syncDurationFromPickers()
        remainingMillis = totalMillis
        lastCountdownAnnounceSec = -1
        stopFinalCountdownVoice()
        countdownState = CountdownState.RUNNING
        endAtElapsed = SystemClock.elapsedRealtime() + remainingMillis
        if (isCountdownIntervalAnnounceEnabled()) {
            val totalSec = ((remainingMillis + 999) / 1000).toInt()
            lastCountdownAnnounceSec = totalSec
            if (totalSec > FINAL_COUNTDOWN_SECONDS) {
                ToolsTtsPlayer.warmUp(context)
                announceToTts("还剩 ${formatDurationSpeech(totalSec)}")
            }
        }
        notifyCountdownChanged()
        startCountdownTicking()
    }

    /**
     * Freezes remaining from the end instant. Clearing the final-voice flag lets a resume inside
     * the last 10 seconds restart the voice from the current second.
     */
    fun pauseCountdown() {
        stopCountdownTicking()
        remainingMillis = (endAtElapsed - SystemClock.elapsedRealtime()).coerceAtLeast(0L)
        countdownState = CountdownState.PAUSED
        stopFinalCountdownVoice()
        notifyCountdownChanged()
    }

    /**
     * A countdown with no time left goes back to IDLE with the full duration. Otherwise the
     * announcement mark is kept, so the interval announcements keep their steps.
     */
    fun resumeCountdown(context: Context) {
        bindContext(context)
        if (remainingMillis <= 0L) {
            resetCountdown()
            return
        }
        countdownState = CountdownState.RUNNING
        endAtElapsed = SystemClock.elapsedRealtime() + remainingMillis
        notifyCountdownChanged()
        startCountdownTicking()
    }

    fun resetCountdown() {
        stopCountdownTicking()
        lastCountdownAnnounceSec = -1
        stopFinalCountdownVoice()
        countdownState = CountdownState.IDLE
        remainingMillis = totalMillis
        notifyCountdownChanged()
    }

    fun restartCountdownFromFinished(context: Context) {
        startCountdown(context)
    }

    /**
     * Serves both a fresh start and a resume, since the base is kept. The mark is set to the base
     * seconds, so intervals count from that point and the first-tick branch is skipped.
     */
    fun startStopwatch(context: Context) {
        bindContext(context)
        stopwatchStartAt = SystemClock.elapsedRealtime()
        stopwatchState = StopwatchState.RUNNING
        lastStopwatchAnnounceSec = (stopwatchBaseElapsed / 1000).toInt()
        notifyStopwatchChanged()
        if (isStopwatchAnnounceEnabled()) {
            ToolsTtsPlayer.warmUp(context)
            announceToTts("开始计时啦")
        }
        startStopwatchTicking()
    }

    /**
     * Folds elapsed into the base before changing state, because getStopwatchElapsed reads the
     * state. Swapping the two lines would lose the running segment.
     */
    fun pauseStopwatch() {
        stopwatchBaseElapsed = getStopwatchElapsed()
        stopwatchState = StopwatchState.PAUSED
        stopStopwatchTicking()
        notifyStopwatchChanged()
    }

    fun resetStopwatch(context: Context) {
        bindContext(context)
        stopStopwatchTicking()
        stopwatchState = StopwatchState.IDLE
        stopwatchBaseElapsed = 0L
        stopwatchStartAt = 0L
        lastStopwatchAnnounceSec = -1
        notifyStopwatchChanged()
    }

    /**
     * A final voice that has already started is left playing past zero. onCountdownFinished
     * reaches listeners before the last change notification.
     */
    private fun onCountdownFinishedInternal() {
        stopCountdownTicking()
        countdownState = CountdownState.FINISHED
        remainingMillis = 0L
        if (!finalCountdownVoiceStarted) {
            stopFinalCountdownVoice()
        }
        lastCountdownAnnounceSec = -1
        listeners.forEach { it.onCountdownFinished() }
        notifyCountdownChanged()
    }

    /**
     * Removing before posting keeps one pending runnable per handler, so repeated starts do not
     * speed up the tick rate.
     */
    private fun startCountdownTicking() {
        tickHandler.removeCallbacks(tickRunnable)
        tickHandler.post(tickRunnable)
    }

    private fun stopCountdownTicking() {
        tickHandler.removeCallbacks(tickRunnable)
    }

    private fun startStopwatchTicking() {
        stopwatchTickHandler.removeCallbacks(stopwatchTickRunnable)
        stopwatchTickHandler.post(stopwatchTickRunnable)
    }

    private fun stopStopwatchTicking() {
        stopwatchTickHandler.removeCallbacks(stopwatchTickRunnable)
    }

    private fun notifyCountdownChanged() {
        listeners.forEach { it.onCountdownChanged() }
    }

    private fun notifyStopwatchChanged() {
        listeners.forEach { it.onStopwatchChanged() }
    }

    /** 重新启动正在运行中的倒计时 / 秒表的 tick 循环 */
    fun ensureTickingActive(context: Context) {
        // Restarts only the loops whose state is RUNNING. Time stays correct because both loops
        // recompute from elapsedRealtime.
        bindContext(context)
        if (countdownState == CountdownState.RUNNING) {
            startCountdownTicking()
        }
        if (stopwatchState == StopwatchState.RUNNING) {
            startStopwatchTicking()
        }
    }

    /**
     * While paused or idle, returns the frozen base, which is 0 after a reset.
     */
    fun getStopwatchElapsed(): Long {
        return when (stopwatchState) {
            StopwatchState.RUNNING ->
                stopwatchBaseElapsed + (SystemClock.elapsedRealtime() - stopwatchStartAt)
            else -> stopwatchBaseElapsed
        }
    }
}
