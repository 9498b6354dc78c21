/*
 * Waits 500 ms, then pulls the user's server data for the device ID into local storage. The sync
 * result is ignored.
 */
package com.renvoro.timer.utils

import kotlinx.coroutines.delay

/**
 * 支付记录成功后同步用户数据
 */
internal suspend fun syncUserDataAfterPayment(manager: PaymentManager, syncDeviceId: String) {
    // 支付记录成功后，延迟一下再同步用户数据
    delay(500) // 延迟0.5秒
    // The delay sits outside this try, so cancellation during the wait reaches the caller; only
    // sync errors are caught here.
    try {
        // 从服务器获取最新的用户数据并同步到本地
        manager.syncRemoteDataToLocal(syncDeviceId)
    } catch (e: Exception) {
        LogUtils.e(manager.TAG, "支付记录成功后同步用户数据失败: ${e.message}", e)
    }
}
