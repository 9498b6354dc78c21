/*
 * After an upload, pulls server state for the device ID into local storage. Success or failure
 * only changes the debug message, and exceptions end in an error log instead of reaching the
 * caller.
 */
package com.renvoro.timer.utils

/**
 * 数据上报后同步服务器状态（支付状态、临时激活状态等）
 */
internal suspend fun syncStatusAfterUploadFallback(manager: PaymentManager, deviceIdForSync: String) {
    try {
        // 同步服务器状态（支付状态、临时激活状态等）
        val syncSuccess = manager.syncRemoteDataToLocal(deviceIdForSync)
        if (syncSuccess) {
            LogUtils.d(manager.TAG, "数据上报后已从服务器同步最新状态（支付状态、临时激活状态等）")
        } else {
            LogUtils.d(manager.TAG, "数据上报后从服务器同步状态失败，但已通过checkActivationStatus检查")
        }
    } catch (e: Exception) {
        LogUtils.e(manager.TAG, "数据上报后同步服务器状态异常: ${e.message}", e)
    }
}
