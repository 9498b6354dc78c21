/*
 * Applies alarm settings: when enabled, starts the unified timer service and then schedules work
 * from the settings; when disabled, cancels the "alarm_work" unique work and stops that service.
 */
package com.renvoro.timer

import android.content.Intent
import androidx.work.WorkManager
import com.renvoro.timer.data.model.AlarmSettings
import com.renvoro.timer.service.UnifiedTimerService
import com.renvoro.timer.utils.LogUtils

internal fun RenvoRoTimerApp.applyAlarmSettings(settings: AlarmSettings) {
        if (settings.isEnabled) {
            LogUtils.i("RenvoRoTimerApp", "报时服务已启用，类型: ${settings.alarmType}，开始启动服务")
            startUnifiedService()
            setupWorkManager(settings)
        } else {
            LogUtils.i("RenvoRoTimerApp", "报时服务已禁用，取消所有任务")
            // Cancelling by unique name does nothing if no work of that name is queued.
            WorkManager.getInstance(this).cancelUniqueWork("alarm_work")
            stopService(Intent(this, UnifiedTimerService::class.java))
        }
    }
