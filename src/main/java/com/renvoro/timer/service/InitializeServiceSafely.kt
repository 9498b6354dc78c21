/*
 * Runs the service's initialization and logs any exception it raises instead of rethrowing it.
 */
package com.renvoro.timer.service

import com.renvoro.timer.utils.LogUtils

/**
 * 安全地初始化服务
 */
private suspend fun UnifiedTimerService.initializeServiceSafely() {
    try {
        initializeService()
    } catch (e: Exception) {
        LogUtils.e(TAG, "服务初始化失败", e)
    }
}
