/*
 * Fills a dialog's messageText view with the text returned by fragment.cs. Each single-quoted run
 * in that text, quotes included, gets a foreground colour span.
 */
package com.renvoro.timer.ui.main

import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView
import com.renvoro.timer.R

internal class XiaomiBackRunDialogMessage(private val fragment: TimerFragment) : (View) -> Unit {
    override fun invoke(dialogView: View) {
        val msgView = dialogView.findViewById<TextView>(R.id.messageText)
        val message = fragment.cs(
            "请在即将打开的'应用信息'页面找到'自启动'，打开'自启动'开关，确保应用可以后台启动。"
        )
        val sp = SpannableString(message)
        val color = Color.parseColor("#F44336")
        // Highlight every quoted term in the message
        Regex("'[^']+'").findAll(message).forEach { m ->
            val start = m.range.first
            // Regex ranges are inclusive, so one is added to get the exclusive end that setSpan
            // takes. For a four-character quoted term at index 3, the range 3..6 becomes a span
            // from 3 to 7.
            val endExclusive = m.range.last + 1
            if (start < endExclusive) {
                sp.setSpan(
                    ForegroundColorSpan(color),
                    start,
                    endExclusive,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
                )
            }
        }
        // If the dialog view has no messageText child, findViewById gives null and the styled text
        // is dropped.
        msgView?.text = sp
    }
}
