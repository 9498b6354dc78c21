/*
 * Edit-flow date callback. It copies the picked year, month and day into shared Int holders, then
 * has DateReminderView refresh the date button text.
 */
package com.renvoro.timer.view

import android.widget.Button
import android.widget.RadioButton
import kotlin.jvm.internal.Ref

internal class EditReminderDatePicked2(
    private val selectedYear: Ref.IntRef,
    private val selectedMonth: Ref.IntRef,
    private val selectedDay: Ref.IntRef,
    private val rbLunar: RadioButton,
    private val dateReminderView: DateReminderView,
    private val btnSelectDate: Button,
) : (Int, Int, Int) -> Unit {
    override fun invoke(year: Int, month: Int, day: Int) {
        selectedYear.element = year
        selectedMonth.element = month
        selectedDay.element = day
        // Argument order differs from the add flow's refresh method: the lunar radio button is
        // first, followed by month and day, with the year after the view.
        DateReminderView.editReminderUpdateDateButtonText(
            rbLunar,
            selectedMonth,
            selectedDay,
            dateReminderView,
            selectedYear,
            btnSelectDate
        )
    }

}
