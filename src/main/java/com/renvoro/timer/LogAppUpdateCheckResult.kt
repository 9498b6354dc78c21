package com.renvoro.timer

import com.renvoro.timer.utils.AppUpdateChecker
import com.renvoro.timer.utils.LogUtils

/**
 * 记录应用更新检查结果到日志。
 */
internal val logAppUpdateCheckResult: (AppUpdateChecker.Result) -> Unit = { result ->
    LogUtils.d(
        "RenvoRoTimerApp",
        "版本检查: ${result.message} 最新=${result.latestVersion}"
    )
}
