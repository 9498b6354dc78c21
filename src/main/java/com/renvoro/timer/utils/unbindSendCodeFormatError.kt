package com.renvoro.timer.utils

/**
 * 处理服务器格式错误
 * @param callback 回调接口
 */
private fun unbindSendCodeFormatError(callback: EmailVerificationService.SendCodeCallback) {
    // Takes no response detail, so the user always sees this fixed text.
    callback.onFailure("服务器响应格式错误")
}
