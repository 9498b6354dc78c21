/*
 * Triggers an update check at once, with a result handler that ignores the outcome.
 */
package com.renvoro.timer.ui.main

import com.renvoro.timer.utils.AppUpdateChecker
import com.renvoro.timer.utils.LogUtils

internal suspend fun TimerFragment.forceRefreshUpdateCheck() {
    try {
        // requireContext throws if the fragment is detached, and the catch below logs that.
        val ctx = requireContext()
        AppUpdateChecker.checkNow(ctx, false, UpdateCheckResultHandler)
    } catch (e: Exception) {
        LogUtils.e("TimerFragment", "强制刷新更新检查失败: ${e.message}", e)
    }
}
