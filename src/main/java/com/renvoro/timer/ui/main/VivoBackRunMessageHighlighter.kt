/*
 * Colors a set of quoted terms inside a dialog message. The message is wrapped in a
 * SpannableString, and each term is found by its first occurrence. A color span is placed over
 * each term found, and the styled text goes into the dialog's message view.
 */
package com.renvoro.timer.ui.main

import android.graphics.Color
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView
import com.renvoro.timer.R

internal class VivoBackRunMessageHighlighter(private val fragment: TimerFragment) : (View) -> Unit {
    override fun invoke(dialogView: View) {
        val msgView = dialogView.findViewById<TextView>(R.id.messageText)
        val fullMsg = fragment.cs("请在'自启动'页面找到'浅夏报时'，打开'后台启动'开关，确保应用可以后台启动。")
        val spannable = SpannableString(fullMsg)
        val pattern = listOf(
            fragment.cs("'自启动'"),
            fragment.cs("'浅夏报时'"),
            fragment.cs("'后台启动'")
        )
        val color = Color.parseColor("#F44336")
        pattern.forEach {
            // indexOf finds only the first match, and a term absent from the message returns -1
            // and is skipped. The span end is start plus the term length, so a term of length 5 at
            // index 3 covers 3 up to 8, exclusive.
            val start = fullMsg.indexOf(it)
            if (start >= 0) spannable.setSpan(ForegroundColorSpan(color), start, start + it.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        // If the dialog has no messageText view, nothing is shown.
        msgView?.text = spannable
    }
}
