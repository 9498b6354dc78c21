/*
 * Expands or collapses a section on each call. It flips a shared flag, then shows or hides the
 * content and turns the arrow to 180 or 0 degrees. The flag is held in a BooleanRef so the caller
 * sees every change.
 */
package com.renvoro.timer.ui.main

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

internal class VivoBackRunToggle(
    private val isVivoBackRunExpandedRef: Ref.BooleanRef,
    private val vivoBackRunContentRef: LinearLayout?,
    private val vivoBackRunExpandArrowRef: ImageView?
) : () -> Unit {
    override fun invoke() {
        isVivoBackRunExpandedRef.element = !isVivoBackRunExpandedRef.element
        vivoBackRunContentRef?.visibility = if (isVivoBackRunExpandedRef.element) View.VISIBLE else View.GONE
        try {
            // A failed rotation is ignored, so the visibility change already applied stays in
            // effect.
            vivoBackRunExpandArrowRef?.rotation = if (isVivoBackRunExpandedRef.element) 180f else 0f
        } catch (_: Exception) {}
    }
}
