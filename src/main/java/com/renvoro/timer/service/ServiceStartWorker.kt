/*
 * A WorkManager job that, on the IO dispatcher, checks whether UnifiedTimerService reports itself
 * running and, if it does not, starts it as a foreground service with a recovery action and
 * extras. Any exception from the check or the start makes the job ask WorkManager for a retry;
 * otherwise it succeeds.
 */
package com.renvoro.timer.service

import android.content.Context
import android.content.Intent
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.renvoro.timer.utils.LogUtils
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 服务拉起 Worker
 * 作用：在 UnifiedTimerService 未运行时将其重新拉起
 */
class ServiceStartWorker @AssistedInject constructor(
    @Assisted appContext: Context,
    @Assisted workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        try {
            // 1. 检测前台报时服务是否存活
            if (UnifiedTimerService.isRunning()) {
                LogUtils.d(TAG, "报时服务已存活，跳过拉起")
                // A service that is already running counts as success, so WorkManager does not run
                // this job again.
                return@withContext Result.success()
            }

            // 2. 构造拉起意图
            val intent = Intent(applicationContext, UnifiedTimerService::class.java).apply {
                action = "RECOVER_INSTANCE"
                putExtra("source", TAG)
                // 附带触发时间戳
                putExtra("trigger_time", System.currentTimeMillis())
            }

            // 唤醒前台服务
            applicationContext.startForegroundService(intent)

            LogUtils.i(TAG, "已在 WorkManager 豁免时机安全拉起报时服务")
            Result.success()
        } catch (e: Exception) {
            LogUtils.e(TAG, "后台拉起报时服务失败", e)
            // Retry lets WorkManager run the job again under its backoff policy instead of
            // dropping the restart.
            Result.retry()
        }
    }

    companion object {
        private const val TAG = "ServiceStartWorker"
    }
}
