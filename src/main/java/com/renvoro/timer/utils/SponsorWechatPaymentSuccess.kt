package com.renvoro.timer.utils

import android.widget.Toast

/**
 * 微信支付成功的回调
 */
private class SponsorWechatPaymentSuccess(
    private val dialog: SponsorDialog,
    private val orderId: String,
) : () -> Unit {
    override fun invoke() {
        Toast.makeText(
            dialog.context,
            dialog.convertChineseScript("赞助成功,感谢您的支持~"),
            Toast.LENGTH_SHORT,
        ).show()
        // Recorded with source "wechat" and no amount, then the dialog closes.
        dialog.recordSponsorInfo(orderId, "wechat")
        dialog.dismiss()
    }
}
