package com.renvoro.timer.utils

import android.media.AudioDeviceInfo
import android.media.AudioManager
import com.renvoro.timer.data.model.AlarmSettings

/**
 * Where announcements are heard, for SmartDenoiseHelper: smart denoise lowers other sound only
 * when it is switched on and the phone's own speaker plays (no headphones or Bluetooth output).
 */
object AudioRouteHelper {
    private val HEADPHONE_TYPES = setOf(
        AudioDeviceInfo.TYPE_WIRED_HEADSET,
        AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
        AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
        AudioDeviceInfo.TYPE_USB_HEADSET,
        AudioDeviceInfo.TYPE_BLE_HEADSET,
        AudioDeviceInfo.TYPE_BLE_SPEAKER
    )

    fun isHeadphoneOrBluetoothConnected(audioManager: AudioManager): Boolean =
        audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).any { it.type in HEADPHONE_TYPES }

    fun shouldApplySmartDenoise(settings: AlarmSettings, audioManager: AudioManager): Boolean =
        settings.smartDenoiseEnabled && !isHeadphoneOrBluetoothConnected(audioManager)
}
