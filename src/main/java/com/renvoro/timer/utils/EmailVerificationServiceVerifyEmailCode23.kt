/*
 * When invoked, reports a fixed network-failure message to its VerifyCodeCallback through
 * onFailure.
 */
package com.renvoro.timer.utils

internal class EmailVerificationServiceVerifyEmailCode23(
    private val callback: EmailVerificationService.VerifyCodeCallback
) {
    operator fun invoke() {
        callback.onFailure("网络请求失败，请稍后重试")
    }
}
