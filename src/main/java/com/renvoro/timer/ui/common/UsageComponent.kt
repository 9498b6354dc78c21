package com.renvoro.timer.ui.common

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout

import com.bumptech.glide.Glide
import com.google.android.material.button.MaterialButton
import com.renvoro.timer.RenvoRoTimerApp
import com.renvoro.timer.R
import com.renvoro.timer.provider.AlarmTimeProvider
import com.renvoro.timer.service.UnifiedTimerService
import com.renvoro.timer.util.ChineseScriptUtil
import com.renvoro.timer.utils.AppUpdateChecker
import com.renvoro.timer.utils.ChineseDateUtils
import com.renvoro.timer.utils.DebounceUtils
import com.renvoro.timer.utils.LogUtils
import com.renvoro.timer.utils.PaymentDialog
import com.renvoro.timer.utils.PaymentManager
import com.renvoro.timer.utils.TimePeriodUtils

import java.util.Calendar

class UsageComponent @JvmOverloads constructor(
    context: Context, 
    attrs: AttributeSet? = null, 
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr), SharedPreferences.OnSharedPreferenceChangeListener {

    companion object {
        private const val TAG = "UsageComponent"
        private const val PREFS_NAME = "com.renvoro.timer_preferences"
        /**
         * The window length is in milliseconds and is compared against System.currentTimeMillis
         * differences.
         */
        private const val CACHE_VALID_TIME = 3000 // payment status cache lifetime in ms
        
        // Target alarm time in epoch millis
        private const val KEY_TARGET_ALARM_TIME = "target_alarm_time"
    }
    
    private val paymentManager: PaymentManager
    
    // Invoked once the hidden decoration tap sequence is completed
    var onDecorationSecretUnlocked: (() -> Unit)? = null

    // Views
    private val nextTimeTitleText: TextView by lazy { findViewById(R.id.next_time_title_text) }
    private val nextTimeValueText: TextView by lazy { findViewById(R.id.next_time_value_text) }
    private val privacyHintText: TextView by lazy { findViewById(R.id.privacy_hint_text) }
    private val alarmHistoryChip: TextView by lazy { findViewById(R.id.tvAlarmHistory) }
    private val speakButton: MaterialButton by lazy { findViewById(R.id.speak_button) }
    private val leftDecorationGif: ImageView by lazy { findViewById(R.id.left_decoration_gif) }
    private val rightDecorationGif: ImageView by lazy { findViewById(R.id.right_decoration_gif) }

    // Handlers
    private val refreshHandler = Handler(Looper.getMainLooper())
    private val refreshRunnable = object : Runnable {
        override fun run() {
            updateDisplay()
            checkAlarmTimeFromSharedPrefs()
            // The runnable reposts itself every 1000 ms on the main looper. removeCallbacks in
            // stopAutoRefresh clears every pending post of it.
            refreshHandler.postDelayed(this, 1000)
        }
    }
    
    // Last known target announcement time
    private var lastTargetHour = -1
    private var lastTargetMinute = -1

    private val sharedPrefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val KEY_TARGET_HOUR = "target_hour"
    private val KEY_TARGET_MINUTE = "target_minute"
    private val KEY_IS_TOMORROW = "is_tomorrow"
    private val KEY_AUTO_ANNOUNCE_ENABLED = "auto_announce_enabled"

    private var lastIsTomorrow = false
    // The listener may be invoked off the main thread, so the view updates are posted to the
    // main-looper handler. The cache reset makes that update reread the payment state.
    private val paymentStatusListener: () -> Unit = {
        lastUpdateTime = 0L // force a refresh
        refreshHandler.post {
            updateDisplay()
            updateActivateChipVisibility()
        }
    }
    private val targetTimeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) return
            
            when (intent.action) {
                "com.renvoro.timer.TARGET_TIME_CHANGED" -> {
                    val hour = intent.getIntExtra("target_hour", -1)
                    val minute = intent.getIntExtra("target_minute", -1)
                    val isTomorrow = intent.getBooleanExtra("is_tomorrow", false)
                    
                    LogUtils.d(TAG, "\u6536\u5230\u76ee\u6807\u65f6\u95f4\u53d8\u5316\u5e7f\u64ad: $hour:$minute, \u662f\u5426\u660e\u5929: $isTomorrow")
                    
                    // The provider holds the authoritative time, not the broadcast extras
                    if (context != null) {
                        // The extras read above are only logged. The texts are driven by the
                        // provider's values.
                        val (newHour, newMinute, newIsTomorrow) = AlarmTimeProvider.getAlarmTime(context)
                        LogUtils.d(TAG, "\u5e7f\u64ad\u63a5\u6536\u5668\u4e2d\u4eceContentProvider\u8bfb\u53d6: $newHour:$newMinute, \u662f\u5426\u660e\u5929: $newIsTomorrow")
                        
                        lastTargetHour = newHour
                        lastTargetMinute = newMinute
                        lastIsTomorrow = newIsTomorrow
                        
                        // Posting to the main-looper handler lets the text update run after this
                        // broadcast returns, on the thread that owns the views.
                        refreshHandler.post {
                            updateAnnouncementTexts()
                        }
                    }
                }
                "com.renvoro.timer.ACTION_USER_STATUS_CHANGED" -> {
                    LogUtils.i(TAG, "\u6536\u5230\u7528\u6237\u72b6\u6001\u53d8\u5316\u5e7f\u64ad\uff0c\u7acb\u5373\u5237\u65b0UI\u548c\u62a5\u65f6\u65f6\u95f4")
                    
                    val reason = intent.getStringExtra("reason") ?: "unknown"
                    LogUtils.i(TAG, "\u72b6\u6001\u53d8\u5316\u539f\u56e0: $reason")
                    
                    // Zeroing lastUpdateTime makes currentTime - 0 exceed CACHE_VALID_TIME, so the
                    // next updateDisplay skips the cache and rereads every payment flag.
                    lastUpdateTime = 0L
                    cachedIsTempActivated = false
                    paymentManager.clearCachedStatus()
                    
                    // The cached payment status is cleared first, so after the 500 ms delay
                    // updateDisplay reloads the flags before the provider time is read again.
                    refreshHandler.postDelayed({
                        if (context != null) {
                            val (newHour, newMinute, newIsTomorrow) = AlarmTimeProvider.getAlarmTime(context)
                            LogUtils.i(TAG, "\u72b6\u6001\u53d8\u5316\u540e\u4eceContentProvider\u8bfb\u53d6\u6700\u65b0\u62a5\u65f6\u65f6\u95f4: $newHour:$newMinute, \u662f\u5426\u660e\u5929: $newIsTomorrow")
                            
                            lastTargetHour = newHour
                            lastTargetMinute = newMinute
                            lastIsTomorrow = newIsTomorrow
                            
                            updateDisplay()
                            updateAnnouncementTexts()
                            
                            LogUtils.i(TAG, "\u7528\u6237\u72b6\u6001\u53d8\u5316\u540eUI\u5df2\u5237\u65b0\uff0c\u4e0b\u6b21\u62a5\u65f6\u65f6\u95f4: ${getNextAlarmTimeText()}")
                        }
                    }, 500)
                }
                "com.renvoro.timer.ACTION_SYNC_USER_STATUS" -> {
                    LogUtils.d(TAG, "\u6536\u5230\u540c\u6b65\u7528\u6237\u72b6\u6001\u5e7f\u64ad\uff0c\u5237\u65b0UI")
                    
                    lastUpdateTime = 0L
                    cachedIsTempActivated = false
                    
                    val reason = intent.getStringExtra("reason") ?: "unknown"
                    LogUtils.d(TAG, "\u540c\u6b65\u539f\u56e0: $reason, \u5f3a\u5236\u5237\u65b0: ${intent.getBooleanExtra("force_refresh", false)}")
                    
                    lastUpdateTime = 0L
                    paymentManager.clearCachedStatus()
                    
                    // Give the service a moment to finish before reading the new time
                    val delayTime = if (intent.getBooleanExtra("force_refresh", false)) 300L else 100L
                    refreshHandler.postDelayed({
                        if (context != null) {
                            val (newHour, newMinute, newIsTomorrow) = AlarmTimeProvider.getAlarmTime(context)
                            LogUtils.d(TAG, "\u540c\u6b65\u72b6\u6001\u540e\u4eceContentProvider\u8bfb\u53d6\u62a5\u65f6\u65f6\u95f4: $newHour:$newMinute, \u662f\u5426\u660e\u5929: $newIsTomorrow")
                            
                            lastTargetHour = newHour
                            lastTargetMinute = newMinute
                            lastIsTomorrow = newIsTomorrow
                            
                            updateDisplay()
                            updateAnnouncementTexts()
                        }
                    }, delayTime)
                }
            }
        }
    }

    private var usageCount = 0
    private var lastUpdateTime = 0L
    private var cachedLoginCount = 0
    private var cachedIsPaid = false
    private var cachedIsInFreeTrial = false
    private var cachedIsTempActivated = false
    private var lastDecorationType: ChineseDateUtils.TodayDecorationType? = null
    private var lastDecorationDayKey: String? = null
    // Last rendered state, used to skip redundant text updates
    private var lastRenderedHour = 0
    private var lastRenderedMinute = 0
    private var lastRenderedIsTomorrow = false
    private var lastRenderedEnabled = false
    private var lastRenderedLimited = false
    private var lastRendered24Hour = false
    private var lastRenderedAlarmTime = 0L
    private var leftSecretClickCount = 0
    private var rightSecretClickCount = 0
    private var secretUnlockedFired = false

    interface OnSpeakButtonClickListener {
        fun onSpeakButtonClicked()
    }
    private var onSpeakButtonClickListener: OnSpeakButtonClickListener? = null
    var is24HourFormat: Boolean = false
    private var activateChipAnimatedBorder: AnimatedBorderDrawable? = null
    
    init {
        paymentManager = PaymentManager.getInstance(context)
        // Inflation with attachToRoot true must happen before any lazy view below is first read,
        // including speakButton in the next line.
        LayoutInflater.from(context).inflate(R.layout.layout_usage_card, this, true)
        applySpeakSwitchButtonUi(isAutoAnnounceEnabled())
        setupSpeakButton()

        // Toggles automatic announcements and notifies the service
        DebounceUtils.setOnClickListener(speakButton, 1500L) {
            // The preference is written before the UI and the service are updated. The change
            // listener also receives this key and reapplies the same button state.
            val nextEnabled = !isAutoAnnounceEnabled()
            sharedPrefs.edit().putBoolean(KEY_AUTO_ANNOUNCE_ENABLED, nextEnabled).apply()
            applySpeakSwitchButtonUi(nextEnabled)
            // A failure to start the service is swallowed, so the local toggle and the toast still
            // happen.
            try {
                val syncIntent = Intent(context, UnifiedTimerService::class.java).apply {
                    action = "ACTION_UPDATE_SETTINGS"
                    putExtra("source", "usage_toggle_auto_announce")
                }
                context.startForegroundService(syncIntent)
            } catch (e: Exception) {
            }
            val toastText = cs(
                if (nextEnabled) "\u5df2\u542f\u7528\u81ea\u52a8\u62a5\u65f6\u548c\u7535\u91cf\u64ad\u62a5"
                else "\u5df2\u505c\u7528\u81ea\u52a8\u62a5\u65f6\u548c\u7535\u91cf\u64ad\u62a5"
            )
            Toast.makeText(context, toastText, Toast.LENGTH_SHORT).show()
        }
        
        val backgroundButton = findViewById<View>(R.id.background_button)
        backgroundButton?.let { button ->
            DebounceUtils.setOnClickListener(button, 1500L) {
                moveAppToBackground()
            }
        }
        
        updateDecorationGif(true)

        // Tapping either decoration repeatedly unlocks the hidden feature
        val leftDebounce = 200L
        val rightDebounce = 200L

        DebounceUtils.setOnClickListener(leftDecorationGif, leftDebounce) {
            // After the unlock fires, taps are ignored so the counters stop growing.
            if (secretUnlockedFired) return@setOnClickListener
            leftSecretClickCount++
            tryUnlock(context)
        }
        DebounceUtils.setOnClickListener(rightDecorationGif, rightDebounce) {
            if (secretUnlockedFired) return@setOnClickListener
            rightSecretClickCount++
            tryUnlock(context)
        }

        run {
            // The initial target comes from the service's last value and is then refreshed from
            // the provider by the periodic check.
            val (hour, minute, isTomorrow) = UnifiedTimerService.getLastTargetTime(context)
            lastTargetHour = hour
            lastTargetMinute = minute
            lastIsTomorrow = isTomorrow
        }

        lastUpdateTime = 0L
        cachedIsTempActivated = false
        updateDisplay()
        
        updateActivateChipVisibility()
        applyActivateChipAnimatedBorder()
        startAutoRefresh()
        
        try {
            alarmHistoryChip.setOnClickListener {
                try {
                    val activity = getActivity(context)
                    if (activity != null) {
                        if (!PaymentDialog.isReallyShowing()) {
                            val paymentDialog = PaymentDialog(activity)
                            paymentDialog.showFromButton { }
                        }
                    } else {
                        Toast.makeText(context, cs("\u65e0\u6cd5\u6253\u5f00\u6fc0\u6d3b\u8f6f\u4ef6\u5f39\u7a97"), Toast.LENGTH_SHORT).show()
                    }
                } catch (e: Exception) {
                    LogUtils.e(TAG, "\u6253\u5f00\u6fc0\u6d3b\u8f6f\u4ef6\u5f39\u7a97\u5931\u8d25: ${e.message}")
                }
            }
        } catch (e: Exception) {
        }
        
        RenvoRoTimerApp.addPaymentStatusListener(paymentStatusListener)
        
        // The constructor registers for payment status, preference changes and broadcasts, and
        // onAttachedToWindow registers again. onDetachedFromWindow unregisters all three.
        sharedPrefs.registerOnSharedPreferenceChangeListener(this)
        
        val intentFilter = IntentFilter().apply {
            addAction("com.renvoro.timer.TARGET_TIME_CHANGED")
            addAction("com.renvoro.timer.ACTION_USER_STATUS_CHANGED")
            addAction("com.renvoro.timer.ACTION_SYNC_USER_STATUS")
        }
        // On API 33 and later the receiver is registered as not exported, so broadcasts from other
        // apps are not delivered to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(targetTimeReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            context.registerReceiver(targetTimeReceiver, intentFilter)
        }
        // Force the first text update after construction
        lastRenderedHour = -1
        lastRenderedMinute = -1
    }

    /**
     * Converts text to the user's selected Chinese script.
     */
    private fun cs(text: String): String {
        return ChineseScriptUtil.convertText(context, text)
    }

    /**
     * Picks the decoration GIF for today; skipped when day and type are unchanged unless forced.
     */
    private fun updateDecorationGif(force: Boolean = false) {
        try {
            val calendar = Calendar.getInstance()
            var mirrorLeft = true
            // The key combines the year and the day of year, so a new day reloads the GIFs even
            // when the decoration type is unchanged.
            val dayKey = "${calendar.get(Calendar.YEAR)}-${Calendar.getInstance().get(Calendar.DAY_OF_YEAR)}"
            val decorationType = ChineseDateUtils.getTodayDecorationType()
            if (!force && dayKey == lastDecorationDayKey && decorationType == lastDecorationType) {
                return
            }
            val drawableRes = when (decorationType) {
                ChineseDateUtils.TodayDecorationType.SPECIAL -> R.drawable.decoration_2
                ChineseDateUtils.TodayDecorationType.WEEKEND -> R.drawable.decoration_3
                ChineseDateUtils.TodayDecorationType.SOLAR_TERM -> R.drawable.decoration_4
                ChineseDateUtils.TodayDecorationType.DEFAULT -> R.drawable.decoration_1
            }
            // By default the left GIF is mirrored (scaleX -1) and the right is not. On solar-term
            // days the sides swap.
            if (decorationType == ChineseDateUtils.TodayDecorationType.SOLAR_TERM) {
                mirrorLeft = false
            }
            Glide.with(this).asGif().load(drawableRes).into(leftDecorationGif)
            Glide.with(this).asGif().load(drawableRes).into(rightDecorationGif)
            leftDecorationGif.scaleX = if (mirrorLeft) -1f else 1f
            rightDecorationGif.scaleX = if (mirrorLeft) 1f else -1f
            // The day and type are recorded only after both loads were issued, so a failure above
            // leaves them unchanged and the next call retries.
            lastDecorationDayKey = dayKey
            lastDecorationType = decorationType
        } catch (e: Exception) {
            LogUtils.e(TAG, "\u66f4\u65b0\u88c5\u9970GIF\u5931\u8d25: ${e.message}")
        }
    }

    /**
     * Fires the secret unlock callback after 20 taps on either decoration, if the feature is enabled.
     */
    private fun tryUnlock(context: Context) {
        if (secretUnlockedFired) return
        // The two sides are counted separately: 20 taps on one side unlock, but 10 left plus 10
        // right do not. If the cached check says the feature is off, the counters keep growing and
        // each further tap checks again.
        if ((leftSecretClickCount >= 20 || rightSecretClickCount >= 20)) {
            val allowed = AppUpdateChecker.isAlarmLogEnabledCached(context)
            if (!allowed) return
            // The flag is set before the callback runs, so the callback fires at most once until
            // resetSecretDecorationClicks. An exception from the callback is swallowed and does
            // not re-arm it.
            secretUnlockedFired = true
            try { onDecorationSecretUnlocked?.invoke() } catch (_: Exception) { }
        }
    }
    
    /**
     * The activity record chip is always hidden.
     */
    private fun updateActivateChipVisibility() {
        try {
            alarmHistoryChip.visibility = View.GONE
            removeActivateChipAnimatedBorder()
        } catch (e: Exception) {
        }
    }
    
    /**
     * This walks the ContextWrapper chain down to an Activity. It returns null for contexts with
     * none, such as the application context.
     */
    private fun getActivity(context: Context): Activity? {
        return when (context) {
            is Activity -> context
            is ContextWrapper -> getActivity(context.baseContext)
            else -> null
        }
    }

    /**
     * Moves the app to the background instead of closing it.
     */
    private fun moveAppToBackground() {
        try {
            val activity = getActivity(context)
            if (activity != null) {
                activity.moveTaskToBack(true)
                LogUtils.d(TAG, "\u5e94\u7528\u5df2\u5207\u6362\u5230\u540e\u53f0\u8fd0\u884c")
            } else {
                LogUtils.w(TAG, "\u65e0\u6cd5\u83b7\u53d6Activity\u5b9e\u4f8b\uff0c\u65e0\u6cd5\u5207\u6362\u5230\u540e\u53f0")
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "\u5207\u6362\u5230\u540e\u53f0\u5931\u8d25: ${e.message}")
        }
    }

    /**
     * Resets the secret decoration tap counters so the unlock can fire again.
     */
    fun resetSecretDecorationClicks() {
        leftSecretClickCount = 0
        rightSecretClickCount = 0
        // Clearing the flag together with the counters lets a new run of 20 taps fire the callback
        // again.
        secretUnlockedFired = false
    }
    
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        when (key) {
            // Only the target time keys and the auto-announce key trigger work. Other preference
            // changes are ignored.
            KEY_TARGET_HOUR, KEY_TARGET_MINUTE, KEY_IS_TOMORROW -> {
                LogUtils.d(TAG, "\u68c0\u6d4b\u5230\u76ee\u6807\u62a5\u65f6\u65f6\u95f4\u53d8\u5316\uff0c\u66f4\u65b0UI")
                refreshHandler.post {
                    updateAnnouncementTexts()
                }
            }
            KEY_AUTO_ANNOUNCE_ENABLED -> {
                refreshHandler.post {
                    applySpeakSwitchButtonUi(isAutoAnnounceEnabled())
                    updateAnnouncementTexts()
                }
            }
        }
    }

    /**
     * A user is limited when payment is required and they are neither paid, on trial nor temporarily activated.
     */
    private fun isLimitedUser(): Boolean {
        // When payment is not required, no user is ever limited, whatever the payment state.
        val paymentRequired = AppUpdateChecker.isPaymentRequiredCached(context)
        
        if (!paymentRequired) {
            return false
        }
        
        return !paymentManager.isPaid() && !paymentManager.isInFreeTrial() && !paymentManager.isTemporaryActivated()
    }

    /**
     * Updates the speak toggle button text, icon and tint.
     */
    private fun applySpeakSwitchButtonUi(enabled: Boolean) {
        if (enabled) {
            ChineseScriptUtil.setStyledText(speakButton, context, "\u505c\u7528\u62a5\u65f6")
            speakButton.setIconResource(R.drawable.ic_mic)
            speakButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#FD6B09")))
        } else {
            ChineseScriptUtil.setStyledText(speakButton, context, "\u542f\u7528\u62a5\u65f6")
            speakButton.setIconResource(R.drawable.ic_mic_off)
            speakButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#9E9E9E")))
        }
    }

    fun setOnSpeakButtonClickListener(listener: OnSpeakButtonClickListener) {
        onSpeakButtonClickListener = listener
    }

    /**
     * 短按切换自动报时，长按交给宿主立即报时一次
     */
    private fun setupSpeakButton() {
        speakButton.setOnLongClickListener {
            onSpeakButtonClickListener?.onSpeakButtonClicked()
            onSpeakButtonClickListener != null
        }
    }

    /**
     * Auto-announce defaults to enabled when the key has never been written.
     */
    private fun isAutoAnnounceEnabled(): Boolean = sharedPrefs.getBoolean(KEY_AUTO_ANNOUNCE_ENABLED, true)

    /**
     * Refreshes the two announcement text lines from the current state.
     */
    private fun updateAnnouncementTexts() {
        val currentHour = lastTargetHour
        val currentMinute = lastTargetMinute
        val currentIsTomorrow = lastIsTomorrow
        val currentEnabled = isAutoAnnounceEnabled()
        val currentLimited = isLimitedUser()
        val current24Hour = is24HourFormat
        val currentAlarmTime = sharedPrefs.getLong(KEY_TARGET_ALARM_TIME, 0).takeIf { it > System.currentTimeMillis() } ?: 0L

        // Nothing that affects the text changed
        if (currentHour == lastRenderedHour &&
            currentMinute == lastRenderedMinute &&
            currentIsTomorrow == lastRenderedIsTomorrow &&
            currentEnabled == lastRenderedEnabled &&
            currentLimited == lastRenderedLimited &&
            current24Hour == lastRendered24Hour &&
            currentAlarmTime == lastRenderedAlarmTime
        ) return

        // These values are recorded before the views are touched, so a repeat call with the same
        // inputs returns early.
        lastRenderedHour = currentHour
        lastRenderedMinute = currentMinute
        lastRenderedIsTomorrow = currentIsTomorrow
        lastRenderedEnabled = currentEnabled
        lastRenderedLimited = currentLimited
        lastRendered24Hour = current24Hour
        lastRenderedAlarmTime = currentAlarmTime

        applySpeakSwitchButtonUi(currentEnabled)

        if (currentEnabled) {
            if (isLimitedUser()) {
                ChineseScriptUtil.setStyledText(nextTimeValueText, context, "\u8f6f\u4ef6\u672a\u6fc0\u6d3b")
                ChineseScriptUtil.setStyledText(nextTimeTitleText, context, "\u81ea\u52a8\u62a5\u65f6\u529f\u80fd\u5df2\u505c\u7528")
            } else {
                val nextText = getNextAlarmTimeText()
                // A blank result or the placeholder returned at the end of getNextAlarmTimeText
                // both mean no time is scheduled.
                val noTime = nextText.isBlank() || nextText.contains("~\u70b9~\u5206")
                if (noTime) {
                    ChineseScriptUtil.setStyledText(nextTimeValueText, context, "\u62a5\u65f6\u5217\u8868\u4e3a\u7a7a")
                    ChineseScriptUtil.setStyledText(nextTimeTitleText, context, "\u5728\u8bbe\u7f6e\u4e2d\u6dfb\u52a0\u4e00\u4e2a\u5427")
                } else {
                    ChineseScriptUtil.setStyledText(nextTimeValueText, context, "\u5c06\u5728$nextText")
                    ChineseScriptUtil.setStyledText(nextTimeTitleText, context, "\u8fdb\u884c\u81ea\u52a8\u8bed\u97f3\u62a5\u65f6")
                }
            }
        } else {
            ChineseScriptUtil.setStyledText(nextTimeValueText, context, "\u81ea\u52a8\u64ad\u62a5\u529f\u80fd\u5df2\u505c\u6b62")
            ChineseScriptUtil.setStyledText(nextTimeTitleText, context, "\u6d45\u590f\u62a5\u65f6\u8fdb\u5165\u514d\u6253\u6270\u6a21\u5f0f")
        }
    }

    /**
     * Returns the next announcement time text, preferring a future stored target time
     * and falling back to the ContentProvider.
     */
    private fun getNextAlarmTimeText(): String {
        val sharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val targetAlarmTime = sharedPrefs.getLong(KEY_TARGET_ALARM_TIME, 0)
        // The stored epoch time is used only when it is set (the default is 0) and still in the
        // future. A missing, zero or past value falls through to the ContentProvider.
        if (targetAlarmTime > 0) {
            val currentTime = System.currentTimeMillis()
            if (targetAlarmTime > currentTime) {
                val targetCalendar = Calendar.getInstance().apply {
                    timeInMillis = targetAlarmTime
                }
                // Day difference: today = 0, tomorrow = 1, ...
                val todayStart = Calendar.getInstance().apply {
                    set(Calendar.HOUR_OF_DAY, 0)
                    set(Calendar.MINUTE, 0)
                    set(Calendar.SECOND, 0)
                    set(Calendar.MILLISECOND, 0)
                }
                val targetDayStart = (targetCalendar.clone() as Calendar).apply {
                    set(Calendar.HOUR_OF_DAY, 0)
                    set(Calendar.MINUTE, 0)
                    set(Calendar.SECOND, 0)
                    set(Calendar.MILLISECOND, 0)
                }
                // Both calendars are truncated to midnight, so the difference is in whole days.
                // For example, a target at 08:30 the next day gives 86,400,000 ms / 86,400,000 =
                // 1. The stored target is known to be in the future, so 0 means later today.
                val dayDiff = ((targetDayStart.timeInMillis - todayStart.timeInMillis) / (24 * 60 * 60 * 1000)).toInt()
                val dayText = when {
                    dayDiff <= 0 -> "\u4eca\u5929"
                    dayDiff == 1 -> "\u660e\u5929"
                    dayDiff == 2 -> "\u540e\u5929"
                    else -> "${dayDiff}\u5929\u540e"
                }
                val hour = targetCalendar.get(Calendar.HOUR_OF_DAY)
                val minute = targetCalendar.get(Calendar.MINUTE)
                return if (is24HourFormat) {
                    // A minute of 0 leaves out the minute part, so 8:00 renders as the day text
                    // plus the hour only.
                    if (minute == 0) "$dayText${hour}\u70b9" else "$dayText${hour}\u70b9${minute}\u5206"
                } else {
                    // In 12-hour mode, TimePeriodUtils supplies the period label and the converted
                    // hour that replace the raw hour.
                    val (timePeriod, formattedHour) = TimePeriodUtils.formatPeriodAndHour(hour)
                    if (minute == 0) "$dayText$timePeriod${formattedHour}\u70b9" else "$dayText$timePeriod${formattedHour}\u70b9${minute}\u5206"
                }
            }
        }
        
        val (hour, minute, isTomorrow) = AlarmTimeProvider.getAlarmTime(context)
        
        // A negative hour or minute from the provider means no announcement is scheduled, so the
        // text falls through to the placeholder that updateAnnouncementTexts checks for.
        if (hour >= 0 && minute >= 0) {
            val dayPrefix = if (isTomorrow) {
                // On the next day, hour 0 gets its own prefix instead of the general next-day
                // prefix.
                if (hour == 0) "\u6b21\u65e5" else "\u660e\u5929"
            } else {
                "\u4eca\u5929"
            }
            
            return if (is24HourFormat) {
                if (minute == 0) {
                    "$dayPrefix${hour}\u70b9"
                } else {
                    "$dayPrefix${hour}\u70b9${minute}\u5206"
                }
            } else {
                val (timePeriod, displayHour) = TimePeriodUtils.formatPeriodAndHour(hour)
                if (minute == 0) {
                    "$dayPrefix$timePeriod${displayHour}\u70b9"
                } else {
                    "$dayPrefix$timePeriod${displayHour}\u70b9${minute}\u5206"
                }
            }
        }
        
        // No valid announcement time
        return "~\u70b9~\u5206"
    }

    private fun updateDisplay() {
        // A failure while updating the decoration must not stop the payment and text refresh
        // below.
        try { updateDecorationGif() } catch (_: Exception) {}
        val currentTime = System.currentTimeMillis()

        // Within the cache window, only a change of the temporary activation state forces a reload
        if (currentTime - lastUpdateTime < CACHE_VALID_TIME) {
            // Within the 3000 ms cache window, only a change in the temporary activation flag
            // forces a reload. For example, with lastUpdateTime 10000 and now 12000, 2000 < 3000,
            // so the cached flags are reused if that flag is unchanged. Otherwise this branch
            // falls through to the full reload below, which stamps the current time.
            val wasTempActivated = paymentManager.isTemporaryActivated()
            if (wasTempActivated == cachedIsTempActivated) {
                updateUI(cachedIsPaid, cachedIsInFreeTrial)
                return
            } else {
                cachedIsTempActivated = wasTempActivated
                cachedLoginCount = paymentManager.getLoginCount()
                cachedIsPaid = paymentManager.isPaid()
                cachedIsInFreeTrial = paymentManager.isInFreeTrial()
                lastUpdateTime = 0L
            }
        }
        
        cachedLoginCount = paymentManager.getLoginCount()
        cachedIsPaid = paymentManager.isPaid()
        cachedIsInFreeTrial = paymentManager.isInFreeTrial()
        cachedIsTempActivated = paymentManager.isTemporaryActivated()
        lastUpdateTime = currentTime
        
        updateUI(cachedIsPaid, cachedIsInFreeTrial)
    }
    
    private fun updateUI(isPaid: Boolean, isInFreeTrial: Boolean) {
        updateAnnouncementTexts()
        
        nextTimeValueText.setTextColor(Color.parseColor("#E91E63"))
        nextTimeValueText.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC))
        
        // The temporary activation and special group flags are read fresh here, not from the
        // cached values passed in.
        val paymentManager = PaymentManager.getInstance(context)
        val isTempActivated = paymentManager.isTemporaryActivated()
        val isSpecialGroup = paymentManager.isSpecialGroupDevice()
        
        // A missing preference or a read error both show the card.
        val showAppInfoCard = try {
            context.getSharedPreferences("ComponentVisibilityPrefs", Context.MODE_PRIVATE)
                .getBoolean("show_app_info_card", true)
        } catch (e: Exception) {
            true
        }
        
        if (!showAppInfoCard) {
            privacyHintText.visibility = View.GONE
        } else {
            // The checks run in this order: special group first, then paid, then temporary
            // activation (hint hidden), then trial, then the expired hint.
            if (isSpecialGroup) {
                privacyHintText.visibility = View.VISIBLE
                ChineseScriptUtil.setStyledText(privacyHintText, context, context.getString(R.string.special_group_hint))
                privacyHintText.setBackgroundResource(R.drawable.activated_text_gradient)
            } else if (isPaid) {
                privacyHintText.visibility = View.VISIBLE
                ChineseScriptUtil.setStyledText(privacyHintText, context, context.getString(R.string.paid_hint))
                privacyHintText.setBackgroundResource(R.drawable.activated_text_gradient)
            } else if (isTempActivated) {
                privacyHintText.visibility = View.GONE
            } else if (isInFreeTrial) {
                privacyHintText.visibility = View.VISIBLE
                ChineseScriptUtil.setStyledText(privacyHintText, context, context.getString(R.string.trial_hint))
                privacyHintText.setBackgroundResource(R.drawable.privacy_text_gradient)
            } else {
                privacyHintText.visibility = View.VISIBLE
                ChineseScriptUtil.setStyledText(privacyHintText, context, context.getString(R.string.expired_hint))
                privacyHintText.setBackgroundResource(R.drawable.privacy_text_gradient)
            }
        }
        
        try {
            updateActivateChipVisibility()
        } catch (_: Exception) { }
    }

    private fun startAutoRefresh() {
        refreshHandler.post(refreshRunnable)
    }

    private fun stopAutoRefresh() {
        refreshHandler.removeCallbacks(refreshRunnable)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        
        lastUpdateTime = 0L
        updateDisplay()
        
        updateActivateChipVisibility()
        
        startAutoRefresh()
        
        RenvoRoTimerApp.addPaymentStatusListener(paymentStatusListener)
        sharedPrefs.registerOnSharedPreferenceChangeListener(this)
        
        val intentFilter = IntentFilter().apply {
            addAction("com.renvoro.timer.TARGET_TIME_CHANGED")
            addAction("com.renvoro.timer.ACTION_USER_STATUS_CHANGED")
            addAction("com.renvoro.timer.ACTION_SYNC_USER_STATUS")
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(targetTimeReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            context.registerReceiver(targetTimeReceiver, intentFilter)
        }
        
        applyActivateChipAnimatedBorder()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        stopAutoRefresh()
        
        RenvoRoTimerApp.removePaymentStatusListener(paymentStatusListener)
        sharedPrefs.unregisterOnSharedPreferenceChangeListener(this)
        
        try {
            // unregisterReceiver throws when the receiver is not registered. The exception is
            // logged and the rest of the cleanup still runs.
            context.unregisterReceiver(targetTimeReceiver)
        } catch (e: Exception) {
            LogUtils.e(TAG, "\u53d6\u6d88\u6ce8\u518c\u5e7f\u64ad\u63a5\u6536\u5668\u5931\u8d25: ${e.message}")
        }
        removeActivateChipAnimatedBorder()
    }
    
    fun refresh() {
        lastUpdateTime = 0L
        cachedIsTempActivated = false // also reload the temporary activation state
        updateDisplay()
        updateActivateChipVisibility()
    }
    
    /**
     * Reads the target announcement time from the ContentProvider and refreshes the texts when it changed.
     */
    private fun checkAlarmTimeFromSharedPrefs() {
        val (newHour, newMinute, newIsTomorrow) = AlarmTimeProvider.getAlarmTime(context)
        
        // The provider value is compared with the last known target, so the texts are refreshed
        // only when the hour, minute or day flag differs.
        if (newHour != lastTargetHour || newMinute != lastTargetMinute || newIsTomorrow != lastIsTomorrow) {
            LogUtils.d(TAG, "\u68c0\u6d4b\u5230\u76ee\u6807\u62a5\u65f6\u65f6\u95f4\u53d8\u5316: $lastTargetHour:$lastTargetMinute -> $newHour:$newMinute")
            
            lastTargetHour = newHour
            lastTargetMinute = newMinute
            lastIsTomorrow = newIsTomorrow
            
            updateAnnouncementTexts()
        }
    }
    
    /**
     * Starts the animated border on the activity record chip, only while it is visible.
     */
    private fun applyActivateChipAnimatedBorder() {
        try {
            // The border runs only while the chip is visible. Otherwise it is stopped and removed.
            if (alarmHistoryChip.visibility != View.VISIBLE) {
                removeActivateChipAnimatedBorder()
                return
            }
            
            // The drawable is created once and reused across calls. The widths are scaled by
            // density, so they are given in dp.
            if (activateChipAnimatedBorder == null) {
                val density = resources.displayMetrics.density
                activateChipAnimatedBorder = AnimatedBorderDrawable(
                    1f * density,
                    3f * density,
                    intArrayOf(
                        Color.parseColor("#FF9800"),
                        Color.parseColor("#FFEB3B"),
                        Color.parseColor("#9C27B0")
                    ),
                    3000L
                )
                // Used as foreground so the background keeps its own padding
                alarmHistoryChip.foreground = activateChipAnimatedBorder
            }
            
            activateChipAnimatedBorder?.start()
        } catch (e: Exception) {
        }
    }
    
    /**
     * Stops and removes the animated border from the activity record chip.
     */
    private fun removeActivateChipAnimatedBorder() {
        try {
            activateChipAnimatedBorder?.stop()
            // Clearing the reference makes the next applyActivateChipAnimatedBorder build a new
            // drawable.
            activateChipAnimatedBorder = null
            alarmHistoryChip.foreground = null
        } catch (e: Exception) {
        }
    }
}
