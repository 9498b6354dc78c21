/*
 * When invoked, reports a fixed response-format error to its VerifyCodeCallback through onFailure.
 */
package com.renvoro.timer.utils

internal class EmailVerificationServiceVerifyEmailCode22(
    private val callback: EmailVerificationService.VerifyCodeCallback
) {
    operator fun invoke() {
        callback.onFailure("服务器响应格式错误")
    }
}
