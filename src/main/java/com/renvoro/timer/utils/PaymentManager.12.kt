package com.renvoro.timer.utils

import android.content.Context
import kotlinx.coroutines.launch

/**
 * 支付管理器
 * 负责管理免费试用状态、付费状态验证和同步
 */
class PaymentManager private constructor(
    private val context: Context
) {
    private val TAG = "PaymentManager"
    
    companion object {
        @Volatile
        private var INSTANCE: PaymentManager? = null
        
        fun getInstance(context: Context): PaymentManager {
            return INSTANCE ?: synchronized(this) {
                // The application context is stored, so the singleton never holds an Activity; the
                // second null check inside the lock stops two threads from each creating an
                // instance.
                INSTANCE ?: PaymentManager(context.applicationContext).also { INSTANCE = it }
            }
        }
    }
    
    /**
     * 付费信息
     */
    data class PaymentInfo(
        val orderId: String,
        val paidTime: String,         // 支付时间
        val source: String,           // 授权来源
        val activationMethod: String, // 激活方式
        val payWay: String? = null    // 支付方式
    )
    
    /**
     * 三次上报策略同步后，判断用户状态变化并通知相关组件重新计算
     */
    private fun refreshUserStatusAfterAutoTimerSync(beforeRefreshPaid: Boolean, beforeRefreshTrialStatus: Boolean, beforeRefreshPaymentRequired: Boolean) {
        // 在协程中异步执行
        kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.Main).launch {
            try {
                // 等待1秒
                kotlinx.coroutines.delay(1000)
                
                try {
                    // 再次获取用户状态
                    val afterRefreshPaid = isPaid()
                    val afterRefreshTrialStatus = isInFreeTrial()
                    // This reads the cached payment-required value and does not run a fresh check.
                    val afterRefreshPaymentRequired = AppUpdateChecker.isPaymentRequiredCached(context)
                    
                    // 检查状态是否发生变化
                    val paidStatusChanged = beforeRefreshPaid != afterRefreshPaid
                    val trialStatusChanged = beforeRefreshTrialStatus != afterRefreshTrialStatus
                    val paymentRequiredChanged = beforeRefreshPaymentRequired != afterRefreshPaymentRequired
                    
                    // A change in any one of the three flags counts as a status change.
                    if (paidStatusChanged || trialStatusChanged || paymentRequiredChanged) {
                        LogUtils.i(TAG, "3次自动报时同步后检测到用户状态变化:")
                        LogUtils.i(TAG, "  付费状态: $beforeRefreshPaid -> $afterRefreshPaid (变化: $paidStatusChanged)")
                        LogUtils.i(TAG, "  试用状态: $beforeRefreshTrialStatus -> $afterRefreshTrialStatus (变化: $trialStatusChanged)")
                        LogUtils.i(TAG, "  需要付费: $beforeRefreshPaymentRequired -> $afterRefreshPaymentRequired (变化: $paymentRequiredChanged)")
                        
                        // 清除缓存
                        clearCachedStatus()
                    } else {
                        LogUtils.d(TAG, "3次自动报时同步后用户状态无变化，无需通知")
                        // When none of the three flags changed, the method stops here: the cache
                        // is not cleared and no broadcasts are sent.
                        return@launch
                    }
                    
                    // 广播同步用户状态
                    broadcastSyncUserStatus("auto_timer_sync_status_change", true)
                    
                    // The three broadcasts go out in a fixed order: sync status, then the
                    // status-changed broadcast 100 ms later, then the forced refresh 200 ms after
                    // that.
                    kotlinx.coroutines.delay(100)
                    
                    // 发送用户状态变化广播，通知定时器服务重新计算报时逻辑
                    try {
                        val intent = android.content.Intent("com.renvoro.timer.ACTION_USER_STATUS_CHANGED")
                        intent.putExtra("reason", "auto_timer_sync_status_change")
                        // At least one of these three flags is always true, because an unchanged
                        // state returns before reaching this point.
                        intent.putExtra("paid_changed", paidStatusChanged)
                        intent.putExtra("trial_changed", trialStatusChanged)
                        intent.putExtra("payment_required_changed", paymentRequiredChanged)
                        // Each broadcast has its own try, so a failure in one still lets the later
                        // ones be sent.
                        context.sendBroadcast(intent)
                        LogUtils.i(TAG, "已发送用户状态变化广播，通知定时器服务重新计算报时逻辑")
                    } catch (e: Exception) {
                        LogUtils.e(TAG, "发送用户状态变化广播失败: ${e.message}", e)
                    }
                    
                    // 额外发送强制刷新广播
                    kotlinx.coroutines.delay(200)
                    try {
                        val forceRefreshIntent = android.content.Intent("com.renvoro.timer.ACTION_SYNC_USER_STATUS")
                        forceRefreshIntent.putExtra("force_refresh", true)
                        forceRefreshIntent.putExtra("reason", "auto_timer_sync_force_refresh")
                        context.sendBroadcast(forceRefreshIntent)
                        LogUtils.i(TAG, "已发送强制刷新广播")
                    } catch (e: Exception) {
                        LogUtils.e(TAG, "发送强制刷新广播失败: ${e.message}", e)
                    }
                    
                    LogUtils.i(TAG, "用户状态刷新完成，已通知相关组件重新计算逻辑")
                        
                } catch (e: Exception) {
                    LogUtils.e(TAG, "3次自动报时同步后状态刷新失败: ${e.message}", e)
                }
                
            } catch (e: Exception) {
                LogUtils.e(TAG, "3次自动报时同步后状态刷新失败: ${e.message}", e)
            }
        }
    }
    

}
