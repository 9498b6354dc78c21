/*
 * Starts UnifiedTimerService with action SYSTEM_TIME_CHANGED whenever the system time, time zone
 * or date changes, so the service can reschedule against the new clock. Other actions are ignored,
 * and nothing runs if privacy consent is missing. The start happens on an IO coroutine, and each
 * failure is only logged.
 */
package com.renvoro.timer.receiver

import android.app.ForegroundServiceStartNotAllowedException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.renvoro.timer.RenvoRoTimerApp
import com.renvoro.timer.service.UnifiedTimerService
import com.renvoro.timer.utils.LogUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 系统时间变化广播接收器
 * 用于监听系统时间更改、时区变化等事件，确保报时闹钟在系统时间变化后重新安排
 */
class TimeChangedReceiver : BroadcastReceiver() {
    
    /**
     * This is an instance field, so every receiver instance holds its own copy of the tag.
     */
    private val TAG = "TimeChangedReceiver"
    
    override fun onReceive(context: Context, intent: Intent) {
        // 获取广播动作
        val action = intent.action
        LogUtils.d(TAG, "收到系统时间变化广播: $action")
        
        // 检查是否为我们关心的时间变化事件
        if (action == Intent.ACTION_TIME_CHANGED ||
            action == Intent.ACTION_TIMEZONE_CHANGED ||
            action == Intent.ACTION_DATE_CHANGED) {
            
            LogUtils.d(TAG, "系统时间已更改，准备重新安排报时任务")
            
            // 检查用户是否同意了隐私政策
            if (!RenvoRoTimerApp.readPrivacyPolicyAgreedFromStorage(context)) {
                LogUtils.d(TAG, "用户未同意隐私政策，不处理时间变化")
                // Returns before any coroutine is launched, so no service start is tried.
                return
            }
            
            // 使用协程在后台执行重启操作
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    // 重新启动服务以处理新的时间设置
                    val serviceIntent = Intent(context, UnifiedTimerService::class.java)
                    // The service uses this action to tell this start apart from the
                    // receiver-driven restart.
                    serviceIntent.action = "SYSTEM_TIME_CHANGED"
                    
                    // The more specific ForegroundServiceStartNotAllowedException is caught first,
                    // other exceptions fall to the generic catch, and neither one ends the
                    // coroutine early.
                    try {
                        // 尝试启动前台服务
                        context.startForegroundService(serviceIntent)
                    } catch (e: ForegroundServiceStartNotAllowedException) {
                        // 在前台服务限制的情况下，我们记录错误但不阻止应用运行
                        LogUtils.e(TAG, "无法启动前台服务（Android 12+限制），服务将在下次需要时启动", e)
                    } catch (e: Exception) {
                        LogUtils.e(TAG, "启动前台服务失败", e)
                    }
                    
                    // This is logged even when the start failed, because the catches above absorb
                    // the error.
                    LogUtils.d(TAG, "已通知报时服务处理时间变化")
                } catch (e: Exception) {
                    // This outer catch covers failures outside the start call, such as building
                    // the intent.
                    LogUtils.e(TAG, "处理时间变化广播失败", e)
                }
            }
        }
    }
}
