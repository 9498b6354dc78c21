/*
 * A broadcast receiver that, on ACTION_MY_PACKAGE_REPLACED, enqueues a WorkManager job to start
 * UnifiedTimerService three seconds later. A shared AtomicBoolean and a last-start timestamp in
 * the companion throttle repeats: onReceive skips while a start is in flight or within 3 seconds
 * of the previous accepted broadcast. ServiceStartWorker runs directlyStartServices, which checks
 * stored privacy-policy consent and starts the service in the foreground only when the package's
 * :alarm_service process is not in the running list. If scheduling throws, the start runs
 * immediately; if the direct start throws, the same intent is sent once more.
 */
package com.renvoro.timer.service

import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.renvoro.timer.utils.LogUtils
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Receiver for the app update broadcast that restarts the timer service
 */
class ProcessDeathReceiver : BroadcastReceiver() {
    
    companion object {
        private const val ALARM_SERVICE_PROCESS = ":alarm_service"
        private const val TAG = "ProcessDeathReceiver"
        
        // 静态变量跟踪服务启动状态，避免重复启动
        private val isStartingService = AtomicBoolean(false)
        private const val MIN_RESTART_INTERVAL = 3000L // 最小重启间隔3秒
        /**
         * Kept in the companion so it spans receiver instances within one process; starting at 0
         * lets the first broadcast pass the interval check.
         */
        private var lastServiceStartTime = 0L
    }
    
    override fun onReceive(context: Context, intent: Intent) {
        LogUtils.d(TAG, "收到广播: ${intent.action}")
        
        // 避免频繁启动服务
        if (isStartingService.get()) {
            LogUtils.d(TAG, "已有正在进行的服务启动流程，跳过")
            return
        }
        
        val currentTime = System.currentTimeMillis()
        // Both throttle checks run for every action; a broadcast 2000 ms after an accepted one is
        // dropped because 2000 < 3000.
        if (currentTime - lastServiceStartTime < MIN_RESTART_INTERVAL) {
            LogUtils.d(TAG, "距离上次启动服务间隔太短(${currentTime - lastServiceStartTime}ms)，跳过")
            return
        }
        
        // 只处理应用升级事件
        if (intent.action == Intent.ACTION_MY_PACKAGE_REPLACED) {
            // The flag and timestamp are set before scheduling so overlapping broadcasts are
            // ignored until the worker finishes or the 5-second reset fires.
            isStartingService.set(true)
            lastServiceStartTime = currentTime
            
            // 使用WorkManager延迟启动报时服务，而不是立即启动
            scheduleServiceStart(context)
        }
    }
    
    /**
     * 使用WorkManager延迟启动服务
     */
    private fun scheduleServiceStart(context: Context) {
        try {
            // 创建一个延迟的工作请求，在3秒后执行
            val serviceStartWorkRequest = androidx.work.OneTimeWorkRequestBuilder<ServiceStartWorker>()
                .setInitialDelay(3, java.util.concurrent.TimeUnit.SECONDS)
                .build()
            
            androidx.work.WorkManager.getInstance(context).enqueue(serviceStartWorkRequest)
            LogUtils.d(TAG, "已计划3秒后启动报时服务")
        } catch (e: Exception) {
            LogUtils.e(TAG, "计划延迟启动报时服务失败，尝试立即启动", e)
            // If building or enqueuing the request throws, the start is attempted synchronously on
            // the receiver's thread instead.
            directlyStartServices(context)
        } finally {
            // 5秒后重置标志
            Handler(Looper.getMainLooper()).postDelayed({
                // Clears the flag 5 s after scheduling whatever the outcome, so a worker delayed
                // past that point no longer blocks new broadcasts.
                isStartingService.set(false)
            }, 5000)
        }
    }
    
    /**
     * ServiceStartWorker类，用于延迟启动服务
     */
    class ServiceStartWorker(
        context: Context,
        workerParams: WorkerParameters
    ) : Worker(context, workerParams) {

        companion object {
            private const val TAG = "ProcessDeathReceiver"
        }
        
        override fun doWork(): Result {
            return try {
                // A new receiver instance is built only to reach the outer class's private start
                // logic; the throttle state it touches is shared through the companion.
                ProcessDeathReceiver().directlyStartServices(applicationContext)
                Result.success()
            } catch (e: Exception) {
                LogUtils.e(TAG, "ServiceStartWorker执行失败", e)
                // A failed start is not retried by WorkManager.
                Result.failure()
            } finally {
                // Releases the flag however the start ended, even if the 5-second reset has
                // already run.
                isStartingService.set(false)
            }
        }
    }
    
    /**
     * 直接启动服务
     */
    private fun directlyStartServices(context: Context) {
        try {
            // 启动前检查隐私政策是否同意
            if (!com.renvoro.timer.RenvoRoTimerApp.readPrivacyPolicyAgreedFromStorage(context)) {
                LogUtils.d(TAG, "用户未同意隐私政策，不启动报时服务")
                isStartingService.set(false)
                return
            }
            // 检查服务是否已被杀死，如果是则重启统一服务
            if (shouldStartAlarmService(context)) {
                startAlarmService(context)
                LogUtils.d(TAG, "报时服务进程已启动")
            } else {
                LogUtils.d(TAG, "报时服务进程已存在，不需要重启")
                isStartingService.set(false)
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "从广播接收器启动报时服务失败", e)
            // 如果启动失败，尝试使用备用方案
            fallbackServiceStart(context)
        }
    }
    
    /**
     * Check if alarm service should be started
     */
    private fun shouldStartAlarmService(context: Context): Boolean {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val packageName = context.packageName
        
        // A null process list is treated as the service not running, so a start is attempted.
        val processes = activityManager.runningAppProcesses ?: return true
        
        // Check if alarm service process is running
        val alarmServiceProcessName = "$packageName$ALARM_SERVICE_PROCESS"
        // Only an exact match on the package name followed by :alarm_service counts as running.
        val alarmServiceRunning = processes.any { it.processName == alarmServiceProcessName }
        
        LogUtils.d(TAG, "报时服务进程($alarmServiceProcessName)是否运行中: $alarmServiceRunning")
        
        // Start alarm service only if it's not running
        return !alarmServiceRunning
    }
    
    /**
     * Start alarm service foreground
     */
    private fun startAlarmService(context: Context) {
        // 使用普通前台服务启动，不绑定UI
        val selfTimerIntent = Intent(context, UnifiedTimerService::class.java)
        selfTimerIntent.action = "START_FROM_RECEIVER"
        // The started service has to call startForeground shortly after launch, as
        // startForegroundService demands.
        context.startForegroundService(selfTimerIntent)
        LogUtils.d(TAG, "以前台服务方式启动报时服务")
    }
    
    /**
     * Fallback service start method when main method fails
     */
    private fun fallbackServiceStart(context: Context) {
        try {
            val selfTimerIntent = Intent(context, UnifiedTimerService::class.java)
            selfTimerIntent.action = "START_FROM_RECEIVER"
            // Sends the same intent as startAlarmService, but skips the consent and process checks
            // and swallows any second failure.
            context.startForegroundService(selfTimerIntent)
            LogUtils.d(TAG, "使用备用方案启动报时服务")
        } catch (e: Exception) {
            LogUtils.e(TAG, "备用方案启动报时服务也失败", e)
        }
    }

    /** 应用是否在前台 */
    private fun isAppInForeground(context: Context): Boolean {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val packageName = context.packageName
        val processes = activityManager.runningAppProcesses ?: return false
        for (process in processes) {
            // Only the main process, whose name equals the package name, at IMPORTANCE_FOREGROUND
            // counts; a null list means not in the foreground.
            if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                && process.processName == packageName) {
                return true
            }
        }
        return false
    }
}
