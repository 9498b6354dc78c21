/*
 * Restarts the timer service after the device boots, in response to several boot-related
 * broadcasts. onReceive drops duplicate broadcasts using a process-wide flag and a timestamp. It
 * then posts startAlarmServiceWithRetry to the main looper after five seconds. That method checks
 * privacy consent, reads the settings flow once and starts UnifiedTimerService, retrying every ten
 * seconds on exceptions. The flag is cleared on every final outcome: no consent, three seconds
 * after success, or when retries run out.
 */
package com.renvoro.timer.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.renvoro.timer.RenvoRoTimerApp
import com.renvoro.timer.data.local.AlarmPreferences
import com.renvoro.timer.service.UnifiedTimerService
import com.renvoro.timer.utils.LogUtils
import dagger.hilt.android.AndroidEntryPoint
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * 系统启动广播接收器
 * 用于在开机时恢复报时服务
 */
@AndroidEntryPoint(BroadcastReceiver::class)
class BootReceiver : Hilt_BootReceiver() {
    private val TAG = "BootReceiver"
    
    @Inject
    lateinit var alarmPreferences: AlarmPreferences
    
    /**
     * Kept in the companion so the guard state lasts beyond one receiver instance and is shared
     * across broadcasts in the same process.
     */
    companion object {
        // 标记是否已经在启动流程中
        private val isStartingService = AtomicBoolean(false)
        private var lastStartTime = 0L
        private const val MIN_START_INTERVAL = 3000L // 最小启动间隔3秒
        private const val DELAYED_START_TIME = 5000L // 延迟启动时间5秒
        private const val MAX_RETRY_COUNT = 3 // 最大重试次数
        private const val RETRY_INTERVAL = 10000L // 重试间隔时间10秒
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The Hilt-generated base injects alarmPreferences here, so this call must come before
        // that field is read.
        super.onReceive(context, intent)
        val action = intent.action
        LogUtils.d(TAG, "收到系统启动广播: $action")
        
        when (action) {
            Intent.ACTION_BOOT_COMPLETED,
            "android.intent.action.LOCKED_BOOT_COMPLETED",
            "android.intent.action.ACTION_BOOT_COMPLETED",
            "android.intent.action.QUICKBOOT_POWERON",
            "android.intent.action.REBOOT" -> {
                LogUtils.d(TAG, "系统启动完成，检查是否需要启动报时服务")
                
                // 检查是否已经在启动流程中
                val currentTime = System.currentTimeMillis()
                // One boot can send several of these actions, and the flag stays set through the
                // delay and any retries, so later ones are dropped. Example: broadcasts arrive at
                // 1000 ms and 2500 ms; 1500 < 3000, so the second is skipped.
                if (isStartingService.get() || (currentTime - lastStartTime < MIN_START_INTERVAL)) {
                    LogUtils.d(TAG, "已有启动流程或间隔太短，跳过")
                    return
                }
                
                // 设置启动标志
                isStartingService.set(true)
                lastStartTime = currentTime
                
                // 延迟启动服务
                Handler(Looper.getMainLooper()).postDelayed({
                    startAlarmServiceWithRetry(context, 0)
                }, DELAYED_START_TIME)
            }
            Intent.ACTION_SHUTDOWN -> {
                LogUtils.d(TAG, "系统关机，保存服务状态")
            }
        }
    }
    
    /**
     * retryCount 0 is the first try, and each failure reschedules until retryCount 3 has failed.
     * That gives at most four attempts, 10 s apart.
     */
    private fun startAlarmServiceWithRetry(context: Context, retryCount: Int) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // 检查用户是否已同意隐私政策
                if (!RenvoRoTimerApp.isPrivacyPolicyAgreed()) {
                    LogUtils.d(TAG, "用户未同意隐私政策，不启动报时服务")
                    isStartingService.set(false)
                    return@launch
                }
                
                // 获取当前报时设置
                val alarmSettings = alarmPreferences.alarmSettings
                // first() suspends until the preferences flow emits once, and an exception thrown
                // here also takes the retry path.
                val currentSettings = alarmSettings.first() // 获取第一次发射的值
                
                LogUtils.d(TAG, "准备启动报时服务，尝试次数: ${retryCount + 1}")
                
                // 启动服务
                val serviceIntent = Intent(context, UnifiedTimerService::class.java).apply {
                    action = "START_FROM_BOOT"
                    addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
                }
                
                // From Android O a background start goes through startForegroundService, after
                // which the service must call startForeground promptly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(serviceIntent)
                } else {
                    context.startService(serviceIntent)
                }
                
                LogUtils.d(TAG, "成功在开机时启动报时服务")
                
                // 服务已成功启动，在3秒后重置启动标志
                Handler(Looper.getMainLooper()).postDelayed({
                    // The guard stays set for 3 s after a success, so a boot broadcast in that
                    // window is still ignored.
                    isStartingService.set(false)
                }, 3000)
                
            } catch (e: Exception) {
                LogUtils.e(TAG, "在开机时启动报时服务失败", e)
                
                // 如果未达到最大重试次数，尝试重新启动
                if (retryCount < MAX_RETRY_COUNT) {
                    LogUtils.d(TAG, "将在${RETRY_INTERVAL/1000}秒后重试启动服务，剩余重试次数: ${MAX_RETRY_COUNT - retryCount - 1}")
                    Handler(Looper.getMainLooper()).postDelayed({
                        startAlarmServiceWithRetry(context, retryCount + 1)
                    }, RETRY_INTERVAL)
                } else {
                    // The guard is released so a later boot broadcast can run the whole flow
                    // again.
                    LogUtils.e(TAG, "达到最大重试次数，放弃启动报时服务")
                    isStartingService.set(false)
                }
            }
        }
    }
}
