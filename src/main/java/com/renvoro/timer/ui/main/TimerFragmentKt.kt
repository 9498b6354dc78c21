/*
 * Builds the display text for a battery prompt and highlights a known bracketed hint inside it.
 * The hints are tried in list order. The first one found gets blue, 80%-size spans, and text that
 * contains neither hint is returned unchanged.
 */
package com.renvoro.timer.ui.main

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan

// 为电量提示文案中第一个匹配到的括号提示设置蓝色、缩小字号的样式
internal fun buildBatteryMessageWithHintStyle(fullText: String): CharSequence {
    // Order matters: if both hints occur, only the earlier entry in this list is styled.
    val hints = listOf(
        "(若已设置完毕，可在'组件显示管理'中对当前卡片进行隐藏)",
        "(设置成功后该组件会自动消失)"
    )

    for (hint in hints) {
        // indexOf finds only the first occurrence, so later repeats stay plain. For example, a
        // 14-char hint at index 10 gets spans over [10, 24).
        val start = fullText.indexOf(hint)
        if (start >= 0) {
            val end = start + hint.length
            val spannable = SpannableStringBuilder(fullText)
            spannable.setSpan(
                ForegroundColorSpan(android.graphics.Color.BLUE), // 蓝色字
                start,
                end,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            spannable.setSpan(
                RelativeSizeSpan(0.8f), // 字体大小为80%
                start,
                end,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            return spannable
        }
    }

    // 如果未匹配到括号提示，直接返回原始文本
    return fullText
}
