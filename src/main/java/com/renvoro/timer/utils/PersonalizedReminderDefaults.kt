package com.renvoro.timer.utils

/** Default personalized reminder times. */
object PersonalizedReminderDefaults {
    /**
     * A single default time, written as 24-hour "HH:mm" text.
     */
    val DEFAULT_PERSONALIZED_TIMES: List<String> = listOf("20:23")
}
