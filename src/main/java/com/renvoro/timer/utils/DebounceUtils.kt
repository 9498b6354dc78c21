/*
 * Wraps click listeners so that a click arriving within the interval after an accepted one is
 * dropped. Both the plain function and the View extension go through isClickAllowed and share one
 * map of last accepted times.
 */
package com.renvoro.timer.utils

import android.os.SystemClock
import android.view.View

object DebounceUtils {

    /**
     * Keyed by view id, so views with the same id share one timer. Entries are never removed.
     */
    private val lastClickTimeMap = mutableMapOf<Int, Long>()
    private const val DEFAULT_DEBOUNCE_INTERVAL = 800L

    // 检查是否允许点击
    private fun isClickAllowed(view: View, debounceTime: Long = DEFAULT_DEBOUNCE_INTERVAL): Boolean {
        // elapsedRealtime does not follow wall-clock changes.
        val currentTime = SystemClock.elapsedRealtime()
        val lastClickTime = lastClickTimeMap[view.id] ?: 0L
        // Example at 800: clicks at 1000 and 1700 keep only the first, and a click at 1801 passes.
        // Only accepted clicks update the stored time.
        return if (currentTime - lastClickTime > debounceTime) {
            lastClickTimeMap[view.id] = currentTime
            true
        } else {
            false
        }
    }

    // 设置防抖点击监听器
    fun setOnClickListener(view: View, debounceTime: Long = DEFAULT_DEBOUNCE_INTERVAL, action: (View) -> Unit) {
        view.setOnClickListener { v ->
            if (isClickAllowed(v, debounceTime)) {
                action(v)
            }
        }
    }

    // 扩展方法，简化使用
    fun View.setOnDebounceClickListener(debounceTime: Long = DEFAULT_DEBOUNCE_INTERVAL, action: (View) -> Unit) {
        setOnClickListener { v ->
            if (isClickAllowed(v, debounceTime)) {
                action(v)
            }
        }
    }
}
