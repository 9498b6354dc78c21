/*
 * Compares with the given comparator first and breaks ties by each element's Int value.
 */
package com.renvoro.timer.service

// 自定义比较器实现thenBy
private class ThenByComparator<T>(
    private val comparator: Comparator<T>
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val result = comparator.compare(a, b)
        // The tie-break casts both elements to Number. Because toInt truncates, 2.7 and 2.3 still
        // compare equal.
        if (result != 0) return result
        
        // 如果第一个比较器认为相等，则比较第二个属性
        return compareValues(
            (a as Number).toInt(), 
            (b as Number).toInt()
        )
    }
}
