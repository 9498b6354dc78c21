package com.renvoro.timer.data.model

/**
 * Notification type for timer alarms.
 */
enum class NotificationType {
    /**
     * valueOf() lookup needs the exact, case-sensitive constant name.
     */
    TTS,              // Text-to-Speech announcement
    RINGTONE          // Ringtone playback
}
