/*
 * Holds one payment event; the label and both flags come from substring checks on payWay, with 微信
 * checked before 支付宝 and 收款 as the fallback label.
 */
package com.renvoro.timer.utils

data class AdminPaymentSummaryEvent(
    val orderId: String,
    val amount: Double,
    val payWay: String,
    val activateTimeMillis: Long,
) {
    fun payWayLabel(): String =
        when {
            payWay.contains("微信") -> "微信"
            payWay.contains("支付宝") -> "支付宝"
            else -> "收款"
        }

    val isWechat: Boolean
        get() = payWay.contains("微信")
    val isAlipay: Boolean
        get() = payWay.contains("支付宝")
}
