/*
 * Shows the given message as a long toast, and no callback is invoked.
 */
package com.renvoro.timer.utils

import android.widget.Toast

internal fun DeviceBindDialog.showBindableError(errorMessage: String) {
    Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show()
}
