package com.renvoro.timer.utils

import android.widget.Toast

/**
 * 支付宝支付成功：记录并关闭 Dialog。
 */
private class SponsorAlipayPaymentSuccess(
    private val dialog: SponsorDialog,
    private val orderId: String,
) : () -> Unit {
    override fun invoke() {
        Toast.makeText(
            dialog.context,
            dialog.convertChineseScript("赞助成功,感谢您的支持~"),
            Toast.LENGTH_SHORT,
        ).show()
        // The Alipay path records no amount, unlike the QR path.
        dialog.recordSponsorInfo(orderId, "alipay")
        dialog.dismiss()
    }
}
