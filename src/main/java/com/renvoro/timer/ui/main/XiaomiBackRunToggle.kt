/*
 * Expands or collapses a section. Each call flips the caller-shared flag, sets the content's
 * visibility to match, and rotates the arrow to 180 or 0 degrees.
 */
package com.renvoro.timer.ui.main

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

internal class XiaomiBackRunToggle(
    private val isXiaomiBackRunExpanded: Ref.BooleanRef,
    private val xiaomiBackRunContent: LinearLayout?,
    private val xiaomiBackRunExpandArrow: ImageView?,
) : () -> Unit {
    override fun invoke() {
        isXiaomiBackRunExpanded.element = !isXiaomiBackRunExpanded.element
        // Either view may be null; then only the flag flips, and the next call still toggles from
        // the new value.
        xiaomiBackRunContent?.visibility =
            if (isXiaomiBackRunExpanded.element) View.VISIBLE else View.GONE
        try {
            xiaomiBackRunExpandArrow?.rotation = if (isXiaomiBackRunExpanded.element) 180f else 0f
        } catch (_: Exception) {
        }
    }
}
