/*
 * Fills a dialog's messageText view with guidance text and colors three quoted keywords red,
 * quotes included.
 */
package com.renvoro.timer.ui.main

import com.renvoro.timer.R

internal fun TimerFragment.styleOppoBackRunMessage(dialogView: android.view.View) {
    val msgView = dialogView.findViewById<android.widget.TextView>(R.id.messageText)
    val message = cs(
        "请在手机设置搜索栏中搜索'自启动'，点击进入自启动管理页面。找到'浅夏报时'，打开'后台自启动'开关，确保应用可以后台启动。"
    )
    val sp = android.text.SpannableString(message)
    val highlightColor = android.graphics.Color.parseColor("#F44336")
    listOf(cs("'自启动'"), cs("'浅夏报时'"), cs("'后台自启动'")).forEach { k ->
        val start = message.indexOf(k)
        if (start >= 0) sp.setSpan(android.text.style.ForegroundColorSpan(highlightColor), start, start + k.length, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    msgView?.text = sp
}
