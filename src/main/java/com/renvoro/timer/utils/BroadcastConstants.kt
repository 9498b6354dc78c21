/*
 * Holds the action strings for the app's broadcasts as compile-time constants, grouped into
 * payment and user status, app update, alarm and lifecycle. A broadcast reaches a receiver only if
 * both sides use the same constant. ComponentVisibilityMigration sends ACTION_USER_STATUS_CHANGED
 * after it rewrites card visibility.
 */
package com.renvoro.timer.utils

/**
 * 广播常量集中管理
 *
 * 包含应用中所有广播的Action常量
 */
object BroadcastConstants {

    // 支付状态相关
    const val ACTION_PAYMENT_STATUS_CHANGED = "com.renvoro.timer.ACTION_PAYMENT_STATUS_CHANGED"
    const val ACTION_ADMIN_PAYMENT_CHECK = "com.renvoro.timer.ACTION_ADMIN_PAYMENT_CHECK"
    const val ACTION_EMAIL_STATUS_CHANGED = "com.renvoro.timer.ACTION_EMAIL_STATUS_CHANGED"
    const val ACTION_SYNC_USER_STATUS = "com.renvoro.timer.ACTION_SYNC_USER_STATUS"
    /**
     * ComponentVisibilityMigration also sends this action after visibility prefs change, so
     * listeners for it pick up card layout changes as well as user status.
     */
    const val ACTION_USER_STATUS_CHANGED = "com.renvoro.timer.ACTION_USER_STATUS_CHANGED"

    // 应用更新相关
    const val ACTION_APP_UPDATE_CHECKED = "com.renvoro.timer.ACTION_APP_UPDATE_CHECKED"
    const val ACTION_APP_UPDATE_STATUS_CHANGED = "com.renvoro.timer.ACTION_APP_UPDATE_STATUS_CHANGED"

    // 闹钟相关
    const val ACTION_RECALCULATE_ALARM_TIME = "com.renvoro.timer.ACTION_RECALCULATE_ALARM_TIME"
    const val ACTION_ALARM_HISTORY_UPDATED = "com.renvoro.timer.ACTION_ALARM_HISTORY_UPDATED"
    const val ACTION_NOTIFICATION_CONTENT_UPDATE = "com.renvoro.timer.ACTION_NOTIFICATION_CONTENT_UPDATE"

    // 应用生命周期相关
    const val ACTION_APP_ENTERED_BACKGROUND = "com.renvoro.timer.ACTION_APP_ENTERED_BACKGROUND"
    const val ACTION_PROCESS_ALIVE_CHECK = "com.renvoro.timer.ACTION_PROCESS_ALIVE_CHECK"
}
