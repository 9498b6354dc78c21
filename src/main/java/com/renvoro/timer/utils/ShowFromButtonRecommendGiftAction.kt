/*
 * Button action that opens a DeviceBindDialog in the applying dialog's context. It passes a bind
 * callback that can bring the payment dialog back if binding is cancelled.
 */
package com.renvoro.timer.utils

import android.app.Dialog

/**
 * 推荐好友礼包按钮点击回调
 */
internal class ShowFromButtonRecommendGiftAction(
    private val applyingDialog: Dialog,
    private val paymentDialog: PaymentDialog,
    private val paymentCallback: (Boolean) -> Unit
) : () -> Unit {
    override fun invoke() {
        val context = applyingDialog.context
        val deviceBindDialog = DeviceBindDialog(context)
        deviceBindDialog.show(ShowFromButtonRecommendBindCallback(paymentDialog, paymentCallback))
    }
}
