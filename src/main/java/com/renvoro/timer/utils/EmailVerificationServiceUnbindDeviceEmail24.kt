/*
 * When invoked, reports a fixed network-failure message to its UpdateEmailCallback through
 * onFailure.
 */
package com.renvoro.timer.utils

internal class EmailVerificationServiceUnbindDeviceEmail24(
    private val callback: EmailVerificationService.UpdateEmailCallback
) {
    operator fun invoke() {
        callback.onFailure("网络请求失败，请稍后重试")
    }
}
