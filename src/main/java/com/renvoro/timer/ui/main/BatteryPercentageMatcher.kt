/*
 * Predicate that is true when a value equals the stored percentage string, ignoring case.
 */
package com.renvoro.timer.ui.main

private class BatteryPercentageMatcher(private val percentStr: String) : (String) -> Boolean {
    override fun invoke(value: String): Boolean = value.equals(percentStr, ignoreCase = true)
}
