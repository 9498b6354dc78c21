/*
 * On WeChat payment failure, shows a short toast pointing the user to Alipay, then reports false
 * to the payment callback, with premium status unchanged.
 */
package com.renvoro.timer.utils

import android.widget.Toast

internal class WechatPaymentFailure(
    private val dialog: PaymentDialog,
    private val paymentCallback: (Boolean) -> Unit
) : () -> Unit {
    override fun invoke() {
        Toast.makeText(dialog.context, dialog.cs("微信支付暂不可用,请使用支付宝支付"), Toast.LENGTH_SHORT).show()
        paymentCallback(false)
    }
}
