/*
 * Waits the given delay, then pushes local payment data to the remote side and runs an update
 * check, swallowing any failure of either step.
 */
package com.renvoro.timer.service

import com.renvoro.timer.utils.AppUpdateChecker
import com.renvoro.timer.utils.PaymentManager

import kotlinx.coroutines.delay

private suspend fun UnifiedTimerService.delayedSyncAndUpdateCheck(
    delayMs: Long,
    paymentManager: PaymentManager
) {
    try {
        // 等待一段时间
        delay(delayMs)
        // 执行后台同步和更新检查
        try {
            // Both calls share one catch, so an exception here also skips the update check below.
            paymentManager.syncLocalDataToRemote()
            AppUpdateChecker.checkNow(applicationContext, true) { _ -> }
        } catch (e: Exception) {
        }
    } catch (e: Exception) {
    }
}
