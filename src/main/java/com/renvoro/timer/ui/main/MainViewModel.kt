/*
 * Starts the foreground timer service as soon as the view model is created, keeps that start
 * intent, and stops the service with it when the view model is cleared. A manual announcement
 * reads the current settings once from preferences, copies them into a SPEAK_TIME intent marked as
 * not automatic, and sends it to the same service. Any exception there is logged and posted to
 * ttsError for the UI. Saving settings writes through preferences and rethrows failures to the
 * caller.
 */
package com.renvoro.timer.ui.main

import android.app.Application
import android.content.Intent
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.renvoro.timer.data.local.AlarmPreferences
import com.renvoro.timer.data.model.AlarmSettings
import com.renvoro.timer.service.UnifiedTimerService
import com.renvoro.timer.utils.LogUtils
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.first
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

@HiltViewModel
class MainViewModel @Inject constructor(
    application: Application,
    private val alarmPreferences: AlarmPreferences
) : AndroidViewModel(application) {
    companion object {
        private const val TAG = "MainViewModel"
    }

    private val _ttsError = MutableLiveData<String>()
    val ttsError: LiveData<String> = _ttsError

    /**
     * Kept so onCleared can stop the service that init started.
     */
    private var serviceIntent: Intent? = null

    init {
        startUnifiedService()
    }

    private fun startUnifiedService() {
        serviceIntent = Intent(getApplication(), UnifiedTimerService::class.java)
        getApplication<Application>().startForegroundService(serviceIntent)
    }

    fun speakNow() {
        viewModelScope.launch {
            try {
                // The coroutine suspends until the first settings emission arrives, so
                // each tap sends the latest saved values rather than a cached copy.
                run {
                    val settings = alarmPreferences.alarmSettings.first()
                    val intent = Intent(getApplication(), UnifiedTimerService::class.java).apply {
                        // Each extra copies one settings field, so the service gets the values
                        // that were current at the moment of the tap.
                        action = "SPEAK_TIME"
                        putExtra("timeFormat", settings.timeFormat.name)
                        putExtra("is24HourFormat", settings.is24HourFormat)
                        putExtra("announceBattery", settings.announceBattery)
                        putExtra("simpleSpeechEnabled", settings.simpleSpeechEnabled)
                        putExtra("notificationSoundEnabled", settings.notificationSoundEnabled)
                        putExtra("notificationSoundIndex", settings.notificationSoundIndex)
                        putExtra("notificationSoundOnlyEnabled", settings.notificationSoundOnlyEnabled)
                        putExtra("volume", settings.volume)
                        putExtra("isAutoAnnouncement", false) // 手动报时
                        putExtra("expectedVoiceType", settings.voiceType.name) // 添加期望的语音类型
                    }
                    getApplication<Application>().startForegroundService(intent)
                }
            } catch (e: Exception) {
                LogUtils.e(TAG, "报时失败", e)
                // Setting value directly is allowed here because viewModelScope runs on the main
                // dispatcher, and observers receive the message text.
                _ttsError.value = "报时失败：${e.message}"
            }
        }
    }

    suspend fun saveSettings(settings: AlarmSettings) {
        try {
            LogUtils.d(TAG, "开始保存设置: voiceType=${settings.voiceType}")
            
            alarmPreferences.updateAlarmSettings(settings)
            
            LogUtils.d(TAG, "设置已成功保存: voiceType=${settings.voiceType}")
        } catch (e: Exception) {
            LogUtils.e(TAG, "保存设置失败: ${e.message}", e)
            // Rethrown so the calling coroutine sees the failure; unlike speakNow, nothing is
            // posted to ttsError.
            throw e
        }
    }

    override fun onCleared() {
        super.onCleared()
        // stopService matches by component, so this also stops the service that the SPEAK_TIME
        // intents sent requests to.
        serviceIntent?.let {
            getApplication<Application>().stopService(it)
        }
    }
}
