/*
 * Orders pairs by the wrapped comparator and, only on ties, by their second values, with nulls
 * first.
 */
package com.renvoro.timer.ui.main

import kotlin.comparisons.compareValues

class PairFirstThenSecondComparator<T> (private val comparator: Comparator<Pair<*, *>>) : Comparator<Pair<*, *>> {
    override fun compare(a: Pair<*, *>, b: Pair<*, *>): Int {
        val r = comparator.compare(a, b)
        if (r != 0) return r
        return compareValues(a.second as Comparable<*>?, b.second as Comparable<*>?)
    }
}
