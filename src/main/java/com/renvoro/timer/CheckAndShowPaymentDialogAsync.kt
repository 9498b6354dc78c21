/*
 * Waits six seconds, then shows the payment dialog only if the app is still in the foreground and
 * the payment manager says it is due. The dialog is shown on the main thread, on the current
 * foreground Activity. If there is no such Activity, a flag is set for the next Activity instead.
 * Any Exception, including cancellation during the wait, is logged and swallowed.
 */
package com.renvoro.timer

import com.renvoro.timer.utils.LogUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * 检查并显示支付提示弹窗（异步，延迟后显示）。
 */
suspend fun RenvoRoTimerApp.checkAndShowPaymentDialogAsync() {
    try {
        // 延时6秒后再显示弹窗
        val APP_DELAY_PAYMENT_DIALOG_MS = 6_000L
        delay(APP_DELAY_PAYMENT_DIALOG_MS)
        
        // 等待后再次检查应用是否在前台
        if (!RenvoRoTimerApp.isAppInForegroundPublic) {
            LogUtils.d("RenvoRoTimerApp", "应用在后台，跳过激活软件弹窗检查")
            return
        }
        
        val paymentManager = paymentManager
        if (paymentManager.shouldShowPaymentDialog()) {
            // Dialog work runs on Main, and foreground state is checked again there because it can
            // change while switching threads.
            withContext(Dispatchers.Main) {
                // 再次检查是否在前台（切到主线程后可能已进入后台）
                if (!RenvoRoTimerApp.isAppInForegroundPublic) {
                    LogUtils.d("RenvoRoTimerApp", "延迟期间应用已进入后台，取消显示激活软件弹窗")
                    return@withContext
                }
                
                // 获取当前前台 Activity（需要确保有可显示对话框的前台 Activity）
                val foregroundActivity = getCurrentForegroundActivity()
                if (foregroundActivity != null) {
                    // 可以直接显示弹窗
                    showPaymentDialog(foregroundActivity)
                } else {
                    // 没有可用的前台 Activity，等到下次界面打开时再显示
                    LogUtils.d("RenvoRoTimerApp", "无法获取前台Activity，稍后再尝试显示激活软件弹窗")
                    RenvoRoTimerApp.setShouldShowPaymentDialogOnNextActivity(true)
                }
            }
        }
    } catch (e: Exception) {
        LogUtils.e("RenvoRoTimerApp", "异步支付弹窗检查失败", e)
    }
}
