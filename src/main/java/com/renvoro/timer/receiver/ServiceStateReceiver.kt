/*
 * Restarts UnifiedTimerService after a broadcast reports that the process ending in
 * ":alarm_service" was killed, or when an explicit restart broadcast arrives. The companion
 * methods send these broadcasts only to this app's package. onReceive dispatches on the action,
 * and both branches end in restartAlarmService, which checks privacy consent before starting the
 * service. The killed branch filters on the process name again and waits one second on an IO
 * coroutine. The restart branch runs at once.
 */
package com.renvoro.timer.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import com.renvoro.timer.RenvoRoTimerApp
import com.renvoro.timer.service.UnifiedTimerService
import com.renvoro.timer.utils.LogUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 服务状态广播接收器
 * 用于接收服务被杀死的广播，并重启服务
 * 仅关注报时服务被杀死的情况
 */
class ServiceStateReceiver : BroadcastReceiver() {
    companion object {
        private const val TAG = "ServiceStateReceiver"
        // 定义针对报时服务被杀死的广播动作
        private const val ACTION_SERVICE_KILLED = "com.renvoro.timer.SERVICE_KILLED"
        /**
         * This action carries no extras and is handled without any delay.
         */
        private const val ACTION_SERVICE_RESTART = "com.renvoro.timer.SERVICE_RESTART"
        
        // 报时服务进程名称
        private const val ALARM_SERVICE_PROCESS = ":alarm_service"
        
        /**
         * 发送服务被杀死的广播
         * @param context 上下文
         * @param processName 被杀死的进程名
         */
        fun sendServiceKilledBroadcast(context: Context, processName: String) {
            // 只有报时服务进程被杀死时才发送广播
            if (processName.endsWith(ALARM_SERVICE_PROCESS)) {
                val intent = Intent(ACTION_SERVICE_KILLED)
                // 设置包名，确保广播只发送给本应用
                intent.setPackage(context.packageName)
                // This extra key must match the key that onReceive reads back.
                intent.putExtra("PROCESS_NAME", processName)
                context.sendBroadcast(intent)
                LogUtils.d(TAG, "已发送报时服务被杀死的广播: $processName")
            } else {
                LogUtils.d(TAG, "非报时服务进程($processName)被杀死，不进行处理")
            }
        }
        
        /**
         * 发送服务重启广播
         * @param context 上下文
         */
        fun sendServiceRestartBroadcast(context: Context) {
            val intent = Intent(ACTION_SERVICE_RESTART)
            // 设置包名，确保广播只发送给本应用
            intent.setPackage(context.packageName)
            context.sendBroadcast(intent)
            LogUtils.d(TAG, "已发送报时服务重启的广播")
        }
    }
    
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        LogUtils.d(TAG, "收到广播: $action")
        
        when (action) {
            // A missing extra becomes "", which fails the endsWith check, so the broadcast is
            // ignored.
            ACTION_SERVICE_KILLED -> {
                // 获取被杀死的进程名
                val processName = intent.getStringExtra("PROCESS_NAME") ?: ""
                
                // 只有报时服务进程被杀死才重启
                if (processName.endsWith(ALARM_SERVICE_PROCESS)) {
                    LogUtils.d(TAG, "报时服务进程被杀死，准备重启: $processName")
                    
                    // 使用协程延迟启动服务
                    CoroutineScope(Dispatchers.IO).launch {
                        // 延迟1秒后再重启服务
                        delay(1000)
                        // This runs on an IO thread 1000 ms later, after onReceive has already
                        // returned.
                        restartAlarmService(context)
                    }
                } else {
                    LogUtils.d(TAG, "非报时服务进程被杀死，不进行处理: $processName")
                }
            }
            
            ACTION_SERVICE_RESTART -> {
                LogUtils.d(TAG, "收到重启报时服务的广播")
                // This runs on the thread that delivered onReceive, with no delay.
                restartAlarmService(context)
            }
        }
    }
    
    /**
     * 重启报时服务
     */
    private fun restartAlarmService(context: Context) {
        // 检查用户是否同意了隐私政策，未同意则不启动服务
        if (!RenvoRoTimerApp.readPrivacyPolicyAgreedFromStorage(context)) {
            // Without consent nothing is started on either path.
            LogUtils.d(TAG, "用户未同意隐私政策，不重启报时服务")
            return
        }
        
        try {
            val serviceIntent = Intent(context, UnifiedTimerService::class.java)
            // This action tells UnifiedTimerService the start came from this receiver.
            serviceIntent.action = "RESTART_FROM_RECEIVER"
            // From API 26, background starts use startForegroundService, and the service must then
            // call startForeground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent)
            } else {
                context.startService(serviceIntent)
            }
            LogUtils.d(TAG, "成功重启报时服务")
        } catch (e: Exception) {
            // Any exception from starting the service is logged and not rethrown.
            LogUtils.e(TAG, "重启报时服务失败", e)
        }
    }
}
