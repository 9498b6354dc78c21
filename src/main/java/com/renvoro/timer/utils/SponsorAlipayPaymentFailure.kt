package com.renvoro.timer.utils

import android.widget.Toast

/**
 * 支付宝支付失败的回调：提示改用微信支付。
 */
private class SponsorAlipayPaymentFailure(
    private val dialog: SponsorDialog,
) : () -> Unit {
    /**
     * Nothing is recorded and the dialog stays open for another payment method.
     */
    override fun invoke() {
        Toast.makeText(
            dialog.context,
            dialog.convertChineseScript("支付宝支付暂不可用,请使用微信支付"),
            Toast.LENGTH_SHORT,
        ).show()
    }
}
