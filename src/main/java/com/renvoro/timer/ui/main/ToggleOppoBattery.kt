package com.renvoro.timer.ui.main

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

/**
 * Toggles one collapsible section. The flag is a shared Ref, so the caller that owns it sees the
 * new state.
 */
internal class ToggleOppoBattery(private val isOppoBatteryExpanded: Ref.BooleanRef, private val oppoBatteryContent: LinearLayout?, private val oppoBatteryExpandArrow: ImageView?) : () -> Unit {

    override fun invoke() {
        // The flag still flips when the content view is null, so later toggles stay in step.
        isOppoBatteryExpanded.element = !isOppoBatteryExpanded.element
        if (oppoBatteryContent != null) oppoBatteryContent.visibility = if (isOppoBatteryExpanded.element) View.VISIBLE else View.GONE
        try {
            // The arrow uses 180 degrees when expanded and 0 when collapsed. A rotation failure
            // never stops the toggle.
            oppoBatteryExpandArrow?.rotation = if (isOppoBatteryExpanded.element) 180f else 0f
        } catch (_: Exception) {}
    }
}
