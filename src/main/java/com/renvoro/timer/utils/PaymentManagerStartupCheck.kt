/*
 * Reads the stored email and, if one is present, forces a refresh of its admin role through
 * AdminRoleManager. A missing or blank email skips the check, and any exception is logged instead
 * of being thrown.
 */
package com.renvoro.timer.utils

import android.content.SharedPreferences

/**
 * 启动时管理员身份检测（使用协程，非阻塞）
 */
internal suspend fun PaymentManager.checkAdminOnStartup(prefs: SharedPreferences) {
    try {
        val email = prefs.getString("email", null)
        if (!email.isNullOrBlank()) {
            LogUtils.d(TAG, "启动时检查管理员身份，邮箱: $email")
            val isAdmin = AdminRoleManager.forceRefresh(context, email)
            LogUtils.d(TAG, "管理员身份检查结果: ${if (isAdmin) "管理员身份" else "非管理员身份"}")
        } else {
            LogUtils.d(TAG, "未绑定邮箱，跳过管理员身份检查")
        }
    } catch (e: Exception) {
        LogUtils.e(TAG, "启动时检查管理员身份失败: ${e.message}", e)
    }
}
