/*
 * Toasts the failure with the exception's message, then reports false to the callback.
 */
package com.renvoro.timer.utils

import android.widget.Toast

internal fun DeviceBindDialog.reportBindException(e: Exception, callback: (Boolean) -> Unit) {
    Toast.makeText(context, cs("绑定失败: ${e.message}"), Toast.LENGTH_SHORT).show()
    callback(false)
}
