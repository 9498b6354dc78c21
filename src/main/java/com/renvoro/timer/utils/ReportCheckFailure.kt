/*
 * Logs the bind-check failure under TAG, then reports false to the callback.
 */
package com.renvoro.timer.utils

internal fun DeviceBindDialog.reportCheckFailure(callback: (Boolean) -> Unit) {
    LogUtils.e(TAG, "设备号绑定检查失败")
    callback(false)
}
