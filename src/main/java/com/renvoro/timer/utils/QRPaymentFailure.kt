/*
 * On QR-code payment failure, shows a short toast asking for another payment method, then reports
 * false to the callback without touching premium status.
 */
package com.renvoro.timer.utils

import android.widget.Toast

internal class QRPaymentFailure(
    private val dialog: PaymentDialog,
    private val paymentCallback: (Boolean) -> Unit
) : () -> Unit {
    override fun invoke() {
        Toast.makeText(dialog.context, dialog.cs("扫码支付暂不可用,请使用其他支付方式"), Toast.LENGTH_SHORT).show()
        paymentCallback(false)
    }
}
