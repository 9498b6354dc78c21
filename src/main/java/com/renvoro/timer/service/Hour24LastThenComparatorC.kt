/*
 * Applies the given comparator first and breaks its ties by numeric value.
 */
package com.renvoro.timer.service

/**
 * 自定义比较器链：先按前一个比较器排序，相同时按数值顺序排序
 */
class Hour24LastThenComparatorC(private val previousComparator: Comparator<Int>) : Comparator<Int> {
    override fun compare(a: Int, b: Int): Int {
        val previousResult = previousComparator.compare(a, b)
        return if (previousResult != 0) {
            previousResult
        } else {
            // Reached only on a tie: with a 24-last comparator, 3 and 7 tie, so 3 sorts first
            // while 24 stays last.
            compareValues(a, b)
        }
    }
}
