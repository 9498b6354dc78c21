/*
 * Orders Calendar instances chronologically by comparing their epoch-millisecond values, so
 * earlier instants sort first.
 */
package com.renvoro.timer.service

import java.util.Calendar

/**
 * 自定义比较器类，用于按时间顺序排序
 */
class CustomAlarmTimeComparator : Comparator<Calendar> {
    override fun compare(a: Calendar, b: Calendar): Int = compareValues(a.timeInMillis, b.timeInMillis)
}
