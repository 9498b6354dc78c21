/*
 * Predicate that matches a value to the stored time string, ignoring case.
 */
package com.renvoro.timer.ui.main

private class TimeStringMatcher(private val timeStr: String) : (String) -> Boolean {
    override fun invoke(value: String): Boolean = value.equals(timeStr, ignoreCase = true)
}
