/*
 * Shows the alarm settings screen: it fills radio groups, switches, an hour picker and a volume
 * slider from the view model's LiveData, and builds a new AlarmSettings from those views when Save
 * is clicked. onCreate binds the views first, then registers the observer and the group listener,
 * then the click listeners, because all of these use the lateinit view fields. Saving keeps the
 * previously saved custom hours unless custom mode is checked. It calls the view model's save in a
 * main-thread coroutine, then shows a toast and closes the screen. An intent extra can ask for the
 * embedded feedback dialog to open shortly after creation.
 */
package com.renvoro.timer.ui.settings

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity

import com.renvoro.timer.R
import com.renvoro.timer.data.model.AlarmSettings
import com.renvoro.timer.data.model.AlarmType
import com.renvoro.timer.data.model.NotificationType
import com.renvoro.timer.data.model.TimeFormat
import com.renvoro.timer.ui.HourSelectView
import com.renvoro.timer.ui.common.OtherSettingsComponent
import com.renvoro.timer.utils.ButtonClickChecker
import com.renvoro.timer.utils.DebounceUtils.setOnDebounceClickListener
import com.renvoro.timer.utils.LogUtils

import dagger.hilt.android.AndroidEntryPoint

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 设置页面Activity
 * 使用Hilt进行依赖注入
 */
@AndroidEntryPoint(AppCompatActivity::class)
class SettingsActivity : Hilt_SettingsActivity() {
    
    /**
     * The viewModels() delegate ties this view model to the activity, so it outlives configuration
     * changes and is shared with the save handler below.
     */
    private val viewModel: SettingsViewModel by viewModels()
    /**
     * Tag passed to every LogUtils call in this class.
     */
    val TAG = "SettingsActivity"
    
    private var amHalfHourEnabled = false
    private var pmHalfHourEnabled = false
    private var nightHalfHourEnabled = false
    private var dawnHalfHourEnabled = false
    
    private lateinit var alarmTypeGroup: RadioGroup
    private lateinit var timeFormatGroup: RadioGroup
    private lateinit var hourFormatGroup: RadioGroup
    private lateinit var saveButton: Button
    private lateinit var customHourSelectContainer: android.widget.FrameLayout
    private lateinit var announceBatterySwitch: Switch
    private lateinit var fullHourZhengSwitch: Switch
    private lateinit var volumeSeekBar: SeekBar
    private lateinit var volumeText: TextView
    /**
     * Nullable and filled in initializeViews, so every use goes through a safe call.
     */
    private var hourSelectView: HourSelectView? = null
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        // Must run before the next two calls, since both touch the lateinit views assigned there.
        initializeViews()
        loadCurrentSettings()
        setupClickListeners()
        
        // 检查是否需要自动打开反馈对话框
        if (intent.getBooleanExtra("OPEN_FEEDBACK", false)) {
            // Posted to the main looper with a 300 ms delay, so it runs after onCreate returns; if
            // the component is not found, the safe call skips openFeedback.
            Handler(Looper.getMainLooper()).postDelayed({
                // 调用 OtherSettingsComponent 的 openFeedback 方法
                val otherSettingsComponent =  findViewById<OtherSettingsComponent>(R.id.other_settings_component)
                otherSettingsComponent?.openFeedback()
            }, 300)
        }
    }
    
    private fun initializeViews() {
        alarmTypeGroup = findViewById(R.id.alarmTypeGroup)
        timeFormatGroup = findViewById(R.id.timeFormatGroup)
        hourFormatGroup = findViewById(R.id.hourFormatGroup)
        saveButton = findViewById(R.id.saveButton)
        customHourSelectContainer = findViewById(R.id.customHourSelectContainer)
        announceBatterySwitch = findViewById(R.id.announceBatterySwitch)
        fullHourZhengSwitch = findViewById(R.id.fullHourZhengSwitch)
        volumeSeekBar = findViewById(R.id.volumeSeekBar)
        volumeText = findViewById(R.id.volumeText)
        
        // 创建24时选择视图
        hourSelectView = HourSelectView(this)
        // The picker lives inside this container, whose visibility follows the selected alarm
        // type.
        customHourSelectContainer.addView(hourSelectView)
        
        // About renvoro 点击跳转到 AboutActivity
        findViewById<android.widget.LinearLayout>(R.id.about_renvoro_item)?.setOnClickListener {
            // Explicit intent: it always opens AboutActivity, and this screen stays on the back
            // stack.
            startActivity(Intent(this, com.renvoro.timer.ui.AboutActivity::class.java))
        }
    }

    private fun loadCurrentSettings() {
        // The lifecycle-aware observer rewrites every control each time a new value arrives, so
        // any unsaved edits on screen are replaced by the stored settings.
        viewModel.alarmSettings.observe(this) { settings ->
            // 设置闹钟类型
            when (settings.alarmType) {
                AlarmType.HOURLY -> findViewById<RadioButton>(R.id.hourlyRadio).isChecked = true
                AlarmType.HALF_HOUR -> findViewById<RadioButton>(R.id.halfHourRadio).isChecked = true
                AlarmType.CUSTOM -> findViewById<RadioButton>(R.id.customRadio).isChecked = true
                else -> {}
            }
            
            // 设置时间格式
            when (settings.timeFormat) {
                TimeFormat.FULL -> findViewById<RadioButton>(R.id.fullFormatRadio).isChecked = true
                TimeFormat.DATE_TIME -> findViewById<RadioButton>(R.id.dateTimeFormatRadio).isChecked = true
                TimeFormat.WEEK_TIME -> findViewById<RadioButton>(R.id.weekTimeFormatRadio).isChecked = true
                TimeFormat.TIME_ONLY -> findViewById<RadioButton>(R.id.timeOnlyFormatRadio).isChecked = true
            }

            // 设置小时格式（12/24）
            if (settings.is24HourFormat) {
                findViewById<RadioButton>(R.id.format24Radio).isChecked = true
            } else {
                findViewById<RadioButton>(R.id.format12Radio).isChecked = true
            }

            // 设置自定义时间
            hourSelectView?.setSelectedHours(settings.customTimes)
            // Checking a radio above can already trigger the group listener below, which sets this
            // same visibility; both derive it from whether custom mode is selected.
            customHourSelectContainer.visibility = if (settings.alarmType == AlarmType.CUSTOM) View.VISIBLE else View.GONE
            
            // 语音播报电池状态
            announceBatterySwitch.isChecked = settings.announceBattery
            
            // 显示正声重复（从已保存的 speakZhengOnHour 读取）
            fullHourZhengSwitch.isChecked = settings.speakZhengOnHour
            
            // 显示声音大小设置
            volumeSeekBar.progress = settings.volume
            // The label mirrors the stored value, e.g. volume 75 shows "75%".
            volumeText.text = "${settings.volume}%"
        }
        
        // 监听闹钟类型变化
        alarmTypeGroup.setOnCheckedChangeListener { _, checkedId ->
            customHourSelectContainer.visibility = if (checkedId == R.id.customRadio) View.VISIBLE else View.GONE
            
            // 当切换到自定义模式时，重新设置 HourSelectView 的选中状态
            if (checkedId == R.id.customRadio) {
                // This is the last value the LiveData holds, and it is null if nothing has been
                // loaded yet.
                val currentSettings = viewModel.alarmSettings.value
                LogUtils.d(TAG, "切换到自定义模式 - customTimes: ${currentSettings?.customTimes?.joinToString(", ") ?: "null"}")
                
                // 恢复已保存的自定义选择
                if (currentSettings != null && currentSettings.customTimes.isNotEmpty()) {
                    LogUtils.d(TAG, "恢复已保存的 customTimes: ${currentSettings.customTimes.joinToString(", ")}")
                    // Reloading the saved hours on each switch to custom drops any picker toggles
                    // made before leaving custom mode.
                    hourSelectView?.setSelectedHours(currentSettings.customTimes)
                } else {
                    LogUtils.d(TAG, "customTimes 为空，清空选择")
                    // With no saved hours, the picker is cleared rather than keeping whatever it
                    // showed before.
                    hourSelectView?.setSelectedHours(emptyList())
                }
            }
        }
    }
    
    private fun setupClickListeners() {
        
        // 音量滑块监听
        volumeSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Fires for user drags and for the observer's programmatic progress change, so the
                // label stays in step with both.
                volumeText.text = "$progress%"
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })
        
        // 保存按钮
        saveButton.setOnDebounceClickListener {

            // A true result from ButtonClickChecker ends this click before anything is read or
            // saved.
            if (ButtonClickChecker.checkAndShowPaymentDialog(this)) return@setOnDebounceClickListener

            // 获取当前设置（用于保留未在UI中修改的字段）
            val currentSettings = viewModel.alarmSettings.value
            
            // 只在自定义模式下才更新customTimes，其他模式保留已有的customTimes
            val selectedCustomTimes = if (alarmTypeGroup.checkedRadioButtonId == R.id.customRadio) {
                val times = hourSelectView?.getSelectedHours() ?: emptyList()
                LogUtils.d(TAG, "保存自定义时间: ${times.joinToString(", ")}")
                times
            } else {
                // 其他模式保留已有的customTimes，不清空
                val existing = currentSettings?.customTimes ?: emptyList()
                LogUtils.d(TAG, "保留已有的 customTimes: ${existing.joinToString(", ")}")
                existing
            }
            
            // Every field comes from the current view state except notificationType and the four
            // half-hour flags. These are written with fixed values whatever was stored before.
            val settings = AlarmSettings(
                alarmType = when (alarmTypeGroup.checkedRadioButtonId) {
                    // checkedRadioButtonId is -1 when nothing is checked, which falls to the else
                    // branch and saves HOURLY.
                    R.id.hourlyRadio -> AlarmType.HOURLY
                    R.id.halfHourRadio -> AlarmType.HALF_HOUR
                    R.id.customRadio -> AlarmType.CUSTOM
                    else -> AlarmType.HOURLY
                },
                notificationType = NotificationType.RINGTONE,  // 始终保存默认值
                timeFormat = when (timeFormatGroup.checkedRadioButtonId) {
                    R.id.fullFormatRadio -> TimeFormat.FULL
                    R.id.dateTimeFormatRadio -> TimeFormat.DATE_TIME
                    R.id.weekTimeFormatRadio -> TimeFormat.WEEK_TIME
                    R.id.timeOnlyFormatRadio -> TimeFormat.TIME_ONLY
                    else -> TimeFormat.FULL
                },
                is24HourFormat = hourFormatGroup.checkedRadioButtonId == R.id.format24Radio,
                customTimes = selectedCustomTimes,
                announceBattery = announceBatterySwitch.isChecked,
                speakZhengOnHour = fullHourZhengSwitch.isChecked,
                // 显示正声重复
                volume = volumeSeekBar.progress, // 保存音量设置
                amHalfHourEnabled = false,
                pmHalfHourEnabled = false,
                nightHalfHourEnabled = false,
                dawnHalfHourEnabled = false
                // 其他字段保持默认值
            )
            
            // 使用 CoroutineScope 确保保存完成后再关闭
            val scope = kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.Main)
            // The block runs on the main thread. If saveSettings throws, the toast and finish are
            // skipped, so the screen stays open and shows the error text.
            scope.launch {
                try {
                    // 验证将要保存的数据
                    LogUtils.d(TAG, "准备保存设置 - alarmType=${settings.alarmType}, customTimes=${settings.customTimes.joinToString(", ")}")
                    
                    viewModel.saveSettings(settings)

                    // 短暂等待后再提示并关闭
                    delay(200)

                    Toast.makeText(this@SettingsActivity, "设置已保存", Toast.LENGTH_SHORT).show()
                    // Closing returns to the previous screen; the observer and listeners
                    // registered above are not used after this.
                    finish()
                } catch (e: Exception) {
                    LogUtils.e(TAG, "保存设置失败", e)
                    Toast.makeText(this@SettingsActivity, "保存设置失败: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
    
    override fun onPause() {
        super.onPause()
    }
    
    override fun onResume() {
        super.onResume()
    }
}
