/*
 * Orders battery monitor entries newest first by comparing b's monitorTimeMillis with a's, so
 * sorting puts the latest time first.
 */
package com.renvoro.timer.utils

import java.util.Comparator

class MonitorTimeDescending : Comparator<AlarmHistoryManager.BatteryMonitorEntry> {
    override fun compare(a: AlarmHistoryManager.BatteryMonitorEntry, b: AlarmHistoryManager.BatteryMonitorEntry): Int {
        return compareValues(b.monitorTimeMillis, a.monitorTimeMillis)
    }
}
