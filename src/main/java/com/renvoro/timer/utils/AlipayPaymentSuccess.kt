/*
 * On Alipay success, shows a thank-you toast and saves premium status as true through the dialog's
 * paymentManager before reporting true to the callback, so the callback runs after the save.
 */
package com.renvoro.timer.utils

import android.widget.Toast

internal class AlipayPaymentSuccess(
    private val dialog: PaymentDialog,
    private val paymentCallback: (Boolean) -> Unit
) : () -> Unit {
    override fun invoke() {
        Toast.makeText(dialog.context, dialog.cs("支付成功,感谢支持~"), Toast.LENGTH_SHORT).show()
        dialog.paymentManager.savePremiumStatus(true)
        paymentCallback(true)
    }
}
