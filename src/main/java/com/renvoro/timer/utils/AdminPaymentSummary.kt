/*
 * Holds two per-channel payment totals, with optional events and an order signature.
 */
package com.renvoro.timer.utils

data class AdminPaymentSummary(
    val wechatTotal: Double,
    val alipayTotal: Double,
    val events: List<AdminPaymentSummaryEvent> = emptyList(),
    val orderSignature: String? = null
)
