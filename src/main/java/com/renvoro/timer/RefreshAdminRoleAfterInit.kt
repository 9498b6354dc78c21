/*
 * Reads the registered email from the email_registration preferences, or null if unset. It passes
 * that to AdminRoleManager.forceRefresh and logs the email used. Every Exception is swallowed.
 */
package com.renvoro.timer

import android.content.Context
import com.renvoro.timer.utils.AdminRoleManager
import com.renvoro.timer.utils.LogUtils

/**
 * 初始化完成后对管理员角色进行一次强制刷新。
 */
suspend fun RenvoRoTimerApp.refreshAdminRoleAfterInit() {
    try {
        // 读取当前绑定的邮箱（没有则传 null）
        val email = getSharedPreferences("email_registration", Context.MODE_PRIVATE)
            .getString("registered_email", null)
        AdminRoleManager.forceRefresh(this, email)
        // 日志记录刷新结果
        try {
            // The inner try keeps a logging failure apart from a refresh failure, though both stay
            // silent.
            LogUtils.d(
                "RenvoRoTimerApp",
                "管理员角色已刷新, email=" + (email ?: "(未绑定)")
            )
        } catch (_: Exception) {}
    } catch (_: Exception) {
        // 静默失败
    }
}
