/*
 * Runs initializeService, logging any exception instead of letting it propagate.
 */
package com.renvoro.timer.service

import android.util.Log

suspend fun UnifiedTimerService.initializeServiceSafely() {
    try {
        initializeService()
    } catch (e: Exception) {
        Log.e(TAG, "服务初始化失败", e)
    }
}
