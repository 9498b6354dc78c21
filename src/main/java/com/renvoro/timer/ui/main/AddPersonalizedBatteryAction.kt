/*
 * Adds a battery-percentage entry to the fragment's personalized list when called as a (String) ->
 * Unit callback. If the entry matches one already in the list, ignoring case, it only shows a
 * toast. Otherwise it appends the entry, redraws the container above the add button and persists
 * the list.
 */
package com.renvoro.timer.ui.main

import android.view.View
import android.widget.LinearLayout
import android.widget.Toast

internal class AddPersonalizedBatteryAction(
    private val fragment: MyFragment,
    private val personalizedBatteryContainer: LinearLayout,
    private val btnAddPersonalizedBattery: View
) : (String) -> Unit {
    override fun invoke(percentStr: String) {
        val exists = fragment.personalizedBatteryPercentages.any { it.equals(percentStr, ignoreCase = true) }
        if (exists) {
            Toast.makeText(fragment.requireContext(), fragment.cs("该电量百分比已存在"), Toast.LENGTH_SHORT).show()
        } else {
            // Render and persist both read this list, so the add must come before them.
            fragment.personalizedBatteryPercentages.add(percentStr)
            fragment.renderPersonalizedBatteryPercentages(personalizedBatteryContainer, fragment.personalizedBatteryPercentages, btnAddPersonalizedBattery)
            fragment.persistPersonalizedBatteryPercentages()
        }
    }
}
