/*
 * Takes an update check result as a function argument and discards it.
 */
package com.renvoro.timer.ui.common

import com.renvoro.timer.utils.AppUpdateChecker

internal object AppUpdateResultHandler : Function1<AppUpdateChecker.Result, Unit> {
    override fun invoke(result: AppUpdateChecker.Result) {
        // 忽略检查结果
    }
}
