/*
 * Orders pairs by their first values; null first values sort before others.
 */
package com.renvoro.timer.ui.main

import kotlin.comparisons.compareValues

class PairFirstComparator<T> : Comparator<Pair<*, *>> {
    override fun compare(a: Pair<*, *>, b: Pair<*, *>): Int {
        return compareValues(a.first as Comparable<*>?, b.first as Comparable<*>?)
    }
}
