/*
 * A WorkManager coroutine worker whose run switches to the IO dispatcher, logs that the
 * high-frequency check is disabled and reports success without checking anything. Its two private
 * helpers do the real arithmetic and launch: one computes the milliseconds from a given moment to
 * the next configured alarm point, or to the next :00 or :30 when no alarm time is set. The other
 * sends a RECOVER_INSTANCE intent that starts UnifiedTimerService in the foreground, tagged with
 * source, trigger time and a high-frequency flag.
 */
package com.renvoro.timer.service

import android.content.Context
import android.content.Intent
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.renvoro.timer.provider.AlarmTimeProvider
import com.renvoro.timer.utils.LogUtils
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import java.util.Calendar
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 高频检查Worker（保活已禁用，执行时直接成功退出）
 */
class HighFrequencyCheckWorker @AssistedInject constructor(
    @Assisted appContext: Context,
    @Assisted workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    companion object {
        private const val TAG = "HighFrequencyCheckWorker"
        /**
         * While this stays false, logDebug discards every message; the direct LogUtils calls still
         * log.
         */
        private const val VERBOSE_LOGGING = false
        private fun logDebug(message: String) { if (VERBOSE_LOGGING) LogUtils.d(TAG, message) }
        private const val CHECK_INTERVAL_MS = 5000L // 5秒检查一次
        private const val CHECK_DURATION_MS = 120000L // 持续2分钟
    }

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        try {
            // 后台保活已禁用：直接退出
            LogUtils.d(TAG, "ENABLE_WORKER_KEEP_ALIVE=false，高频检查Worker已禁用，直接退出")
            Result.success()
        } catch (e: CancellationException) {
            // WorkManager的正常取消，不应该重试
            LogUtils.d(TAG, "高频检查Worker被取消（正常行为，可能是被新的Worker替换）")
            // A cancellation is reported as success rather than retry, so WorkManager does not
            // reschedule this work.
            Result.success()
        } catch (e: Exception) {
            LogUtils.e(TAG, "高频检查Worker执行失败", e)
            // Any other exception asks WorkManager to run the work again under its backoff policy.
            Result.retry()
        }
    }

    private fun calculateTimeToNextAlarmPoint(currentCalendar: Calendar): Long {
        val (alarmHour, alarmMinute, alarmIsTomorrow) = AlarmTimeProvider.getAlarmTime(applicationContext)
        // A negative hour or minute from AlarmTimeProvider means no alarm time is set and selects
        // the half-hour branch.
        if (alarmHour >= 0 && alarmMinute >= 0) {
            val target = Calendar.getInstance()
            target.timeInMillis = currentCalendar.timeInMillis
            target.set(Calendar.HOUR_OF_DAY, alarmHour)
            target.set(Calendar.MINUTE, alarmMinute)
            target.set(Calendar.SECOND, 0)
            target.set(Calendar.MILLISECOND, 0)
            // An alarm flagged for tomorrow, or a time already reached today, moves one day ahead;
            // at 14:10 an alarm of 09:00 becomes 09:00 next day, 18h50m away.
            if (alarmIsTomorrow) {
                target.add(Calendar.DAY_OF_YEAR, 1)
            } else if (target.timeInMillis <= currentCalendar.timeInMillis) {
                target.add(Calendar.DAY_OF_YEAR, 1)
            }
            val diff = target.timeInMillis - currentCalendar.timeInMillis
            // A non-positive difference is reported as Long.MAX_VALUE.
            return if (diff > 0) diff else Long.MAX_VALUE
        } else {
            // 未设置报时时间时，按半点（:00/:30）计算到下一个半点的时间
            val currentMinute = currentCalendar.get(Calendar.MINUTE)
            val currentSecond = currentCalendar.get(Calendar.SECOND)
            val currentMillisecond = currentCalendar.get(Calendar.MILLISECOND)
            // This is the milliseconds already elapsed in the current minute; subtracting it from
            // 60000 below gives what is left of the minute.
            val msUntilCurrentMinuteEnd = (currentSecond * 1000) + currentMillisecond
            return if (currentMinute < 30) {
                // At 12:17:20.500, minutesToNext is 13, giving 12*60000 + (60000-20500) = 759500
                // ms, which lands exactly on 12:30:00.000.
                val minutesToNext = 30 - currentMinute
                (minutesToNext - 1) * 60L * 1000L + (60000 - msUntilCurrentMinuteEnd)
            } else {
                val minutesToNext = 60 - currentMinute
                (minutesToNext - 1) * 60L * 1000L + (60000 - msUntilCurrentMinuteEnd)
            }
        }
    }

    private fun checkAndStartTimerService() {
        try {
            val intent = Intent(applicationContext, UnifiedTimerService::class.java).apply {
                action = "RECOVER_INSTANCE"
                putExtra("source", "HighFrequencyCheckWorker")
                putExtra("trigger_time", System.currentTimeMillis())
                putExtra("high_frequency_check", true)
            }
            // Any failure to start the service, such as a platform restriction, is caught and only
            // logged.
            applicationContext.startForegroundService(intent)
            logDebug("高频检查已启动/恢复报时服务")
        } catch (e: Exception) {
            LogUtils.e(TAG, "高频检查启动报时服务失败", e)
        }
    }
}
