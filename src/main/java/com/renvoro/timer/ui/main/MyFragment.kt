/*
 * Builds the settings tab. onViewCreated wires every card and then observes
 * viewModel.alarmSettings; applySettingsToUi writes each emission into the views.
 * collectSettingsFromUi reads the announcement card back only when the save button is pressed.
 * Personalized times and battery percentages are saved at once through persistSettings, which also
 * forwards them to UnifiedTimerService. Component visibility, font scale, script and the user card
 * go straight to SharedPreferences instead of through the ViewModel. The bindings and helper views
 * exist only between onCreateView and onDestroyView, so every getter that reads them works only
 * while the view is alive.
 */
package com.renvoro.timer.ui.main

import android.app.AlertDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.provider.MediaStore
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import com.google.android.material.slider.RangeSlider
import com.renvoro.timer.R
import com.renvoro.timer.data.FeedbackRepository
import com.renvoro.timer.data.local.AlarmPreferences
import com.renvoro.timer.data.model.AlarmSettings
import com.renvoro.timer.data.model.AlarmType
import com.renvoro.timer.data.model.TimeFormat
import com.renvoro.timer.databinding.FragmentMyBinding
import com.renvoro.timer.databinding.IncludePersonalSettingsBasicBinding
import com.renvoro.timer.databinding.ItemPersonalizedBatteryBinding
import com.renvoro.timer.databinding.ItemPersonalizedTimeBinding
import com.renvoro.timer.encodeTtsCustomAnnouncementsForBackup
import com.renvoro.timer.service.UnifiedTimerService
import com.renvoro.timer.ui.HourSelectView
import com.renvoro.timer.ui.common.UserInfoCardComponent
import com.renvoro.timer.ui.dialog.AlarmHistoryDialog
import com.renvoro.timer.ui.dialog.VoiceSettingsHelpDialog
import com.renvoro.timer.ui.settings.SettingsViewModel
import com.renvoro.timer.util.ChineseScriptUtil
import com.renvoro.timer.util.NotificationSoundPreviewPlayer
import com.renvoro.timer.utils.BroadcastConstants
import com.renvoro.timer.utils.ButtonClickChecker
import com.renvoro.timer.utils.ComponentVisibilityMigration
import com.renvoro.timer.utils.Constants
import com.renvoro.timer.utils.DebounceUtils.setOnDebounceClickListener
import com.renvoro.timer.utils.LogUtils
import com.renvoro.timer.utils.PersonalizedBatteryDefaults
import com.renvoro.timer.utils.PersonalizedReminderDefaults
import dagger.hilt.android.AndroidEntryPoint
import java.io.File
import java.util.Locale
import javax.inject.Inject
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

/**
 * The "我的" tab: the editable user card, the announcement settings (saved with the save button),
 * alarm mode, personalized reminders, component display management, font size and script, the
 * announcement history and the other-settings card.
 */
@AndroidEntryPoint(Fragment::class)
class MyFragment : Hilt_MyFragment(), UserInfoCardComponent.OnUserDataChangedListener {

    /**
     * Supplied by Hilt and handed to the other-settings component in onViewCreated.
     */
    @Inject lateinit var feedbackRepository: FeedbackRepository
    @Inject lateinit var alarmPreferences: AlarmPreferences

    internal val TAG = "MyFragment"
    /**
     * Scoped to this fragment by viewModels(). Its alarmSettings value fills the UI and serves as
     * the base copy for every save.
     */
    val viewModel: SettingsViewModel by viewModels()

    private var _binding: FragmentMyBinding? = null
    /**
     * Throws once onDestroyView has cleared _binding, so callbacks that may arrive late must check
     * _binding first, as applySettingsToUi does.
     */
    private val binding get() = _binding!!
    /**
     * Binds the included basic-settings layout against the same root, which gives typed access to
     * its views without a second inflation.
     */
    private lateinit var basic: IncludePersonalSettingsBasicBinding
    /**
     * Created in setupBasicSettings and placed in the custom-hour container; it is cleared
     * together with the view.
     */
    private var hourSelectView: HourSelectView? = null
    /**
     * Created on the first sound tap and reused after that; onDestroyView stops it and drops it.
     */
    private var soundPreviewPlayer: NotificationSoundPreviewPlayer? = null
    // The first emission fills the personalized lists, using the defaults when none are stored.
    private var personalizedListsLoaded = false

    /**
     * Public so that code holding this fragment can flag a drag in progress. While it is true,
     * applySettingsToUi leaves the voice speed bar alone.
     */
    var isVoiceSpeedDragging = false
    /**
     * Working copies of the stored lists. They are edited in place, rendered from, and copied with
     * toList when saved, so the saved settings never share these lists.
     */
    val personalizedTimes = mutableListOf<String>()
    val personalizedBatteryPercentages = mutableListOf<String>()

    // ComponentVisibilityPrefs key of each card checkbox, with its default (the readers' defaults)
    private val componentKeys
        get() = listOf(
            Triple(binding.cbShowTimerCard, "show_timer_card", true),
            Triple(binding.cbShowMusicPlayerCard, "show_music_player_card", false),
            Triple(binding.cbShowBarrageCard, "show_barrage_card", false),
            Triple(binding.cbShowAppInfoCard, "show_app_info_card", true),
            Triple(binding.cbShowPoetryComponent, "show_poetry_component", true),
            Triple(binding.cbShowSoftwareNoticeInfo, "show_software_notice_info", true),
            Triple(binding.cbShowHuaweiBatteryCard, "show_huawei_battery_card", true),
            Triple(binding.cbShowOppoBatteryCard, "show_oppo_battery_card", true),
            Triple(binding.cbShowVivoBatteryCard, "show_vivo_battery_card", true),
            Triple(binding.cbShowXiaomiBatteryCard, "show_xiaomi_battery_card", true),
            Triple(binding.cbShowOtherBrandBatteryCard, "show_other_brand_battery_card", true)
        )

    // Index + 1 is the stored weekday: 1 = Monday … 7 = Sunday
    private val weekdayBoxes
        get() = listOf(
            basic.weekdayMondayCheckbox, basic.weekdayTuesdayCheckbox, basic.weekdayWednesdayCheckbox,
            basic.weekdayThursdayCheckbox, basic.weekdayFridayCheckbox, basic.weekdaySaturdayCheckbox,
            basic.weekdaySundayCheckbox
        )

    /**
     * Index + 1 is the stored notificationSoundIndex, 1 to 9. Like the other getters here, this
     * rebuilds the list on each use from the current binding.
     */
    private val notificationSoundRadios
        get() = listOf(
            basic.notificationSound1Radio, basic.notificationSound2Radio, basic.notificationSound3Radio,
            basic.notificationSound4Radio, basic.notificationSound5Radio, basic.notificationSound6Radio,
            basic.notificationSound7Radio, basic.notificationSound8Radio, basic.notificationSound9Radio
        )

    /**
     * Needs an attached context; it throws through requireContext once the fragment has detached.
     */
    fun cs(text: String): String = ChineseScriptUtil.convertText(requireContext(), text)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentMyBinding.inflate(inflater, container, false)
        // The included views sit under the same root, so binding against binding.root finds them.
        basic = IncludePersonalSettingsBasicBinding.bind(binding.root)
        return binding.root
    }

    /**
     * Each card's listeners are attached before the alarmSettings observer at the end. The first
     * emission therefore also drives the visibility and label listeners, such as the alarm type
     * and alarm mode containers.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupUserInfoCard()
        setupBasicSettings()
        setupAlarmModeCard()
        setupPersonalizedCard()
        setupComponentManagement()
        setupFontCard()
        setupFoldingSections()
        // If the payment check reports that it showed its dialog, the click stops there; otherwise
        // the history opens.
        binding.tvAlarmHistoryMy.setOnDebounceClickListener {
            if (ButtonClickChecker.checkAndShowPaymentDialog(requireContext(), ButtonClickChecker.ButtonType.ALARM_LOG)) {
                return@setOnDebounceClickListener
            }
            AlarmHistoryDialog(requireContext()).show()
        }
        binding.otherSettingsComponent.initializeFeedbackComponent(feedbackRepository, viewLifecycleOwner.lifecycleScope)
        binding.saveButton.setOnDebounceClickListener {
            // Applies the same payment gate as the history link before anything is read or saved.
            if (ButtonClickChecker.checkAndShowPaymentDialog(requireContext(), ButtonClickChecker.ButtonType.SAVE_SETTINGS)) {
                return@setOnDebounceClickListener
            }
            // Nothing is saved before the first settings arrive, or when collection refuses
            // (custom mode with no hour ticked). saveAlarmSettings runs in the view's scope, so it
            // is cancelled together with the view.
            val current = viewModel.alarmSettings.value ?: return@setOnDebounceClickListener
            val settings = collectSettingsFromUi(current) ?: return@setOnDebounceClickListener
            viewLifecycleOwner.lifecycleScope.launch { saveAlarmSettings(settings) }
        }
        // LiveData delivers the current value once the view's lifecycle has started, and again on
        // each change while the view lives.
        viewModel.alarmSettings.observe(viewLifecycleOwner) { applySettingsToUi(it) }
    }

    override fun onDestroyView() {
        // The preview player is stopped before the binding is cleared, so no sound keeps playing
        // for a destroyed view.
        soundPreviewPlayer?.stop()
        soundPreviewPlayer = null
        hourSelectView = null
        _binding = null
        super.onDestroyView()
    }

    // Each header folds its content and turns its arrow, as the Timer tab's battery sections do.
    private fun setupFoldingSections() {
        // Each section gets its own BooleanRef as fold state and starts hidden; a header click
        // invokes that section's SectionFoldToggle.
        fun section(header: View, content: LinearLayout, arrow: ImageView) =
            SectionFoldToggle(Ref.BooleanRef(), content, arrow).also { toggle ->
                content.visibility = View.GONE
                header.setOnClickListener { toggle() }
            }
        section(binding.alarmModeHeader, binding.alarmModeContent, binding.alarmModeExpandArrow)
        section(binding.voiceSpeedHeader, binding.voiceSpeedContent, binding.voiceSpeedExpandArrow)
        section(binding.personalizedReminderHeader, binding.personalizedReminderContent, binding.personalizedReminderExpandArrow)
        section(binding.componentManagementHeader, binding.componentManagementContent, binding.componentExpandArrow)
        section(binding.fontSizeHeader, binding.fontSizeContent, binding.fontSizeExpandArrow)
        section(basic.alarmAlgorithmHeader, basic.alarmAlgorithmContent, basic.alarmAlgorithmExpandArrow)
        section(basic.alarmWeekdayHeader, basic.alarmWeekdayContent, basic.alarmWeekdayExpandArrow)
        section(basic.timeFormatHeader, basic.timeFormatContent, basic.timeFormatExpandArrow)
        section(basic.timeSystemHeader, basic.timeSystemContent, basic.timeSystemExpandArrow)
        section(basic.alarmTypeHeader, basic.alarmTypeContent, basic.alarmTypeExpandArrow)() // 报时类型 starts open
        binding.alarmSettingsHelpIcon.setOnDebounceClickListener { VoiceSettingsHelpDialog(requireContext()).show() }
    }

    // ---------------------------------------------------------------- announcement settings

    private fun setupBasicSettings() {
        // The hour picker is created in code and added to its container. applySettingsToUi fills
        // it and collectSettingsFromUi reads it.
        hourSelectView = HourSelectView(requireContext()).also { basic.customHourSelectContainer.addView(it) }
        // Radio changes swap which time-range container is shown, whether the user taps a radio or
        // applySettingsToUi calls check().
        basic.alarmTypeGroup.setOnCheckedChangeListener { _, checkedId -> updateAlarmTypeViews(checkedId) }
        setupRangeSlider(basic.hourlyAlarmRangeSlider, basic.hourlyAlarmRangeText, ALARM_RANGE_LABEL)
        setupRangeSlider(basic.halfHourAlarmRangeSlider, basic.halfHourAlarmRangeText, ALARM_RANGE_LABEL)
        setupRangeSlider(basic.quarterHourAlarmRangeSlider, basic.quarterHourAlarmRangeText, ALARM_RANGE_LABEL)
        // Select-all reacts to clicks, not checked changes, because each day box sets its state.
        // With a checked-change listener, unticking one day would untick every day. Ticking it
        // sets all seven boxes, and each day's listener then recomputes it as true.
        basic.weekdaySelectAllCheckbox.setOnClickListener {
            val checked = basic.weekdaySelectAllCheckbox.isChecked
            weekdayBoxes.forEach { it.isChecked = checked }
        }
        // The master box follows the days: it is ticked only when all seven are.
        weekdayBoxes.forEach { box ->
            box.setOnCheckedChangeListener { _, _ -> basic.weekdaySelectAllCheckbox.isChecked = weekdayBoxes.all { it.isChecked } }
        }
        basic.volumeSeekBar.setOnSeekBarChangeListener(VolumeSeekBarListener(basic.tvSmartDenoiseVolumeValue))
        notificationSoundRadios.forEachIndexed { i, radio ->
            // Only a user's tap plays the sound; radios set from the saved settings stay silent.
            radio.setOnClickListener {
                // The player is created on the first tap and reused for later previews; the
                // radio's position picks sound 1 to 9.
                val player = soundPreviewPlayer ?: NotificationSoundPreviewPlayer(requireContext()).also { soundPreviewPlayer = it }
                player.play(i + 1)
            }
        }
    }

    private fun setupRangeSlider(slider: RangeSlider, label: TextView, prefix: String) {
        // Keeps the label in step with the thumbs as they move.
        slider.addOnChangeListener { s, _, _ -> label.text = formatHourRange(prefix, s.values) }
    }

    /**
     * Shows the first and last thumb values as whole hours. Values [8.0, 22.0] give the prefix
     * followed by 8:00 - 22:00, converted with cs.
     */
    private fun formatHourRange(prefix: String, values: List<Float>): String =
        cs("$prefix${values[0].toInt()}:00 - ${values[values.size - 1].toInt()}:00")

    private fun setRange(slider: RangeSlider, label: TextView, prefix: String, start: Int, end: Int) {
        // The label is also written directly, instead of being left to the change listener.
        slider.values = listOf(start.toFloat(), end.toFloat())
        label.text = formatHourRange(prefix, slider.values)
    }

    private fun updateAlarmTypeViews(checkedId: Int) {
        // Exactly one of the four containers is visible for a matching radio. Any other id, such
        // as -1 when nothing is checked, hides all four.
        basic.customHourSelectContainer.visibility = if (checkedId == R.id.customRadio) View.VISIBLE else View.GONE
        basic.hourlyAlarmTimeRangeContainer.visibility = if (checkedId == R.id.hourlyRadio) View.VISIBLE else View.GONE
        basic.halfHourAlarmTimeRangeContainer.visibility = if (checkedId == R.id.halfHourRadio) View.VISIBLE else View.GONE
        basic.quarterHourAlarmTimeRangeContainer.visibility = if (checkedId == R.id.quarterHourRadio) View.VISIBLE else View.GONE
    }

    private fun applySettingsToUi(settings: AlarmSettings) {
        // Ignores calls that arrive while no view exists.
        if (_binding == null) return
        // check() fires the group's listener only when the id changes. updateAlarmTypeViews is
        // therefore also called directly, so the containers are right when the checked radio stays
        // the same.
        basic.alarmTypeGroup.check(when (settings.alarmType) {
            AlarmType.HOURLY -> R.id.hourlyRadio
            AlarmType.HALF_HOUR -> R.id.halfHourRadio
            AlarmType.QUARTER_HOUR -> R.id.quarterHourRadio
            AlarmType.CUSTOM -> R.id.customRadio
        })
        updateAlarmTypeViews(basic.alarmTypeGroup.checkedRadioButtonId)
        hourSelectView?.setSelectedHours(settings.customTimes)
        setRange(basic.hourlyAlarmRangeSlider, basic.hourlyAlarmRangeText, ALARM_RANGE_LABEL,
            settings.hourlyAlarmStartHour, settings.hourlyAlarmEndHour)
        setRange(basic.halfHourAlarmRangeSlider, basic.halfHourAlarmRangeText, ALARM_RANGE_LABEL,
            settings.halfHourAlarmStartHour, settings.halfHourAlarmEndHour)
        setRange(basic.quarterHourAlarmRangeSlider, basic.quarterHourAlarmRangeText, ALARM_RANGE_LABEL,
            settings.quarterHourAlarmStartHour, settings.quarterHourAlarmEndHour)
        // Day boxes 1 to 7 are ticked from activeWeekdays; [1, 5] ticks Monday and Friday. Each
        // tick updates select-all through its listener.
        weekdayBoxes.forEachIndexed { i, box -> box.isChecked = settings.activeWeekdays.contains(i + 1) }
        basic.timeFormatGroup.check(when (settings.timeFormat) {
            TimeFormat.FULL -> R.id.fullFormatRadio
            TimeFormat.DATE_TIME -> R.id.dateTimeFormatRadio
            TimeFormat.WEEK_TIME -> R.id.weekTimeFormatRadio
            TimeFormat.TIME_ONLY -> R.id.timeOnlyFormatRadio
        })
        basic.hourFormatGroup.check(if (settings.is24HourFormat) R.id.format24Radio else R.id.format12Radio)
        basic.announceBatterySwitch.isChecked = settings.announceBattery
        basic.fullHourZhengSwitch.isChecked = settings.speakZhengOnHour
        basic.notificationSoundSwitch.isChecked = settings.notificationSoundEnabled
        basic.notificationSoundOnlySwitch.isChecked = settings.notificationSoundOnlyEnabled
        // Stored sound numbers 1 to 9 map to radio positions 0 to 8. Out-of-range values are
        // clamped, so 0 selects the first radio and 12 the ninth.
        basic.notificationSoundGroup.check(notificationSoundRadios[(settings.notificationSoundIndex - 1).coerceIn(0, 8)].id)
        basic.simpleSpeechSwitch.isChecked = settings.simpleSpeechEnabled
        basic.smartDenoiseSwitch.isChecked = settings.smartDenoiseEnabled
        basic.volumeSeekBar.progress = settings.volume

        // Unknown modes fall back to the voice-only radio.
        binding.rgAlarmMode.check(when (settings.alarmMode) {
            Constants.ALARM_MODE_VOICE_AND_VIBRATE -> R.id.rbVoiceAndVibrate
            Constants.ALARM_MODE_VIBRATE_ONLY -> R.id.rbVibrateOnly
            else -> R.id.rbVoiceOnly
        })
        // The two duration bars hold seconds directly. The voice speed bar below holds
        // voiceInterSegmentDelayMs minus 20, clamped to 0..180, so 70 ms shows as 50 and 10 ms as
        // 0.
        binding.voiceVibrateSeekBar.progress = settings.voiceVibrateDuration
        binding.vibrateOnlySeekBar.progress = settings.vibrateOnlyDuration
        // While the user drags, the saved value must not pull the thumb back.
        if (!isVoiceSpeedDragging) binding.voiceSpeedSeekBar.progress = (settings.voiceInterSegmentDelayMs - 20L).toInt().coerceIn(0, 180)

        binding.cbPersonalizedEnable.isChecked = settings.personalizedReminderEnabled
        binding.cbPersonalizedBatteryEnable.isChecked = settings.personalizedBatteryReminderEnabled
        // The battery range is restored the same way as the announcement ranges, with its own
        // prefix.
        setRange(binding.personalizedBatteryRangeSlider, binding.tvPersonalizedBatteryRangeText, BATTERY_RANGE_LABEL,
            settings.personalizedBatteryStartHour, settings.personalizedBatteryEndHour)
        // The working lists are replaced on every emission, so unsaved edits to them are
        // overwritten when new settings arrive.
        personalizedTimes.clear()
        personalizedTimes.addAll(settings.personalizedTimes)
        personalizedBatteryPercentages.clear()
        personalizedBatteryPercentages.addAll(settings.personalizedBatteryPercentages)
        // Defaults are added only on the first emission, and only to an empty list. Later empty
        // lists stay empty, so a user who deleted every entry keeps none.
        if (!personalizedListsLoaded) {
            personalizedListsLoaded = true
            if (personalizedTimes.isEmpty()) personalizedTimes.addAll(PersonalizedReminderDefaults.DEFAULT_PERSONALIZED_TIMES)
            if (personalizedBatteryPercentages.isEmpty()) {
                personalizedBatteryPercentages.addAll(PersonalizedBatteryDefaults.DEFAULT_PERSONALIZED_BATTERY_PERCENTAGES.map { it.toString() })
            }
        }
        // Renders after the lists are final for this emission.
        renderPersonalizedTimes(binding.personalizedTimesContainer, personalizedTimes, binding.btnAddPersonalizedTime)
        renderPersonalizedBatteryPercentages(binding.personalizedBatteryContainer, personalizedBatteryPercentages, binding.btnAddPersonalizedBattery)
    }

    /**
     * Reads the whole settings card into a copy of [current]. Returns null (after a hint) when
     * custom hours are chosen but none is ticked, so nothing is saved.
     */
    private fun collectSettingsFromUi(current: AlarmSettings): AlarmSettings? {
        // Unrecognised radio ids fall back: the alarm type to HALF_HOUR, the time format to
        // TIME_ONLY and the mode to voice only.
        val alarmType = when (basic.alarmTypeGroup.checkedRadioButtonId) {
            R.id.hourlyRadio -> AlarmType.HOURLY
            R.id.quarterHourRadio -> AlarmType.QUARTER_HOUR
            R.id.customRadio -> AlarmType.CUSTOM
            else -> AlarmType.HALF_HOUR
        }
        // Outside custom mode the stored custom hours are kept, so switching the type away and
        // back does not lose them.
        val customTimes = if (alarmType == AlarmType.CUSTOM) {
            val selected = hourSelectView?.getSelectedHours() ?: emptyList()
            if (selected.isEmpty()) {
                Toast.makeText(requireContext(), cs("请至少选择一个时间点"), Toast.LENGTH_SHORT).show()
                return null
            }
            selected
        } else {
            current.customTimes
        }
        val timeFormat = when (basic.timeFormatGroup.checkedRadioButtonId) {
            R.id.fullFormatRadio -> TimeFormat.FULL
            R.id.dateTimeFormatRadio -> TimeFormat.DATE_TIME
            R.id.weekTimeFormatRadio -> TimeFormat.WEEK_TIME
            else -> TimeFormat.TIME_ONLY
        }
        val alarmMode = when (binding.rgAlarmMode.checkedRadioButtonId) {
            R.id.rbVoiceAndVibrate -> Constants.ALARM_MODE_VOICE_AND_VIBRATE
            R.id.rbVibrateOnly -> Constants.ALARM_MODE_VIBRATE_ONLY
            else -> Constants.ALARM_MODE_VOICE_ONLY
        }
        // indexOfFirst gives -1 when no sound radio matches the checked id; the stored index is
        // then kept.
        val soundIndex = notificationSoundRadios.indexOfFirst { it.id == basic.notificationSoundGroup.checkedRadioButtonId }
        // Start and end come from the first and last slider values; [7.0, 21.0] saves start 7 and
        // end 21.
        val hourly = basic.hourlyAlarmRangeSlider.values
        val halfHour = basic.halfHourAlarmRangeSlider.values
        val quarterHour = basic.quarterHourAlarmRangeSlider.values
        val batteryRange = binding.personalizedBatteryRangeSlider.values
        // copy keeps from current every field this card does not show, such as
        // voiceInterSegmentDelayMs and ttsCustomAnnouncements. Weekdays become numbers: Monday and
        // Sunday ticked give [1, 7].
        return current.copy(
            alarmType = alarmType,
            customTimes = customTimes,
            hourlyAlarmStartHour = hourly[0].toInt(),
            hourlyAlarmEndHour = hourly[hourly.size - 1].toInt(),
            halfHourAlarmStartHour = halfHour[0].toInt(),
            halfHourAlarmEndHour = halfHour[halfHour.size - 1].toInt(),
            quarterHourAlarmStartHour = quarterHour[0].toInt(),
            quarterHourAlarmEndHour = quarterHour[quarterHour.size - 1].toInt(),
            activeWeekdays = weekdayBoxes.indices.filter { weekdayBoxes[it].isChecked }.map { it + 1 },
            timeFormat = timeFormat,
            is24HourFormat = basic.hourFormatGroup.checkedRadioButtonId == R.id.format24Radio,
            announceBattery = basic.announceBatterySwitch.isChecked,
            speakZhengOnHour = basic.fullHourZhengSwitch.isChecked,
            notificationSoundEnabled = basic.notificationSoundSwitch.isChecked,
            notificationSoundOnlyEnabled = basic.notificationSoundOnlySwitch.isChecked,
            notificationSoundIndex = if (soundIndex >= 0) soundIndex + 1 else current.notificationSoundIndex,
            simpleSpeechEnabled = basic.simpleSpeechSwitch.isChecked,
            smartDenoiseEnabled = basic.smartDenoiseSwitch.isChecked,
            volume = basic.volumeSeekBar.progress,
            alarmMode = alarmMode,
            voiceVibrateDuration = binding.voiceVibrateSeekBar.progress,
            vibrateOnlyDuration = binding.vibrateOnlySeekBar.progress,
            personalizedReminderEnabled = binding.cbPersonalizedEnable.isChecked,
            personalizedTimes = personalizedTimes.toList(),
            personalizedBatteryReminderEnabled = binding.cbPersonalizedBatteryEnable.isChecked,
            personalizedBatteryPercentages = personalizedBatteryPercentages.toList(),
            personalizedBatteryStartHour = batteryRange[0].toInt(),
            personalizedBatteryEndHour = batteryRange[batteryRange.size - 1].toInt()
        )
    }

    /**
     * Copies the settings into "AlarmSettingsBackupPrefs", which PaymentManager restores on
     * activation and AlarmReceiver falls back to. backup_alarm_type marks that a backup exists.
     */
    fun backupAlarmSettings(settings: AlarmSettings) {
        // The string sets drop order and duplicates, so custom times, weekdays and personalized
        // times come back unordered. Each TTS announcement is encoded separately and joined with
        // |. apply() writes asynchronously.
        requireContext().getSharedPreferences("AlarmSettingsBackupPrefs", Context.MODE_PRIVATE).edit()
            .putString("backup_alarm_type", settings.alarmType.name)
            .putBoolean("backup_is_enabled", settings.isEnabled)
            .putInt("backup_interval_minutes", settings.intervalMinutes)
            .putString("backup_notification_type", settings.notificationType.name)
            .putString("backup_time_format", settings.timeFormat.name)
            .putBoolean("backup_is_24_hour", settings.is24HourFormat)
            .putStringSet("backup_custom_times", settings.customTimes.toSet())
            .putStringSet("backup_active_weekdays", settings.activeWeekdays.map { it.toString() }.toSet())
            .putBoolean("backup_announce_battery", settings.announceBattery)
            .putBoolean("backup_simple_speech_enabled", settings.simpleSpeechEnabled)
            .putBoolean("backup_notification_sound_enabled", settings.notificationSoundEnabled)
            .putInt("backup_notification_sound_index", settings.notificationSoundIndex)
            .putBoolean("backup_notification_sound_only_enabled", settings.notificationSoundOnlyEnabled)
            .putBoolean("backup_speak_zheng_on_hour", settings.speakZhengOnHour)
            .putInt("backup_volume", settings.volume)
            .putBoolean("backup_dawn_half_hour", settings.dawnHalfHourEnabled)
            .putBoolean("backup_am_half_hour", settings.amHalfHourEnabled)
            .putBoolean("backup_pm_half_hour", settings.pmHalfHourEnabled)
            .putBoolean("backup_night_half_hour", settings.nightHalfHourEnabled)
            .putBoolean("backup_dawn_enabled", settings.dawnEnabled)
            .putBoolean("backup_am_enabled", settings.amEnabled)
            .putBoolean("backup_pm_enabled", settings.pmEnabled)
            .putBoolean("backup_night_enabled", settings.nightEnabled)
            .putString("backup_voice_type", settings.voiceType.name)
            .putBoolean("backup_smart_denoise_enabled", settings.smartDenoiseEnabled)
            .putInt("backup_alarm_mode", settings.alarmMode)
            .putInt("backup_voice_vibrate_duration", settings.voiceVibrateDuration)
            .putInt("backup_vibrate_only_duration", settings.vibrateOnlyDuration)
            .putBoolean("backup_personalized_enabled", settings.personalizedReminderEnabled)
            .putStringSet("backup_personalized_times", settings.personalizedTimes.toSet())
            .putString("backup_tts_custom_announcements",
                settings.ttsCustomAnnouncements.joinToString("|", transform = encodeTtsCustomAnnouncementsForBackup))
            .apply()
    }

    /** Hands the settings to UnifiedTimerService (ACTION_UPDATE_SETTINGS), which re-arms its alarm. */
    fun sendSettingsToService(settings: AlarmSettings) {
        try {
            // Only the fields put here reach the service. customTimes is sent only in custom mode
            // with at least one hour, enums go as their names through toString, and weekdays go as
            // an int array.
            val intent = Intent(requireContext(), UnifiedTimerService::class.java).apply {
                action = "ACTION_UPDATE_SETTINGS"
                putExtra("alarmType", settings.alarmType.toString())
                if (settings.alarmType == AlarmType.CUSTOM && settings.customTimes.isNotEmpty()) {
                    putExtra("customTimes", settings.customTimes.toTypedArray())
                }
                putExtra("timeFormat", settings.timeFormat.toString())
                putExtra("is24HourFormat", settings.is24HourFormat)
                putExtra("announceBattery", settings.announceBattery)
                putExtra("simpleSpeechEnabled", settings.simpleSpeechEnabled)
                putExtra("notificationSoundEnabled", settings.notificationSoundEnabled)
                putExtra("notificationSoundIndex", settings.notificationSoundIndex)
                putExtra("notificationSoundOnlyEnabled", settings.notificationSoundOnlyEnabled)
                putExtra("speakZhengOnHour", settings.speakZhengOnHour)
                putExtra("volume", settings.volume)
                putExtra("expectedVoiceType", settings.voiceType.toString())
                putExtra("smartDenoiseEnabled", settings.smartDenoiseEnabled)
                putExtra("dawnHalfHourEnabled", settings.dawnHalfHourEnabled)
                putExtra("amHalfHourEnabled", settings.amHalfHourEnabled)
                putExtra("pmHalfHourEnabled", settings.pmHalfHourEnabled)
                putExtra("nightHalfHourEnabled", settings.nightHalfHourEnabled)
                putExtra("activeWeekdays", settings.activeWeekdays.toIntArray())
            }
            // Because startForegroundService is used, the service has to call startForeground soon
            // after it starts. Any failure here is logged and the fragment carries on.
            requireContext().startForegroundService(intent)
        } catch (e: Exception) {
            LogUtils.e(TAG, "发送设置到报时服务失败: ${e.message}", e)
        }
    }

    // ---------------------------------------------------------------- alarm mode and personalized reminders

    private fun setupAlarmModeCard() {
        // Shows the duration bar for the chosen mode only; voice only shows neither bar.
        binding.rgAlarmMode.setOnCheckedChangeListener { _, checkedId ->
            binding.voiceVibrateDurationLayout.visibility = if (checkedId == R.id.rbVoiceAndVibrate) View.VISIBLE else View.GONE
            binding.vibrateOnlyDurationLayout.visibility = if (checkedId == R.id.rbVibrateOnly) View.VISIBLE else View.GONE
        }
        // Durations (seconds) are the bars' progress, shown as they move and saved with the save button.
        binding.voiceVibrateSeekBar.setOnSeekBarChangeListener(DurationSeekBarListener(binding.tvVoiceVibrateValue))
        binding.vibrateOnlySeekBar.setOnSeekBarChangeListener(DurationSeekBarListener(binding.tvVibrateOnlyValue))
        binding.voiceSpeedSeekBar.setOnSeekBarChangeListener(VoiceSpeedSeekBarListener(binding.tvVoiceSpeedValue, this))
    }

    /**
     * Labels the bar with its progress in seconds. fromUser is not checked, so values set in code
     * are relabelled too.
     */
    private inner class DurationSeekBarListener(private val valueText: TextView) : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
            valueText.text = cs("${progress}秒")
        }
        override fun onStartTrackingTouch(seekBar: SeekBar?) {}
        override fun onStopTrackingTouch(seekBar: SeekBar?) {}
    }

    private fun setupPersonalizedCard() {
        binding.btnAddPersonalizedTime.setOnDebounceClickListener {
            // The picker opens at 20:23 in 24-hour mode and passes AddPersonalizedTimeAction a
            // zero-padded time with ASCII digits, so 7:05 becomes "07:05".
            val add = AddPersonalizedTimeAction(this, binding.personalizedTimesContainer, binding.btnAddPersonalizedTime)
            TimePickerDialog(requireContext(), { _, hour, minute ->
                add(String.format(Locale.US, "%02d:%02d", hour, minute))
            }, 20, 23, true).show()
        }
        binding.btnAddPersonalizedBattery.setOnDebounceClickListener {
            val add = AddPersonalizedBatteryAction(this, binding.personalizedBatteryContainer, binding.btnAddPersonalizedBattery)
            // The dialog starts at 50% on a bar from 0 to 100, and the chosen value is stored as
            // plain digits without the percent sign.
            val percentText = TextView(requireContext()).apply { text = "50%" }
            val seekBar = SeekBar(requireContext()).apply {
                max = 100
                progress = 50
                setOnSeekBarChangeListener(BatteryPercentSeekBarListener(percentText))
            }
            val content = LinearLayout(requireContext()).apply {
                orientation = LinearLayout.VERTICAL
                addView(percentText)
                addView(seekBar)
            }
            AlertDialog.Builder(requireContext())
                .setTitle(cs("添加电量提醒"))
                .setView(content)
                .setPositiveButton(cs("确定")) { _, _ -> add(seekBar.progress.toString()) }
                .setNegativeButton(cs("取消"), null)
                .show()
        }
        // Gives the battery range the same live label as the announcement ranges, with its own
        // prefix.
        setupRangeSlider(binding.personalizedBatteryRangeSlider, binding.tvPersonalizedBatteryRangeText, BATTERY_RANGE_LABEL)
    }

    /** One row per time, earliest first; a row's delete button removes it and saves the list. */
    fun renderPersonalizedTimes(container: LinearLayout, times: List<String>, addButton: View) {
        // The container is cleared first, so repeated renders do not stack rows.
        container.removeAllViews()
        val order = ThenByTimeComparator(TimeComparator())
        // Entries are compared as parsed (hour, minute) pairs, not as strings, through the
        // comparator chain built above.
        val sorted = times.sortedWith { a, b -> order.compare(hourMinute(a), hourMinute(b)) }
        for (time in sorted) {
            val row = ItemPersonalizedTimeBinding.inflate(layoutInflater, container, false)
            row.tvTime.text = time
            // Deletion removes the first equal entry from personalizedTimes, redraws from that
            // list rather than from times, and saves at once.
            row.btnDelete.setOnClickListener {
                personalizedTimes.remove(time)
                renderPersonalizedTimes(container, personalizedTimes, addButton)
                persistPersonalizedTimes()
            }
            container.addView(row.root)
        }
        addButton.visibility = View.VISIBLE
    }

    fun renderPersonalizedBatteryPercentages(container: LinearLayout, percentages: List<String>, addButton: View) {
        container.removeAllViews()
        // Sorted by number, so "5" comes before "20"; text that is not a number sorts as 0.
        for (percent in percentages.sortedBy { it.toIntOrNull() ?: 0 }) {
            val row = ItemPersonalizedBatteryBinding.inflate(layoutInflater, container, false)
            row.tvBatteryPercent.text = "$percent%"
            // Removes the first equal entry, redraws from the working list and saves immediately,
            // as for times.
            row.btnDelete.setOnClickListener {
                personalizedBatteryPercentages.remove(percent)
                renderPersonalizedBatteryPercentages(container, personalizedBatteryPercentages, addButton)
                persistPersonalizedBatteryPercentages()
            }
            container.addView(row.root)
        }
        addButton.visibility = View.VISIBLE
    }

    /**
     * Missing or non-numeric parts count as 0: "7:5" gives (7, 5), "12" gives (12, 0) and "ab"
     * gives (0, 0).
     */
    private fun hourMinute(time: String): Pair<Int, Int> {
        val parts = time.split(":")
        return (parts.getOrNull(0)?.toIntOrNull() ?: 0) to (parts.getOrNull(1)?.toIntOrNull() ?: 0)
    }

    fun persistPersonalizedTimes() = persistSettings { it.copy(personalizedTimes = personalizedTimes.toList()) }

    fun persistPersonalizedBatteryPercentages() =
        persistSettings { it.copy(personalizedBatteryPercentages = personalizedBatteryPercentages.toList()) }

    /**
     * Does nothing until settings have loaded. Only the field set by change differs from the last
     * loaded settings, so unsaved edits elsewhere on the card are left out. The save runs in the
     * view's scope and only logs failures, while the service is told at once without waiting for
     * it.
     */
    private fun persistSettings(change: (AlarmSettings) -> AlarmSettings) {
        val current = viewModel.alarmSettings.value ?: return
        val updated = change(current)
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                viewModel.saveSettings(updated)
            } catch (e: Exception) {
                LogUtils.e(TAG, "保存个性化提醒失败: ${e.message}", e)
            }
        }
        sendSettingsToService(updated)
    }

    // ---------------------------------------------------------------- component management

    private fun setupComponentManagement() {
        // Boxes are set before their listeners are attached, so loading the stored values writes
        // nothing back.
        val prefs = requireContext().getSharedPreferences("ComponentVisibilityPrefs", Context.MODE_PRIVATE)
        for ((box, key, default) in componentKeys) {
            box.isChecked = prefs.getBoolean(key, default)
            // Each change saves its key and marks the two special cards as user-modified. It then
            // syncs the all box, refreshes the other-settings card and broadcasts the status
            // change.
            box.setOnCheckedChangeListener { _, checked ->
                prefs.edit().putBoolean(key, checked).apply()
                if (key == "show_music_player_card" || key == "show_barrage_card") {
                    ComponentVisibilityMigration.markSpecialCardsUserModified(requireContext())
                }
                binding.cbComponentsAll.isChecked = componentKeys.all { it.first.isChecked }
                binding.otherSettingsComponent.applyComponentVisibilityFromPrefs()
                requireContext().sendBroadcast(Intent(BroadcastConstants.ACTION_USER_STATUS_CHANGED))
            }
        }
        binding.cbComponentsAll.isChecked = componentKeys.all { it.first.isChecked }
        // Uses a click listener, for the same reason as weekday select-all. Setting each box runs
        // that box's own listener whenever its state changes, and that listener saves it.
        binding.cbComponentsAll.setOnClickListener {
            val checked = binding.cbComponentsAll.isChecked
            componentKeys.forEach { it.first.isChecked = checked }
        }
    }

    // ---------------------------------------------------------------- font size and script

    private fun setupFontCard() {
        val prefs = requireContext().getSharedPreferences("font_scale_prefs", Context.MODE_PRIVATE)
        val savedScale = prefs.getFloat("font_scale", 1.0f)
        binding.fontSizeSeekBar.setOnSeekBarChangeListener(FontScaleSeekBarListener(binding.tvFontSizeTitle, this, binding.root))
        // Scales from 0.8 to 1.3 in steps of 0.1 map to progress 0 to 5: 1.0 gives 2, and an
        // out-of-range 2.0 gives 12, which is clamped to 5. The listener is attached first, so
        // setting this progress already reaches it.
        binding.fontSizeSeekBar.progress = Math.round((savedScale - 0.8f) / 0.1f).coerceIn(0, 5)

        val traditional = ChineseScriptUtil.getSavedStyle(requireContext()) == "traditional"
        // The group sits in an ObjectRef so the listener can check the previous radio again when
        // it refuses a switch.
        val group = Ref.ObjectRef<RadioGroup>()
        group.element = binding.rbFontStyleSimplified.parent as RadioGroup
        // The radio is checked before the listener is attached, so restoring the saved style does
        // not count as a switch.
        group.element.check(if (traditional) R.id.rbFontStyleTraditional else R.id.rbFontStyleSimplified)
        // A fresh LongRef starts at 0, meaning no switch has happened yet, so the first switch is
        // never held back by the 500 ms window.
        group.element.setOnCheckedChangeListener(
            MyFragmentRadioListener(Ref.LongRef(), 500L, prefs, "font_chinese_style", group, this)
        )
    }

    /**
     * Scales every TextView under [root] from [oldScale] to [newScale]. Each view's size at scale
     * 1.0 is kept in the tag R.id.tag_font_preview_base_sp, so repeated previews never compound.
     */
    fun applyFontPreviewToVisibleText(root: View, newScale: Float, oldScale: Float) {
        if (root is TextView) {
            val density = root.resources.displayMetrics.density
            // The base size in sp is derived once, from the view's current size and oldScale: 44
            // px at density 2 and scale 1.1 gives 20. A new scale of 1.2 then sets 48 px.
            val baseSp = root.getTag(R.id.tag_font_preview_base_sp) as? Float
                ?: (root.textSize / (density * oldScale)).also { root.setTag(R.id.tag_font_preview_base_sp, it) }
            root.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseSp * density * newScale)
        }
        // Walks the whole subtree, so TextViews nested at any depth are scaled.
        if (root is ViewGroup) {
            for (i in 0 until root.childCount) applyFontPreviewToVisibleText(root.getChildAt(i), newScale, oldScale)
        }
    }

    companion object {
        private const val DEFAULT_SIGNATURE = "声动每一刻 · 时间电量 · 一听即知 🌿"
        private const val ALARM_RANGE_LABEL = "报时时段："
        private const val BATTERY_RANGE_LABEL = "提醒时段："

        /**
         * The script radios' listener: within [debounceMs] of the last switch the previous choice
         * is put back; otherwise "simplified" or "traditional" is saved under [key], which
         * MainActivity watches to convert the tab titles and visible text.
         */
        fun onRadioChecked(
            lastSwitchAt: Ref.LongRef,
            debounceMs: Long,
            prefs: SharedPreferences,
            key: String,
            groupRef: Ref.ObjectRef<RadioGroup>,
            fragment: MyFragment,
            group: RadioGroup?,
            checkedId: Int
        ) {
            val style = if (checkedId == R.id.rbFontStyleTraditional) "traditional" else "simplified"
            val saved = prefs.getString(key, "simplified") ?: "simplified"
            // Repeating the saved style does nothing. This also ends the second call triggered
            // when the radio is checked back below.
            if (style == saved) return
            val now = SystemClock.elapsedRealtime()
            // A switch within debounceMs of the last accepted one is undone by checking the saved
            // radio again. With 500 ms, a switch 300 ms after the previous one is reverted and not
            // saved.
            if (lastSwitchAt.element != 0L && now - lastSwitchAt.element < debounceMs) {
                groupRef.element.check(if (saved == "traditional") R.id.rbFontStyleTraditional else R.id.rbFontStyleSimplified)
                return
            }
            // Only accepted switches move the timestamp, so the window counts from the last saved
            // change.
            lastSwitchAt.element = now
            prefs.edit().putString(key, style).apply()
            LogUtils.d(fragment.TAG, "中文风格已切换为 $style")
        }
    }

    // ---------------------------------------------------------------- user card

    private fun setupUserInfoCard() {
        val card = binding.userInfoCard
        val prefs = requireContext().getSharedPreferences("UserInfoPrefs", Context.MODE_PRIVATE)
        // Missing values fall back to a default name and to DEFAULT_SIGNATURE.
        val name = prefs.getString("user_name", "朋友") ?: "朋友"
        val signature = prefs.getString("user_signature", DEFAULT_SIGNATURE) ?: DEFAULT_SIGNATURE
        // The stored avatar is used only when its path names a readable file; otherwise the card
        // receives null.
        val avatarUri = prefs.getString("avatar_uri", null)?.let { Uri.parse(it) }
            ?.takeIf { uri -> uri.path?.let { File(it).canRead() } == true }
        card.setUserData(name, signature, avatarUri)
        card.setOnUserDataChangedListener(this)
        // Editing is enabled; edits come back through the listener methods below.
        card.setEditable(true)
    }

    override fun onUserNameChanged(name: String) {
        // commit writes synchronously, so the name is stored by the time this returns; the
        // signature below is saved the same way.
        requireContext().getSharedPreferences("UserInfoPrefs", Context.MODE_PRIVATE).edit().putString("user_name", name).commit()
    }

    override fun onUserSignatureChanged(signature: String) {
        requireContext().getSharedPreferences("UserInfoPrefs", Context.MODE_PRIVATE).edit().putString("user_signature", signature).commit()
    }

    override fun onAvatarClick() {
        val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        intent.type = "image/*"
        // pickImage is registered while the fragment is constructed, as the Activity Result API
        // requires, so it can be launched from here.
        pickImage.launch(intent)
    }

    override fun onUserDataSaved(dataType: UserInfoCardComponent.UserDataType, value: String) {
        val message = when (dataType) {
            UserInfoCardComponent.UserDataType.USER_NAME -> "用户名已自动保存"
            UserInfoCardComponent.UserDataType.SIGNATURE -> "个性签名已自动保存"
            UserInfoCardComponent.UserDataType.AVATAR -> "头像已保存"
        }
        Toast.makeText(requireContext(), cs(message), Toast.LENGTH_SHORT).show()
    }

    /** The picked picture is cropped to its centre square and kept in getDir("profile_images"). */
    private val pickImage = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val imageUri = result.data?.data
        // Ignores cancelled picks and results without a URI.
        if (result.resultCode != android.app.Activity.RESULT_OK || imageUri == null) return@registerForActivityResult
        try {
            // A stream that cannot be decoded gives null and fails the !! check, which ends in the
            // catch below with a toast.
            val bitmap = requireContext().contentResolver.openInputStream(imageUri).use { BitmapFactory.decodeStream(it) }!!
            val size = minOf(bitmap.width, bitmap.height)
            // Crops the centred square: a 4000 × 3000 picture keeps 3000 × 3000, starting at x 500
            // and y 0.
            val square = Bitmap.createBitmap(bitmap, (bitmap.width - size) / 2, (bitmap.height - size) / 2, size, size)
            val directory = requireContext().getDir("profile_images", Context.MODE_PRIVATE)
            val file = File(directory, "profile_avatar_${System.currentTimeMillis()}.jpg")
            // Older avatar files are removed before writing. Each new file gets a fresh
            // timestamped name, so the stored URI changes with every pick.
            directory.listFiles()?.forEach { if (it.name.startsWith("profile_avatar_")) it.delete() }
            file.outputStream().use { square.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            val savedUri = Uri.fromFile(file)
            val prefs = requireContext().getSharedPreferences("UserInfoPrefs", Context.MODE_PRIVATE)
            // The URI is committed first, and the card is then refreshed with the stored name, the
            // stored signature and the new URI.
            prefs.edit().putString("avatar_uri", savedUri.toString()).commit()
            binding.userInfoCard.setUserData(
                prefs.getString("user_name", "朋友") ?: "朋友",
                prefs.getString("user_signature", DEFAULT_SIGNATURE) ?: DEFAULT_SIGNATURE,
                savedUri
            )
            onUserDataSaved(UserInfoCardComponent.UserDataType.AVATAR, "")
        } catch (e: Exception) {
            LogUtils.e(TAG, "处理选择的图片时出错", e)
            Toast.makeText(requireContext(), cs("图片处理失败: ${e.message}"), Toast.LENGTH_SHORT).show()
        }
    }
}
