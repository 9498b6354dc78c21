/*
 * Turns a custom announcement into one string of nine fields joined by "::". The text is
 * Base64-encoded, so a "::" inside it cannot split the record.
 */
package com.renvoro.timer.ui.main

import android.util.Base64
import com.renvoro.timer.data.model.AnnouncementType
import com.renvoro.timer.data.model.TtsCustomAnnouncement
import java.util.Locale

internal val TtsAnnouncementFormatter: (TtsCustomAnnouncement) -> CharSequence =
    { item ->
        val encodedContent =
            Base64.encodeToString(item.text.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
        val speechRateStr = String.format(Locale.US, "%.2f", item.speechRate)
        val pitchStr = String.format(Locale.US, "%.2f", item.pitch)
        val repeatCountSafe = item.repeatCount.coerceAtLeast(1)
        val repeatIntervalSafe = item.repeatInterval.coerceIn(2, 5)
        val isRecording = if (item.type == AnnouncementType.RECORDING) "1" else "0"
        val durationSafe = item.recordingDurationMs.coerceAtLeast(0L)
        "${item.time}::${if (item.enabled) "1" else "0"}::$encodedContent::$speechRateStr::$pitchStr::$repeatCountSafe::$repeatIntervalSafe::$isRecording::$durationSafe"
    }
