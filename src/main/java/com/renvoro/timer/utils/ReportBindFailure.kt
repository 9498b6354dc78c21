/*
 * Reports false to the callback with no toast or log.
 */
package com.renvoro.timer.utils

internal fun DeviceBindDialog.reportBindFailure(callback: (Boolean) -> Unit) {
    callback(false)
}
