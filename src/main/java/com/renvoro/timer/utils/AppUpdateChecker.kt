/*
 * Asks a version endpoint about the installed version code, decides whether a newer release
 * exists, and caches that verdict together with a set of server-driven feature switches in one
 * private SharedPreferences file. checkNow runs the whole sequence on a new background thread: it
 * reads the installed version, fetches the body through httpGetFollowRedirects, cuts it down to
 * JSON, compares versions, saves state, sends in-package broadcasts, optionally starts an
 * activation check and reports through onResult on that same worker thread. The *Cached getters
 * read only what a check has stored and return fixed defaults before any check has run. When
 * fetching or parsing fails, the callback gets the previously cached verdict instead.
 */
package com.renvoro.timer.utils

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Build
import com.renvoro.timer.util.ChineseScriptUtil
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Holds no fields of its own; all state lives in the PREFS file, so the getters and the save
 * helpers must keep using the same key constants.
 */
object AppUpdateChecker {

    private const val TAG = "AppUpdateChecker"
    private const val PREFS = "app_update_prefs"
    private const val KEY_HAS_UPDATE = "has_update"
    private const val KEY_LATEST_VERSION = "latest_version"
    private const val KEY_LAST_CHECK = "last_check_time"
    /**
     * Each switch key below is filled from one numbered extend_N response field. The email-bind
     * and payment keys default to true, both when parsing and when read before any check; every
     * other switch defaults to false.
     */
    private const val KEY_EMAIL_BIND_SWITCH = "email_bind_switch"
    private const val KEY_PAYMENT_REQUIRED_SWITCH = "payment_required_switch" // 🔥 付费强制开关
    private const val KEY_ALARM_LOG_SWITCH = "alarm_log_switch" // 🔥 报警日志开关
    private const val KEY_SYS_NOTICE_SWITCH = "sys_notice_switch" // 🔥 系统通知开关
    private const val KEY_RED_PACKET_SWITCH = "red_packet_switch" // 🔥 红包开关
    private const val KEY_SPONSOR_SWITCH = "sponsor_switch"       // 🔥 赞助开关
    private const val KEY_GOOD_REVIEW_WELFARE_SWITCH = "good_review_welfare_switch"      // 🔥 好评福利开关
    private const val KEY_FILE_LOG_SWITCH = "file_log_switch"                       // 🔥 文件日志开关

    /**
     * Passes user-visible text through ChineseScriptUtil for this context; every Result message
     * goes through here.
     */
    private fun convertScript(context: Context, text: String): String {
        return ChineseScriptUtil.convertText(context, text)
    }

    /**
     * On success, latestVersion is the remote name when hasUpdate is true and the installed name
     * otherwise; on failure, hasUpdate and latestVersion come from the cache.
     */
    data class Result(
        val hasUpdate: Boolean,
        val latestVersion: String,
        val message: String,
    )

    /**
     * Last verdict written by saveState; false until a check has completed.
     */
    fun hasUpdateCached(context: Context): Boolean {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_HAS_UPDATE, false)
    }

    /**
     * Empty before the first successful check; the elvis only covers getString returning null.
     */
    fun getLatestVersionCached(context: Context): String {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_LATEST_VERSION, "") ?: ""
    }

    /**
     * 获取邮箱绑定开关状态
     * @return true=需要绑定邮箱
     */
    fun isEmailBindRequiredCached(context: Context): Boolean {
        // Reads true until a parsed response stores otherwise.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_EMAIL_BIND_SWITCH, true)
    }

    /**
     * 🔥 获取付费强制开关状态
     * @return true=需要付费使用
     */
    fun isPaymentRequiredCached(context: Context): Boolean {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_PAYMENT_REQUIRED_SWITCH, true)
    }

    /**
     * 🔥 获取系统通知开关状态
     * @return true=该版本支持系统通知
     */
    fun isSysNoticeEnabledCached(context: Context): Boolean {
        // Stays false unless a check stored extend_5 as "1".
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_SYS_NOTICE_SWITCH, false)
    }

    /**
     * 🔥 获取报警日志开关状态
     * @return true=该版本允许记录报警日志
     */
    fun isAlarmLogEnabledCached(context: Context): Boolean {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_ALARM_LOG_SWITCH, false)
    }

    /**
     * 🔥 获取红包开关状态
     * @return true=该版本开启红包功能
     */
    fun isRedPacketEnabledCached(context: Context): Boolean {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_RED_PACKET_SWITCH, false)
    }

    /**
     * 🔥 获取赞助开关状态
     * @return true=该版本开启赞助功能
     */
    fun isSponsorEnabledCached(context: Context): Boolean {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_SPONSOR_SWITCH, false)
    }

    /** 🔥 获取好评福利开关状态（extend_7） */
    fun isGoodReviewWelfareEnabledCached(context: Context): Boolean {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_GOOD_REVIEW_WELFARE_SWITCH, false)
    }

    /** 🔥 获取文件日志开关状态（extend_9） */
    fun isFileLogEnabledCached(context: Context): Boolean {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_FILE_LOG_SWITCH, false)
    }

    /**
     * Each call starts its own raw Thread, so overlapping calls run concurrently and each writes
     * the preferences. onResult is invoked on that worker thread, so callers must switch threads
     * before touching views. Passing checkActivation=false skips the PaymentManager call.
     */
    fun checkNow(context: Context, checkActivation: Boolean = true, onResult: (Result) -> Unit) {
        Thread {
            try {
                // Flag 0 asks for no extra package data; only the version fields are read.
                val packageInfo: PackageInfo =
                    context.packageManager.getPackageInfo(context.packageName, 0)
                // A null versionName is compared as "0.0".
                val localVersionName = packageInfo.versionName ?: "0.0"
                // longVersionCode exists from API 28; toInt() keeps the low 32 bits, and the older
                // int field is used otherwise.
                val localVersionCode: Int = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    try {
                        packageInfo.longVersionCode.toInt()
                    } catch (e: Exception) {
                        packageInfo.versionCode
                    }
                } else {
                    packageInfo.versionCode
                }

                // The local version code is the only query parameter sent.
                val url = "${ApiConfig.API_CHECK_VERSION}?version_code=$localVersionCode"

                // Null means the connection, status or redirect handling failed; the cached state
                // is reported and every save and broadcast is skipped, so stored switches keep
                // their last values.
                val response = httpGetFollowRedirects(url)
                if (response == null) {
                    LogUtils.e(TAG, "")
                    onResult(Result(
                        hasUpdateCached(context), 
                        getLatestVersionCached(context),
                        convertScript(context, "")
                    ))
                    return@Thread
                }

                // 提取JSON部分
                val jsonResponse = extractJsonFromResponse(response)
                // A body that is still not a JSON object after extraction throws here, and the
                // outer catch reports cached values.
                val root = JSONObject(jsonResponse)

                val matchedVersion = root.optBoolean("matched_version", false)
                val versionNameApi = root.optString("version_name", "")
                val versionCodeApi = root.optString("version_code", "")
                // Falls back to version_code when version_name is blank, so the last branch below
                // may compare a code string as a dotted name.
                val latestVersionNameApi = if (versionNameApi.isNotBlank()) versionNameApi else versionCodeApi

                // 🔥 解析邮箱绑定开关（extend_1）："1"=需要绑定, 其他=不需要绑定
                val extend1 = root.optString("extend_1", "1").trim()
                // A switch is on only for an exact "1" after trimming; "true", "yes" or "2" all
                // count as off.
                val emailBindRequired = extend1 == "1"

                // 🔥 解析付费强制开关（extend_2）："1"=需要付费, 其他=不需要付费
                val extend2 = root.optString("extend_2", "1").trim()
                val paymentRequired = extend2 == "1"

                // 🔥 解析报警日志开关（extend_4）："1"=开启记录, 其他/缺省=关闭
                val extend4 = root.optString("extend_4", "0").trim()
                val alarmLogEnabled = (extend4 == "1")

                // 🔥 解析系统通知开关（extend_5）："1"=开启通知, 其他/缺省=关闭
                val extend5 = root.optString("extend_5", "0").trim()
                val sysNoticeEnabled = (extend5 == "1")

                // 🔥 解析红包开关（extend_6）："1"=开启, 其他/缺省=关闭
                val extend6 = root.optString("extend_6", "0").trim()
                val redPacketEnabled = (extend6 == "1")

                // 🔥 解析好评福利开关（extend_7）："1"=开启, 其他/缺省=关闭
                val extend7 = root.optString("extend_7", "0").trim()
                val goodReviewWelfareEnabled = (extend7 == "1")

                // 🔥 解析赞助开关（extend_8）："1"=开启, 其他/缺省=关闭
                val extend8 = root.optString("extend_8", "0").trim()
                val sponsorEnabled = (extend8 == "1")

                // 🔥 解析文件日志开关（extend_9）："1"=开启, 其他/缺省=关闭
                val extend9 = root.optString("extend_9", "0").trim()
                val fileLogEnabled = (extend9 == "1")

                // 如果有两个版本号字段，优先使用它们进行判断
                val latestVersionName = root.optString("latest_version_name", "")
                val latestVersionCode = root.optString("latest_version_code", "")

                val hasUpdate: Boolean
                val latestVersion: String

                // With both latest_version_* fields present, names decide first and codes only
                // break ties. Example: local 1.2.0 with code 15 against remote v1.2 with code 16
                // normalizes to 1.2.0 vs 1.2, which compare equal, and then 15 < 16 gives
                // hasUpdate=true.
                if (latestVersionName.isNotEmpty() && latestVersionCode.isNotEmpty()) {
                    // 优先使用这两个版本号字段
                    // 先比较版本名称
                    val local = normalizeVersionName(localVersionName)
                    val remote = normalizeVersionName(latestVersionName)
                    val n = compareVersion(local, remote)
                    if (n != 0) {
                        hasUpdate = n < 0
                    } else {
                        // 版本名称相同，再比较版本代码（整数）
                        val localCode = localVersionCode
                        // A non-numeric latest_version_code parses as 0, so any positive local
                        // code yields no update.
                        val remoteCode = latestVersionCode.toIntOrNull() ?: 0
                        hasUpdate = localCode < remoteCode
                    }
                    latestVersion = latestVersionName
                } else if (matchedVersion) {
                    // 通过 version_code 比较
                    val apiCode = versionCodeApi.toIntOrNull() ?: 0
                    // Compares codes only; a non-numeric version_code parses as 0 and yields no
                    // update.
                    hasUpdate = apiCode > localVersionCode
                    latestVersion = localVersionName
                } else {
                    // 回退：版本名称比较
                    val local = normalizeVersionName(localVersionName)
                    // Compares names only. Example: local "2.3" vs remote "v2.10" becomes [2,3] vs
                    // [2,10]; segments are compared as integers, so 3 < 10 and hasUpdate=true.
                    val remote = normalizeVersionName(latestVersionNameApi)
                    val n = compareVersion(local, remote)
                    hasUpdate = n < 0
                    latestVersion = latestVersionNameApi
                }

                val message = if (hasUpdate) {
                    convertScript(context, "请前往应用商店或星河官网进行更新")
                } else {
                    convertScript(context, "当前已是最新版本")
                }
                // When there is no update, the installed name is cached and returned, whichever
                // branch ran.
                val finalLatestVersion = if (!hasUpdate) {
                    localVersionName
                } else {
                    latestVersion
                }

                // Saving before the broadcasts lets receivers that call the *Cached getters see
                // the new values, because apply() updates the in-memory map at once. Each helper
                // commits separately, so the writes are not atomic as a group.
                saveState(context, hasUpdate, finalLatestVersion)

                // 🔥 保存邮箱绑定开关状态
                saveEmailBindSwitch(context, emailBindRequired)

                // 🔥 保存付费强制开关状态
                savePaymentRequiredSwitch(context, paymentRequired)

                // 🔥 保存报警日志开关状态（extend_4）
                saveAlarmLogSwitch(context, alarmLogEnabled)

                // 🔥 保存系统通知开关状态（extend_5）
                saveSysNoticeSwitch(context, sysNoticeEnabled)

                // 🔥 保存红包开关状态（extend_6）
                saveRedPacketSwitch(context, redPacketEnabled)

                // 🔥 保存好评福利开关状态（extend_7）
                saveGoodReviewWelfareSwitch(context, goodReviewWelfareEnabled)

                // 🔥 保存赞助开关状态（extend_8）
                saveSponsorSwitch(context, sponsorEnabled)

                // 🔥 保存文件日志开关状态（extend_9）并即时生效到日志系统
                saveFileLogSwitch(context, fileLogEnabled)

                // 🔥 广播同步用户状态（含付费强制开关状态）
                try {
                    // setPackage limits delivery to receivers inside this app. Each broadcast has
                    // its own try, so one failure does not stop the others or the callback.
                    val syncIntent = Intent("com.renvoro.timer.ACTION_SYNC_USER_STATUS").apply {
                        setPackage(context.packageName)
                        putExtra("paymentRequired", paymentRequired)
                        putExtra("reason", "general_sync")
                        putExtra("force_refresh", true)
                    }
                    context.sendBroadcast(syncIntent)
                } catch (e: Exception) {
                }

                // 🔥 发送 UI 层广播：付费状态与报警日志开关
                try {
                    // Carries only the payment and alarm-log flags; the other switches can be read
                    // only through the getters.
                    val uiIntent = Intent("com.renvoro.timer.ACTION_APP_UPDATE_CHECKED").apply {
                        setPackage(context.packageName)
                        putExtra("paymentRequired", paymentRequired)
                        putExtra("alarmLogEnabled", alarmLogEnabled)
                    }
                    context.sendBroadcast(uiIntent)
                } catch (e: Exception) {
                }

                // 🔥 版本状态变更广播
                try {
                    // Carries no extras; receivers must read state through the getters.
                    val statusIntent = Intent("com.renvoro.timer.ACTION_APP_UPDATE_STATUS_CHANGED").apply {
                        setPackage(context.packageName)
                    }
                    context.sendBroadcast(statusIntent)
                } catch (e: Exception) {
                }

                // 🔥 触发付费激活状态检查
                if (checkActivation) {
                    try {
                        // Called on this worker thread before onResult; any exception is swallowed
                        // so the callback still runs.
                        PaymentManager.getInstance(context).checkActivationStatus()
                    } catch (e: Exception) {
                    }
                }

                onResult(Result(hasUpdate, finalLatestVersion, message))
            } catch (e: Exception) {
                // Reports the cached verdict; any switches saved before the exception stay stored.
                LogUtils.e(TAG, "版本检查异常: ${e.message}", e)
                onResult(Result(
                    hasUpdateCached(context), 
                    getLatestVersionCached(context),
                    convertScript(context, "")
                ))
            }
        }.start()
    }

    /**
     * 使用 HttpURLConnection 手动跟随重定向
     * - 禁用自动重定向
     * - 优先尝试 HTTPS，连接失败时回退到原始 HTTP 地址
     * - 重定向到 HTTP 地址时升级为 HTTPS
     */
    private fun httpGetFollowRedirects(initialUrl: String, maxRedirects: Int = 3): String? {
        var currentUrl = NetworkHelper.ensureHttpsUrl(initialUrl)  // 优先使用 HTTPS
        var tries = 0
        
        // tries counts followed redirects only, so with maxRedirects=3 the loop runs at most four
        // passes, each possibly with one fallback connection.
        while (tries <= maxRedirects) {
            var conn: HttpURLConnection? = null
            var code: Int
            try {
                conn = (URL(currentUrl).openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"
                    // Redirects are handled by hand so each Location can be logged, rewritten to
                    // https and counted.
                    instanceFollowRedirects = false
                    // Each request gets 10 s to connect and 10 s between reads.
                    connectTimeout = 10000
                    readTimeout = 10000
                }

                code = conn.responseCode
                LogUtils.d(TAG, "版本检查请求 (${if (currentUrl.startsWith("https://", true)) "HTTPS" else "HTTP"}): $currentUrl$code")
            } catch (e: Exception) {
                // 已是原始地址，或原始地址不是 HTTP，无法回退，直接失败
                if (currentUrl == initialUrl || !initialUrl.startsWith("http://", ignoreCase = true)) {
                    LogUtils.e(TAG, "版本检查连接失败: ${e.message}")
                    conn?.disconnect()
                    return null
                }
                
                // 🔥 回退到原始 URL（HTTP）
                LogUtils.d(TAG, "HTTPS 连接失败，回退到 HTTP: ${e.message}")
                currentUrl = initialUrl
                
                // 重新尝试 HTTP 请求
                try {
                    conn = (URL(currentUrl).openConnection() as HttpURLConnection).apply {
                        requestMethod = "GET"
                        instanceFollowRedirects = false
                        connectTimeout = 10000
                        readTimeout = 10000
                    }
                    code = conn.responseCode
                    LogUtils.d(TAG, "HTTP 回退成功，响应码: $code")
                } catch (e2: Exception) {
                    LogUtils.e(TAG, "${e2.message}")
                    conn?.disconnect()
                    return null
                }
            }

            // 2xx：逐行读取响应内容（不保留换行）
            if (code in 200..299) {
                // conn is non-null here because both connection paths either assign it or return.
                // Lines are joined without separators, dropping newlines, and the default charset
                // decodes them.
                return BufferedReader(InputStreamReader(conn!!.inputStream)).use { reader ->
                    val sb = StringBuilder()
                    while (true) {
                        val line = reader.readLine() ?: break
                        sb.append(line)
                    }
                    sb.toString()
                }
            }
            
            // 如果是重定向，处理重定向
            if (code in listOf(301, 302, 303, 307, 308)) {
                val location = conn!!.getHeaderField("Location")
                if (location.isNullOrEmpty()) {
                    LogUtils.e(TAG, "重定向响应但无Location头，code=$code")
                    return null
                }
                
                // Resolving against conn.url turns a relative Location such as "/check" into an
                // absolute URL on the same host.
                val nextAbs = java.net.URL(conn.url, location).toString()
                LogUtils.d(TAG, "$currentUrl -> $nextAbs")
                
                // 重定向到 HTTP 地址时，升级到 HTTPS
                val finalUrl = if (nextAbs.startsWith("http://", ignoreCase = true)) {
                    val httpsUrl = nextAbs.replace("http://", "https://", ignoreCase = true)
                    LogUtils.d(TAG, "$httpsUrl")
                    httpsUrl
                } else {
                    nextAbs
                }
                
                // 检查重定向后的地址是否使用 HTTPS
                try {
                    val redirectUrl = java.net.URL(finalUrl)
                    val redirectProtocol = redirectUrl.protocol
                    // Records on ApiConfig whether the next target's protocol is https; a
                    // malformed URL leaves the setting unchanged.
                    ApiConfig.setUseHttps(redirectProtocol.equals("https", ignoreCase = true))
                } catch (e: Exception) {
                    // 忽略，不影响继续请求
                }
                
                // 继续请求重定向后的链接
                currentUrl = finalUrl
                tries++
                continue
            }
            
            // 其他错误码
            LogUtils.e(TAG, "$code")
            return null
        }
        
        // Reached only after maxRedirects+1 consecutive redirects.
        LogUtils.e(TAG, "重定向次数过多")
        return null
    }

    /**
     * Stamps KEY_LAST_CHECK with wall-clock milliseconds in the same edit as the verdict.
     */
    private fun saveState(context: Context, hasUpdate: Boolean, latestVersion: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_HAS_UPDATE, hasUpdate)
            .putString(KEY_LATEST_VERSION, latestVersion)
            .putLong(KEY_LAST_CHECK, System.currentTimeMillis())
            .apply()
    }

    /**
     * 保存邮箱绑定开关状态
     */
    private fun saveEmailBindSwitch(context: Context, required: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_EMAIL_BIND_SWITCH, required)
            .apply()
    }

    /**
     * 🔥 保存付费强制开关状态
     */
    private fun savePaymentRequiredSwitch(context: Context, required: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_PAYMENT_REQUIRED_SWITCH, required)
            .apply()
    }

    /**
     * 🔥 保存报警日志开关状态（extend_4）
     */
    private fun saveAlarmLogSwitch(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_ALARM_LOG_SWITCH, enabled)
            .apply()
    }

    /**
     * 🔥 保存系统通知开关状态（extend_5）
     */
    private fun saveSysNoticeSwitch(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_SYS_NOTICE_SWITCH, enabled)
            .apply()
    }

    /**
     * 🔥 保存红包开关状态（extend_6）
     */
    private fun saveRedPacketSwitch(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_RED_PACKET_SWITCH, enabled)
            .apply()
    }

    /**
     * 🔥 保存好评福利开关状态（extend_7）
     */
    private fun saveGoodReviewWelfareSwitch(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_GOOD_REVIEW_WELFARE_SWITCH, enabled)
            .apply()
    }

    /**
     * 🔥 保存赞助开关状态（extend_8）
     */
    private fun saveSponsorSwitch(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_SPONSOR_SWITCH, enabled)
            .apply()
    }

    /**
     * 🔥 保存文件日志开关状态（extend_9）并即时生效
     */
    private fun saveFileLogSwitch(context: Context, enabled: Boolean) {
        // The same pattern as the other save helpers, except that the new value also takes effect
        // in logging straight away.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_FILE_LOG_SWITCH, enabled)
            .apply()
        try {
            // Uses the application context; if this fails, the preference stays written.
            LogUtils.applyFileLogSwitch(context.applicationContext, enabled)
        } catch (_: Exception) {
            // 忽略，不影响主流程
        }
    }

    /**
     * Removes surrounding spaces and any run of leading v or V, so "v1.2" and " V1.2 " both become
     * "1.2".
     */
    private fun normalizeVersionName(v: String): String =
        v.trim().trimStart('v', 'V')

    /**
     * 版本比较：
     * -1: a  < b
     *  0: a == b
     *  1: a  > b
     */
    private fun compareVersion(a: String, b: String): Int {
        // An empty name sorts before any non-empty one, so an empty remote name never signals an
        // update.
        if (a.isEmpty() && b.isEmpty()) return 0
        if (a.isEmpty()) return -1
        if (b.isEmpty()) return 1

        val pa = a.split('.')
        val pb = b.split('.')
        val max = maxOf(pa.size, pb.size)

        for (i in 0 until max) {
            // Missing or non-numeric segments count as 0, so "1.2" equals "1.2.0" and "1.2-beta"
            // compares as 1.0.
            val va = pa.getOrNull(i)?.toIntOrNull() ?: 0
            val vb = pb.getOrNull(i)?.toIntOrNull() ?: 0
            if (va != vb) return if (va < vb) -1 else 1
        }
        return 0
    }

    /**
     * 从响应中提取JSON部分
     */
    private fun extractJsonFromResponse(response: String): String {
        // Text that already starts with a brace or bracket is returned trimmed.
        val trimmed = response.trim()
        
        // 如果响应已经是JSON格式（以{或[开头），直接返回
        if (trimmed.startsWith("{") || trimmed.startsWith("[")) {
            return trimmed
        }
        
        // 查找JSON的开始位置（最后一个{或[）
        val jsonStart = maxOf(response.lastIndexOf('{'), response.lastIndexOf('['))
        if (jsonStart >= 0) {
            // 找到JSON开始位置，从这里开始提取
            return response.substring(jsonStart)
        }
        
        // 如果找不到JSON，返回原始响应
        return response
    }
}
