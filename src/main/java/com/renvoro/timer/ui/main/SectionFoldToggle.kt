/*
 * Flips a section between open and closed on each call: it inverts the shared flag, then shows or
 * hides the content and rotates the arrow to match.
 */
package com.renvoro.timer.ui.main

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

internal class SectionFoldToggle(private val isExpanded: Ref.BooleanRef, private val content: LinearLayout?, private val expandArrow: ImageView?) : () -> Unit {

    override fun invoke() {
        // The flag is a BooleanRef held by the creator too, so each click starts from the last
        // state.
        isExpanded.element = !isExpanded.element
        if (content != null) content.visibility = if (isExpanded.element) View.VISIBLE else View.GONE
        try {
            expandArrow?.rotation = if (isExpanded.element) 180f else 0f
        } catch (_: Exception) {}
    }
}
