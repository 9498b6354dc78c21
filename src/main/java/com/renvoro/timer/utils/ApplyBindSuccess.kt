/*
 * Saves the bind as true with the reply device id, refreshes the settings display, toasts success,
 * then calls back true.
 */
package com.renvoro.timer.utils

import android.widget.Toast

internal fun DeviceBindDialog.applyBindSuccess(replyDeviceId: String, callback: (Boolean) -> Unit) {
    updateDeviceBindPrefsLocal(true, replyDeviceId)
    updateOtherSettingsComponentDisplay()
    Toast.makeText(context, cs("绑定成功"), Toast.LENGTH_SHORT).show()
    callback(true)
}
