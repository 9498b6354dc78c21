package com.renvoro.timer.utils

import android.widget.Toast

/**
 * QR支付被取消的回调
 */
private class SponsorQrPaymentCancelled(
    private val dialog: SponsorDialog,
) : () -> Unit {
    /**
     * Only informs the user: nothing is recorded and the dialog stays open.
     */
    override fun invoke() {
        Toast.makeText(
            dialog.context,
            dialog.convertChineseScript("支付已取消"),
            Toast.LENGTH_SHORT,
        ).show()
    }
}
