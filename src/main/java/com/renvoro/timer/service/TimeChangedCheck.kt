/*
 * Announces the time after a date change only if checkAlarmCondition allows it.
 */
package com.renvoro.timer.service

internal suspend fun UnifiedTimerService.timeChangedCheck() {
        if (checkAlarmCondition()) {
            // 调用统一处理方法进行报时
            handleAlarmRequest(System.currentTimeMillis(), "午夜12点日期变更触发")
        }
    }
