/*
 * Wraps a callback: on true it dismisses the dialog, then forwards true; false does nothing.
 */
package com.renvoro.timer.utils

import android.app.Dialog

internal class DismissOnSuccess(
    private val dialog: Dialog,
    private val callback: (Boolean) -> Unit
) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        if (success) {
            dialog.dismiss()
            callback(true)
        }
    }
}
