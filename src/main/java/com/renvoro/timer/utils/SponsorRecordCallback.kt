/*
 * Handles the result of recording sponsor info: it clears the dialog's awaiting-record flag, logs
 * the outcome and, on success, asks PaymentManager to recheck activation status.
 */
package com.renvoro.timer.utils

/**
 * 记录赞助信息完成后的回调。
 */
private class SponsorRecordCallback(
    private val dialog: SponsorDialog,
) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        // Set before the try block, so the flag is already false even if the code below throws.
        dialog.sponsorAwaitingServerRecord.set(false)
        try {
            if (success) {
                LogUtils.d("SponsorDialog", "赞助信息记录成功")
                // 赞助成功后立即刷新激活状态
                try {
                    val paymentManager = PaymentManager.getInstance(dialog.context.applicationContext)
                    paymentManager.checkActivationStatus()
                } catch (e: Exception) {
                    LogUtils.e("SponsorDialog", "赞助成功后刷新激活状态失败: ${e.message}", e)
                }
            } else {
                LogUtils.e("SponsorDialog", "赞助信息记录失败")
            }
        } finally {
            // In finally, so the ledger suppress window ends on success, on failure, and when
            // logging throws.
            dialog.paymentManager.endSponsorPayLedgerSuppressWindow()
        }
    }
}
