/*
 * Same as reportBindException: toast the exception message, then call back false.
 */
package com.renvoro.timer.utils

import android.widget.Toast

internal fun DeviceBindDialog.reportBindExceptionRetry(e: Exception, callback: (Boolean) -> Unit) {
    Toast.makeText(context, cs("绑定失败: ${e.message}"), Toast.LENGTH_SHORT).show()
    callback(false)
}
