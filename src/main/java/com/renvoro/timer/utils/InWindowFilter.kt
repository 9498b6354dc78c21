/*
 * Accepts timestamps in [startMs, endMs), and a bound of zero or less leaves that side open. For
 * example, with 100 and 200, 100 passes and 200 fails.
 */
package com.renvoro.timer.utils

private class InWindowFilter(private val startMs: Long, private val endMs: Long) : (Long) -> Boolean {
    override fun invoke(ts: Long): Boolean {
        if (startMs > 0 && ts < startMs) return false
        if (endMs > 0 && ts >= endMs) return false
        return true
    }
}
