/*
 * Orders detail entries newest first by comparing b's triggerTimeMillis with a's, so sorting puts
 * the latest trigger first.
 */
package com.renvoro.timer.utils

import java.util.Comparator

class TriggerTimeDescending : Comparator<AlarmHistoryManager.DetailEntry> {
    override fun compare(a: AlarmHistoryManager.DetailEntry, b: AlarmHistoryManager.DetailEntry): Int {
        return compareValues(b.triggerTimeMillis, a.triggerTimeMillis)
    }
}
