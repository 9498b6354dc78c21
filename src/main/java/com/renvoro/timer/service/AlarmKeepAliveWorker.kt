/*
 * Defines a WorkManager coroutine worker, built through Dagger assisted injection, whose run only
 * cancels keep-alive work. It cancels the unique works named from WORK_NAME with "_short" and
 * "_long" suffixes, plus anything tagged high_frequency_check. The companion's scheduling entry
 * point enqueues nothing and only writes a debug line, which logDebug drops while VERBOSE_LOGGING
 * is false. The same cancel routine can be called directly from the companion without running the
 * worker.
 */
package com.renvoro.timer.service

import android.content.Context
import android.content.Intent

import androidx.work.CoroutineWorker
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import com.renvoro.timer.utils.LogUtils

import dagger.assisted.Assisted
import dagger.assisted.AssistedInject

import java.util.Calendar

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 报时任务保活WorkManager
 * 当前Worker保活已停用：执行时取消所有保活Worker并退出
 */
class AlarmKeepAliveWorker @AssistedInject constructor(
    @Assisted appContext: Context,
    @Assisted workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    companion object {
        private const val TAG = "AlarmKeepAliveWorker"
        private const val WORK_NAME = "alarm_keep_alive_work"
        
        // 动态调度间隔（以分钟为单位）
        private const val SHORT_INTERVAL_MINUTES = 30L // 30分钟间隔用于高频检查
        private const val LONG_INTERVAL_MINUTES = 60L  // 60分钟间隔用于长期保活
        
        // 详细日志控制
        private const val VERBOSE_LOGGING = false
        
        /**
         * 优化的日志方法
         */
        private fun logDebug(message: String) {
            if (VERBOSE_LOGGING) {
                android.util.Log.d("AlarmKeepAlive", message)
            }
        }
        
        /**
         * 调度保活Worker（当前已停用，仅记录日志）
         */
        fun scheduleKeepAliveWork(context: Context) {
            // 当前不启动Worker保活
            logDebug("ENABLE_WORKER_KEEP_ALIVE=false，跳过调度保活Worker")
        }

        /**
         * 取消保活Worker
         */
        fun cancelAllKeepAliveWorkers(context: Context) {
            try {
                val wm = WorkManager.getInstance(context)
                // Unique work names are WORK_NAME plus a suffix, so these strings must match the
                // names used when the work was enqueued. Cancelling a name that has no work has no
                // effect.
                wm.cancelUniqueWork(WORK_NAME + "_short")
                wm.cancelUniqueWork(WORK_NAME + "_long")
                wm.cancelAllWorkByTag("high_frequency_check")
                LogUtils.d(TAG, "已取消所有保活Worker")
            } catch (e: Exception) {
                LogUtils.e(TAG, "取消保活Worker失败", e)
            }
        }
    }

    override suspend fun doWork(): Result {
        // Runs on the IO dispatcher. Success ends this run, while retry would let WorkManager run
        // it again under its backoff policy.
        return withContext(Dispatchers.IO) {
            try {
                // 当前策略：不启动Worker保活，取消所有保活Worker
                LogUtils.d(TAG, "ENABLE_WORKER_KEEP_ALIVE=false，取消所有保活Worker并退出")
                cancelAllKeepAliveWorkers(applicationContext)
                Result.success()
            } catch (e: Exception) {
                LogUtils.e(TAG, "保活Worker执行失败", e)
                Result.retry()
            }
        }
    }
    
    /**
     * 报告工作状态（当前为空实现）
     */
    private fun reportWorkStatus() {
    }
    
    /**
     * 检查并启动服务（仅作为兜底逻辑）
     */
    private fun checkAndStartService() {
        // Worker仅作为兜底再次确保主服务存活
        val intent = Intent(applicationContext, UnifiedTimerService::class.java).apply {
            // Asks UnifiedTimerService to recover, tagging the request with its source and the
            // current epoch-millisecond time.
            action = "RECOVER_INSTANCE"
            putExtra("source", "KeepAliveWorker")
            putExtra("trigger_time", System.currentTimeMillis())
        }
        try {
            applicationContext.startForegroundService(intent)
            LogUtils.d(TAG, "保活Worker已完成本次保活动作：已请求启动/恢复报时服务（UnifiedTimerService）")
        } catch (e: Exception) {
            LogUtils.e(TAG, "保活Worker启动服务失败", e)
        }
    }

    /**
     * 高频检查逻辑（当前为空实现）
     */
    private fun checkAndScheduleHighFrequencyCheck() {
    }
    
    /**
     * 计算到下一个精确报时时间点的毫秒数
     */
    private fun calculateTimeToNextAlarmPoint(currentCalendar: Calendar): Long {
        val currentMinute = currentCalendar.get(Calendar.MINUTE)
        val currentSecond = currentCalendar.get(Calendar.SECOND)
        val currentMillis = currentCalendar.get(Calendar.MILLISECOND)
        
        // Milliseconds already elapsed in the current minute, from 0 to 59999.
        val currentTimeInMinute = currentSecond * 1000 + currentMillis
        
        // 计算到下一个0或30分钟的时间
        val timeToNextPoint = when {
            // Counts the full minutes left before the target, then adds the rest of the current
            // minute. Example: 10:20.000 gives 19 minutes plus 40000 ms, which is 1180000 ms. At
            // 30:00.000 the else branch gives 29 minutes plus 60000 ms, a full 30 minutes.
            currentMinute < 30 -> {
                // 下一个启动点是当前小时的30分
                val minutesToWait = 30 - currentMinute - 1
                val secondsToWait = 60000L - currentTimeInMinute
                minutesToWait * 60L * 1000L + secondsToWait
            }
            else -> {
                // 下一个启动点是下一个小时的0分
                val minutesToWait = 60 - currentMinute - 1
                val secondsToWait = 60000L - currentTimeInMinute
                minutesToWait * 60L * 1000L + secondsToWait
            }
        }
        
        return timeToNextPoint
    }
}
