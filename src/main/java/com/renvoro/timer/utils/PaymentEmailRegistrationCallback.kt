/*
 * Reacts to the outcome of an email registration started from a payment dialog. Every outcome
 * reshows the dialog with the same payment callback, and an error first shows a toast on the
 * anchor dialog's context. On success, after a 500 ms delay on the main thread, it starts the
 * purchase. When dialog.cachedHasBindDevice is still null, it is filled first, so processPurchase
 * runs on the main thread with a known bind status.
 */
package com.renvoro.timer.utils

import android.app.Dialog
import android.os.Handler
import android.os.Looper
import android.widget.Toast

class PaymentEmailRegistrationCallback(
    private val dialog: PaymentDialog,
    private val paymentCallback: (Boolean) -> Unit,
    private val anchorDialog: Dialog
) : EmailRegistrationCallback {
    override fun onRegistrationSuccess(email: String) {
        LogUtils.d(dialog.TAG, "邮箱绑定成功: $email")
        dialog.show(paymentCallback)
        val handler = Handler(Looper.getMainLooper())
        handler.postDelayed({
            // 缓存为空时先在后台线程查询绑定状态, 再回到主线程发起购买
            if (dialog.cachedHasBindDevice == null) {
                Thread {
                    // The blocking check runs off the main thread, and its result is stored before
                    // the post back, so processPurchase reads the filled cache.
                    dialog.cachedHasBindDevice = dialog.checkDeviceBindStatusSync()
                    Handler(Looper.getMainLooper()).post {
                        dialog.processPurchase(paymentCallback)
                    }
                }.start()
            } else {
                dialog.processPurchase(paymentCallback)
            }
        }, 500)
    }

    override fun onRegistrationCancelled() {
        LogUtils.d(dialog.TAG, "用户取消了邮箱绑定")
        dialog.show(paymentCallback)
    }

    override fun onRegistrationError(error: String) {
        LogUtils.e(dialog.TAG, "邮箱绑定失败: $error")
        Toast.makeText(
            anchorDialog.context,
            dialog.cs("绑定失败: $error"),
            Toast.LENGTH_SHORT
        ).show()
        dialog.show(paymentCallback)
    }
}
