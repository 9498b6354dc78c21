/*
 * Shows the activation payment dialog, logs the outcome its callback reports, and clears the
 * show-on-next-activity flag; any exception while creating or showing the dialog is logged instead
 * of thrown.
 */
package com.renvoro.timer

import android.content.Context
import com.renvoro.timer.utils.LogUtils
import com.renvoro.timer.utils.PaymentDialog

fun RenvoRoTimerApp.showPaymentDialog(context: Context) {
        try {
            val paymentDialog = PaymentDialog(context)
            paymentDialog.show { isActivationSuccess ->
                if (isActivationSuccess) {
                    LogUtils.d("RenvoRoTimerApp", "用户完成激活支付")
                } else {
                    LogUtils.d("RenvoRoTimerApp", "用户取消激活支付")
                }
            }
            // Cleared whatever outcome the callback reports, but only if show did not throw; on an
            // exception the flag stays set.
            RenvoRoTimerApp.shouldShowPaymentDialogOnNextActivity = false
        } catch (e: Exception) {
            LogUtils.e("RenvoRoTimerApp", "显示激活软件弹窗异常", e)
        }
    }
