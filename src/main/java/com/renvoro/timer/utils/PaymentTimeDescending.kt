/*
 * Orders payment entries newest first by comparing b's paymentTimeMillis with a's, so sorting puts
 * the latest payment first.
 */
package com.renvoro.timer.utils

import java.util.Comparator

class PaymentTimeDescending : Comparator<AlarmHistoryManager.PaymentEntry> {
    override fun compare(a: AlarmHistoryManager.PaymentEntry, b: AlarmHistoryManager.PaymentEntry): Int {
        return compareValues(b.paymentTimeMillis, a.paymentTimeMillis)
    }
}
