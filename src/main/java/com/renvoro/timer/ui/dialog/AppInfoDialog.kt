package com.renvoro.timer.ui.dialog

import android.graphics.Color
import android.graphics.Typeface
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan

/**
 * 创建设备ID高亮显示的SpannableString
 */
private fun createGoldenDeviceIdText(prefix: String, deviceId: String): SpannableString {
    val fullText = prefix + deviceId
    val spannable = SpannableString(fullText)
    
    // 找到设备ID在完整文本中的起始位置
    val deviceIdStart = fullText.indexOf(deviceId)
    if (deviceIdStart >= 0) {
        // 设置设备ID的颜色
        val goldenColor = Color.parseColor("#F44482")
        val goldenColorSpan = ForegroundColorSpan(goldenColor)
        // The colour and italic spans cover the same range, so only the ID is styled and the
        // prefix keeps the default look.
        spannable.setSpan(
            goldenColorSpan,
            deviceIdStart,
            deviceIdStart + deviceId.length,
            android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        
        // 设置设备ID的斜体（仅对设备ID部分）
        val italicSpan = StyleSpan(Typeface.ITALIC)
        spannable.setSpan(
            italicSpan,
            deviceIdStart,
            deviceIdStart + deviceId.length,
            android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
    }
    
    return spannable
}
