/*
 * Handles the device-bind outcome from the recommend-gift flow. A cancelled bind re-offers payment
 * one minute later, unless the app is paid or a payment dialog is already up by then.
 */
package com.renvoro.timer.utils

import android.os.Handler
import android.os.Looper

/**
 * 推荐好友礼包"设备绑定"按钮回调
 */
internal class ShowRecommendBindCallback(
    private val paymentDialog: PaymentDialog,
    private val paymentCallback: (Boolean) -> Unit
) : (Boolean) -> Unit {
    override fun invoke(bindSuccess: Boolean) {
        if (!bindSuccess) {
            // ✅ 取消：1分钟后再次显示付费弹框
            LogUtils.d(paymentDialog.TAG, "设备绑定取消，1分钟后将再次显示付费对话框")
            Handler(Looper.getMainLooper()).postDelayed({
                // 检查是否已激活（防止用户在1分钟内完成了付费）
                if (!paymentDialog.paymentManager.isPaid() && !PaymentDialog.isShowingDialog) {
                    paymentDialog.show(paymentCallback)
                }
            }, 60_000L) // 1分钟 = 60秒 = 60,000毫秒
            return
        }

        // A successful bind schedules nothing, so the payment dialog is not shown again from this
        // path.
        LogUtils.d(paymentDialog.TAG, "设备绑定成功，不再显示激活软件弹窗")
    }
}
