/*
 * Adds a time entry to the fragment's personalized times. If the entry matches an existing one,
 * ignoring case, it shows a toast. Otherwise the entry is appended, the container is redrawn from
 * the updated list and the list is persisted.
 */
package com.renvoro.timer.ui.main

import android.view.View
import android.widget.LinearLayout
import android.widget.Toast

internal class AddPersonalizedTimeAction(
    private val fragment: MyFragment,
    private val personalizedContainer: LinearLayout,
    private val btnAddPersonalizedTime: View
) : (String) -> Unit {
    override fun invoke(timeStr: String) {
        val exists = fragment.personalizedTimes.any { it.equals(timeStr, ignoreCase = true) }
        if (exists) {
            Toast.makeText(fragment.requireContext(), fragment.cs("该时刻点已存在"), Toast.LENGTH_SHORT).show()
        } else {
            // The duplicate check above keeps each entry unique under a case-insensitive
            // comparison.
            fragment.personalizedTimes.add(timeStr)
            fragment.renderPersonalizedTimes(personalizedContainer, fragment.personalizedTimes, btnAddPersonalizedTime)
            fragment.persistPersonalizedTimes()
        }
    }
}
