package com.renvoro.timer.utils

/**
 * 处理发送验证码的结果
 * @param success 是否成功
 * @param callback 回调接口
 * @param message 错误消息
 */
private fun sendCodeResult(success: Boolean, callback: EmailVerificationService.SendCodeCallback, message: String) {
    if (success) {
        callback.onSuccess()
    } else {
        // An empty server message falls back to the generic send-failure text.
        callback.onFailure(message.ifEmpty { "发送验证码失败" })
    }
}
