/*
 * Builds the settings screen: a read-only user card with avatar picking, alarm and display
 * options, voice selection with preview, and a card that sends the user to battery-optimization
 * settings. The alarmSettings LiveData in SettingsViewModel fills every control whenever it emits.
 * Save and "set voice" actions read the controls back, build or copy an AlarmSettings, pass it to
 * the view model, then notify UnifiedTimerService through a start-service Intent or its static
 * instance. User name, signature and avatar path are kept in the "UserInfoPrefs"
 * SharedPreferences, and avatar images are stored as JPEG files in a private app directory.
 */
package com.renvoro.timer.ui.main

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.renvoro.timer.R
import com.renvoro.timer.data.model.AlarmSettings
import com.renvoro.timer.data.model.AlarmType
import com.renvoro.timer.data.model.NotificationType
import com.renvoro.timer.data.model.TimeFormat
import com.renvoro.timer.data.model.VoiceType
import com.renvoro.timer.service.UnifiedTimerService
import com.renvoro.timer.ui.HourSelectView
import com.renvoro.timer.ui.common.UserInfoCardComponent
import com.renvoro.timer.ui.settings.SettingsViewModel
import com.renvoro.timer.util.DefaultVoiceTypeHelper
import com.renvoro.timer.utils.ButtonClickChecker
import com.renvoro.timer.utils.DebounceUtils.setOnDebounceClickListener
import com.renvoro.timer.utils.LogUtils
import com.renvoro.timer.utils.OemSettingsHelper
import dagger.hilt.android.AndroidEntryPoint
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Hilt injects into this fragment through the Hilt_SettingsFragment base class. It also registers
 * as the user card's data-change listener, so the card's callbacks land in the overrides further
 * down.
 */
@AndroidEntryPoint(Fragment::class)
class SettingsFragment : Hilt_SettingsFragment(), UserInfoCardComponent.OnUserDataChangedListener {

    internal val TAG = "SettingsFragment"
    /**
     * Scoped to this fragment through viewModels(). Its alarmSettings value is the baseline that
     * the save button and setVoiceType read and overwrite, so both act on the last emitted
     * settings.
     */
    internal val viewModel: SettingsViewModel by viewModels()
    /**
     * Stays null until setupSettingsCards builds it, which is why every use goes through a safe
     * call.
     */
    internal var hourSelectView: HourSelectView? = null
    /**
     * Must be assigned in onViewCreated before setupUserInfoCard or the pickImage callback touch
     * it, otherwise the lateinit access throws.
     */
    private lateinit var userInfoCard: UserInfoCardComponent
    /**
     * Holds the verified avatar Uri from setupUserInfoCard, or the newly saved file's Uri after a
     * pick. It is null when no readable avatar file exists.
     */
    private var avatarUri: Uri? = null
    
    // 跟踪各时间段的半小时报时选择状态
    private var dawnHalfHourEnabled = false  // 凌晨时段
    /**
     * These four flags round-trip through the instance-state Bundle under the "*_half_hour" keys
     * and are logged across pause/resume. The save button passes literal false for the matching
     * AlarmSettings fields.
     */
    private var amHalfHourEnabled = false     // 上午时段
    private var pmHalfHourEnabled = false     // 下午时段
    private var nightHalfHourEnabled = false  // 晚上时段
    
    // 媒体播放器引用
    private var mediaPlayer: MediaPlayer? = null

    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_settings, container, false)
    }

    /**
     * The call order matters: the user card must be bound before setupUserInfoCard reads it. The
     * settings and voice cards register their LiveData observers here. The battery card is
     * evaluated once now and again in every onResume.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        // 用户信息卡片
        userInfoCard = view.findViewById(R.id.userInfoCard)
        setupUserInfoCard()
        
        setupSettingsCards(view)
        setupVoiceSettingsCard(view)
        setupCardClickListeners(view) // 点击页面其他区域时清除输入框焦点
    setupBatteryWhitelistCard(view) // 电池白名单设置卡片
    }

    /**
     * Lets a touch anywhere in the scroll area dismiss the soft keyboard without consuming the
     * gesture.
     */
    private fun setupCardClickListeners(view: View) {
        // 设置整个ScrollView的点击监听器，用于清除焦点
        val scrollView = view.findViewById<ScrollView>(R.id.settings_scroll_view)
        scrollView?.setOnTouchListener { _, event ->
            // 当触摸整个页面区域时，清除当前焦点
            if (activity?.currentFocus != null) {
                clearFocus()
            }
            // Returning false leaves the event unconsumed, so the ScrollView still scrolls and the
            // child views still get their clicks.
            false // 返回false让事件继续传递
        }
    }

    /**
     * Does nothing when no view in the activity has focus. Otherwise it removes focus and hides
     * the keyboard bound to that view's window.
     */
    private fun clearFocus() {
        val view = activity?.currentFocus
        view?.let {
            it.clearFocus()
            // hideSoftInputFromWindow needs the window token of the view that held focus, so the
            // focused view is captured before its focus is cleared.
            val imm = requireContext().getSystemService(android.content.Context.INPUT_METHOD_SERVICE) as android.view.inputmethod.InputMethodManager
            imm.hideSoftInputFromWindow(it.windowToken, 0)
        }
    }

    /**
     * Looks up the alarm-type, time-format, hour-format, battery-announce, "zheng on hour" and
     * volume controls. It binds them to alarmSettings and installs the save handler that reads
     * them all back into a fresh AlarmSettings.
     */
    private fun setupSettingsCards(view: View) {
        // 报时类型相关控件
        val alarmTypeGroup = view.findViewById<RadioGroup>(R.id.alarmTypeGroup)

        // 时间显示格式相关控件
        val timeFormatGroup = view.findViewById<RadioGroup>(R.id.timeFormatGroup)
        
        // 24小时制设置
        val formatGroup = view.findViewById<RadioGroup>(R.id.hourFormatGroup)

        // 保存按钮
    val saveButton = view.findViewById<Button>(R.id.saveButton)
        
        // 自定义时间选择容器
        val customHourSelectContainer = view.findViewById<FrameLayout>(R.id.customHourSelectContainer)
        
        // 电池通告开关
        val announceBatterySwitch = view.findViewById<Switch>(R.id.announceBatterySwitch)

        val fullHourZhengSwitch = view.findViewById<Switch>(R.id.fullHourZhengSwitch)

        // 音量控制相关控件
        val volumeSeekBar = view.findViewById<SeekBar>(R.id.volumeSeekBar)
        val volumeText = view.findViewById<TextView>(R.id.volumeText)
        
        // 创建并添加时间选择器
        val context = requireContext()
        // The hour picker is created in code and added to customHourSelectContainer, so its
        // selection lives only in this instance and is refilled from customTimes by the observer
        // or the radio listener.
        hourSelectView = HourSelectView(context)
        customHourSelectContainer.addView(hourSelectView)

        // 观察设置变化
        viewModel.alarmSettings.observe(viewLifecycleOwner) { settings ->
            // 设置报时类型
            view.findViewById<RadioButton>(when (settings.alarmType) {
                // Checking a radio inside alarmTypeGroup also fires the group listener below.
                // LiveData dispatches only once the view lifecycle is started, after onViewCreated
                // has installed that listener, so choosing CUSTOM here also runs the customTimes
                // restore path.
                AlarmType.HOURLY -> R.id.hourlyRadio
                AlarmType.HALF_HOUR -> R.id.halfHourRadio
                AlarmType.CUSTOM -> R.id.customRadio
                else -> R.id.hourlyRadio // 默认选中整点报时
            }).isChecked = true

            // 设置时间格式
            view.findViewById<RadioButton>(when (settings.timeFormat) {
                TimeFormat.FULL -> R.id.fullFormatRadio
                TimeFormat.DATE_TIME -> R.id.dateTimeFormatRadio
                TimeFormat.WEEK_TIME -> R.id.weekTimeFormatRadio
                TimeFormat.TIME_ONLY -> R.id.timeOnlyFormatRadio
                else -> R.id.fullFormatRadio // 默认选中完整时间
            }).isChecked = true
            
            // 24小时制
            val is24Hour = settings.is24HourFormat
            // Maps the boolean onto one of the two radios. For example, is24HourFormat = false
            // checks format12Radio, and the save handler turns that back into false because only
            // format24Radio yields true.
            view.findViewById<RadioButton>(when (is24Hour) {
                true -> R.id.format24Radio
                false -> R.id.format12Radio
            }).isChecked = true
            
            // 设置电池通告开关
            announceBatterySwitch.isChecked = settings.announceBattery

            // The Elvis fallback and the safe call let a null speakZhengOnHour or a missing switch
            // show as off instead of throwing.
            fullHourZhengSwitch?.isChecked = settings.speakZhengOnHour ?: false

            // 设置音量 (0-100范围)
            volumeSeekBar.progress = settings.volume
            // The label is set directly because assigning progress may not fire the listener if
            // the value is unchanged. This keeps the text in step with the stored 0–100 value
            // either way.
            volumeText.text = "${settings.volume}%"
            
            // 自定义时间相关控件可见性
            customHourSelectContainer.visibility = 
                if (settings.alarmType == AlarmType.CUSTOM) View.VISIBLE 
                else View.GONE
                
            // 更新自定义时间选择
            if (settings.alarmType == AlarmType.CUSTOM) {
                // An empty customTimes list leaves the picker's current selection untouched here.
                // Only the radio listener below clears it explicitly.
                LogUtils.d(TAG, "加载自定义设置 - customTimes: ${settings.customTimes.joinToString(", ")}")
                if (settings.customTimes.isNotEmpty()) {
                    LogUtils.d(TAG, "设置HourSelectView为: ${settings.customTimes.joinToString(", ")}")
                    hourSelectView?.setSelectedHours(settings.customTimes)
                }
            }
        }
        
        // 监听报时类型变化
        alarmTypeGroup.setOnCheckedChangeListener { _, checkedId ->
            // 切换自定义时间选择器的可见性
            customHourSelectContainer.visibility = 
                if (checkedId == R.id.customRadio) View.VISIBLE 
                else View.GONE
                
            // 如果切换到自定义模式，需要恢复已保存的自定义时间选择
            if (checkedId == R.id.customRadio) {
                // Reads the last emitted settings rather than the picker. Switching away from
                // CUSTOM and back therefore discards unsaved picks and shows the saved list, or an
                // empty selection if none is saved or nothing has emitted yet.
                val currentSettings = viewModel.alarmSettings.value
                LogUtils.d(TAG, "切换到自定义模式 - customTimes: ${currentSettings?.customTimes?.joinToString(", ") ?: "null"}")
                
                if (currentSettings != null && currentSettings.customTimes.isNotEmpty()) {
                    LogUtils.d(TAG, "恢复已保存的 customTimes: ${currentSettings.customTimes.joinToString(", ")}")
                    hourSelectView?.setSelectedHours(currentSettings.customTimes)
                } else {
                    LogUtils.d(TAG, "customTimes 为空，清空选择")
                    hourSelectView?.setSelectedHours(emptyList())
                }
            }
        }
        
        // 监听音量变化
        volumeSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Only the label follows the thumb. The volume is read back from progress when Save is
            // pressed, so dragging alone changes nothing stored.
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                volumeText.text = "$progress%"
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}

            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })

        // 保存按钮点击事件
        saveButton.setOnDebounceClickListener {
            // 检查付款相关按钮点击限制
            val context = requireContext()
            // When ButtonClickChecker reports that it showed its payment dialog, the whole save is
            // skipped: nothing is built, stored or sent to the service.
            if (ButtonClickChecker.checkAndShowPaymentDialog(context)) {
                return@setOnDebounceClickListener
            }
            // 清除当前焦点
            clearFocus()

            // 获取当前的AlarmSettings以保留已有的customTimes
            val currentSettings = viewModel.alarmSettings.value
            
            // 获取自定义时间 - 确保保存正确的选择
            val customTimes = if (alarmTypeGroup.checkedRadioButtonId == R.id.customRadio) {
                // Only in CUSTOM mode is the picker the source of customTimes. A null picker
                // counts as an empty selection and takes the validation branch below.
                val selectedHours = hourSelectView?.getSelectedHours() ?: emptyList()
                
                // 确保至少选择了一个时间点
                if (selectedHours.isEmpty()) {
                    // An empty selection aborts the save. The custom radio's label gets a red hint
                    // for 2 seconds, and no settings are built.
                    try {
                        // 保留基础文本，只在末尾添加/更新红色提示，避免被多次运行叠加
                        val customRadio = view.findViewById<RadioButton>(R.id.customRadio)
                        // View tags keep the original label and the pending restore Runnable on
                        // the radio itself, so repeated taps reuse the same base text instead of
                        // appending the hint again and again.
                        val baseTagKey = R.id.tag_custom_radio_base_text
                        val hideTagKey = R.id.tag_custom_radio_hide_runnable

                        // 记录原始文本（首次进入时）
                        val baseText: CharSequence = (customRadio.getTag(baseTagKey) as? CharSequence)
                            ?: customRadio.text.also { customRadio.setTag(baseTagKey, it) }

                        // 取消之前的隐藏任务，重置为基础文本后再拼接提示
                        (customRadio.getTag(hideTagKey) as? Runnable)?.let {
                            // Cancelling the earlier restore restarts the 2-second window. For
                            // example, taps at 0 s and 1 s restore the label at 3 s, not at 2 s.
                            customRadio.removeCallbacks(it)
                        }
                        val hint = "  请至少选择一个时间点"

                        // The hint is two spaces plus ten characters, 12 in all. With a
                        // 4-character base label the text is 16 characters long and the span
                        // colors indexes 4 up to 16, leaving the label itself uncolored.
                        val spanned = SpannableString(baseText.toString() + hint)
                        // 仅给时间提示部分设置红色
                        spanned.setSpan(
                            ForegroundColorSpan(Color.RED),
                            baseText.length,
                            spanned.length,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                        customRadio.text = spanned

                        // 2秒后恢复为基础文本
                        val hideRunnable = Runnable {
                            customRadio.text = baseText
                        }
                        customRadio.setTag(hideTagKey, hideRunnable)
                        // postDelayed runs on the radio's own handler. Any failure while building
                        // the hint is swallowed, but the return below still stops the save.
                        customRadio.postDelayed(hideRunnable, 2000)
                    } catch (_: Exception) {
                    }
                    
                    return@setOnDebounceClickListener
                }
                
                LogUtils.d(TAG, "保存自定义时间: ${selectedHours.joinToString(", ")}")
                // The picker's list becomes customTimes as returned, in whatever order
                // HourSelectView reports it.
                selectedHours
            } else {
                // 对于非自定义模式，保留已有的customTimes
                val existingCustomTimes = currentSettings?.customTimes ?: emptyList()
                LogUtils.d(TAG, "保留已有的 customTimes: ${existingCustomTimes.joinToString(", ")}")
                // Outside CUSTOM mode the stored customTimes are carried over, so saving in HOURLY
                // does not erase a custom list that was saved earlier.
                existingCustomTimes
            }

            // 获取选择的语音类型
            val selectedVoiceTypeId = view.findViewById<RadioButton>(R.id.cuteVoiceRadio).let { cuteRadio ->
                view.findViewById<RadioButton>(R.id.gentleVoiceRadio).let { gentleRadio ->
                    view.findViewById<RadioButton>(R.id.matureVoiceRadio).let { matureRadio ->
                        view.findViewById<RadioButton>(R.id.energeticVoiceRadio).let { energeticRadio ->
                            view.findViewById<RadioButton>(R.id.cantoneseVoiceRadio).let { cantoneseRadio ->
                                when {
                                    // Radios are tested in a fixed order and the first checked one
                                    // wins. If none is checked,
                                    // DefaultVoiceTypeHelper.STATIC_DEFAULT_VOICE_TYPE is used.
                                    cuteRadio.isChecked -> VoiceType.voice_1
                                    gentleRadio.isChecked -> VoiceType.voice_2
                                    matureRadio.isChecked -> VoiceType.voice_3
                                    energeticRadio.isChecked -> VoiceType.voice_4
                                    cantoneseRadio.isChecked -> VoiceType.voice_5
                                    else -> DefaultVoiceTypeHelper.STATIC_DEFAULT_VOICE_TYPE
                                }
                            }
                        }
                    }
                }
            }

            // 构建新的设置
            val newSettings = AlarmSettings(
                alarmType = when (alarmTypeGroup.checkedRadioButtonId) {
                    // Every group falls back to a default when its checkedRadioButtonId matches no
                    // known radio, for example -1 when nothing is checked: HOURLY here and FULL
                    // for the time format.
                    R.id.hourlyRadio -> AlarmType.HOURLY
                    R.id.halfHourRadio -> AlarmType.HALF_HOUR
                    R.id.customRadio -> AlarmType.CUSTOM
                    else -> AlarmType.HOURLY
                },
                notificationType = NotificationType.RINGTONE, // 默认使用铃声通知
                timeFormat = when (timeFormatGroup.checkedRadioButtonId) {
                    R.id.fullFormatRadio -> TimeFormat.FULL
                    R.id.dateTimeFormatRadio -> TimeFormat.DATE_TIME
                    R.id.weekTimeFormatRadio -> TimeFormat.WEEK_TIME
                    R.id.timeOnlyFormatRadio -> TimeFormat.TIME_ONLY
                    else -> TimeFormat.FULL
                },
                is24HourFormat = formatGroup.checkedRadioButtonId == R.id.format24Radio,
                customTimes = customTimes,
                announceBattery = announceBatterySwitch.isChecked,
                speakZhengOnHour = fullHourZhengSwitch?.isChecked ?: false,
                volume = volumeSeekBar.progress,  // 直接保存0-100范围的音量
                
                // 半小时通知设置
                dawnHalfHourEnabled = false, // 凌晨半点设置
                amHalfHourEnabled = false,   // 上午半点设置
                pmHalfHourEnabled = false,   // 下午半点设置
                nightHalfHourEnabled = false, // 晚上半点设置
                
                voiceType = selectedVoiceTypeId
            )

            // 保存设置
            CoroutineScope(Dispatchers.Main).launch {
                // The service update and the success toast run inside the same coroutine after
                // saveSettings returns, so the service receives exactly the newSettings object
                // that was passed in.
                viewModel.saveSettings(newSettings)
                
                LogUtils.d(TAG, "设置已保存，恢复保存状态日志")
                
                // 更新报时服务设置 - 直接发送设置而不是重新加载
                updateAlarmServiceWithSettings(newSettings)
                
                // 显示保存成功提示
                Toast.makeText(requireContext(), "设置已保存", Toast.LENGTH_SHORT).show()
            }
        }
    }
    
    // 直接更新报时服务设置
    internal fun updateAlarmServiceWithSettings(settings: AlarmSettings) {
        // Packs the settings into extras on an "ACTION_UPDATE_SETTINGS" Intent so the service can
        // take the new values straight from the Intent. Enums travel as toString() text, and any
        // exception is logged instead of surfacing.
        try {
            val serviceIntent = Intent(requireContext(), com.renvoro.timer.service.UnifiedTimerService::class.java)
            serviceIntent.action = "ACTION_UPDATE_SETTINGS"
            
            // 添加所有重要的设置参数
            serviceIntent.putExtra("alarmType", settings.alarmType.toString())
            serviceIntent.putExtra("timeFormat", settings.timeFormat.toString())
            serviceIntent.putExtra("is24HourFormat", settings.is24HourFormat)
            serviceIntent.putExtra("announceBattery", settings.announceBattery)
            serviceIntent.putExtra("speakZhengOnHour", settings.speakZhengOnHour)
            serviceIntent.putExtra("volume", settings.volume)
            serviceIntent.putExtra("expectedVoiceType", settings.voiceType.toString())
            
            // 如果是自定义模式，添加自定义时间点
            if (settings.alarmType == AlarmType.CUSTOM && settings.customTimes.isNotEmpty()) {
                // The customTimes extra is added only for CUSTOM mode with at least one entry. In
                // every other case the Intent has no such key.
                val customTimesArray = settings.customTimes.toTypedArray()
                serviceIntent.putExtra("customTimes", customTimesArray)
                LogUtils.d(TAG, "添加自定义时间点到Intent: ${settings.customTimes.joinToString(", ")}")
            }
            
            // 发送到报时服务
            LogUtils.d(TAG, "发送完整设置到报时服务")
            // From API 26 the platform requires startForegroundService for starting a service
            // outside the foreground, and a service started this way must then call
            // startForeground promptly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                requireContext().startForegroundService(serviceIntent)
            } else {
                requireContext().startService(serviceIntent)
            }
            LogUtils.d(TAG, "已发送完整设置到报时服务")
            
        } catch (e: Exception) {
            LogUtils.e(TAG, "更新报时服务设置失败: ${e.message}", e)
        }
    }
    
    // 触发报时服务重新计算
    private fun triggerAlarmServiceRecalculation() {
        // Prefers a direct call on the running service's static instance. It falls back to an
        // "ACTION_RECALCULATE_SCHEDULE" Intent when no instance exists, when the direct call
        // throws, or when setup fails.
        try {
            LogUtils.d(TAG, "触发报时服务重新计算下次报时时间")
            
            val alarmService = com.renvoro.timer.service.UnifiedTimerService.instance
            
            if (alarmService != null) {
                // The application context is taken on the calling thread, before the IO coroutine
                // starts, and that is what recalculateAndSchedule receives.
                val appContext = requireContext().applicationContext
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        alarmService.recalculateAndSchedule(appContext)
                    } catch (e: Exception) {
                        LogUtils.e(TAG, "触发报时服务重新计算时出错: ${e.message}", e)
                        // A failure inside the IO coroutine also falls back to the Intent path, so
                        // a recalculation is requested either way.
                        sendRecalculateIntent()
                    }
                }
            } else {
                LogUtils.d(TAG, "无法获取服务实例，尝试发送重新计算Intent")
                sendRecalculateIntent()
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "触发报时服务重新计算时出错: ${e.message}", e)
            sendRecalculateIntent()
        }
    }
    
    // 发送重新计算Intent的辅助方法
    internal fun sendRecalculateIntent() {
        // Sends no extras, only the action, so the service must work out the schedule from its own
        // stored settings. Errors are logged and dropped.
        try {
            val serviceIntent = Intent(requireContext(), com.renvoro.timer.service.UnifiedTimerService::class.java)
            serviceIntent.action = "ACTION_RECALCULATE_SCHEDULE"
            
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                requireContext().startForegroundService(serviceIntent)
            } else {
                requireContext().startService(serviceIntent)
            }
            LogUtils.d(TAG, "已发送重新计算Intent给报时服务")
        } catch (e: Exception) {
            LogUtils.e(TAG, "发送重新计算Intent失败: ${e.message}", e)
        }
    }

    // 设置语音相关卡片
    private fun setupVoiceSettingsCard(view: View) {

        // Binds the voice radios, five preview buttons and five set buttons. Preview passes a
        // voice to the service without saving it; set saves the voice and triggers a schedule
        // recalculation.
        val voiceTypeGroup = view.findViewById<RadioGroup>(R.id.voiceTypeGroup)
        val cuteVoiceRadio = view.findViewById<RadioButton>(R.id.cuteVoiceRadio)
        val gentleVoiceRadio = view.findViewById<RadioButton>(R.id.gentleVoiceRadio)
        val matureVoiceRadio = view.findViewById<RadioButton>(R.id.matureVoiceRadio)
        val energeticVoiceRadio = view.findViewById<RadioButton>(R.id.energeticVoiceRadio)
        val cantoneseVoiceRadio = view.findViewById<RadioButton>(R.id.cantoneseVoiceRadio)

        // On each change the other radios are unchecked by hand, so the selection stays exclusive
        // even if the radios are not direct children of the group.
        voiceTypeGroup.setOnCheckedChangeListener { _, checkedId ->
            // 确保只有一个RadioButton被选中
            when (checkedId) {
                R.id.cuteVoiceRadio -> {
                    gentleVoiceRadio.isChecked = false
                    matureVoiceRadio.isChecked = false
                    energeticVoiceRadio.isChecked = false
                    cantoneseVoiceRadio.isChecked = false
                }
                R.id.gentleVoiceRadio -> {
                    cuteVoiceRadio.isChecked = false
                    matureVoiceRadio.isChecked = false
                    energeticVoiceRadio.isChecked = false
                    cantoneseVoiceRadio.isChecked = false
                }
                R.id.matureVoiceRadio -> {
                    cuteVoiceRadio.isChecked = false
                    gentleVoiceRadio.isChecked = false
                    energeticVoiceRadio.isChecked = false
                    cantoneseVoiceRadio.isChecked = false
                }
                R.id.energeticVoiceRadio -> {
                    cuteVoiceRadio.isChecked = false
                    gentleVoiceRadio.isChecked = false
                    matureVoiceRadio.isChecked = false
                    cantoneseVoiceRadio.isChecked = false
                }
                R.id.cantoneseVoiceRadio -> {
                    cuteVoiceRadio.isChecked = false
                    gentleVoiceRadio.isChecked = false
                    matureVoiceRadio.isChecked = false
                    energeticVoiceRadio.isChecked = false
                    cantoneseVoiceRadio.isChecked = true
                }
            }
        }

        // 为每个语音类型的试听按钮设置点击事件
        view.findViewById<View>(R.id.cuteVoicePreviewButton).setOnDebounceClickListener { previewVoice(VoiceType.voice_1) }
        // Each preview button passes its fixed VoiceType to previewVoice. The saved settings are
        // not changed.
        view.findViewById<View>(R.id.gentleVoicePreviewButton).setOnDebounceClickListener { previewVoice(VoiceType.voice_2) }
        view.findViewById<View>(R.id.matureVoicePreviewButton).setOnDebounceClickListener { previewVoice(VoiceType.voice_3) }
        view.findViewById<View>(R.id.energeticVoicePreviewButton).setOnDebounceClickListener { previewVoice(VoiceType.voice_4) }
        view.findViewById<View>(R.id.cantoneseVoicePreviewButton).setOnDebounceClickListener { previewVoice(VoiceType.voice_5) }
        
        // 为每个语音类型的设置按钮添加点击事件
        view.findViewById<View>(R.id.cuteVoiceSetButton).setOnDebounceClickListener { setVoiceType(VoiceType.voice_1) }
        // Each set button passes its fixed VoiceType to setVoiceType, which saves it and
        // reschedules.
        view.findViewById<View>(R.id.gentleVoiceSetButton).setOnDebounceClickListener { setVoiceType(VoiceType.voice_2) }
        view.findViewById<View>(R.id.matureVoiceSetButton).setOnDebounceClickListener { setVoiceType(VoiceType.voice_3) }
        view.findViewById<View>(R.id.energeticVoiceSetButton).setOnDebounceClickListener { setVoiceType(VoiceType.voice_4) }
        view.findViewById<View>(R.id.cantoneseVoiceSetButton).setOnDebounceClickListener { setVoiceType(VoiceType.voice_5) }

        // 观察语音类型设置的变化并更新RadioButton状态
        viewModel.alarmSettings.observe(viewLifecycleOwner) { settings ->
            // 根据设置的voiceType更新对应的RadioButton状态
            when (settings.voiceType) {
                // Each branch leaves exactly one radio checked. SYSTEM_TTS shows the first radio,
                // and any other VoiceType leaves the radios as they were.
                VoiceType.voice_1 -> {
                    cuteVoiceRadio.isChecked = true
                    gentleVoiceRadio.isChecked = false
                    matureVoiceRadio.isChecked = false
                    energeticVoiceRadio.isChecked = false
                    cantoneseVoiceRadio.isChecked = false
                }
                VoiceType.voice_2 -> {
                    cuteVoiceRadio.isChecked = false
                    gentleVoiceRadio.isChecked = true
                    matureVoiceRadio.isChecked = false
                    energeticVoiceRadio.isChecked = false
                    cantoneseVoiceRadio.isChecked = false
                }
                VoiceType.voice_3 -> {
                    cuteVoiceRadio.isChecked = false
                    gentleVoiceRadio.isChecked = false
                    matureVoiceRadio.isChecked = true
                    energeticVoiceRadio.isChecked = false
                    cantoneseVoiceRadio.isChecked = false
                }
                VoiceType.voice_4 -> {
                    cuteVoiceRadio.isChecked = false
                    gentleVoiceRadio.isChecked = false
                    matureVoiceRadio.isChecked = false
                    energeticVoiceRadio.isChecked = true
                    cantoneseVoiceRadio.isChecked = false
                }
                VoiceType.voice_5 -> {
                    cuteVoiceRadio.isChecked = false
                    gentleVoiceRadio.isChecked = false
                    matureVoiceRadio.isChecked = false
                    energeticVoiceRadio.isChecked = false
                    cantoneseVoiceRadio.isChecked = true
                }
                VoiceType.SYSTEM_TTS -> {
                    // 如果是系统TTS，默认选中可爱音色
                    cuteVoiceRadio.isChecked = true
                    gentleVoiceRadio.isChecked = false
                    matureVoiceRadio.isChecked = false
                    energeticVoiceRadio.isChecked = false
                    cantoneseVoiceRadio.isChecked = false
                }
                else -> {}
            }
        }
    }
    
    // 试听语音功能
    private fun previewVoice(voiceType: VoiceType) {
        // 如果有正在播放的声音，先停止
        stopMediaPlayer()
        
        // Returns silently, with no toast, when alarmSettings has not emitted yet, because the
        // preview needs the stored format, 24-hour flag and volume.
        try {
            // 获取当前的设置
            val settings = viewModel.alarmSettings.value ?: return
            
            // 使用UnifiedTimerService来播放语音
            val intent = Intent(requireContext(), UnifiedTimerService::class.java)
            // The "SPEAK_TIME" Intent carries the stored formatting options plus
            // isAutoAnnouncement = false. The candidate voice goes in the separate "tempVoiceType"
            // extra, so the saved voiceType is left alone.
            intent.action = "SPEAK_TIME"
            intent.putExtra("timeFormat", settings.timeFormat.toString())
            intent.putExtra("is24HourFormat", settings.is24HourFormat)
            intent.putExtra("announceBattery", settings.announceBattery)
            intent.putExtra("volume", settings.volume) // 0-100范围
            intent.putExtra("isAutoAnnouncement", false)
            
            // 添加临时的语音类型参数，用于预览而不改变已保存的设置
            intent.putExtra("tempVoiceType", voiceType.toString())
            
            // 启动服务来播放语音
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Uses the same API-level split as the other service starts in this class.
                requireContext().startForegroundService(intent)
            } else {
                requireContext().startService(intent)
            }
            
            Toast.makeText(requireContext(), "正在试听${getVoiceTypeName(voiceType)}语音...", Toast.LENGTH_SHORT).show()
            
        } catch (e: Exception) {
            LogUtils.e(TAG, "试听语音失败", e)
            Toast.makeText(requireContext(), "试听失败: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }
    
    // 停止MediaPlayer的辅助方法
    private fun stopMediaPlayer() {
        // Stops the player only if it is playing, always releases it, then drops the reference.
        // With no player it only resets the field to null.
        mediaPlayer?.let { player ->
            if (player.isPlaying) {
                player.stop()
            }
            player.release()
        }
        mediaPlayer = null
    }
    
    // 设置语音类型
    private fun setVoiceType(voiceType: VoiceType) {
        // 检查付款相关按钮点击限制
        val context = requireContext()
        // A payment-dialog hit stops the whole method before the radios or the stored settings
        // change.
        if (ButtonClickChecker.checkAndShowPaymentDialog(context)) {
            return
        }
        
        // 更新UI显示选中的语音类型
        val cuteVoiceRadio = view?.findViewById<RadioButton>(R.id.cuteVoiceRadio)
        val gentleVoiceRadio = view?.findViewById<RadioButton>(R.id.gentleVoiceRadio)
        val matureVoiceRadio = view?.findViewById<RadioButton>(R.id.matureVoiceRadio)
        val energeticVoiceRadio = view?.findViewById<RadioButton>(R.id.energeticVoiceRadio)
        val cantoneseVoiceRadio = view?.findViewById<RadioButton>(R.id.cantoneseVoiceRadio)
        
        // The radios are updated first, so the UI shows the choice even when no settings have
        // emitted yet. In that case the return below skips the save and the recalculation.
        when (voiceType) {
            VoiceType.voice_1 -> {
                cuteVoiceRadio?.isChecked = true
                gentleVoiceRadio?.isChecked = false
                matureVoiceRadio?.isChecked = false
                energeticVoiceRadio?.isChecked = false
                cantoneseVoiceRadio?.isChecked = false
            }
            VoiceType.voice_2 -> {
                cuteVoiceRadio?.isChecked = false
                gentleVoiceRadio?.isChecked = true
                matureVoiceRadio?.isChecked = false
                energeticVoiceRadio?.isChecked = false
                cantoneseVoiceRadio?.isChecked = false
            }
            VoiceType.voice_3 -> {
                cuteVoiceRadio?.isChecked = false
                gentleVoiceRadio?.isChecked = false
                matureVoiceRadio?.isChecked = true
                energeticVoiceRadio?.isChecked = false
                cantoneseVoiceRadio?.isChecked = false
            }
            VoiceType.voice_4 -> {
                cuteVoiceRadio?.isChecked = false
                gentleVoiceRadio?.isChecked = false
                matureVoiceRadio?.isChecked = false
                energeticVoiceRadio?.isChecked = true
                cantoneseVoiceRadio?.isChecked = false
            }
            VoiceType.voice_5 -> {
                cuteVoiceRadio?.isChecked = false
                gentleVoiceRadio?.isChecked = false
                matureVoiceRadio?.isChecked = false
                energeticVoiceRadio?.isChecked = false
                cantoneseVoiceRadio?.isChecked = true
            }
            VoiceType.SYSTEM_TTS -> {
                // 系统TTS默认选中可爱音色
                cuteVoiceRadio?.isChecked = true
                gentleVoiceRadio?.isChecked = false
                matureVoiceRadio?.isChecked = false
                energeticVoiceRadio?.isChecked = false
                cantoneseVoiceRadio?.isChecked = false
            }
            else -> {}
        }
        
        // 获取当前设置并更新语音类型
        val currentSettings = viewModel.alarmSettings.value ?: return
        
        // 保存语音类型设置
        val newSettings = currentSettings.copy(voiceType = voiceType)
        
        // 使用协程保存设置
        CoroutineScope(Dispatchers.Main).launch {
            // copy() changes only voiceType, so every other stored field, customTimes included, is
            // written back as it was.
            viewModel.saveSettings(newSettings)
            
            // 显示提示
            val voiceName = getVoiceTypeName(voiceType)
            Toast.makeText(requireContext(), "已设置为${voiceName}语音", Toast.LENGTH_SHORT).show()
            // Runs after the save in the same coroutine, so the service or the fallback Intent
            // recalculates with the new voice already stored.
            triggerAlarmServiceRecalculation()
        }
    }
    
    // 获取语音类型名称
    private fun getVoiceTypeName(voiceType: VoiceType): String {
        // Gives the display name for the toasts. Any VoiceType without its own branch shows its
        // enum name.
        return when (voiceType) {
            VoiceType.voice_1 -> "萝莉音"
            VoiceType.voice_2 -> "少女音"
            VoiceType.voice_3 -> "少年音"
            VoiceType.voice_4 -> "学姐音"
            VoiceType.voice_5 -> "粤语音"
            VoiceType.SYSTEM_TTS -> "系统语音"
            else -> voiceType.name
        }
    }

    // 创建正方形头像的辅助函数
    private fun createSquareBitmap(bitmap: Bitmap): Bitmap {
        // Center-crops to the shorter side. For a 400×300 bitmap, size is 300, x = (400−300)/2 =
        // 50 and y = 0, so columns 50–349 are kept.
        val width = bitmap.width
        val height = bitmap.height
        val size = minOf(width, height)  // 取宽高中的较小值作为正方形边长
        
        // 计算裁剪起点，使图片居中
        val x = (width - size) / 2
        val y = (height - size) / 2
        
        // 裁剪为正方形
        return Bitmap.createBitmap(bitmap, x, y, size, size)
    }

    /**
     * Registered as a property initializer so registration happens while the fragment is being
     * constructed, which the Activity Result API requires before the fragment reaches CREATED.
     * Cancelled picks or a missing data Uri leave everything unchanged.
     */
    private val pickImage = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == android.app.Activity.RESULT_OK) {
            val imageUri = result.data?.data
            if (imageUri != null) {
                try {
                    // 从Uri读取Bitmap
                    val inputStream = requireContext().contentResolver.openInputStream(imageUri)
                    // decodeStream returns null for data it cannot decode. The !! below then
                    // throws, and the catch turns that into the failure toast.
                    val bitmap = BitmapFactory.decodeStream(inputStream)
                    inputStream?.close()
                    
                    // 裁剪并保存到内部存储
                    val squareBitmap = createSquareBitmap(bitmap!!)
                    // saveImageToInternalStorage rethrows IOException, so a failed write also ends
                    // in the catch. In that case avatarUri and the preferences stay unchanged.
                    val savedUri = saveImageToInternalStorage(squareBitmap)
                    
                    // 更新UI和保存
                    avatarUri = savedUri
                    // The name and signature are read again with the same defaults as
                    // setupUserInfoCard, so the card keeps its text when only the avatar changes.
                    val prefs = requireContext().getSharedPreferences("UserInfoPrefs", android.content.Context.MODE_PRIVATE)
                    val userName = prefs.getString("user_name", "陌生人") ?: "陌生人"
                    val signature = prefs.getString("user_signature", "尚未设置个性签名") ?: "尚未设置个性签名"
                    
                    // 更新UI显示
                    userInfoCard.setUserData(userName, signature, savedUri)
                    
                    // 更新保存的内容
                    prefs.edit().putString("avatar_uri", savedUri.toString()).commit()
                    
                    // 调用回调方法，显示统一的Toast
                    onUserDataSaved(UserInfoCardComponent.UserDataType.AVATAR, "")
                    
                } catch (e: Exception) {
                    LogUtils.e(TAG, "处理选择的图片时出错", e)
                    Toast.makeText(requireContext(), "图片处理失败: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
    
    /**
     * 将图片保存到应用内部存储
     */
    private fun saveImageToInternalStorage(bitmap: Bitmap): Uri {
        // 头像文件名前缀
        val baseFileName = "profile_avatar"
        
        // 创建存储目录
        val directory = requireContext().getDir("profile_images", android.content.Context.MODE_PRIVATE)
        
        // 创建新文件（添加时间戳以避免缓存问题，但会删除旧文件）
        val timestamp = System.currentTimeMillis()
        // The millisecond timestamp gives each save a new file name, so the returned file Uri
        // differs from the previous avatar's.
        val file = File(directory, "${baseFileName}_${timestamp}.jpg")
        
        // Removes every earlier "profile_avatar_" file except the new name, so at most one avatar
        // file is left. This runs before the new file is written.
        try {
            // 删除之前的所有头像文件
            directory.listFiles()?.forEach { oldFile -> 
                if (oldFile.name.startsWith("${baseFileName}_") && oldFile.name != file.name) {
                    oldFile.delete()
                }
            }
            
            // 将Bitmap保存到文件
            file.outputStream().use { out ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
                // Writes at JPEG quality 90. use closes the stream even if compress throws.
                out.flush()
            }
            
            LogUtils.d(TAG, "头像已保存到: ${file.absolutePath}")
            
            // 返回文件的Uri
            return Uri.fromFile(file)
        } catch (e: IOException) {
            LogUtils.e(TAG, "保存头像失败", e)
            e.printStackTrace()
            // Rethrown after logging so the caller does not store a Uri for a file that was never
            // written.
            throw e
        }
    }

    /**
     * Loads name, signature and avatar from "UserInfoPrefs" and shows them read-only. Name or
     * signature taps only show a toast pointing to another screen.
     */
    private fun setupUserInfoCard() {
        val prefs = requireContext().getSharedPreferences("UserInfoPrefs", android.content.Context.MODE_PRIVATE)

        // 获取并设置用户名和签名
        val userName = prefs.getString("user_name", "陌生人") ?: "陌生人"
        val signature = prefs.getString("user_signature", "尚未设置个性签名") ?: "尚未设置个性签名"

        // 加载保存的头像
        val avatarUriString = prefs.getString("avatar_uri", null)
        // A null or empty stored string means no avatar, and the card is given a null Uri.
        if (!avatarUriString.isNullOrEmpty()) {
            try {
                val uri = Uri.parse(avatarUriString)
                // 验证文件是否存在
                val file = uri.path?.let { File(it) }
                // The stored value is a file Uri, so its path is checked on disk. A missing or
                // unreadable file is treated as no avatar and its key is removed, so the check
                // does not repeat on the next load.
                if (file != null && file.exists() && file.canRead()) {
                    // 使用Uri方式设置头像
                    avatarUri = uri
                } else {
                    LogUtils.w(TAG, "头像文件不存在或无法读取: $uri")
                    avatarUri = null
                    // commit() writes synchronously, so the key is gone before the card is bound.
                    prefs.edit().remove("avatar_uri").commit()
                }
            } catch (e: Exception) {
                LogUtils.e(TAG, "头像URI无效: $avatarUriString", e)
                avatarUri = null
                prefs.edit().remove("avatar_uri").commit()
            }
        } else {
            avatarUri = null
        }
        
        // 设置用户数据
        userInfoCard.setUserData(userName, signature, avatarUri)
        
        // 设置为只读模式，隐藏编辑按钮
        userInfoCard.setEditable(false)
        
        // 设置点击回调，用户只读状态下点击时显示提示
        userInfoCard.setReadOnlyClickHandlers(
            onNameClick = {
                Toast.makeText(requireContext(), "请在\"我的\"菜单页更换用户名", Toast.LENGTH_SHORT).show()
            },
            onSignatureClick = {
                Toast.makeText(requireContext(), "请在\"我的\"菜单页更换个性签名", Toast.LENGTH_SHORT).show()
            }
        )
    }
    
    // UserInfoCardComponent.OnUserDataChangedListener 实现
    override fun onUserNameChanged(name: String) {
        // 立即保存用户名
        val prefs = requireContext().getSharedPreferences("UserInfoPrefs", android.content.Context.MODE_PRIVATE)
        // commit() blocks until the new name is written to disk.
        prefs.edit().putString("user_name", name).commit()
    }
    
    override fun onUserSignatureChanged(signature: String) {
        // 立即保存签名
        val prefs = requireContext().getSharedPreferences("UserInfoPrefs", android.content.Context.MODE_PRIVATE)
        prefs.edit().putString("user_signature", signature).commit()
    }
    
    override fun onAvatarClick() {
        // ACTION_PICK on external images returns a content Uri, which pickImage reads through the
        // ContentResolver.
        val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        intent.type = "image/*"
        pickImage.launch(intent)
    }
    
    override fun onUserDataSaved(dataType: UserInfoCardComponent.UserDataType, value: String) {
        // The when has no else branch, so a new UserDataType constant needs its own message here.
        val message = when (dataType) {
            UserInfoCardComponent.UserDataType.USER_NAME -> "用户名已自动保存"
            UserInfoCardComponent.UserDataType.SIGNATURE -> "个性签名已自动保存"
            UserInfoCardComponent.UserDataType.AVATAR -> "头像已保存"
        }
        Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
    }

    // 屏幕旋转时保存状态
    override fun onSaveInstanceState(outState: Bundle) {
        // Saves the four half-hour flags under fixed keys. onViewStateRestored reads the same keys
        // back.
        super.onSaveInstanceState(outState)
        
        // 保存半小时通知按钮的选择状态
        outState.putBoolean("dawn_half_hour", dawnHalfHourEnabled)
        outState.putBoolean("am_half_hour", amHalfHourEnabled)
        outState.putBoolean("pm_half_hour", pmHalfHourEnabled)
        outState.putBoolean("night_half_hour", nightHalfHourEnabled)
        
        LogUtils.d(TAG, "onSaveInstanceState: 保存状态 - 上午半小时报时=$amHalfHourEnabled")
    }
    
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        
        // Runs only when recreated from saved state. A missing key reads as false.
        savedInstanceState?.let {
            // 恢复半小时通知按钮的选择状态
            dawnHalfHourEnabled = it.getBoolean("dawn_half_hour", false)
            amHalfHourEnabled = it.getBoolean("am_half_hour", false)
            pmHalfHourEnabled = it.getBoolean("pm_half_hour", false)
            nightHalfHourEnabled = it.getBoolean("night_half_hour", false)
            
            LogUtils.d(TAG, "onViewStateRestored: 恢复状态 - 上午半小时报时=$amHalfHourEnabled")
        }
    }

    // 暂停时停止媒体播放
    override fun onPause() {
        super.onPause()
        // Releases any held MediaPlayer when the fragment leaves the foreground.
        stopMediaPlayer()
        
        // 记录当前状态
        LogUtils.d(TAG, "onPause: 保存状态 - 上午半小时报时=$amHalfHourEnabled")
    }
    
    // 返回页面时刷新电池白名单卡片
    override fun onResume() {
        // Recomputing the battery card here means that after the user returns from system
        // settings, an app now exempt from optimization hides the card on devices outside the
        // three vendor checks.
        super.onResume()
        // 记录当前状态
        LogUtils.d(TAG, "onResume: 恢复状态 - 上午半小时报时=$amHalfHourEnabled")
    // 重新计算电池白名单卡片显示
    view?.let { setupBatteryWhitelistCard(it) }
    }

    // ========== 电池白名单相关逻辑 ==========
    private fun setupBatteryWhitelistCard(view: View) {
        // Card visibility depends on the vendor flags from OemSettingsHelper and on PowerManager's
        // exemption state. The button handler then checks the vendor again at click time and opens
        // a vendor-specific guide dialog or the generic system request.
        val card = view.findViewById<com.google.android.material.card.MaterialCardView>(R.id.batteryWhitelistCard)
    val btn = view.findViewById<com.google.android.material.button.MaterialButton>(R.id.batteryWhitelistCardButton)
    val messageView = view.findViewById<TextView>(R.id.batteryWhitelistCardMessage)

    val isHuawei = OemSettingsHelper.isHuaweiOrHonorDevice()
    val isOppo = OemSettingsHelper.isOppoDevice()
    val isVivo = OemSettingsHelper.isVivoDevice()
    // 执行原先华为逻辑的设备集合（华为 / OPPO / vivo）
    val brandDevice = isHuawei || isOppo || isVivo
    // For any of the three vendors the card is always shown, whatever the exemption state.
    // Elsewhere it is hidden only once isIgnoringBatteryOptimizations returns true.
    val alreadyWhitelisted = isIgnoringBatteryOptimizations()
        // 品牌设备始终显示卡片；其他设备已设置则隐藏，未设置显示用于打开系统电池优化设置
        card.visibility = if (brandDevice) View.VISIBLE else if (alreadyWhitelisted) View.GONE else View.VISIBLE

        // Stops early for a hidden card so no message or click listener is set up.
        if (card.visibility != View.VISIBLE) return

        // Only the first vendor gets this replacement message. The others keep the layout's text.
        if (isHuawei) {
            // 更新提示文案（不改动xml，直接替换文本）
            messageView?.text = "未允许本应用后台活动权限可能会导致自动报时中断。是否现在进行设置？(如已设置请忽略)"
        }

        // The vendor checks run again on each click. Each vendor branch tries its own settings
        // page first and falls back to requestBatteryOptimizationExemption when the helper returns
        // false.
        btn.setOnDebounceClickListener {
            if (OemSettingsHelper.isHuaweiOrHonorDevice()) {
                val dialogView = layoutInflater.inflate(R.layout.dialog_huawei_battery_hint, null)
                val msgView = dialogView.findViewById<TextView>(R.id.messageText)
                // 高亮单引号中的关键词
                val msg = "请在即将打开的'应用信息'页面中找到'耗电详情'菜单，点击会看到'启动管理'项，关闭'自动管理'，然后打开'允许后台活动'。如果打开的是其他页面，请手动进入'应用启动管理'页，确保应用可以后台运行。（如已设置请忽略）"
                val spannable = android.text.SpannableString(msg)
                val color = android.graphics.Color.parseColor("#F44336")
                // Colors only the text between each pair of single quotes. A match spanning
                // indexes 10..15 gets a span from 11 to 15, end exclusive, covering 11–14 and
                // leaving both quotes uncolored.
                Regex("'[^']+'").findAll(msg).forEach {
                    spannable.setSpan(android.text.style.ForegroundColorSpan(color), it.range.first + 1, it.range.last, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                Regex("'[^']+'").findAll(msg).forEach {
                    spannable.setSpan(android.text.style.ForegroundColorSpan(color), it.range.first + 1, it.range.last, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                msgView?.text = spannable
                // "前往" tries the helper's detail page and falls back to the generic exemption
                // request only when the helper reports it could not open it. "取消" just dismisses.
                val dlg = MaterialAlertDialogBuilder(requireContext())
                    .setTitle("权限设置引导")
                    .setView(dialogView)
                    .setPositiveButton("前往") { _, _ ->
                        val opened = OemSettingsHelper.openHuaweiBatteryDetailIfPossible(requireContext())
                        if (!opened) requestBatteryOptimizationExemption()
                    }
                    .setNegativeButton("取消", null)
                    .create()
                // PaymentManager is flagged active while the dialog is showing and reset on
                // dismiss. Any exception from it is ignored, and the dialog still shows.
                try {
                    val pm = com.renvoro.timer.utils.PaymentManager.getInstance(requireContext())
                    pm.setPaymentProcessActive(true)
                    dlg.setOnDismissListener { try { pm.setPaymentProcessActive(false) } catch (_: Exception) {} }
                } catch (_: Exception) {}
                dlg.show()
            } else if (OemSettingsHelper.isVivoDevice()) {
                val dialogView = layoutInflater.inflate(R.layout.dialog_vivo_battery_hint, null)
                val msgView = dialogView.findViewById<TextView>(R.id.messageText)
                val msg = "请在'应用详情'进入'后台高耗电管理'或'自启动管理'，并为'浅夏报时'打开相关权限；如有'允许应用后台行为'或类似选项，请一并开启。"
                val spannable = android.text.SpannableString(msg)
                val color = android.graphics.Color.parseColor("#F44336")
                // Unlike the regex branches, these spans cover the first occurrence of each listed
                // key, quotes included. A key missing from msg gives -1 and is skipped.
                listOf(
                    "'应用详情'","'后台高耗电管理'","'自启动管理'","'允许应用后台行为'"
                ).forEach { key ->
                    val start = msg.indexOf(key)
                    if (start >= 0) spannable.setSpan(android.text.style.ForegroundColorSpan(color), start, start + key.length, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                msgView?.text = spannable
                val dlg = MaterialAlertDialogBuilder(requireContext())
                    .setTitle("权限设置引导")
                    .setView(dialogView)
                    .setPositiveButton("前往") { _, _ ->
                        val opened = OemSettingsHelper.openVivoBatteryDetailIfPossible(requireContext())
                        if (!opened) requestBatteryOptimizationExemption()
                    }
                    .setNegativeButton("取消", null)
                    .create()
                try {
                    val pm = com.renvoro.timer.utils.PaymentManager.getInstance(requireContext())
                    pm.setPaymentProcessActive(true)
                    dlg.setOnDismissListener { try { pm.setPaymentProcessActive(false) } catch (_: Exception) {} }
                } catch (_: Exception) {}
                dlg.show()
            } else if (OemSettingsHelper.isOppoDevice()) {
                val dialogView = layoutInflater.inflate(R.layout.dialog_oppo_battery_hint, null)
                val msgView = dialogView.findViewById<TextView>(R.id.messageText)
                // 替换提示文本（OPPO 专用文字）
                val msg = "请在即将打开的'应用详情'页面中找到'耗电管理'菜单，然后打开'允许应用后台行为'开关，确保应用可以后台运行。（如已设置请忽略）"
                val spannable = android.text.SpannableString(msg)
                val color = android.graphics.Color.parseColor("#F44336")
                // Same quote-pair rule as the first vendor branch: each span starts one character
                // after the opening quote and ends at the closing quote.
                Regex("'[^']+'").findAll(msg).forEach {
                    spannable.setSpan(android.text.style.ForegroundColorSpan(color), it.range.first + 1, it.range.last, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                msgView?.text = spannable
                val dlg = MaterialAlertDialogBuilder(requireContext())
                    .setTitle("OPPO 权限设置引导")
                    .setView(dialogView)
                    .setPositiveButton("前往") { _, _ ->
                        val opened = OemSettingsHelper.openOppoBatteryDetailIfPossible(requireContext())
                        if (!opened) requestBatteryOptimizationExemption()
                    }
                    .setNegativeButton("取消", null)
                    .create()
                try {
                    val pm = com.renvoro.timer.utils.PaymentManager.getInstance(requireContext())
                    pm.setPaymentProcessActive(true)
                    dlg.setOnDismissListener { try { pm.setPaymentProcessActive(false) } catch (_: Exception) {} }
                } catch (_: Exception) {}
                dlg.show()
            } else {
                // 非华为 / vivo / OPPO：调用通用电池优化设置
                requestBatteryOptimizationExemption()
            }
        }
    }

    /**
     * Asks PowerManager whether this package is already exempt from battery optimization. The
     * card's visibility depends on that answer.
     */
    private fun isIgnoringBatteryOptimizations(): Boolean {
        val pm = requireContext().getSystemService(android.content.Context.POWER_SERVICE) as android.os.PowerManager
        return pm.isIgnoringBatteryOptimizations(requireContext().packageName)
    }

    private fun requestBatteryOptimizationExemption() {
        // First tries the per-app exemption request for this package. If that fails to launch, it
        // opens the general optimization list with a hint toast. If both fail, it logs and shows a
        // manual-setup toast.
        val intent = Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
            data = Uri.parse("package:" + requireContext().packageName)
        }
        try {
            startActivity(intent)
        } catch (e: Exception) {
            // Reached when the direct request cannot be started, for example when no activity
            // handles it, so the user is sent to the full list instead.
            try {
                startActivity(Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
                Toast.makeText(requireContext(), "请在列表中找到本应用并允许后台运行", Toast.LENGTH_LONG).show()
            } catch (ex: Exception) {
                LogUtils.e(TAG, "无法打开电池优化设置", ex)
                Toast.makeText(requireContext(), "无法打开电池优化设置，请手动设置", Toast.LENGTH_SHORT).show()
            }
        }
    }

}
