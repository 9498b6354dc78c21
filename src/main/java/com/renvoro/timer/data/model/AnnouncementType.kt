package com.renvoro.timer.data.model

/**
 * Announcement type enumeration for custom announcements.
 */
enum class AnnouncementType {
    /**
     * TEXT is the default type in TtsCustomAnnouncement and uses its text field.
     */
    TEXT,      // TTS text announcement
    /**
     * Uses recordingPath and recordingDurationMs in TtsCustomAnnouncement.
     */
    RECORDING  // Recorded audio playback
}
