/*
 * Toggles a collapsible section by negating a shared BooleanRef flag. While the flag is true, the
 * content is VISIBLE and the arrow is rotated 180 degrees; otherwise the content is GONE and the
 * arrow is at 0. A null view is simply skipped.
 */
package com.renvoro.timer.ui.main

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

internal class VivoBatteryToggle(
    private val isVivoBatteryExpandedRef: Ref.BooleanRef,
    private val vivoBatteryContentRef: LinearLayout?,
    private val vivoBatteryExpandArrowRef: ImageView?
) : () -> Unit {
    override fun invoke() {
        isVivoBatteryExpandedRef.element = !isVivoBatteryExpandedRef.element
        vivoBatteryContentRef?.visibility = if (isVivoBatteryExpandedRef.element) View.VISIBLE else View.GONE
        try {
            // Errors while rotating are swallowed so the toggle still completes.
            vivoBatteryExpandArrowRef?.rotation = if (isVivoBatteryExpandedRef.element) 180f else 0f
        } catch (_: Exception) {}
    }
}
