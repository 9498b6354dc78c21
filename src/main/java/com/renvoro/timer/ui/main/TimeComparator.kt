/*
 * Orders (Int, Int) pairs by their first value only, so pairs with equal firsts compare as 0.
 */
package com.renvoro.timer.ui.main

import kotlin.comparisons.compareValues

class TimeComparator : Comparator<Pair<Int, Int>> {
    override fun compare(a: Pair<Int, Int>, b: Pair<Int, Int>): Int = compareValues(a.first, b.first)
}
