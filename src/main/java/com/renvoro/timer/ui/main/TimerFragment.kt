/*
 * Builds the timer page: a clock card, a read-only user card, a voice library card, a custom
 * announcement card (typed text or a recorded clip) and a battery-whitelist guide card.
 * onViewCreated wires every card and starts collectors on alarmPreferences.alarmSettings. onResume
 * starts a one-second clock tick, re-reads visibility and payment state, and reloads settings on
 * the IO dispatcher. User actions reach UnifiedTimerService as foreground-service intents whose
 * action strings and extras carry the settings. Announcement state lives in ttsCurrentList and in
 * Ref holders that the renderer, click classes and the top-level record-UI functions at the end of
 * the file all share. binding is only valid between onCreateView and onDestroyView, and any open
 * recording is finished when the page pauses or its view is destroyed.
 */
package com.renvoro.timer.ui.main

import android.Manifest
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.TimePicker
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.createViewModelLazy
import androidx.lifecycle.lifecycleScope
import com.google.android.material.card.MaterialCardView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.renvoro.timer.R
import com.renvoro.timer.data.local.AlarmPreferences
import com.renvoro.timer.data.model.AlarmSettings
import com.renvoro.timer.data.model.AlarmType
import com.renvoro.timer.data.model.AnnouncementType
import com.renvoro.timer.data.model.TtsCustomAnnouncement
import com.renvoro.timer.data.model.VoiceType
import com.renvoro.timer.databinding.FragmentTimerBinding
import com.renvoro.timer.databinding.IncludeBatteryWhitelistCardContentBinding
import com.renvoro.timer.databinding.TtsAnnouncementCardBinding
import com.renvoro.timer.databinding.VoiceSettingsCardCompactBinding
import com.renvoro.timer.service.UnifiedTimerService
import com.renvoro.timer.ui.common.UsageComponent
import com.renvoro.timer.ui.dialog.TtsAnnouncementHelpDialog
import com.renvoro.timer.ui.settings.SettingsViewModel
import com.renvoro.timer.util.ChineseScriptUtil
import com.renvoro.timer.util.VoiceResourceManager
import com.renvoro.timer.utils.AppUpdateChecker
import com.renvoro.timer.utils.ButtonClickChecker
import com.renvoro.timer.utils.ChineseDateUtils
import com.renvoro.timer.utils.ComponentVisibilityMigration
import com.renvoro.timer.utils.DebounceUtils.setOnDebounceClickListener
import com.renvoro.timer.utils.LogUtils
import com.renvoro.timer.utils.OemSettingsHelper
import com.renvoro.timer.utils.PaymentManager
import com.renvoro.timer.utils.TimePeriodUtils
import com.renvoro.timer.utils.TtsWavSynthesizer
import dagger.hilt.android.AndroidEntryPoint
import java.io.File
import java.util.Calendar
import java.util.Locale
import javax.inject.Inject
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.joda.time.DateTime

/**
 * 报时页（底部导航默认页）：当前时间、使用记录、语音库、自定义播报与电池白名单引导卡片
 */
@AndroidEntryPoint(Fragment::class)
class TimerFragment : Hilt_TimerFragment() {

    /**
     * applyTtsSettingsToAll takes the fragment as a parameter instead of using this, so code
     * holding a TimerFragment reference can call it from outside an instance method.
     */
    companion object {
        private const val TAG = "TimerFragment"
        /**
         * One preferences file holds all card-visibility switches; applyComponentVisibility,
         * refreshLimitedState and refreshBatteryWhitelistCard all read or write it.
         */
        private const val VISIBILITY_PREFS = "ComponentVisibilityPrefs"

        /**
         * 把语速、语调与循环间隔应用到全部自定义播报，并记作新条目的默认值
         */
        fun applyTtsSettingsToAll(f: TimerFragment, rate: Float, pitch: Float, intervalSec: Int) {
            // A detached fragment has no context, so nothing is saved and the list is left as it
            // is.
            val ctx = f.context ?: return
            // The defaults are written even when the list is empty, because addTtsAnnouncement
            // reads these same three keys when it builds a new entry.
            ctx.getSharedPreferences(f.ttsPrefsName, Context.MODE_PRIVATE).edit()
                .putFloat("speech_rate", rate)
                .putFloat("pitch", pitch)
                .putInt("repeat_interval", intervalSec)
                .apply()
            // With no entries there is nothing to rewrite or re-synthesize, so only the defaults
            // change.
            if (f.ttsCurrentList.isEmpty()) return
            // The old values are kept because the cached wav files are found by each item's old
            // rate and pitch, so deletion needs them after the list is replaced.
            val old = f.ttsCurrentList.toList()
            // Every entry takes the same values; for example, moving the rate from 1.0 to 1.25
            // updates all items, recordings included, though recordings are not re-synthesized.
            f.ttsCurrentList = old.map { it.copy(speechRate = rate, pitch = pitch, repeatInterval = intervalSec) }.toMutableList()
            // Runs the persistence lambda that setupTtsAnnouncementCard installed, which saves the
            // new list on the IO dispatcher.
            f.ttsPersistAndSync()
            // wav缓存以语速和语调为键：删除旧缓存，按新参数重新合成
            val appContext = ctx.applicationContext
            // The text entries are captured on the main thread before launching, so the background
            // work uses this snapshot and not later edits to ttsCurrentList.
            val texts = f.ttsCurrentList.filter { it.type == AnnouncementType.TEXT }
            // The coroutine belongs to the view lifecycle, so destroying the view cancels it and
            // synthesis may stop partway through the list.
            f.viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
                old.filter { it.type == AnnouncementType.TEXT }.forEach {
                    // A failed delete is ignored for that one item, so the remaining old files are
                    // still removed.
                    try { TtsWavSynthesizer.deleteWav(appContext, it.time, it.text, it.speechRate, it.pitch) } catch (_: Exception) {}
                }
                // Each text entry is synthesized again with its new rate and pitch; recordings are
                // skipped because they play their own file.
                texts.forEach { f.synthesizeAnnouncementWav(appContext, it) }
            }
        }
    }

    /**
     * Hilt injects this field when the fragment attaches; it supplies the settings flow read by
     * the collectors, the announcement loader and refreshLimitedState.
     */
    @Inject
    lateinit var alarmPreferences: AlarmPreferences

    /**
     * Used only by setVoiceType, after the new voice has been saved.
     */
    @Inject
    lateinit var voiceResourceManager: VoiceResourceManager

    // by viewModels() 的展开形式：ViewModel 归属本 Fragment
    private val settingsViewModelOwner = lazy(
        LazyThreadSafetyMode.NONE,
        TimerFragmentViewModelOwnerLambda(TimerFragmentViewModelParentLambda(this))
    )
    /**
     * previewVoice and setVoiceType read alarmSettings.value from this ViewModel and return
     * silently while it is still null.
     */
    val settingsViewModel: SettingsViewModel by createViewModelLazy(
        SettingsViewModel::class,
        TimerFragmentViewModelStoreLambda(settingsViewModelOwner),
        TimerFragmentViewModelExtrasLambda(null, settingsViewModelOwner),
        TimerFragmentViewModelFactoryLambda(this, settingsViewModelOwner)
    )
    /**
     * Shared with the host activity; the page uses it for speakNow and for the TTS error messages
     * it shows as toasts.
     */
    private val mainViewModel: MainViewModel by activityViewModels()

    /**
     * Non-null only between onCreateView and onDestroyView.
     */
    private var _binding: FragmentTimerBinding? = null
    /**
     * Reading binding outside that window throws, so callbacks that can run later check view or
     * _binding first.
     */
    private val binding get() = _binding!!
    /**
     * Assigned in onViewCreated from the bound layout.
     */
    lateinit var usageComponent: UsageComponent
    /**
     * updateAllTimeInfo reads this on every tick, so a change shows within about a second; false
     * gives the period-and-hour form.
     */
    var is24HourFormat = false

    // 自定义播报卡片
    val ttsPrefsName = "tts_custom_announcement_prefs"
    /**
     * The in-memory copy of the custom announcements; it is loaded from alarmSettings, replaced
     * whole by applyTtsSettingsToAll, appended to by addTtsAnnouncement, and keeps at most one
     * entry per time.
     */
    var ttsCurrentList: MutableList<TtsCustomAnnouncement> = mutableListOf()
    var ttsPlayingItemIndex: Int? = null
    /**
     * Assigned in setupTtsAnnouncementCard; calling it before that throws an
     * uninitialized-property error.
     */
    lateinit var ttsRenderList: () -> Unit
    /**
     * Starts as a default lambda and is replaced in setupTtsAnnouncementCard by one that saves the
     * list on the IO dispatcher.
     */
    internal var ttsPersistAndSync: () -> Unit = TimerFragmentTtsPersistAndSyncLambda
    /**
     * While recording this stops the pulse animation on the record button; it goes back to the
     * default once the recording finishes.
     */
    private var ttsStopRecordBubbleAnim: () -> Unit = TimerFragmentTtsStopRecordBubbleAnimLambda
    /**
     * Non-null only while a recording runs. The closure sets it to null before doing anything
     * else, so onPause followed by onDestroyView stops the recorder only once.
     */
    private var ttsFinishRecording: (() -> Unit)? = null
    /**
     * Path of the current draft clip, or null; shared with the click classes and the record-UI
     * function so they all see the same value.
     */
    private val ttsRecordedPath = Ref.ObjectRef<String?>()
    /**
     * Draft length in milliseconds; it is 0 whenever there is no draft.
     */
    private val ttsRecordedDurationMs = Ref.LongRef()
    /**
     * True only between a successful recorder start and the finish closure.
     */
    private val ttsIsRecording = Ref.BooleanRef()
    /**
     * Repeat count chosen for the next new entry, kept between 1 and 10 by the minus and plus
     * listeners.
     */
    private var ttsRepeatCount = 1

    /**
     * Null before the battery card is set up and after onDestroyView, so
     * refreshBatteryWhitelistCard does nothing then.
     */
    private var batteryCard: IncludeBatteryWhitelistCardContentBinding? = null
    /**
     * The voice the card last switched to; updateVoiceTypeButtons compares against it so it
     * changes the visible library only when the voice changes.
     */
    private var shownVoiceType: VoiceType? = null

    /**
     * Runs on the main looper, so clockTick can update views directly.
     */
    private val clockHandler = Handler(Looper.getMainLooper())
    /**
     * A self-rescheduling tick: onResume posts it and onPause removes it, so the clock only runs
     * while the page is resumed.
     */
    private val clockTick = object : Runnable {
        override fun run() {
            updateAllTimeInfo()
            // Reposts after the update, so each tick comes about a second after the previous one
            // ends.
            clockHandler.postDelayed(this, 1000)
        }
    }

    /**
     * Registered as a field initializer, so it exists before the fragment starts; the callback
     * only reports the result, and the user taps record again to begin.
     */
    private val recordPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        toast(if (granted) "已获得录音权限，请再次点击录音" else "未授予录音权限，无法录音")
    }

    /**
     * Inflated without attaching; the fragment manager adds the root to the container.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // From here until onDestroyView, binding can be read.
        _binding = FragmentTimerBinding.inflate(inflater, container, false)
        return binding.root
    }

    /**
     * The cards are wired in the order below, and every setup reads binding or view, so none of
     * them can move before this callback.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        usageComponent = binding.usageComponent
        // The usage card's speak button asks the shared ViewModel to speak now.
        usageComponent.setOnSpeakButtonClickListener(object : UsageComponent.OnSpeakButtonClickListener {
            override fun onSpeakButtonClicked() = mainViewModel.speakNow()
        })
        // Observing with viewLifecycleOwner removes the observer when the view is destroyed, so no
        // toast targets a dead view.
        mainViewModel.ttsError.observe(viewLifecycleOwner) { msg -> toast(msg) }
        setupUserInfoCard()
        // The included cards are bound from their root views, so each card has its own typed
        // binding.
        setupVoiceSettingsCard(VoiceSettingsCardCompactBinding.bind(view.findViewById(R.id.voiceSettingsCard)))
        setupTtsAnnouncementCard(TtsAnnouncementCardBinding.bind(view.findViewById(R.id.ttsAnnouncementCard)))
        // The battery card's content binding is built from the wrapper's first child.
        setupBatteryWhitelistCard(IncludeBatteryWhitelistCardContentBinding.bind(binding.batteryWhitelistCard.getChildAt(0)))
        // Fills the clock card at once instead of waiting for the first tick in onResume.
        updateAllTimeInfo()
        // This collector and the one below each run until the view lifecycle scope is cancelled.
        viewLifecycleOwner.lifecycleScope.launch { collectAlarmSettings() }
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // Each emitted settings value goes to SettingsUiCollector together with this view.
                alarmPreferences.alarmSettings.collect(SettingsUiCollector(this@TimerFragment, view))
            } catch (e: Exception) {
                // A failing collector is logged and not rethrown, so the rest of the page keeps
                // working.
                LogUtils.e(TAG, "监听设置变化失败: ${e.message}", e)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Starts the tick immediately; onPause removes it again.
        clockHandler.post(clockTick)
        // Visibility is re-read on every resume because the switches can change while this page is
        // not shown.
        applyComponentVisibility()
        // Runs before the IO reload so that entering or leaving the limited state has already been
        // applied.
        refreshLimitedState()
        // Settings reload and update check run on the IO dispatcher to keep the main thread free.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            reloadAlarmSettingsUi()
            forceRefreshUpdateCheck()
        }
    }

    override fun onPause() {
        super.onPause()
        // Stops the tick so no updates run while the page is hidden.
        clockHandler.removeCallbacks(clockTick)
        // Ends any recording so the microphone is not held while the page is paused.
        ttsFinishRecording?.invoke()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Runs before _binding is cleared, so the finish closure can still refresh the record
        // area.
        ttsFinishRecording?.invoke()
        // Dropping the card binding makes later refreshBatteryWhitelistCard calls return early.
        batteryCard = null
        _binding = null
    }

    /**
     * Passes text through ChineseScriptUtil.convertText; it uses requireContext, so it throws when
     * the fragment is detached.
     */
    fun cs(text: String): String = ChineseScriptUtil.convertText(requireContext(), text)

    /**
     * Does nothing when there is no context, so late callbacks never crash on a toast.
     */
    private fun toast(text: String) {
        context?.let { Toast.makeText(it, cs(text), Toast.LENGTH_SHORT).show() }
    }

    /**
     * Multiplies by the screen density; for example, 20 dp at density 3.0 gives 60 px.
     */
    fun dpToPx(dp: Float): Float = dp * resources.displayMetrics.density

    // ========== 当前时间卡片 ==========

    fun updateAllTimeInfo() {
        // Returns early after the view is gone, so a stray tick does nothing.
        val v = view ?: return
        val now = Calendar.getInstance()
        val hour = now.get(Calendar.HOUR_OF_DAY)
        val minute = now.get(Calendar.MINUTE)
        // In 24-hour mode 14:05 shows as "14:05"; otherwise TimePeriodUtils supplies a period
        // label and a 12-hour value, formatted as "%s %d:%02d".
        val time = if (is24HourFormat) {
            // Locale.US keeps ASCII digits whatever the device locale is.
            String.format(Locale.US, "%02d:%02d", hour, minute)
        } else {
            val (period, hour12) = TimePeriodUtils.formatPeriodAndHour(hour)
            String.format(Locale.US, "%s %d:%02d", period, hour12, minute)
        }
        // Safe calls skip any time view that the layout does not contain.
        v.findViewById<TextView>(R.id.tvCurrentTime)?.text = cs(time)
        // Calendar.MONTH counts from 0, so 1 is added; January shows as 1.
        v.findViewById<TextView>(R.id.tvGregorianDate)?.text =
            cs("${now.get(Calendar.YEAR)}年${now.get(Calendar.MONTH) + 1}月${now.get(Calendar.DAY_OF_MONTH)}日")
        val weekdays = arrayOf("星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六")
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 indexes the
        // array, which starts at Sunday.
        v.findViewById<TextView>(R.id.tvWeekday)?.text = cs(weekdays[now.get(Calendar.DAY_OF_WEEK) - 1])
        // Lunar and ganzhi dates are in their own try, so a failure there leaves the time and
        // Gregorian date in place.
        try {
            val today = DateTime(now.timeInMillis)
            v.findViewById<TextView>(R.id.tvLunarDate)?.text = cs("农历" + ChineseDateUtils.getLunarDateText(today))
            v.findViewById<TextView>(R.id.tvGanZhiDate)?.text = cs(ChineseDateUtils.getGanZhiDateText(today))
        } catch (e: Exception) {
            LogUtils.e(TAG, "农历日期计算失败: ${e.message}", e)
        }
        // 每天一句诗词
        val poems = resources.getStringArray(R.array.poetry_array)
        // The emptiness check avoids a modulo by zero.
        if (poems.isNotEmpty()) {
            // The day of the year picks the poem, so it stays the same all day; for example, day
            // 45 with 30 poems selects index 15.
            v.findViewById<TextView>(R.id.tvPoetry)?.text = cs(poems[now.get(Calendar.DAY_OF_YEAR) % poems.size])
        }
    }

    // ========== 设置同步 ==========

    fun applySettingsToUi(settings: AlarmSettings, view: View) {
        // Only the time picker's 24-hour mode follows the settings here.
        view.findViewById<TimePicker>(R.id.ttsTimePicker)?.setIs24HourView(settings.is24HourFormat)
    }

    fun sendSettingsToService(settings: AlarmSettings) {
        try {
            // With no context nothing is sent; the try also catches errors thrown by the service
            // start.
            val ctx = context ?: return
            val intent = Intent(ctx, UnifiedTimerService::class.java).apply {
                // The service is told which action to take by this action string; every setting
                // goes along as a named extra.
                action = "ACTION_UPDATE_SETTINGS"
                putExtra("source", TAG)
                putExtra("alarmType", settings.alarmType.name)
                putExtra("timeFormat", settings.timeFormat.name)
                putExtra("is24HourFormat", settings.is24HourFormat)
                putExtra("announceBattery", settings.announceBattery)
                putExtra("speakZhengOnHour", settings.speakZhengOnHour)
                putExtra("volume", settings.volume)
                putExtra("expectedVoiceType", settings.voiceType.name)
                // 服务对 CUSTOM 类型按 Intent 覆盖半点设置，缺省即关闭，所以一并带上
                putExtra("dawnHalfHourEnabled", settings.dawnHalfHourEnabled)
                putExtra("amHalfHourEnabled", settings.amHalfHourEnabled)
                putExtra("pmHalfHourEnabled", settings.pmHalfHourEnabled)
                putExtra("nightHalfHourEnabled", settings.nightHalfHourEnabled)
                // Custom times are only attached for CUSTOM mode with at least one time.
                if (settings.alarmType == AlarmType.CUSTOM && settings.customTimes.isNotEmpty()) {
                    putExtra("customTimes", settings.customTimes.toTypedArray())
                }
            }
            // Started as a foreground service, so it can be reached even when it is not already
            // running.
            ctx.startForegroundService(intent)
        } catch (e: Exception) {
            LogUtils.e(TAG, "发送设置到报时服务失败: ${e.message}", e)
        }
    }

    /**
     * 组件显示管理：按 ComponentVisibilityPrefs 显示或隐藏本页卡片
     */
    private fun applyComponentVisibility() {
        // Returns when there is no view; requireContext below still needs the fragment to be
        // attached.
        val v = view ?: return
        val prefs = requireContext().getSharedPreferences(VISIBILITY_PREFS, Context.MODE_PRIVATE)
        // Every switch defaults to true, so cards are shown until they are turned off.
        val showPoetry = prefs.getBoolean("show_poetry_component", true)
        v.findViewById<View>(R.id.tvPoetry)?.isVisible = showPoetry
        v.findViewById<View>(R.id.poetryDivider)?.isVisible = showPoetry
        v.findViewById<View>(R.id.voiceSettingsCard)?.isVisible = prefs.getBoolean("show_voice_settings_card", true)
        // 使用记录组件外有一层卡片时连同卡片一起隐藏
        (binding.usageComponent.parent as? MaterialCardView ?: binding.usageComponent).isVisible =
            prefs.getBoolean("show_usage_card", true)
        // The battery card also depends on these preferences, so it is refreshed together with the
        // rest.
        refreshBatteryWhitelistCard()
    }

    private fun isLimitedUser(): Boolean {
        val ctx = requireContext()
        val pm = PaymentManager.getInstance(ctx)
        // Limited only when the cached flag says payment is required and the user is not paid, not
        // in a free trial and not temporarily activated.
        return AppUpdateChecker.isPaymentRequiredCached(ctx) && !pm.isPaid() && !pm.isInFreeTrial() && !pm.isTemporaryActivated()
    }

    /**
     * 进入限制态：备份并应用限制态组件可见性，通知服务；退出限制态：恢复可见性与设置
     */
    private fun refreshLimitedState() {
        val ctx = requireContext()
        val prefs = ctx.getSharedPreferences(VISIBILITY_PREFS, Context.MODE_PRIVATE)
        // If the check throws, the whole refresh is skipped and the stored state stays as it was.
        val limited = try { isLimitedUser() } catch (e: Exception) { return }
        // The last state is stored, so the steps below run only when it changes; on a first run
        // the default false means a limited user triggers the limited branch.
        val wasLimited = prefs.getBoolean("last_is_limited_timer", false)
        // With no change nothing is migrated and nothing is sent to the service.
        if (limited == wasLimited) return
        if (limited) {
            // Entering: the limited-state migration runs with true as its second argument.
            ComponentVisibilityMigration.applyLimitedStateComponentVisibility(ctx, true)
        } else {
            // Leaving: component visibility is restored from its backup.
            ComponentVisibilityMigration.restoreComponentVisibilityFromBackup(ctx)
        }
        // The new state is saved only after the migration, so this transition is not repeated on
        // the next resume.
        prefs.edit().putBoolean("last_is_limited_timer", limited).apply()
        applyComponentVisibility()
        viewLifecycleOwner.lifecycleScope.launch {
            // Takes one current value; a failed read gives null, which the limited branch still
            // passes on to the UI helper.
            val latest = try { alarmPreferences.alarmSettings.first() } catch (e: Exception) { null }
            if (limited) {
                // The limited settings reach the service only when a value was read.
                applyLatestSettingsToUi(latest)
                latest?.let { sendLimitedSettingsToService(it) }
            } else if (latest != null) {
                // Leaving the limited state restores the UI and the service from the latest
                // settings.
                restoreSettingsToUi(latest)
                sendRestoredSettingsToService(latest)
                // 激活后的备份恢复异步写入，稍后再同步一次
                delay(1000)
                // A second read about one second later picks up the backup restore that is written
                // asynchronously.
                syncFallbackSettingsToUi(try { alarmPreferences.alarmSettings.first() } catch (e: Exception) { null })
            }
        }
    }

    private fun setupUserInfoCard() {
        val prefs = requireContext().getSharedPreferences("UserInfoPrefs", Context.MODE_PRIVATE)
        // Both defaults go through cs; stored values are shown as they were saved.
        val name = prefs.getString("user_name", null) ?: cs("陌生人")
        val signature = prefs.getString("user_signature", null) ?: cs("尚未设置个性签名")
        // The avatar is kept only when the URI path names a readable file; otherwise null is
        // passed and the card handles the missing image.
        val avatar = prefs.getString("avatar_uri", null)?.let { Uri.parse(it) }?.takeIf { uri -> uri.path?.let { File(it).canRead() } == true }
        binding.userInfoCard.setUserData(name, signature, avatar)
        // The card is read-only on this page; tapping a field only shows a toast pointing to the
        // profile page.
        binding.userInfoCard.setEditable(false)
        binding.userInfoCard.setReadOnlyClickHandlers(
            { toast("请在\"我的\"菜单页更换用户名") },
            { toast("请在\"我的\"菜单页更换个性签名") }
        )
    }

    // ========== 语音库卡片 ==========

    private class VoiceRow(val type: VoiceType, val layout: LinearLayout, val preview: Button, val set: Button)

    private fun voiceRows(c: VoiceSettingsCardCompactBinding): List<VoiceRow> {
        /**
         * The six rows of the first library, each as layout, preview button and set button, in the
         * same order as its item list.
         */
        val library1 = listOf(
            Triple(c.cuteVoiceLayout, c.cuteVoicePreviewButton, c.cuteVoiceSetButton),
            Triple(c.gentleVoiceLayout, c.gentleVoicePreviewButton, c.gentleVoiceSetButton),
            Triple(c.matureVoiceLayout, c.matureVoicePreviewButton, c.matureVoiceSetButton),
            Triple(c.energeticVoiceLayout, c.energeticVoicePreviewButton, c.energeticVoiceSetButton),
            Triple(c.ttsVoiceLayout, c.ttsVoicePreviewButton, c.ttsVoiceSetButton),
            Triple(c.cantoneseVoiceLayout, c.cantoneseVoicePreviewButton, c.cantoneseVoiceSetButton)
        )
        /**
         * The six rows of the second library, likewise in item order.
         */
        val library2 = listOf(
            Triple(c.lib2Voice6Layout, c.lib2Voice6PreviewButton, c.lib2Voice6SetButton),
            Triple(c.lib2Voice7Layout, c.lib2Voice7PreviewButton, c.lib2Voice7SetButton),
            Triple(c.lib2Voice8Layout, c.lib2Voice8PreviewButton, c.lib2Voice8SetButton),
            Triple(c.lib2Voice9Layout, c.lib2Voice9PreviewButton, c.lib2Voice9SetButton),
            Triple(c.lib2Voice10Layout, c.lib2Voice10PreviewButton, c.lib2Voice10SetButton),
            Triple(c.lib2Voice11Layout, c.lib2Voice11PreviewButton, c.lib2Voice11SetButton)
        )
        /**
         * Items and views are paired by position, and zip stops at the shorter list, so an extra
         * item without a row is dropped.
         */
        return (TimerFragmentVoiceLibrary1Items().zip(library1) + TimerFragmentVoiceLibrary2Items().zip(library2))
            .map { (item, views) -> VoiceRow(item.second, views.first, views.second, views.third) }
    }

    /**
     * The first element of the matching pair is the display name; an unknown type falls back to
     * its enum name.
     */
    fun getVoiceTypeName(voiceType: VoiceType): String =
        (TimerFragmentVoiceLibrary1Items() + TimerFragmentVoiceLibrary2Items())
            .firstOrNull { it.second == voiceType }?.first ?: voiceType.name

    private fun showVoiceLibrary(c: VoiceSettingsCardCompactBinding, second: Boolean) {
        // Both radio buttons and both containers are set together, so exactly one library shows at
        // a time.
        c.rbVoiceLibrary1.isChecked = !second
        c.rbVoiceLibrary2.isChecked = second
        c.voiceLib1Container.isVisible = !second
        c.voiceLib2Container.isVisible = second
    }

    private fun setupVoiceSettingsCard(c: VoiceSettingsCardCompactBinding) {
        c.rbVoiceLibrary1.setOnClickListener { showVoiceLibrary(c, false) }
        c.rbVoiceLibrary2.setOnClickListener { showVoiceLibrary(c, true) }
        // Starts on the first library; updateVoiceTypeButtons may switch to the second once the
        // saved voice is known.
        showVoiceLibrary(c, false)
        // Every row gets debounced preview and set handlers bound to its own voice type.
        voiceRows(c).forEach { row ->
            row.preview.setOnDebounceClickListener { previewVoice(row.type) }
            row.set.setOnDebounceClickListener { setVoiceType(row.type) }
        }
    }

    fun updateVoiceTypeButtons(voiceType: VoiceType, view: View) {
        // Returns when the voice card is missing from the given view.
        val card = view.findViewById<View>(R.id.voiceSettingsCard) ?: return
        // Binds again to the same card views, so the rows here are the ones wired in
        // setupVoiceSettingsCard.
        val c = VoiceSettingsCardCompactBinding.bind(card)
        voiceRows(c).forEach { row ->
            val selected = row.type == voiceType
            row.layout.setBackgroundResource(
                if (selected) R.drawable.voice_item_background_enabled else R.drawable.voice_item_background
            )
            row.set.text = cs(if (selected) "已设置" else "设置")
            // The selected row's set button is disabled and labelled as set, so the current voice
            // cannot be chosen again.
            row.set.isEnabled = !selected
        }
        // 仅在语音变化时切到它所在的语音库，不打断用户浏览
        if (shownVoiceType != voiceType) {
            shownVoiceType = voiceType
            // Switches to the second library only when it contains the voice; otherwise the first
            // is shown.
            showVoiceLibrary(c, TimerFragmentVoiceLibrary2Items().any { it.second == voiceType })
        }
    }

    /**
     * Builds a manual SPEAK_TIME request from the saved settings; isAutoAnnouncement is false to
     * mark it as user-started.
     */
    private fun speakTimeIntent(settings: AlarmSettings): Intent =
        Intent(requireContext(), UnifiedTimerService::class.java).apply {
            action = "SPEAK_TIME"
            putExtra("timeFormat", settings.timeFormat.name)
            putExtra("is24HourFormat", settings.is24HourFormat)
            putExtra("announceBattery", settings.announceBattery)
            putExtra("simpleSpeechEnabled", settings.simpleSpeechEnabled)
            putExtra("notificationSoundEnabled", settings.notificationSoundEnabled)
            putExtra("notificationSoundIndex", settings.notificationSoundIndex)
            putExtra("notificationSoundOnlyEnabled", settings.notificationSoundOnlyEnabled)
            putExtra("volume", settings.volume)
            putExtra("isAutoAnnouncement", false)
            putExtra("expectedVoiceType", settings.voiceType.name)
        }

    private fun previewVoice(voiceType: VoiceType) {
        // Returns silently until the ViewModel has loaded settings.
        val settings = settingsViewModel.alarmSettings.value ?: return
        try {
            // tempVoiceType 只用于本次试听，不改变已保存的语音
            requireContext().startForegroundService(speakTimeIntent(settings).putExtra("tempVoiceType", voiceType.name))
            // The toast appears once the service start call returns without throwing.
            toast("正在试听${getVoiceTypeName(voiceType)}…")
        } catch (e: Exception) {
            LogUtils.e(TAG, "试听语音失败", e)
            toast("试听失败: ${e.message}")
        }
    }

    private fun setVoiceType(voiceType: VoiceType) {
        // Returns when the payment check shows its dialog, so the voice is not changed.
        if (ButtonClickChecker.checkAndShowPaymentDialog(requireContext(), ButtonClickChecker.ButtonType.VOICE_SET)) return
        val current = settingsViewModel.alarmSettings.value ?: return
        // Only the voice field changes; the other settings are copied from the current value.
        val updated = current.copy(voiceType = voiceType)
        // Order matters: save first, then the resource manager, then the buttons, and only then is
        // the service told; a failure at any step skips the rest.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                settingsViewModel.saveSettings(updated)
                voiceResourceManager.setVoiceType(voiceType)
                // The view is checked again because the coroutine may resume after the view is
                // gone.
                view?.let { updateVoiceTypeButtons(voiceType, it) }
                showVoiceTypeSetToast(voiceType)
                sendSettingsToService(updated)
            } catch (e: Exception) {
                LogUtils.e(TAG, "设置语音类型失败", e)
                showVoiceSetErrorToast(e)
            }
        }
    }

    // ========== 自定义播报卡片 ==========

    fun ensureTtsAvailable(): Boolean {
        // Asks the package manager for installed services that handle the TTS engine intent.
        val engines = requireContext().packageManager
            .queryIntentServices(Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), 0)
        if (engines.isNotEmpty()) return true
        // With no engine found the user is told, and false makes addTtsAnnouncement stop.
        toast("未检测到可用的语音合成引擎，请先在系统设置中安装或启用")
        return false
    }

    fun formatRecordDuration(ms: Long): String {
        // Rounds to the nearest second: 1499 ms gives 1 s and 1500 ms gives 2 s; 61500 ms becomes
        // 62 s and prints as 1 minute 2 seconds.
        val seconds = (ms + 500) / 1000
        return if (seconds < 60) "${seconds}秒" else "${seconds / 60}分${seconds % 60}秒"
    }

    /**
     * 录音按时间存放；AlarmPreferences 不保存 recordingPath，读取方都由时间推出路径
     */
    fun recordingPathForTime(time: String): String =
        File(File(requireContext().filesDir, "tts_recordings"), "record_${time.replace(":", "")}.m4a").absolutePath

    private fun setupTtsAnnouncementCard(card: TtsAnnouncementCardBinding) {
        // The same preferences file holds the rate, pitch and interval defaults and the saved
        // recording draft.
        val prefs = requireContext().getSharedPreferences(ttsPrefsName, Context.MODE_PRIVATE)
        // The renderer needs the persist lambda and the persist lambda needs the renderer, so each
        // is passed through a Ref that is filled once both exist.
        val renderListRef = Ref.ObjectRef<(() -> Unit)?>()
        val persistAndSyncRef = Ref.ObjectRef<(() -> Unit)?>()
        val renderer = TtsAnnouncementListRenderer(card.ttsListContainer, this, card.ttsEmptyHint, persistAndSyncRef)
        renderListRef.element = renderer
        // The renderer itself is the render function, since it is invoked as () -> Unit.
        ttsRenderList = renderer
        // Each save runs on the IO dispatcher in the view scope, and saveCustomTtsAnnouncement is
        // handed the renderer Ref.
        ttsPersistAndSync = { viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) { saveCustomTtsAnnouncement(renderListRef) } }
        persistAndSyncRef.element = ttsPersistAndSync
        viewLifecycleOwner.lifecycleScope.launch {
            // A failed read starts an empty list rather than leaving the previous one.
            ttsCurrentList = try {
                alarmPreferences.alarmSettings.first().ttsCustomAnnouncements.toMutableList()
            } catch (e: Exception) {
                mutableListOf()
            }
            // The first render waits until the list has loaded.
            invokeRenderList(renderListRef)
        }

        // The picker is always 24-hour here, and addTtsAnnouncement reads its hour and minute as
        // HH:mm.
        card.ttsTimePicker.setIs24HourView(true)
        card.rbTtsTextMode.setOnClickListener { showTtsMode(card, false) }
        card.rbTtsRecordMode.setOnClickListener { showTtsMode(card, true) }
        // Starts in text mode each time the card is set up.
        showTtsMode(card, false)

        // Reset to 1 each time the card is set up.
        ttsRepeatCount = 1
        val showRepeat = { card.ttsRepeatCountText.text = cs("${ttsRepeatCount}次") }
        // Only the decrement is guarded; showRepeat runs on every tap, so the count never drops
        // below 1.
        val minus = View.OnClickListener { if (ttsRepeatCount > 1) ttsRepeatCount--; showRepeat() }
        // The count stops at 10; for example, pressing plus at 10 leaves it at 10 and redraws the
        // label.
        val plus = View.OnClickListener { if (ttsRepeatCount < 10) ttsRepeatCount++; showRepeat() }
        card.ttsRepeatMinus.setOnClickListener(minus)
        card.ttsRepeatMinusLabel.setOnClickListener(minus)
        card.ttsRepeatPlus.setOnClickListener(plus)
        card.ttsRepeatPlusLabel.setOnClickListener(plus)
        showRepeat()

        // 录音草稿在重进页面后恢复
        ttsRecordedPath.element = prefs.getString("recording_draft_path", null)?.takeIf { File(it).exists() }
        // The duration is restored only together with a valid draft path; otherwise it goes back
        // to 0.
        ttsRecordedDurationMs.element = if (ttsRecordedPath.element != null) prefs.getLong("recording_draft_duration", 0L) else 0L
        ttsIsRecording.element = false
        updateRecordUi(card)
        // One button both starts and ends a recording, depending on ttsIsRecording.
        card.ttsRecordButton.setOnClickListener {
            if (ttsIsRecording.element) ttsFinishRecording?.invoke() else startTtsRecording(card)
        }
        // The preview button and the voice bubble share one last-click time, so the 800 ms guard
        // covers taps on either of them.
        val lastPreviewClickTime = Ref.LongRef()
        val previewButtonClick = TtsRecordPreviewButtonClick(lastPreviewClickTime, ttsRecordedPath, this, ttsRecordedDurationMs, card.ttsRecordPreviewButton)
        val voiceBubbleClick = TtsRecordVoiceBubbleClick(lastPreviewClickTime, ttsRecordedPath, this, ttsRecordedDurationMs, card.ttsRecordPreviewButton)
        card.ttsRecordPreviewButton.setOnClickListener { previewButtonClick(it) }
        card.ttsRecordVoiceBubble.setOnClickListener { voiceBubbleClick(it) }
        // The clear handler gets the same Refs and views as updateRecordUi, so it can reset the
        // draft and redraw the record area.
        val clear = TtsRecordClearClick(
            ttsRecordedPath, ttsRecordedDurationMs, this, card.ttsRecordButton, card.ttsRecordVoiceBubble,
            card.ttsRecordDurationText, ttsIsRecording, card.ttsRecordHint, card.ttsRecordDurationInBubbleText,
            card.ttsRecordPreviewButton, card.ttsRecordClearButton
        )
        card.ttsRecordClearButton.setOnClickListener { clear(it) }

        // Add, help and settings taps are all debounced.
        card.ttsAddButton.setOnDebounceClickListener { addTtsAnnouncement(card) }
        card.ttsInfoIcon.setOnDebounceClickListener { TtsAnnouncementHelpDialog(requireContext()).show() }
        card.ttsSettingsIcon.setOnDebounceClickListener { showTtsSettingsDialog() }
    }

    private fun showTtsMode(card: TtsAnnouncementCardBinding, record: Boolean) {
        // Checks the mode buttons and shows one input container at a time; addTtsAnnouncement
        // reads rbTtsRecordMode to choose the entry type.
        card.rbTtsTextMode.isChecked = !record
        card.rbTtsRecordMode.isChecked = record
        card.ttsTextModeContainer.isVisible = !record
        card.ttsRecordModeContainer.isVisible = record
    }

    private fun updateRecordUi(card: TtsAnnouncementCardBinding) {
        // Hands the shared Refs and this card's views to the top-level record-UI function.
        setupTtsAnnouncementCardUpdateRecordUI(
            ttsRecordedPath, card.ttsRecordButton, card.ttsRecordVoiceBubble, card.ttsRecordDurationText, ttsIsRecording,
            card.ttsRecordHint, ttsRecordedDurationMs, card.ttsRecordDurationInBubbleText, card.ttsRecordPreviewButton,
            card.ttsRecordClearButton
        )
    }

    private fun startTtsRecording(card: TtsAnnouncementCardBinding) {
        val ctx = requireContext()
        // Without permission it only asks; the callback toasts and the user taps record again.
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            recordPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
            return
        }
        val prefs = ctx.getSharedPreferences(ttsPrefsName, Context.MODE_PRIVATE)
        // Every new take goes to one fixed draft file, which addTtsAnnouncement later moves to its
        // per-time path.
        val draft = File(File(ctx.filesDir, "tts_recordings"), "record_draft.m4a")
        draft.parentFile?.mkdirs()
        // The previous draft, in memory, on disk and in preferences, is discarded before recording
        // starts, so a failed start leaves no draft.
        draft.delete()
        ttsRecordedPath.element = null
        ttsRecordedDurationMs.element = 0L
        prefs.edit().remove("recording_draft_path").remove("recording_draft_duration").apply()
        // Holds the recorder as soon as it is built, so it can be released when a later setup call
        // throws.
        var created: MediaRecorder? = null
        val recorder = try {
            @Suppress("DEPRECATION")
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(ctx) else MediaRecorder()).also { created = it }.apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setOutputFile(draft.absolutePath)
                prepare()
                start()
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "开始录音失败: ${e.message}", e)
            // Releases the recorder if one was created, then redraws the idle state.
            created?.release()
            toast("开始录音失败: ${e.message}")
            updateRecordUi(card)
            return
        }
        // Elapsed realtime is monotonic, so the duration is not affected by clock changes.
        val startedAt = SystemClock.elapsedRealtime()
        ttsIsRecording.element = true
        // The record button pulses between full and 40% opacity every 600 ms until the finish
        // closure cancels it.
        val pulse = ObjectAnimator.ofFloat(card.ttsRecordButton, View.ALPHA, 1f, 0.4f).apply {
            duration = 600
            repeatMode = ValueAnimator.REVERSE
            repeatCount = ValueAnimator.INFINITE
            start()
        }
        ttsStopRecordBubbleAnim = {
            pulse.cancel()
            card.ttsRecordButton.alpha = 1f
        }
        ttsFinishRecording = {
            ttsFinishRecording = null
            val durationMs = SystemClock.elapsedRealtime() - startedAt
            val stopped = try { recorder.stop(); true } catch (e: Exception) { false }
            recorder.release()
            ttsIsRecording.element = false
            ttsStopRecordBubbleAnim()
            ttsStopRecordBubbleAnim = TimerFragmentTtsStopRecordBubbleAnimLambda
            if (!stopped || durationMs < 1000) {
                // A failed stop or a take shorter than one second is deleted; for example, a 900
                // ms take is discarded with a toast.
                draft.delete()
                toast("录音时间太短，请重新录制")
            } else {
                // A kept take becomes the draft in memory and in preferences, so it survives
                // leaving the page.
                ttsRecordedPath.element = draft.absolutePath
                ttsRecordedDurationMs.element = durationMs
                prefs.edit()
                    .putString("recording_draft_path", draft.absolutePath)
                    .putLong("recording_draft_duration", durationMs)
                    .apply()
            }
            if (_binding != null) updateRecordUi(card)
        }
        // Redraws the record area in its recording state with the pause icon.
        updateRecordUi(card)
    }

    private fun addTtsAnnouncement(card: TtsAnnouncementCardBinding) {
        val ctx = requireContext()
        // Returns when the payment check shows its dialog.
        if (ButtonClickChecker.checkAndShowPaymentDialog(ctx, ButtonClickChecker.ButtonType.TTS_ANNOUNCEMENT)) return
        // The time is zero-padded, such as 07:05, and that string is the entry's key.
        val time = String.format(Locale.US, "%02d:%02d", card.ttsTimePicker.hour, card.ttsTimePicker.minute)
        // 服务与录音文件都按时间找条目，同一时间只能有一条
        if (ttsCurrentList.any { it.time == time }) {
            // A duplicate time is rejected and the list is left unchanged.
            toast("$time 已有自定义播报，请先删除原有条目")
            return
        }
        val prefs = ctx.getSharedPreferences(ttsPrefsName, Context.MODE_PRIVATE)
        // Rate, pitch and interval come from the stored defaults; the repeat count comes from the
        // card.
        val base = TtsCustomAnnouncement(
            time = time,
            speechRate = prefs.getFloat("speech_rate", 1.0f),
            pitch = prefs.getFloat("pitch", 1.0f),
            repeatCount = ttsRepeatCount,
            repeatInterval = prefs.getInt("repeat_interval", 2)
        )
        val item = if (card.rbTtsRecordMode.isChecked) {
            // A draft is usable only when its file exists and no recording is in progress.
            val draft = ttsRecordedPath.element?.let { File(it) }?.takeIf { it.exists() && !ttsIsRecording.element }
            if (draft == null) {
                toast("请先录制一段语音")
                return
            }
            // The clip moves to the per-time path from recordingPathForTime.
            val target = File(recordingPathForTime(time))
            target.parentFile?.mkdirs()
            // If rename fails, the file is copied and the draft deleted, so the draft file is gone
            // either way.
            if (!draft.renameTo(target)) {
                draft.copyTo(target, overwrite = true)
                draft.delete()
            }
            val recorded = base.copy(type = AnnouncementType.RECORDING, recordingPath = target.absolutePath, recordingDurationMs = ttsRecordedDurationMs.element)
            // Clears the draft in memory and in preferences, so the same clip cannot be added
            // twice.
            ttsRecordedPath.element = null
            ttsRecordedDurationMs.element = 0L
            prefs.edit().remove("recording_draft_path").remove("recording_draft_duration").apply()
            updateRecordUi(card)
            recorded
        } else {
            val text = card.ttsTextInput.text?.toString()?.trim().orEmpty()
            if (text.isEmpty()) {
                toast("请输入播报内容")
                return
            }
            // Stops here without clearing the typed text when no TTS engine is installed.
            if (!ensureTtsAvailable()) return
            // The input is cleared only once every check has passed.
            card.ttsTextInput.setText("")
            base.copy(text = text).also { added ->
                val appContext = ctx.applicationContext
                // The wav for the new entry is synthesized in the background, and the entry is
                // added without waiting for it.
                viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) { synthesizeAnnouncementWav(appContext, added) }
            }
        }
        // The entry is added to memory first and then saved through the persist lambda.
        ttsCurrentList.add(item)
        ttsPersistAndSync()
        toast("已添加 $time 的自定义播报")
    }

    private fun showTtsSettingsDialog() {
        val ctx = requireContext()
        val prefs = ctx.getSharedPreferences(ttsPrefsName, Context.MODE_PRIVATE)
        val rate = prefs.getFloat("speech_rate", 1.0f)
        val pitch = prefs.getFloat("pitch", 1.0f)
        val interval = prefs.getInt("repeat_interval", 2)
        // Each label shows its current value; the rate and pitch use two decimals, as in 1.25x.
        val rateLabel = TextView(ctx).apply { text = cs("语速：") + String.format(Locale.US, "%.2fx", rate) }
        val pitchLabel = TextView(ctx).apply { text = cs("语调：") + String.format(Locale.US, "%.2fx", pitch) }
        val intervalLabel = TextView(ctx).apply { text = cs("循环间隔：") + "$interval" + cs("秒") }
        // 语速 0.5~2.0 步长0.05，语调 0.5~2.0 步长0.075，间隔 2~5 秒
        val rateSeek = SeekBar(ctx).apply { max = 30; progress = ((rate - 0.5f) / 0.05f).roundToInt() }
        // The pitch index is (pitch - 0.5) / 0.075, so 20 steps reach 2.0 and 1.0 maps to about
        // 6.67, rounded to 7.
        val pitchSeek = SeekBar(ctx).apply { max = 20; progress = ((pitch - 0.5f) / 0.075f).roundToInt() }
        // The interval bar index is seconds minus 2, so index 0 to 3 covers 2 to 5 seconds.
        val intervalSeek = SeekBar(ctx).apply { max = 3; progress = interval - 2 }
        // Each listener receives its own label, the fragment and the other two bars.
        rateSeek.setOnSeekBarChangeListener(TtsRateSeekListener(rateLabel, this, pitchSeek, intervalSeek))
        pitchSeek.setOnSeekBarChangeListener(TtsPitchSeekListener(pitchLabel, this, rateSeek, intervalSeek))
        intervalSeek.setOnSeekBarChangeListener(TtsIntervalSeekListener(intervalLabel, this, rateSeek, pitchSeek))
        val pad = dpToPx(20f).toInt()
        val content = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad / 2, pad, 0)
            listOf(rateLabel, rateSeek, pitchLabel, pitchSeek, intervalLabel, intervalSeek).forEach { addView(it) }
        }
        // The positive button has no listener and only closes the dialog.
        MaterialAlertDialogBuilder(ctx)
            .setTitle(cs("播报声音设置"))
            .setView(content)
            .setPositiveButton(cs("完成"), null)
            .show()
    }

    // ========== 电池白名单与后台运行引导 ==========

    private fun isIgnoringBatteryOptimizations(): Boolean {
        val pm = requireContext().getSystemService(Context.POWER_SERVICE) as PowerManager
        // Asks PowerManager whether this package is already exempt from battery optimization.
        return pm.isIgnoringBatteryOptimizations(requireContext().packageName)
    }

    fun requestBatteryOptimizationExemption() {
        // The direct request targets this package through a package: URI.
        val intent = Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
            data = Uri.parse("package:" + requireContext().packageName)
        }
        try {
            startActivity(intent)
        } catch (e: Exception) {
            try {
                // If the direct request cannot be opened, the general optimization list opens and
                // a long toast tells the user to find the app there.
                startActivity(Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
                Toast.makeText(requireContext(), cs("请在列表中找到本应用并允许后台运行"), Toast.LENGTH_LONG).show()
            } catch (ex: Exception) {
                // When both screens fail, a toast asks the user to change the setting by hand.
                LogUtils.e(TAG, "无法打开电池优化设置", ex)
                toast("无法打开电池优化设置，请手动设置")
            }
        }
    }

    /**
     * 品牌引导弹窗：先说明要打开哪个页面、找哪些开关，再由“前往”打开设置页
     */
    private fun showOemHintDialog(layoutRes: Int, title: String, fillMessage: (View) -> Unit, onGo: () -> Unit) {
        // The hint layout is inflated with no parent, because the dialog hosts it.
        val dialogView = layoutInflater.inflate(layoutRes, null)
        // Each brand fills the message in its own way before the dialog is built.
        fillMessage(dialogView)
        val dlg = MaterialAlertDialogBuilder(requireContext())
            .setTitle(cs(title))
            .setView(dialogView)
            .setPositiveButton(cs("前往")) { _, _ -> onGo() }
            .setNegativeButton(cs("取消"), null)
            .create()
        // 引导弹窗期间不弹出激活窗
        try {
            val pm = PaymentManager.getInstance(requireContext())
            // The flag is set while the guide is open and cleared on dismiss; errors from the
            // payment manager are ignored.
            pm.setPaymentProcessActive(true)
            dlg.setOnDismissListener { try { pm.setPaymentProcessActive(false) } catch (_: Exception) {} }
        } catch (_: Exception) {}
        dlg.show()
    }

    private fun setupBatteryWhitelistCard(c: IncludeBatteryWhitelistCardContentBinding) {
        // Kept so that refreshBatteryWhitelistCard can run again on resume.
        batteryCard = c
        // Each section starts collapsed and its header runs its toggle, whose flag starts false to
        // match.
        fun section(header: View, content: View, toggle: () -> Unit) {
            content.visibility = View.GONE
            header.setOnClickListener { toggle() }
        }
        // 各分区折叠逻辑相同，华为分区沿用同一折叠类
        section(c.huaweiBatteryHeader, c.huaweiBatteryContent, ToggleOtherBrandBattery(Ref.BooleanRef(), c.huaweiBatteryContent, c.huaweiBatteryExpandArrow))
        section(c.oppoBatteryHeader, c.oppoBatteryContent, SectionFoldToggle(Ref.BooleanRef(), c.oppoBatteryContent, c.oppoBatteryExpandArrow))
        section(c.oppoBackRunHeader, c.oppoBackRunContent, ToggleOppoBackRun(Ref.BooleanRef(), c.oppoBackRunContent, c.oppoBackRunExpandArrow))
        section(c.vivoBatteryHeader, c.vivoBatteryContent, VivoBatteryToggle(Ref.BooleanRef(), c.vivoBatteryContent, c.vivoBatteryExpandArrow))
        section(c.vivoBackRunHeader, c.vivoBackRunContent, VivoBackRunToggle(Ref.BooleanRef(), c.vivoBackRunContent, c.vivoBackRunExpandArrow))
        section(c.vivoSleepModeHeader, c.vivoSleepModeContent, VivoSleepModeToggle(Ref.BooleanRef(), c.vivoSleepModeContent, c.vivoSleepModeExpandArrow))
        section(c.xiaomiBatteryHeader, c.xiaomiBatteryContent, XiaomiBatteryToggle(Ref.BooleanRef(), c.xiaomiBatteryContent, c.xiaomiBatteryExpandArrow))
        section(c.xiaomiBackRunHeader, c.xiaomiBackRunContent, XiaomiBackRunToggle(Ref.BooleanRef(), c.xiaomiBackRunContent, c.xiaomiBackRunExpandArrow))
        section(c.otherBrandBatteryHeader, c.otherBrandBatteryContent, ToggleOtherBrandBattery(Ref.BooleanRef(), c.otherBrandBatteryContent, c.otherBrandBatteryExpandArrow))
        section(c.otherBrandBackRunHeader, c.otherBrandBackRunContent, ToggleOtherBrandBackRun(Ref.BooleanRef(), c.otherBrandBackRunContent, c.otherBrandBackRunExpandArrow))

        // The same title serves every dialog, with a brand prefix only for the two OPPO entries.
        val guide = "权限设置引导"
        c.huaweiBatteryManualButton.setOnDebounceClickListener {
            showOemHintDialog(R.layout.dialog_huawei_battery_hint, guide, { styleHuaweiBatteryMessage(it) }, { openHuaweiBatterySettingsOrFallback() })
        }
        c.oppoBatteryManualButton.setOnDebounceClickListener {
            showOemHintDialog(R.layout.dialog_oppo_battery_hint, "OPPO $guide", { styleOppoBatteryMessage(it) }, { openOppoBatterySettingsOrFallback() })
        }
        c.oppoBackRunManualButton.setOnDebounceClickListener {
            showOemHintDialog(R.layout.dialog_oppo_back_run_hint, "OPPO $guide", { styleOppoBackRunMessage(it) }, { openOppoBackRunSettingsOrFallback() })
        }
        c.vivoBatteryManualButton.setOnDebounceClickListener {
            showOemHintDialog(R.layout.dialog_vivo_battery_hint, guide, VivoBatteryMessageHighlighter(this), VivoBatterySettingsOpener(this))
        }
        c.vivoBackRunManualButton.setOnDebounceClickListener {
            showOemHintDialog(R.layout.dialog_vivo_back_run_hint, guide, VivoBackRunMessageHighlighter(this), VivoBackRunSettingsOpener(this))
        }
        c.vivoSleepModeManualButton.setOnDebounceClickListener {
            showOemHintDialog(R.layout.dialog_vivo_sleep_mode_hint, guide, { dialogView ->
                ChineseScriptUtil.setStyledText(
                    dialogView.findViewById<TextView>(R.id.messageText), requireContext(),
                    "请在即将打开的'设置'中搜索'睡眠模式'，关闭睡眠模式或将'浅夏报时'加入允许名单，避免夜间报时被系统拦截。"
                )
            }, {
                // Falls back to the battery optimization request when the vivo settings page
                // cannot be opened.
                if (!OemSettingsHelper.openVivoBatterySettingsIfPossible(requireContext())) requestBatteryOptimizationExemption()
            })
        }
        c.xiaomiBatteryManualButton.setOnDebounceClickListener {
            showOemHintDialog(R.layout.dialog_xiaomi_battery_hint, guide, XiaomiBatteryDialogMessage(this)) {
                // Falls back to the requester when the Xiaomi battery detail page cannot be
                // opened.
                if (!OemSettingsHelper.openXiaomiBatteryDetailIfPossible(requireContext())) XiaomiBatteryOptimizationRequester(this)()
            }
        }
        c.xiaomiBackRunManualButton.setOnDebounceClickListener {
            showOemHintDialog(R.layout.dialog_xiaomi_back_run_hint, guide, XiaomiBackRunDialogMessage(this), XiaomiBackRunSettingsOpener(this))
        }
        // The card's main button and the other-brand battery button both open the system battery
        // optimization request.
        c.batteryWhitelistCardButton.setOnDebounceClickListener { requestBatteryOptimizationExemption() }
        c.otherBrandBatteryManualButton.setOnDebounceClickListener { requestBatteryOptimizationExemption() }
        // 其他品牌的后台运行同样在应用详情页设置
        c.otherBrandBackRunManualButton.setOnDebounceClickListener { XiaomiBackRunSettingsOpener(this)() }

        // Every brand section gets the same hide hint; the other-brand section gets a different
        // one.
        val hideHint = "(若已设置完毕，可在'组件显示管理'中对当前卡片进行隐藏)"
        listOf(c.huaweiHideHint, c.oppoHideHint, c.vivoHideHint, c.xiaomiHideHint).forEach {
            ChineseScriptUtil.setStyledText(it, requireContext(), buildBatteryMessageWithHintStyle(hideHint))
        }
        ChineseScriptUtil.setStyledText(c.otherBrandHideHint, requireContext(), buildBatteryMessageWithHintStyle("(设置成功后该组件会自动消失)"))
        refreshBatteryWhitelistCard()
    }

    private fun refreshBatteryWhitelistCard() {
        // Does nothing until setupBatteryWhitelistCard has stored the binding.
        val c = batteryCard ?: return
        val prefs = requireContext().getSharedPreferences(VISIBILITY_PREFS, Context.MODE_PRIVATE)
        val huawei = OemSettingsHelper.isHuaweiOrHonorDevice()
        val oppo = OemSettingsHelper.isOppoDevice()
        val vivo = OemSettingsHelper.isVivoDevice()
        val xiaomi = OemSettingsHelper.isXiaomiDevice()
        // The other-brand section shows only on devices that match none of the four brand checks.
        val other = !huawei && !oppo && !vivo && !xiaomi
        // Each brand section needs both a matching device and its visibility switch.
        c.huaweiContentLayout.isVisible = huawei && prefs.getBoolean("show_huawei_battery_card", true)
        c.oppoContentLayout.isVisible = oppo && prefs.getBoolean("show_oppo_battery_card", true)
        c.vivoContentLayout.isVisible = vivo && prefs.getBoolean("show_vivo_battery_card", true)
        c.xiaomiContentLayout.isVisible = xiaomi && prefs.getBoolean("show_xiaomi_battery_card", true)
        // 已忽略电池优化时，通用提示与其他品牌卡片自动消失
        val ignoring = isIgnoringBatteryOptimizations()
        c.otherBrandContentLayout.isVisible = other && prefs.getBoolean("show_other_brand_battery_card", true) && !ignoring
        // The general section is hidden on vivo devices and once the exemption is granted.
        c.nonVivoContentLayout.isVisible = !vivo && !ignoring
        // The whole card shows only when at least one brand section is visible; the general
        // section alone does not keep it shown.
        binding.batteryWhitelistCard.isVisible = listOf(
            c.huaweiContentLayout, c.oppoContentLayout, c.vivoContentLayout, c.xiaomiContentLayout, c.otherBrandContentLayout
        ).any { it.isVisible }
    }
}

/**
 * 按录音状态刷新录音区：录音中、已有草稿（语音气泡、试听、清除）或空闲
 */
internal fun setupTtsAnnouncementCardUpdateRecordUI(
    recordedPath: Ref.ObjectRef<String?>,
    recordButton: ImageButton,
    bubble: LinearLayout,
    durationText: TextView,
    isRecording: Ref.BooleanRef,
    hint: TextView,
    recordedDurationMs: Ref.LongRef,
    durationInBubble: TextView,
    previewBtn: ImageButton,
    clearBtn: ImageButton
) {
    // Takes the context from the record button because this function has no fragment.
    val ctx = recordButton.context
    // A draft counts only when no recording runs and its file exists, so a deleted file hides the
    // draft controls.
    val hasDraft = !isRecording.element && recordedPath.element?.let { File(it).exists() } == true
    // Rounds the same way as formatRecordDuration; for example, 2600 ms shows as 3 seconds.
    val seconds = (recordedDurationMs.element + 500) / 1000
    // Shows the pause icon while recording and the record icon otherwise.
    recordButton.setImageResource(if (isRecording.element) R.drawable.ic_pause else R.drawable.ic_record)
    ChineseScriptUtil.setStyledText(
        hint, ctx,
        when {
            isRecording.element -> "正在录音，再次点击结束"
            hasDraft -> "已录制，可试听、清除或直接添加"
            else -> "点击开始录音"
        }
    )
    // The separate duration label is blanked when there is no draft.
    durationText.text = if (hasDraft) "${seconds}\"" else ""
    // The bubble label is always set, but the bubble is hidden unless a draft exists.
    durationInBubble.text = "${seconds}\""
    // The bubble, preview and clear controls all share the draft condition.
    bubble.visibility = if (hasDraft) View.VISIBLE else View.GONE
    previewBtn.visibility = if (hasDraft) View.VISIBLE else View.GONE
    clearBtn.visibility = if (hasDraft) View.VISIBLE else View.GONE
}

/**
 * 通过报时服务试听当前录音草稿；800ms 内的重复点击忽略
 */
internal fun setupTtsAnnouncementCardPreviewCurrentRecording(
    lastClick: Ref.LongRef,
    recordedPath: Ref.ObjectRef<String?>,
    f: TimerFragment,
    durMs: Ref.LongRef,
    previewBtn: ImageButton
) {
    val now = SystemClock.elapsedRealtime()
    // Taps within 800 ms of the last accepted tap are dropped; for example, taps at 10000 and
    // 10500 ms play only once.
    if (now - lastClick.element < 800) return
    // The time is recorded before the path check, so a tap that fails the check also starts a new
    // window.
    lastClick.element = now
    val ctx = previewBtn.context
    val path = recordedPath.element
    // A null path or a missing file only shows a toast.
    if (path == null || !File(path).exists()) {
        Toast.makeText(ctx, f.cs("暂无可试听的录音"), Toast.LENGTH_SHORT).show()
        return
    }
    val intent = Intent(ctx, UnifiedTimerService::class.java).apply {
        // This uses the same SPEAK_TIME action as voice preview, with the preview recording extras
        // and isAutoAnnouncement set to false.
        action = "SPEAK_TIME"
        putExtra("isAutoAnnouncement", false)
        putExtra("previewRecordingPath", path)
        putExtra("previewRecordingTime", "")
        // The draft duration goes along with the path for the service to use.
        putExtra("previewRecordingDurationMs", durMs.element)
    }
    // Started as a foreground service; exceptions from the start call reach the caller.
    ctx.startForegroundService(intent)
}
