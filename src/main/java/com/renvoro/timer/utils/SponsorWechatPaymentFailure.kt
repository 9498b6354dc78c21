package com.renvoro.timer.utils

import android.widget.Toast

/**
 * 微信支付失败的回调
 */
private class SponsorWechatPaymentFailure(
    private val dialog: SponsorDialog,
) : () -> Unit {
    /**
     * Nothing is recorded and the dialog stays open.
     */
    override fun invoke() {
        // 提示改用支付宝支付
        Toast.makeText(
            dialog.context,
            dialog.convertChineseScript("微信支付暂不可用,请使用支付宝支付"),
            Toast.LENGTH_SHORT,
        ).show()
    }
}
