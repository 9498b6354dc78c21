/*
 * Fills a dialog's messageText view with guidance text, coloring text from a note marker to the
 * end purple and the inside of each single-quoted term red.
 */
package com.renvoro.timer.ui.main

import com.renvoro.timer.R

internal fun TimerFragment.styleHuaweiBatteryMessage(dialogView: android.view.View) {
    val msgView = dialogView.findViewById<android.widget.TextView>(R.id.messageText)
    val message = cs(
        "请在即将打开的'设置'界面的搜索设置项中输入'启动管理'进行搜索，打开'应用启动管理'菜单，找到'浅夏报时'项。关闭'自动管理'开关，然后打开'允许自启动'和'允许后台活动'开关，确保应用可以后台运行。"
    )
    val sp = android.text.SpannableString(message)
    val red = android.graphics.Color.parseColor("#F44336")
    val purple = android.graphics.Color.parseColor("#9C27B0")
    val noteIndex = message.indexOf("注:")
    if (noteIndex >= 0) sp.setSpan(android.text.style.ForegroundColorSpan(purple), noteIndex, message.length, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    Regex("'[^']+'" ).findAll(message).forEach { m ->
        val start = m.range.first + 1
        val endExclusive = m.range.last
        if (start < endExclusive) sp.setSpan(android.text.style.ForegroundColorSpan(red), start, endExclusive, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    msgView?.text = sp
}
