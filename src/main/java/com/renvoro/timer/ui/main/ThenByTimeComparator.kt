/*
 * Keeps prev's result and breaks ties with the second value. With prev ordering by first, (8,5)
 * sorts before (8,30).
 */
package com.renvoro.timer.ui.main

import kotlin.comparisons.compareValues

class ThenByTimeComparator(private val prev: Comparator<Pair<Int, Int>>) : Comparator<Pair<Int, Int>> {
    override fun compare(a: Pair<Int, Int>, b: Pair<Int, Int>): Int {
        val r = prev.compare(a, b)
        return if (r != 0) r else compareValues(a.second, b.second)
    }
}
