/*
 * Folds the other-brand back-run section: each call inverts the shared flag, then sets content
 * visibility and arrow rotation from the new value.
 */
package com.renvoro.timer.ui.main

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

internal class ToggleOtherBrandBackRun(private val isBackRunExpanded: Ref.BooleanRef, private val otherBrandBackRunContent: LinearLayout?, private val otherBrandBackRunExpandArrow: ImageView?) : () -> Unit {

    override fun invoke() {
        isBackRunExpanded.element = !isBackRunExpanded.element
        if (otherBrandBackRunContent != null) otherBrandBackRunContent.visibility = if (isBackRunExpanded.element) View.VISIBLE else View.GONE
        try {
            // A null arrow is skipped by ?., and any exception here is swallowed, so the
            // visibility change above still stands.
            otherBrandBackRunExpandArrow?.rotation = if (isBackRunExpanded.element) 180f else 0f
        } catch (_: Exception) {}
    }
}
