/*
 * Folds the OppoBackRun section: each invoke flips the shared flag, sets the content to VISIBLE or
 * GONE and turns the arrow to 180 or 0 degrees.
 */
package com.renvoro.timer.ui.main

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

internal class ToggleOppoBackRun(private val isOppoBackRunExpanded: Ref.BooleanRef, private val oppoBackRunContent: LinearLayout?, private val oppoBackRunExpandArrow: ImageView?) : () -> Unit {

    override fun invoke() {
        isOppoBackRunExpanded.element = !isOppoBackRunExpanded.element
        // A null content view is skipped, but the flag still flips, so the next click reverses it.
        if (oppoBackRunContent != null) oppoBackRunContent.visibility = if (isOppoBackRunExpanded.element) View.VISIBLE else View.GONE
        try {
            oppoBackRunExpandArrow?.rotation = if (isOppoBackRunExpanded.element) 180f else 0f
        } catch (_: Exception) {}
    }
}
