package com.renvoro.timer.utils

/**
 * 处理服务器格式错误
 * @param callback 回调接口
 */
private fun unbindDeviceEmailFormatError(callback: EmailVerificationService.UpdateEmailCallback) {
    // Takes no response detail, so the user always sees this fixed text.
    callback.onFailure("服务器响应格式错误")
}
