package com.renvoro.timer.utils

import android.widget.Toast

/**
 * QR支付成功的回调
 */
private class SponsorQrPaymentSuccess(
    private val dialog: SponsorDialog,
    private val orderId: String,
    private val paidAmountYuan: Double,
) : () -> Unit {
    override fun invoke() {
        Toast.makeText(
            dialog.context,
            dialog.convertChineseScript("赞助成功,感谢您的支持~"),
            Toast.LENGTH_SHORT,
        ).show()
        // Only the QR path passes the paid amount, in yuan, to the record call.
        dialog.recordSponsorInfo(orderId, "qr", paidAmountYuan)
        dialog.dismiss()
    }
}
