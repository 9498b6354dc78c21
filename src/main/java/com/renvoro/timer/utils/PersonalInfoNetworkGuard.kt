/*
 * Throttles personal-info requests by tier. User actions always pass and page entries never pass.
 * Launch requests pass only when 2 seconds have elapsed since the last recorded transmit, both
 * overall and for that endpoint. tryAcquire only checks; the timestamps move forward only when the
 * caller reports a send through markTransmitted. markTransmitted also persists the global time, so
 * restoreGlobalLastFromDisk can reload it after a process restart. A separate one-shot flag admits
 * only the first launch data sync in each process.
 */
package com.renvoro.timer.utils

import android.content.Context
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * 个人信息类上报 / get_user_data 同步的统一节流（防抖、限流）。
 *
 * 使用方式：
 * - [Tier.USER_ACTION]：用户主动操作，不受节流限制。
 * - [Tier.APP_LAUNCH]：距上次任意请求及同一 endpoint 的上次请求均需超过 2 秒；启动合并同步由 [tryAcquireLaunchDataSync] 保证本进程内仅一次。
 * - [Tier.PAGE_ENTRY]：进入页面不主动请求个人信息。
 */
object PersonalInfoNetworkGuard {

    private const val TAG = "PersonalInfoNetworkGuard"
    private const val PREF_NAME = "personal_info_network_guard"
    private const val KEY_LAST_GLOBAL_MS = "last_global_transmit_ms"

    enum class Tier {
        /** 用户主动操作：始终放行 */
        USER_ACTION,
        /** 启动时的同步：受全局及按 endpoint 的 2 秒间隔限制 */
        APP_LAUNCH,
        /** 进入页面：不主动请求个人信息 */
        PAGE_ENTRY,
    }

    private val sessionLastByEndpoint = ConcurrentHashMap<String, Long>()
    private val globalLastTransmitMs = AtomicLong(0L)
    private val launchDataSyncDone = AtomicBoolean(false)

    /**
     * 启动后本进程内仅允许成功一次「登录或功能组合的 get_user_data」调用。
     */
    fun tryAcquireLaunchDataSync(): Boolean {
        // compareAndSet gives true to exactly one caller per process, even when calls race. The
        // flag is never cleared, so every later call returns false.
        val ok = launchDataSyncDone.compareAndSet(false, true)
        if (!ok) {
            LogUtils.d(TAG, "本会话启动合并同步已执行，跳过重复 get_user_data")
        }
        return ok
    }

    fun isLaunchDataSyncDone(): Boolean = launchDataSyncDone.get()

    fun tryAcquire(endpoint: String, tier: Tier): Boolean {
        // User actions skip both interval checks. A markTransmitted call after one still moves the
        // timers that later launch requests are checked against.
        if (tier == Tier.USER_ACTION) return true
        if (tier == Tier.PAGE_ENTRY) {
            LogUtils.d(TAG, "页面进入不主动上报个人信息: $endpoint")
            return false
        }

        val now = System.currentTimeMillis()
        val globalLast = globalLastTransmitMs.get()
        // Example: the last transmit was at 10_000 ms and now is 11_500 ms, which gives 1_500.
        // That is under 2_000, so the launch request is refused.
        if (now - globalLast < 2_000L) {
            LogUtils.d(TAG, "全局间隔未到，跳过: $endpoint (距上次 ${now - globalLast}ms)")
            return false
        }

        val sessionLast = sessionLastByEndpoint[endpoint] ?: 0L
        if (now - sessionLast < 2_000L) {
            LogUtils.d(TAG, "会话内防抖，跳过: $endpoint (${now - sessionLast}ms)")
            return false
        }

        return true
    }

    fun markTransmitted(context: Context, endpoint: String) {
        val now = System.currentTimeMillis()
        sessionLastByEndpoint[endpoint] = now
        globalLastTransmitMs.set(now)
        context.applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .edit()
            .putLong(KEY_LAST_GLOBAL_MS, now)
            .apply()
    }

    /** 进程杀死重启后，用磁盘上保存的上次时间恢复全局最小间隔，防止短时间内重复拉取 */
    fun restoreGlobalLastFromDisk(context: Context) {
        val sp = context.applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val ms = sp.getLong(KEY_LAST_GLOBAL_MS, 0L)
        if (ms > 0L) globalLastTransmitMs.set(ms)
    }
}
