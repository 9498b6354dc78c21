package com.renvoro.timer.service

/**
 * Marker for the constants holder of the announcement service (UnifiedTimerService's companion).
 */
interface TimerConstants
