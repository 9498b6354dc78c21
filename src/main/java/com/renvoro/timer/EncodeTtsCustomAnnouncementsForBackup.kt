package com.renvoro.timer

import android.util.Base64
import com.renvoro.timer.data.model.AnnouncementType
import com.renvoro.timer.data.model.TtsCustomAnnouncement
import java.util.Locale

/**
 * 将自定义报时项编码为备份使用的单字符串格式（文本内容以 Base64 编码）。
 */
internal val encodeTtsCustomAnnouncementsForBackup: (TtsCustomAnnouncement) -> CharSequence = { item ->
    val contentB64 = Base64.encodeToString(item.text.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
    // 语速/音调使用 Locale.US 的固定小数点格式，不受系统 Locale 影响
    val speechRateStr = String.format(Locale.US, "%.2f", item.speechRate)
    val pitchStr = String.format(Locale.US, "%.2f", item.pitch)
    // repeatCount 至少为 1
    val repeatCountNormalized = item.repeatCount.coerceAtLeast(1)
    // repeatInterval 限制在 2-5 之间
    val repeatIntervalNormalized = item.repeatInterval.coerceIn(2, 5)
    val isRecording = if (item.type == AnnouncementType.RECORDING) "1" else "0"
    val recDur = item.recordingDurationMs.coerceAtLeast(0L)
    "${item.time}::${if (item.enabled) "1" else "0"}::${contentB64}::$speechRateStr::$pitchStr::$repeatCountNormalized::$repeatIntervalNormalized::$isRecording::$recDur"
}
