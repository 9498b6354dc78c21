package com.renvoro.timer.utils

/** Default personalized battery percentages. */
object PersonalizedBatteryDefaults {
    /**
     * Ascending thresholds. The limited-user list below is this same list instance.
     */
    val DEFAULT_PERSONALIZED_BATTERY_PERCENTAGES: List<Int> = listOf(35, 55, 75, 95)

    /** Same list as [DEFAULT_PERSONALIZED_BATTERY_PERCENTAGES] */
    val LIMITED_USER_BATTERY_PERCENTAGES: List<Int> = DEFAULT_PERSONALIZED_BATTERY_PERCENTAGES
}
