/*
 * Applies a device-bind answer to the dialog by storing the last known flag and passing
 * reply_device_id to the prefs update. A failure in either step is ignored, so
 * callback(hasBindDevice) still runs.
 */
package com.renvoro.timer.utils

import org.json.JSONObject

/**
 * 设备绑定结果处理
 */
internal fun PaymentDialog.applyDeviceBindResult4(
    hasBindDevice: Boolean,
    jsonResponse: JSONObject,
    callback: (Boolean) -> Unit
) {
    try { saveLastKnownBindDevice(hasBindDevice) } catch (_: Exception) {}
    try { updateDeviceBindPrefsFromServer(hasBindDevice, jsonResponse.optString("reply_device_id", "")) } catch (_: Exception) {}
    callback(hasBindDevice)
}
