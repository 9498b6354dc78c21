/*
 * Expands or collapses a section. Each call flips the caller-shared flag, shows or hides the
 * content to match, and turns the arrow to 180 degrees when open and 0 when closed.
 */
package com.renvoro.timer.ui.main

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

internal class VivoSleepModeToggle(
    private val isVivoSleepModeExpanded: Ref.BooleanRef,
    private val vivoSleepModeContent: LinearLayout,
    private val vivoSleepModeExpandArrow: ImageView,
) : () -> Unit {
    override fun invoke() {
        isVivoSleepModeExpanded.element = !isVivoSleepModeExpanded.element
        vivoSleepModeContent.visibility =
            if (isVivoSleepModeExpanded.element) View.VISIBLE else View.GONE
        // An exception while rotating is caught, so the flag and visibility change still stand.
        try {
            vivoSleepModeExpandArrow.rotation = if (isVivoSleepModeExpanded.element) 180f else 0f
        } catch (_: Exception) {
        }
    }
}
