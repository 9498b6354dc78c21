/*
 * Opens a GoodReviewWelfareDialog from the applying dialog's context. It wires that dialog's
 * outcome to ShowGoodReviewUploadCallback with the same payment dialog and callback.
 */
package com.renvoro.timer.utils

import android.app.Dialog

/**
 * 好评福利按钮点击回调
 */
internal class ShowGoodReviewAction(
    private val applyingDialog: Dialog,
    private val paymentDialog: PaymentDialog,
    private val paymentCallback: (Boolean) -> Unit
) : () -> Unit {
    override fun invoke() {
        val context = applyingDialog.context
        val goodReviewDialog = GoodReviewWelfareDialog(context)
        goodReviewDialog.show(ShowGoodReviewUploadCallback(paymentDialog, paymentCallback))
    }
}
