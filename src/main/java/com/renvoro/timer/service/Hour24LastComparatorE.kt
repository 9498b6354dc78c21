/*
 * Ranks 24 after all other values; every other pair compares equal.
 */
package com.renvoro.timer.service

/**
 * 自定义比较器：将24点报时放在列表末尾
 */
class Hour24LastComparatorE : Comparator<Int> {
    override fun compare(a: Int, b: Int): Int = compareValues(if (a == 24) 1 else 0, if (b == 24) 1 else 0)
}
