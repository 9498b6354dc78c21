/*
 * Expands or collapses a section. Each call flips the caller-shared flag, matches the content's
 * visibility to it, and rotates the arrow to 180 degrees when open or 0 when closed.
 */
package com.renvoro.timer.ui.main

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

internal class XiaomiBatteryToggle(
    private val isXiaomiBatteryExpanded: Ref.BooleanRef,
    private val xiaomiBatteryContent: LinearLayout?,
    private val xiaomiBatteryExpandArrow: ImageView?,
) : () -> Unit {
    override fun invoke() {
        isXiaomiBatteryExpanded.element = !isXiaomiBatteryExpanded.element
        // Null content or a null arrow is skipped, but the flag still flips, so the state stays
        // consistent with later calls.
        xiaomiBatteryContent?.visibility =
            if (isXiaomiBatteryExpanded.element) View.VISIBLE else View.GONE
        try {
            xiaomiBatteryExpandArrow?.rotation = if (isXiaomiBatteryExpanded.element) 180f else 0f
        } catch (_: Exception) {
        }
    }
}
