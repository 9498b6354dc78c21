package com.renvoro.timer.service

import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.LifecycleService
import com.renvoro.timer.utils.PaymentManager
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

@AndroidEntryPoint
class UnifiedAlarmService : LifecycleService() {

    private val TAG = "UnifiedAlarmService"

    private lateinit var serviceScope: CoroutineScope

    private var nextAlarmTimeText: String = ""

    private fun startTrialMonitor() {
        // Any failure is caught and logged, and then no delayed check is set.
        serviceScope.launch {
            try {
                // 获取当前用户状态
                val (isPaid, isInFreeTrial) = getUserStatus()
                
                // 如果用户已付费，不需要监控试用期
                if (isPaid) {
                    Log.d(TAG, "用户已付费，无需监控试用期")
                    return@launch
                }
                
                // 如果已经超过试用期，立即重新安排报时
                if (!isInFreeTrial) {
                    Log.d(TAG, "用户已超出试用期，立即重新安排报时")
                    checkUserStatusAndReschedule()
                    return@launch
                }
                
                // 获取PaymentManager实例以获取使用时间阈值
                val paymentManager = PaymentManager.getInstance(applicationContext)
                val currentLoginCount = paymentManager.getLoginCount()
                val currentUsageTime = paymentManager.getTotalUsageTimeInSeconds()
                val freeTrialLoginLimit = paymentManager.FREE_TRIAL_LOGIN_COUNT
                val freeTrialTimeLimit = paymentManager.FREE_TRIAL_TIME_SECONDS
                
                // Either value goes negative once usage is past its limit.
                val remainingLogins = freeTrialLoginLimit - currentLoginCount
                val remainingTime = freeTrialTimeLimit - currentUsageTime
                
                Log.d(TAG, "试用期监控: 登录次数=$currentLoginCount/$freeTrialLoginLimit, 使用时长=${currentUsageTime}s/${freeTrialTimeLimit}s")
                Log.d(TAG, "距离试用期结束还剩: $remainingLogins 次登录, $remainingTime 秒使用时间")
                
                // 登录次数接近限制时只记录日志
                if (remainingLogins <= 1) {
                    Log.d(TAG, "登录次数接近限制，将在下次登录时检查")
                }
                
                // 如果使用时长接近限制（小于1小时），设置一个延迟检查点
                if (remainingTime in 1..3599) {
                    Log.d(TAG, "使用时长接近限制，将在${remainingTime}秒后触发状态检查")
                    
                    // 使用Handler在准确的时间点触发状态检查
                    val handler = Handler(Looper.getMainLooper())
                    // remainingTime is in seconds and postDelayed takes milliseconds. For example,
                    // a 7200 s limit with 5400 s used leaves 1800 s, so the check runs after
                    // 1,800,000 ms. Only delays under one hour are set here.
                    handler.postDelayed({
                        Log.d(TAG, "试用期使用时长已达到限制，触发状态检查")
                        checkUserStatusAndReschedule()
                    }, remainingTime * 1000)
                }
                
                // 如果已经超过限制，立即触发状态检查
                if (remainingTime <= 0) {
                    Log.d(TAG, "使用时长已达到限制，立即重新安排报时")
                    checkUserStatusAndReschedule()
                }
                
            } catch (e: Exception) {
                Log.e(TAG, "启动试用期监控失败", e)
            }
        }
    }
    
    /**
     * 记录距离下次报时的时间
     */
    private fun logTimeRemaining(delay: Long) {
        // Integer division drops the milliseconds, so 90500 ms becomes 90 s.
        val totalSeconds = delay / 1000
        logWithRateLimit(TAG, "距离下次报时还有：${formatTimeWithUnits(totalSeconds)}", "time_remaining")
    }
    
    /**
     * 检查用户状态并重新安排报时
     */
    private fun checkUserStatusAndReschedule() {
        // This runs in its own coroutine, so the caller returns before the reschedule is done.
        serviceScope.launch {
            try {
                // 获取当前设置
                val settings = alarmPreferences.getAlarmSettings().first()
                
                // 获取最新的用户状态
                val (isPaid, isInFreeTrial) = getUserStatus()
                Log.d(TAG, "检查用户状态: 是否已付费=$isPaid, 是否在试用期内=$isInFreeTrial")
                
                // 重新计算并安排下次报时
                calculateAndUpdateNextAlarmTime(settings)
                scheduleNextAlarm(settings)
                
                // 重新启动精确时间检查
                stopPreciseTimeCheck()
                startPreciseTimeCheck()
                
                Log.d(TAG, "用户状态检查后已重新安排报时，新的报时时间：$nextAlarmTimeText")
            } catch (e: Exception) {
                Log.e(TAG, "用户状态检查后重新安排报时失败", e)
            }
        }
    }

}
