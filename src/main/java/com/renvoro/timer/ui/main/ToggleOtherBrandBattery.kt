/*
 * Folds the other-brand battery section: each call inverts the shared flag and updates the content
 * and arrow from it.
 */
package com.renvoro.timer.ui.main

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

internal class ToggleOtherBrandBattery(private val isBatteryExpanded: Ref.BooleanRef, private val otherBrandBatteryContent: LinearLayout?, private val otherBrandBatteryExpandArrow: ImageView?) : () -> Unit {

    override fun invoke() {
        // Starting false, the first click gives true: content VISIBLE, arrow 180; a second click
        // returns to GONE and 0.
        isBatteryExpanded.element = !isBatteryExpanded.element
        if (otherBrandBatteryContent != null) otherBrandBatteryContent.visibility =
            if (isBatteryExpanded.element) View.VISIBLE else View.GONE
        try {
            otherBrandBatteryExpandArrow?.rotation = if (isBatteryExpanded.element) 180f else 0f
        } catch (_: Exception) {}
    }
}
