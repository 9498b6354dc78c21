/*
 * Builds a dialog's message from the text returned by fragment.cs. It colours each listed key
 * where that key first appears, then puts the result into the messageText view.
 */
package com.renvoro.timer.ui.main

import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView
import com.renvoro.timer.R

internal class XiaomiBatteryDialogMessage(private val fragment: TimerFragment) : (View) -> Unit {
    override fun invoke(dialogView: View) {
        val msgView = dialogView.findViewById<TextView>(R.id.messageText)
        val message = fragment.cs(
            "请在'耗电详情'页面将'省电策略'设置为'无限制'，确保应用可以后台运行。"
        )
        val sp = SpannableString(message)
        val color = Color.parseColor("#F44336")
        // Each key is passed through cs on its own, so it is coloured only if that result appears
        // verbatim in the message text.
        listOf(
            fragment.cs("'耗电详情'"),
            fragment.cs("'浅夏报时'"),
            fragment.cs("'省电策略'"),
            fragment.cs("'无限制'"),
        ).forEach { key ->
            val start = message.indexOf(key)
            // A key missing from the message gives -1 and gets no span, and the remaining keys are
            // still handled.
            if (start >= 0) {
                sp.setSpan(
                    ForegroundColorSpan(color),
                    start,
                    start + key.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
                )
            }
        }
        msgView?.text = sp
    }
}
