/*
 * Carries a batch of payment events and the time stamp returned with them.
 */
package com.renvoro.timer.utils

data class AdminPaymentEventsResponse(
    val serverTimeMs: Long,
    val events: List<AdminPaymentEvent>
)
