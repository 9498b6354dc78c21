/*
 * Passes a non-null intent to handleUpdateSettingsIntent. A null intent is only logged, and any
 * exception raised while handling is logged, not rethrown.
 */
package com.renvoro.timer.service

import android.content.Intent
import android.util.Log

suspend fun UnifiedTimerService.processUpdateSettingsRequest(intent: Intent?) {
    try {
        if (intent != null) {
            handleUpdateSettingsIntent(intent)
        } else {
            Log.e(TAG, "收到ACTION_UPDATE_SETTINGS请求，但intent为null")
        }
    } catch (e: Exception) {
        Log.e(TAG, "处理设置更新请求失败", e)
    }
}
