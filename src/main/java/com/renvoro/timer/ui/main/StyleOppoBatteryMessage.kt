/*
 * Fills a dialog's messageText view with guidance text and colors the inside of every
 * single-quoted term red.
 */
package com.renvoro.timer.ui.main

import com.renvoro.timer.R

internal fun TimerFragment.styleOppoBatteryMessage(dialogView: android.view.View) {
    val msgView = dialogView.findViewById<android.widget.TextView>(R.id.messageText)
    val message = cs(
        "请在即将打开的'应用详情'页面中找到'耗电管理'菜单，然后打开'允许应用后台行为'开关，确保应用可以后台运行。（如已设置请忽略）"
    )
    val sp = android.text.SpannableString(message)
    val highlightColor = android.graphics.Color.parseColor("#F44336")
    Regex("'[^']+'" ).findAll(message).forEach { m ->
        val start = m.range.first + 1
        val endExclusive = m.range.last
        if (start < endExclusive) {
            sp.setSpan(android.text.style.ForegroundColorSpan(highlightColor), start, endExclusive, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }
    msgView?.text = sp
}
