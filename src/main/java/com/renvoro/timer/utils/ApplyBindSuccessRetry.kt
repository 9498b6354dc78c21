/*
 * Same steps as applyBindSuccess: store the bind state with the reply device id, refresh the
 * settings display, toast, then call back true.
 */
package com.renvoro.timer.utils

import android.widget.Toast

internal fun DeviceBindDialog.applyBindSuccessRetry(replyDeviceId: String, callback: (Boolean) -> Unit) {
    updateDeviceBindPrefsLocal(true, replyDeviceId)
    updateOtherSettingsComponentDisplay()
    Toast.makeText(context, cs("绑定成功"), Toast.LENGTH_SHORT).show()
    callback(true)
}
