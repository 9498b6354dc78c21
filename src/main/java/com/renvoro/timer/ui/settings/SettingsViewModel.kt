/*
 * Exposes alarm settings from AlarmPreferences as LiveData and writes edits back. A coroutine
 * started at construction copies every emitted AlarmSettings into the LiveData. saveSettings only
 * writes to the preferences, so the LiveData changes only when the preferences stream emits.
 */
package com.renvoro.timer.ui.settings

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.renvoro.timer.data.local.AlarmPreferences
import com.renvoro.timer.data.model.AlarmSettings
import com.renvoro.timer.utils.LogUtils
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.launch

@HiltViewModel
class SettingsViewModel @Inject constructor(
    private val alarmPreferences: AlarmPreferences
) : ViewModel() {
    
    /**
     * Holds no value until the first emission arrives.
     */
    private val _alarmSettings = MutableLiveData<AlarmSettings>()
    val alarmSettings: LiveData<AlarmSettings> = _alarmSettings
    
    init {
        // 使用 viewModelScope 收集设置更新，确保设置更新时界面能响应
        viewModelScope.launch {
            // Collection runs until the ViewModel is cleared, because clearing cancels
            // viewModelScope.
            alarmPreferences.alarmSettings.collect { settings ->
                _alarmSettings.value = settings
            }
        }
    }
    
    /**
     * 保存设置
     */
    suspend fun saveSettings(settings: AlarmSettings) {
        LogUtils.d("SettingsViewModel", "保存设置: alarmType=${settings.alarmType}, voiceType=${settings.voiceType}")
        alarmPreferences.updateAlarmSettings(settings)
    }
}
