package com.renvoro.timer.utils

/**
 * 处理网络请求失败
 * @param callback 回调接口
 */
private fun sendCodeNetworkFailureRetry(callback: EmailVerificationService.SendCodeCallback) {
    // Reports failure once without retrying; the text asks the user to retry later.
    callback.onFailure("网络请求失败，请稍后重试")
}
