/*
 * Keeps a cached admin flag in shared preferences and refreshes it from the admin-check endpoint
 * for a given email. refreshIfNeeded and forceRefresh both call refreshInternal. Unless forced,
 * refreshInternal returns the stored flag while the last check is under 12 hours old; otherwise it
 * makes a GET request on the IO dispatcher. Only a 200 response with a parseable JSON object
 * writes the flag and timestamp and sends a broadcast scoped to this app's package. A failure
 * returns the stored flag and leaves the timestamp as it was, so the next call tries again.
 */
package com.renvoro.timer.utils

import android.content.Context
import android.content.Intent
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 管理员缓存与定期校验
 * - 每 12 小时最多校验一次
 * - 本地缓存 is_admin
 * - 校验结束后通过广播通知用户状态同步
 */
object AdminRoleManager {
    private const val PREF = "admin_role_prefs"
    private const val KEY_IS_ADMIN = "is_admin"
    private const val KEY_LAST_CHECK_MS = "last_check_ms"
    /**
     * 12 hours in milliseconds: 12 × 60 × 60 × 1000 = 43,200,000.
     */
    private const val CACHE_TTL_MS = 12 * 60 * 60 * 1000L

    // 读取缓存（同步、无网络）
    fun isAdminCached(context: Context): Boolean {
        val sp = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        return sp.getBoolean(KEY_IS_ADMIN, false)
    }

    // 缓存有效期内直接返回缓存，否则校验并刷新缓存
    suspend fun refreshIfNeeded(context: Context, email: String?): Boolean {
        return refreshInternal(context, email, force = false)
    }

    // 强制校验（忽略缓存有效期）
    suspend fun forceRefresh(context: Context, email: String?): Boolean {
        return refreshInternal(context, email, force = true)
    }

    private suspend fun refreshInternal(context: Context, email: String?, force: Boolean): Boolean {
        val em = email?.trim()
        // A null or blank email stores false and stamps the check time, so a non-forced call
        // within the next 12 hours returns false without a request.
        if (em.isNullOrEmpty()) {
            setCached(context, false)
            return false
        }
        val sp = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        val lastCheck = sp.getLong(KEY_LAST_CHECK_MS, 0L)
        val now = System.currentTimeMillis()
        // With lastCheck 0 (never checked), the difference exceeds the TTL and a request is made.
        // A check one hour ago gives 3,600,000 < 43,200,000, so the cached flag is returned.
        if (!force && now - lastCheck < CACHE_TTL_MS) {
            // 缓存未过期，直接返回缓存值
            return sp.getBoolean(KEY_IS_ADMIN, false)
        }
        // A null result means the request or the parse failed, and the elvis below then returns
        // the stored flag without writing anything.
        val isAdmin = withContext(Dispatchers.IO) {
            try {
                val urlStr = "${ApiConfig.API_CHECK_ADMIN}?email=${URLEncoder.encode(em, "UTF-8")}"
                val httpsUrl = NetworkHelper.ensureHttpsUrl(urlStr)
                val conn = (URL(httpsUrl).openConnection() as HttpURLConnection).apply {
                    instanceFollowRedirects = true
                    requestMethod = "GET"
                    connectTimeout = 15000
                    readTimeout = 15000
                }
                val code = try { conn.responseCode } catch (e: Exception) { conn.disconnect(); throw e }
                // For status codes of 400 and above, getInputStream throws, so the error stream,
                // or an empty string, is read instead. The body is used only when the code is 200.
                val body = try { BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8)).use { it.readText() } } catch (_: Exception) {
                    (conn.errorStream?.let { stream -> BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { it.readText() } }) ?: ""
                }
                conn.disconnect()
                if (code != 200) return@withContext null
                val trimmed = body.trim()
                // 响应前可能带有非 JSON 内容，从第一个 '{' 开始截取
                val safeBody = if (trimmed.startsWith("{") || trimmed.startsWith("[")) trimmed else trimmed.indexOf('{').let { if (it >= 0) trimmed.substring(it) else "" }
                val json = JSONObject(safeBody)
                val data = json.optJSONObject("data")
                // A 200 JSON object that lacks data or is_admin yields false, which counts as a
                // success and is cached.
                data?.optBoolean("is_admin", false) ?: false
            } catch (_: Exception) { null }
        } ?: return sp.getBoolean(KEY_IS_ADMIN, false)
        sp.edit().putBoolean(KEY_IS_ADMIN, isAdmin).putLong(KEY_LAST_CHECK_MS, now).apply()
        // 广播通知：管理员身份已更新
        try {
            val intent = Intent("com.renvoro.timer.ACTION_SYNC_USER_STATUS").apply {
                setPackage(context.packageName)
                putExtra("reason", "admin_role_updated")
                putExtra("force_refresh", true)
            }
            context.sendBroadcast(intent)
            LogUtils.d("AdminRoleManager", "已发送管理员身份更新广播")
        } catch (e: Exception) {
            LogUtils.e("AdminRoleManager", "发送管理员身份更新广播失败", e)
        }
        return isAdmin
    }

    private fun setCached(context: Context, isAdmin: Boolean) {
        val sp = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        sp.edit().putBoolean(KEY_IS_ADMIN, isAdmin).putLong(KEY_LAST_CHECK_MS, System.currentTimeMillis()).apply()
    }
}
