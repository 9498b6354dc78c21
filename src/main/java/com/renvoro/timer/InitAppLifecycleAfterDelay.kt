/*
 * Waits six seconds, then initializes AppLifecycleManager. An Exception from init, or cancellation
 * during the wait, is logged rather than rethrown.
 */
package com.renvoro.timer

import com.renvoro.timer.utils.AppLifecycleManager
import com.renvoro.timer.utils.LogUtils
import kotlinx.coroutines.delay

/**
 * 在启动延迟后初始化应用生命周期管理器。
 */
suspend fun initAppLifecycleAfterDelay() {
    try {
        val APP_DELAY_DB_INIT_MS = 6000L
        delay(APP_DELAY_DB_INIT_MS)
        AppLifecycleManager.init()
        LogUtils.d("RenvoRoTimerApp", "已启动应用生命周期管理器")
    } catch (e: Exception) {
        LogUtils.e("RenvoRoTimerApp", "初始化生命周期管理器失败", e)
    }
}
