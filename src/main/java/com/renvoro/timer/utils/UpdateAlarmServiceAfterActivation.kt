/*
 * Asks the timer service to recompute its alarm schedule on a main-thread coroutine. If that call
 * throws, it logs the error and sends the recalculation intent instead, and the function returns
 * without waiting.
 */
package com.renvoro.timer.utils

import com.renvoro.timer.service.UnifiedTimerService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 更新闹钟服务状态
 */
private fun PaymentManager.updateAlarmServiceAfterActivation(alarmService: UnifiedTimerService) {
    // recalculateAlarmSchedule 是挂起函数，需要在协程中调用
    CoroutineScope(Dispatchers.Main).launch {
        // A new CoroutineScope is created on each call, and nothing here keeps or cancels its job.
        try {
            // 尝试直接调用 recalculateAlarmSchedule 方法
            alarmService.recalculateAlarmSchedule()
            LogUtils.d(TAG, "成功调用服务实例的recalculateAlarmSchedule方法")
        } catch (e: Exception) {
            // 如果失败，记录错误并回退到使用Intent（异步处理）
            LogUtils.e(TAG, "调用服务实例的recalculateAlarmSchedule方法失败: ${e.message}", e)
            // 发送 Intent 以确保闹钟已重新设置
            sendRecalculateIntent()
        }
    }
}
