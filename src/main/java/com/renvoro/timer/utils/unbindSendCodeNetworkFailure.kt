package com.renvoro.timer.utils

/**
 * 处理网络请求失败
 * @param callback 回调接口
 */
private fun unbindSendCodeNetworkFailure(callback: EmailVerificationService.SendCodeCallback) {
    // Every network error gets this fixed text; no exception detail reaches the callback.
    callback.onFailure("网络请求失败，请稍后重试")
}
