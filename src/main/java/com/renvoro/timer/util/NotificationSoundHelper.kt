/*
 * Describes the nine bundled notification sounds and turns a stored sound index into its asset
 * path, label and playback length. The length, capped, serves as a lead time telling callers how
 * long before an alarm the sound should start.
 */
package com.renvoro.timer.util

import com.renvoro.timer.data.model.AlarmSettings

object NotificationSoundHelper {
    private const val ASSET_DIR = "sound/notification"
    private const val DEFAULT_DURATION_MS = 1500L
    /**
     * Upper bound on the lead time, so even a long sound starts at most 30 seconds early.
     */
    private const val MAX_PRE_TRIGGER_MS = 30_000L

    data class NotificationSoundOption(
        val index: Int,
        val label: String,
        val assetFileName: String,
        val durationMs: Long
    )

    /**
     * Indices run 1 to 9 without gaps, so normalizeIndex always lands on an existing option.
     */
    val OPTIONS = listOf(
        NotificationSoundOption(1, "广播声", "notification1.wav", 2560L),
        NotificationSoundOption(2, "长钵声", "notification2.wav", 10031L),
        NotificationSoundOption(3, "蜂鸣声", "notification3.wav", 999L),
        NotificationSoundOption(4, "猫叫声", "notification4.wav", 1384L),
        NotificationSoundOption(5, "狗叫声", "notification5.wav", 2194L),
        NotificationSoundOption(6, "鸡叫声", "notification6.wav", 1123L),
        NotificationSoundOption(7, "敲钟声", "notification7.wav", 8542L),
        NotificationSoundOption(8, "赛车声", "notification8.wav", 3030L),
        NotificationSoundOption(9, "活动声", "notification9.wav", 3213L)
    )

    fun normalizeIndex(index: Int): Int {
        /**
         * Out-of-range values snap to the nearest end, for example 0 becomes 1 and 12 becomes 9.
         */
        return index.coerceIn(1, OPTIONS.size)
    }

    fun getAssetPath(index: Int): String {
        val option = OPTIONS.find { it.index == normalizeIndex(index) } ?: OPTIONS.first()
        return "$ASSET_DIR/${option.assetFileName}"
    }

    fun getLabel(index: Int): String {
        return OPTIONS.find { it.index == normalizeIndex(index) }?.label ?: OPTIONS.first().label
    }

    fun getDurationMs(index: Int): Long {
        val option = OPTIONS.find { it.index == normalizeIndex(index) } ?: OPTIONS.first()
        // Durations are clamped to 200–30000 ms; for example index 2 keeps 10031 ms and index 3
        // keeps 999 ms.
        return option.durationMs.coerceAtLeast(200L).coerceAtMost(MAX_PRE_TRIGGER_MS)
    }

    fun getPreTriggerOffsetMs(settings: AlarmSettings): Long {
        // With the notification sound disabled there is no lead time, so the alarm fires on
        // schedule.
        if (!settings.notificationSoundEnabled) return 0L
        return getDurationMs(settings.notificationSoundIndex)
    }
}
