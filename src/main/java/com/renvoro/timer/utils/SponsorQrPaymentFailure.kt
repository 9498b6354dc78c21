package com.renvoro.timer.utils

import android.widget.Toast

/**
 * QR支付失败的回调
 */
private class SponsorQrPaymentFailure(
    private val dialog: SponsorDialog,
) : () -> Unit {
    /**
     * Nothing is recorded and the dialog stays open for another method.
     */
    override fun invoke() {
        Toast.makeText(
            dialog.context,
            dialog.convertChineseScript("扫码支付暂不可用,请使用其他支付方式"),
            Toast.LENGTH_SHORT,
        ).show()
    }
}
