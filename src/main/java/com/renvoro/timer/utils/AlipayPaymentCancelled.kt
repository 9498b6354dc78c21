/*
 * Handles a cancelled Alipay payment by showing a short toast and reporting false to the payment
 * callback.
 */
package com.renvoro.timer.utils

import android.widget.Toast

internal class AlipayPaymentCancelled(
    private val dialog: PaymentDialog,
    private val paymentCallback: (Boolean) -> Unit
) : () -> Unit {
    override fun invoke() {
        Toast.makeText(dialog.context, dialog.cs("支付已取消"), Toast.LENGTH_SHORT).show()
        paymentCallback(false)
    }
}
