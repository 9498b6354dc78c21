/*
 * Toasts that binding failed because the service is unavailable, then calls back false.
 */
package com.renvoro.timer.utils

import android.widget.Toast

internal fun DeviceBindDialog.reportServiceUnavailable(callback: (Boolean) -> Unit) {
    Toast.makeText(context, cs("绑定失败，服务不可用"), Toast.LENGTH_SHORT).show()
    callback(false)
}
