/*
 * Callback for a picked year, month and day in the add flow. It stores the three values in shared
 * mutable holders, then asks DateReminderView to refresh the date button text using those holders,
 * the lunar radio button and the view.
 */
package com.renvoro.timer.view

import android.widget.Button
import android.widget.RadioButton
import kotlin.jvm.internal.Ref

internal class AddReminderDatePicked1(
    private val selectedYear: Ref.ObjectRef<Int>,
    private val selectedMonth: Ref.ObjectRef<Int>,
    private val selectedDay: Ref.ObjectRef<Int>,
    private val rbLunar: RadioButton,
    private val dateReminderView: DateReminderView,
    private val btnSelectDate: Button,
) : (Int, Int, Int) -> Unit {
    override fun invoke(year: Int, month: Int, day: Int) {
        // The holders are written before the refresh call, so the holders it receives already
        // carry the new date.
        selectedYear.element = year
        selectedMonth.element = month
        selectedDay.element = day
        DateReminderView.addReminderUpdateDateButtonText(
            selectedYear,
            selectedMonth,
            selectedDay,
            rbLunar,
            dateReminderView,
            btnSelectDate
        )
    }

}
