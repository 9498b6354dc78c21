/*
 * On Alipay failure, shows a short toast pointing the user to WeChat Pay, then reports false to
 * the payment callback, leaving premium status unchanged.
 */
package com.renvoro.timer.utils

import android.widget.Toast

internal class AlipayPaymentFailure(
    private val dialog: PaymentDialog,
    private val paymentCallback: (Boolean) -> Unit
) : () -> Unit {
    override fun invoke() {
        Toast.makeText(dialog.context, dialog.cs("支付宝支付暂不可用,请使用微信支付"), Toast.LENGTH_SHORT).show()
        paymentCallback(false)
    }
}
