/*
 * When invoked, forwards a code-verification result to its callback: onSuccess if success is true,
 * otherwise onFailure with a message.
 */
package com.renvoro.timer.utils

internal class EmailVerificationServiceVerifyEmailCode21(
    private val success: Boolean,
    private val callback: EmailVerificationService.VerifyCodeCallback,
    private val message: String
) {
    operator fun invoke() {
        if (success) {
            callback.onSuccess()
        } else {
            // An empty message is replaced by a default verification-failure text.
            callback.onFailure(message.ifEmpty { "验证码验证失败" })
        }
    }
}
