/*
 * Colors four quoted terms in a dialog message. Each term is found by its first index in the
 * message and gets a color span of the same length, then the styled text is set on the dialog's
 * message view. Any term that does not occur is skipped.
 */
package com.renvoro.timer.ui.main

import android.graphics.Color
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView
import com.renvoro.timer.R

internal class VivoBatteryMessageHighlighter(private val fragment: TimerFragment) : (View) -> Unit {
    override fun invoke(dialogView: View) {
        val msgView = dialogView.findViewById<TextView>(R.id.messageText)
        val fullMsg = fragment.cs("请在'后台耗电管理'中，将'浅夏报时'默认的'智能控制后台耗电'项切换为'允许后台高耗电'项。")
        val spannable = SpannableString(fullMsg)
        val pattern = listOf(
            fragment.cs("'后台耗电管理'"),
            fragment.cs("'浅夏报时'"),
            fragment.cs("'智能控制后台耗电'"),
            fragment.cs("'允许后台高耗电'")
        )
        val color = Color.parseColor("#F44336")
        pattern.forEach {
            // For example, if a term of length 6 starts at index 2, the span covers 2 up to 8,
            // excluding the end, so text typed at either edge is not colored.
            val start = fullMsg.indexOf(it)
            if (start >= 0) spannable.setSpan(ForegroundColorSpan(color), start, start + it.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        // A view lacking messageText is silently left as it is.
        msgView?.text = spannable
    }
}
