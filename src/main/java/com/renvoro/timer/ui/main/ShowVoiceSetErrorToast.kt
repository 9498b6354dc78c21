/*
 * Shows a short toast reporting a voice type failure with the exception's message.
 */
package com.renvoro.timer.ui.main

import android.widget.Toast

internal fun TimerFragment.showVoiceSetErrorToast(e: Exception) {
    Toast.makeText(
        requireContext(),
        cs("设置语音类型失败: ${e.message}"),
        Toast.LENGTH_SHORT
    ).show()
}
