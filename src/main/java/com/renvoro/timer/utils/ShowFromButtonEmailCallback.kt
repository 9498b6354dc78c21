/*
 * Reacts to the outcome of email registration by always reopening the payment dialog with the same
 * payment callback. On an error it also shows a short toast. On success it waits 500 ms, makes
 * sure the dialog's cached device-bind status is filled, and only then continues into
 * processPurchase.
 */
package com.renvoro.timer.utils

import android.app.Dialog
import android.os.Handler
import android.os.Looper
import android.widget.Toast

 class ShowFromButtonEmailCallback(
    private val paymentDialog: PaymentDialog,
    private val paymentCallback: (Boolean) -> Unit,
    private val applyingDialog: Dialog
) : EmailRegistrationCallback {
    override fun onRegistrationSuccess(email: String) {
        LogUtils.d(paymentDialog.TAG, "邮箱绑定成功: $email")
        // 重新显示付费对话框
        paymentDialog.show(paymentCallback)

        // 延迟后检查绑定状态并处理购买
        Handler(Looper.getMainLooper()).postDelayed({
            // ✅ 如果缓存不存在，重新检查绑定状态
            if (paymentDialog.cachedHasBindDevice == null) {
                // When the cache is empty, the bind check runs synchronously on a background
                // thread. processPurchase is then posted back to the main looper, so it starts
                // only after cachedHasBindDevice has been assigned.
                Thread {
                    paymentDialog.cachedHasBindDevice = paymentDialog.checkDeviceBindStatusSync()
                    Handler(Looper.getMainLooper()).post {
                        paymentDialog.processPurchase(paymentCallback)
                    }
                }.start()
            } else {
                paymentDialog.processPurchase(paymentCallback)
            }
        }, 500)
    }

    override fun onRegistrationCancelled() {
        LogUtils.d(paymentDialog.TAG, "用户取消了邮箱绑定")
        // 用户取消绑定，重新显示付费对话框
        paymentDialog.show(paymentCallback)
    }

    override fun onRegistrationError(error: String) {
        LogUtils.e(paymentDialog.TAG, "邮箱绑定失败: $error")
        Toast.makeText(
            applyingDialog.context,
            paymentDialog.cs("绑定失败: $error"),
            Toast.LENGTH_SHORT
        ).show()
        // 绑定失败，重新显示付费对话框
        paymentDialog.show(paymentCallback)
    }
}
