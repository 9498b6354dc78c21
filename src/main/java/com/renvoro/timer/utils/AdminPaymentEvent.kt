/*
 * Holds one payment event parsed from the admin event stream.
 */
package com.renvoro.timer.utils

data class AdminPaymentEvent(
    val paidTime: String,
    val amount: Double,
    val orderId: String,
    val payWay: String?
)
