/*
 * Identical to showBindableError: a long toast of the message, with no callback.
 */
package com.renvoro.timer.utils

import android.widget.Toast

internal fun DeviceBindDialog.showBindableErrorRetry(errorMessage: String) {
    Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show()
}
