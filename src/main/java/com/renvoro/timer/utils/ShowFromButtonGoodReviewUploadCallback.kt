/*
 * Handles the good-review upload result. A false result schedules the payment dialog to reopen one
 * minute later, while true only logs and shows nothing further.
 */
package com.renvoro.timer.utils

import android.os.Handler
import android.os.Looper

/**
 * 好评福利上传回调
 */
internal class ShowFromButtonGoodReviewUploadCallback(
    private val paymentDialog: PaymentDialog,
    private val paymentCallback: (Boolean) -> Unit
) : (Boolean) -> Unit {
    override fun invoke(uploaded: Boolean) {
        if (!uploaded) {
            // ✅ 取消或未上传：1分钟后再次显示付费弹框
            LogUtils.d(paymentDialog.TAG, "好评福利取消/未上传，1分钟后将再次显示付费对话框")
            Handler(Looper.getMainLooper()).postDelayed({
                // 检查是否已激活（防止用户在1分钟内完成了付费）
                if (!paymentDialog.paymentManager.isPaid() && !PaymentDialog.isShowingDialog) {
                    paymentDialog.show(paymentCallback)
                }
            }, 60_000L) // 1分钟 = 60秒 = 60,000毫秒
            return
        }
        // 上传成功，等待审核后自动激活
        LogUtils.d(paymentDialog.TAG, "好评福利上传成功，等待审核自动激活")
    }
}
