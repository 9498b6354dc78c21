package com.renvoro.timer.utils

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class PaymentManager(private val context: Context) {
    
    private val TAG = "PaymentManager"
    private val PREF_SERVER_CREATE_TIME_MS = "server_create_time_ms"
    private val deviceInfoManager = DeviceInfoManager(context)
    // 邮箱同步时从服务端拉取用户数据
    suspend fun pullUserDataFromServerForEmailSync(): Boolean {
        return syncRemoteDataToLocal(deviceInfoManager.getDeviceId())
    }

    /**
     * 从远程同步数据到本地
     */
    suspend fun syncRemoteDataToLocal(deviceId: String): Boolean {
        // Any failure, including one inside the IO block, is logged and reported as false.
        return try {
            withContext(Dispatchers.IO) {
                syncRemoteDataToLocalInner(deviceId, this@PaymentManager)
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "从远程同步数据失败: ${e.message}", e)
            false
        }
    }
    /**
     * 异步轻量请求，仅用于刷新服务端注册时间(create_time)并更新本地缓存
     */
    private fun refreshServerCreateTimeAsync() {
        try {
            // A cached positive time ends the refresh here; if the preferences read fails, the
            // request still goes ahead.
            if (getSharedPreferences().getLong(PREF_SERVER_CREATE_TIME_MS, 0L) > 0L) return
        } catch (e: Exception) { }
        // 启动数据同步已完成时不再单独请求；未完成则需申请应用启动类请求额度
        if (PersonalInfoNetworkGuard.isLaunchDataSyncDone()) return
        // refreshServerCreateTimeAsync 属于应用启动类，被限流时此处跳过
        if (!PersonalInfoNetworkGuard.tryAcquire(
                "get_user_data_create_time",
                PersonalInfoNetworkGuard.Tier.APP_LAUNCH
            )) return
        fun parseMs(patterns: List<String>, s: String): Long? {
            if (s.isEmpty()) return null
            if (s.all { it.isDigit() }) {
                return try {
                    val v = s.toLong()
                    // All-digit values of up to 10 digits are read as seconds and longer ones as
                    // milliseconds, e.g. "1234567890" becomes 1234567890000 while a 13-digit value
                    // is kept as is.
                    if (s.length <= 10) v * 1000L else v
                } catch (e: Exception) { null }
            }
            // The first pattern that parses wins, and parse may succeed on a leading prefix, so
            // the order of the list matters.
            for (p in patterns) {
                try {
                    val sdf = SimpleDateFormat(p, Locale.getDefault())
                    val isIsoWithZone = p.contains("XXX") || p.contains("'Z'")
                    // Patterns with a literal 'Z' or an XXX offset are read as UTC; patterns
                    // without a zone are read as Asia/Shanghai local time.
                    sdf.timeZone = TimeZone.getTimeZone(if (isIsoWithZone) "UTC" else "Asia/Shanghai")
                    sdf.parse(s)?.time?.let { return it }
                } catch (_: Exception) { }
            }
            return null
        }
        // This coroutine is fire-and-forget and not tied to any lifecycle, so failures are only
        // logged.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val deviceId = deviceInfoManager.getDeviceId()
                val apiUrl = ApiConfig.API_GET_USER_DATA
                val httpsUrl = NetworkHelper.ensureHttpsUrl(apiUrl)
                val body = JSONObject().put("deviceId", deviceId).toString()
                var conn: HttpURLConnection
                try {
                    conn = (URL(httpsUrl).openConnection() as HttpURLConnection).apply {
                        instanceFollowRedirects = true
                        requestMethod = "POST"
                        setRequestProperty("Content-Type", "application/json")
                        setRequestProperty("Accept", "application/json")
                        doOutput = true
                        connectTimeout = 15000
                        readTimeout = 15000
                    }
                    LogUtils.d(TAG, "使用 HTTPS 请求: $httpsUrl")
                } catch (e: Exception) {
                    if (httpsUrl != apiUrl && apiUrl.startsWith("http://", ignoreCase = true)) {
                        LogUtils.d(TAG, "HTTPS 连接失败，回退到 HTTP: ${e.message}")
                        conn = (URL(apiUrl).openConnection() as HttpURLConnection).apply {
                            instanceFollowRedirects = true
                            requestMethod = "POST"
                            setRequestProperty("Content-Type", "application/json")
                            setRequestProperty("Accept", "application/json")
                            doOutput = true
                            connectTimeout = 15000
                            readTimeout = 15000
                        }
                        LogUtils.d(TAG, "使用 HTTP 回退: $apiUrl")
                    } else {
                        throw e
                    }
                }
                try {
                    conn.outputStream.use { os -> os.write(body.toByteArray(Charsets.UTF_8)) }
                    val code = conn.responseCode
                    if (code == 200) {
                        val response = conn.inputStream.bufferedReader().use { it.readText() }
                        val json = JSONObject(response)
                        if (json.optBoolean("success", false)) {
                            val data = json.optJSONObject("data")
                            val createRaw = data?.optString("createTime", "") ?: ""
                            if (createRaw.isNotEmpty()) {
                                val patterns = listOf(
                                    "yyyy-MM-dd HH:mm:ss",
                                    "yyyy-MM-dd HH:mm:ss.SSS",
                                    "yyyy-MM-dd'T'HH:mm:ss'Z'",
                                    "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                                    "yyyy-MM-dd'T'HH:mm:ssXXX",
                                    "yyyy-MM-dd'T'HH:mm:ss.SSSXXX"
                                )
                                val ms = try { parseMs(patterns, createRaw) } catch (_: Exception) { null }
                                // Only a positive value is stored, because 0 is the "not cached"
                                // default checked at the start.
                                if (ms != null && ms > 0) {
                                    getSharedPreferences().edit().putLong(PREF_SERVER_CREATE_TIME_MS, ms).apply()
                                    // The request is marked as transmitted only after a time has
                                    // been parsed and saved.
                                    PersonalInfoNetworkGuard.markTransmitted(
                                        context,
                                        "get_user_data_create_time"
                                    )
                                    LogUtils.d(TAG, "已轻量刷新 server_create_time_ms=$ms")
                                }
                            }
                        }
                    } else {
                        LogUtils.d(TAG, "轻量刷新createTime响应码: $code")
                    }
                } catch (e: Exception) {
                    LogUtils.e(TAG, "轻量刷新createTime失败: ${e.message}")
                } finally {
                    // The connection is released on every path, including non-200 responses and
                    // parse errors.
                    try { conn.disconnect() } catch (_: Exception) { }
                }
            } catch (e: Exception) {
                LogUtils.e(TAG, "refreshServerCreateTimeAsync异常: ${e.message}")
            }
        }
    }
}
