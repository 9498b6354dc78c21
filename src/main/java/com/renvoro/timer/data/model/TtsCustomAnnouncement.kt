package com.renvoro.timer.data.model

/**
 * TTS Custom Announcement - Represents a single TTS custom announcement point.
 */
data class TtsCustomAnnouncement(
    val time: String = "",                         // Time of the announcement
    val text: String = "",                         // Text to announce (used for TEXT type)
    val enabled: Boolean = true,                   // Whether this announcement is enabled
    val speechRate: Float = 1.0f,                  // Speech rate for this announcement
    val pitch: Float = 1.0f,                       // Voice pitch for this announcement
    val repeatCount: Int = 1,                      // Number of times to repeat
    val repeatInterval: Int = 2,                   // Interval between repeats
    val type: AnnouncementType = AnnouncementType.TEXT, // TEXT or RECORDING
    val recordingPath: String = "",                // File path for RECORDING type
    val recordingDurationMs: Long = 0L,            // Duration of recording in milliseconds
)
