package com.renvoro.timer.utils

/**
 * 处理服务器响应
 * @param success 是否成功
 * @param callback 回调接口
 * @param message 错误消息
 */
private fun unbindDeviceEmailResult(success: Boolean, callback: EmailVerificationService.UpdateEmailCallback, message: String) {
    if (success) {
        callback.onSuccess()
    } else {
        // An empty server message falls back to an unbind-specific failure text.
        callback.onFailure(message.ifEmpty { "解绑失败" })
    }
}
