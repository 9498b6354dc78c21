/*
 * Turns the sponsor endpoints into Kotlin values. fetchSponsorLedger looks up the device ID, sends
 * a GET request on the IO dispatcher and reads the body. It pulls out the JSON object and passes
 * its data object to parseLedgerFromDataObject, which builds sorted SponsorLedgerEntry rows.
 * fetchSponsorHistory and recordSponsor report their results through callbacks on the main thread,
 * and fetchSponsorThanksList returns the thanks list directly. Every network path catches
 * exceptions and turns them into an empty result or false, so callers cannot tell a failure from a
 * real empty answer.
 */
package com.renvoro.timer.utils

import android.content.Context
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 赞助API工具类
 */
object SponsorApi {

    /** 解析 sponsor_time 时依次尝试的格式 */
    private val sponsorTimeParsers: List<SimpleDateFormat> by lazy {
        // The formats are tried in list order and the first one that parses wins, so a value in
        // either the space-separated or the 'T'-separated form gives the same millis.
        listOf(
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA),
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.CHINA),
        )
    }

    /**
     * Display keeps only minute precision, so seconds from the parsed time are dropped when shown.
     */
    private val sponsorDisplayFormat: SimpleDateFormat by lazy {
        SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA)
    }

    /** 总额展示：四舍五入到两位小数，去掉末尾无意义的 0（1.50→1.5） */
    fun formatSponsorAmountForDisplay(amount: Double): String =
        BigDecimal.valueOf(amount).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()

    /**
     * Returns 0L when the text is blank or no format accepts it, and callers treat 0L as meaning
     * the time is unknown.
     */
    private fun parseSponsorTimeMillis(raw: String): Long {
        if (raw.isBlank()) return 0L
        for (fmt in sponsorTimeParsers) {
            try {
                // Strict parsing makes out-of-range fields throw instead of rolling over, so the
                // loop moves on to the next format rather than accepting a shifted date.
                fmt.isLenient = false
                // A null result is treated like a failure and moves on to the next parser.
                val d = fmt.parse(raw.trim()) ?: continue
                return d.time
            } catch (_: Exception) {
                // try next format
            }
        }
        return 0L
    }

    /**
     * Uses the formatted time only for a positive millis value, so an unparseable time is shown as
     * its raw text.
     */
    private fun buildDisplayTime(raw: String, millis: Long): String {
        if (millis > 0L) {
            return try {
                sponsorDisplayFormat.format(Date(millis))
            } catch (_: Exception) {
                raw
            }
        }
        // An em dash stands in only when there was no raw text at all.
        return if (raw.isBlank()) "—" else raw
    }

    /**
     * timeMillis is 0 when sponsor_time could not be parsed, and displayTime then holds the raw
     * string or a dash.
     */
    data class SponsorLedgerEntry(
        val timeMillis: Long,
        val displayTime: String,
        val amount: Double,
        val paymentMethod: String,
        val orderId: String,
    )

    /**
     * totalAmount is the server's total_amount value and is never summed from entries, so the two
     * can disagree.
     */
    data class SponsorLedgerSnapshot(
        val totalAmount: Double,
        val entries: List<SponsorLedgerEntry>,
    )

    /**
     * 解析 data 对象：total_amount + records（按时间倒序）。
     */
    private fun parseLedgerFromDataObject(data: JSONObject): SponsorLedgerSnapshot {
        /**
         * A missing or non-numeric total falls back to 0.0.
         */
        val totalAmount = data.optDouble("total_amount", 0.0)
        /**
         * Without a records array the snapshot still carries the total.
         */
        val arr = data.optJSONArray("records") ?: return SponsorLedgerSnapshot(totalAmount, emptyList())
        if (arr.length() == 0) return SponsorLedgerSnapshot(totalAmount, emptyList())
        val list = ArrayList<SponsorLedgerEntry>(arr.length())
        for (i in 0 until arr.length()) {
            // Non-object elements are skipped, and missing fields become an empty string or 0.0
            // rather than dropping the row.
            val o = arr.optJSONObject(i) ?: continue
            val timeRaw = o.optString("sponsor_time", "").trim()
            val amount = o.optDouble("amount", 0.0)
            val method = o.optString("payment_method", "").trim()
            val orderId = o.optString("order_id", "").trim()
            val millis = parseSponsorTimeMillis(timeRaw)
            val display = buildDisplayTime(timeRaw, millis)
            list.add(
                SponsorLedgerEntry(
                    timeMillis = millis,
                    displayTime = display,
                    amount = amount,
                    paymentMethod = method,
                    orderId = orderId,
                ),
            )
        }
        /**
         * sortByDescending is stable, so rows with equal times keep their server order. For
         * example, times 5000, 0 and 9000 end up as 9000, 5000, 0, so unparsed times sink to the
         * end.
         */
        if (list.size > 1) {
            list.sortByDescending { it.timeMillis }
        }
        return SponsorLedgerSnapshot(totalAmount, list)
    }

    /**
     * 请求 GET API_SPONSOR_HISTORY，得到总金额与明细列表（已按时间新→旧排序）。
     */
    suspend fun fetchSponsorLedger(context: Context): SponsorLedgerSnapshot = withContext(Dispatchers.IO) {
        // Any exception in lookup, I/O or JSON parsing ends in the catch below with an empty
        // snapshot.
        try {
            val deviceInfoManager = DeviceInfoManager(context)
            val deviceId = deviceInfoManager.getDeviceId()
            // With no device ID no request is sent, and the result is an empty snapshot.
            if (deviceId.isNullOrEmpty()) {
                return@withContext SponsorLedgerSnapshot(0.0, emptyList())
            }
            // The device ID is URL-encoded so reserved characters cannot break the query string.
            val url = ApiConfig.API_SPONSOR_HISTORY + "?device_id=" + URLEncoder.encode(deviceId, "UTF-8")
            val httpsUrl = NetworkHelper.ensureHttpsUrl(url)
            val conn = URL(httpsUrl).openConnection() as HttpURLConnection
            // 跟随重定向
            conn.instanceFollowRedirects = true
            conn.requestMethod = "GET"
            conn.connectTimeout = 15000
            conn.readTimeout = 15000
            // Reading responseCode performs the request, and the timeouts above must already be
            // set by then.
            val code = conn.responseCode
            // inputStream throws for error statuses, so the body is read from errorStream instead,
            // or is empty if there is none.
            val body = try {
                conn.inputStream.bufferedReader().use { it.readText() }
            } catch (e: Exception) {
                conn.errorStream?.bufferedReader()?.use { it.readText() } ?: ""
            }
            // The connection is closed only after the body has been fully read.
            conn.disconnect()
            // Any status other than 200 returns empty even when a body was read.
            if (code != 200) {
                return@withContext SponsorLedgerSnapshot(0.0, emptyList())
            }
            var jsonPart = body.trim()
            // When the body does not start with a brace or bracket, only the text after the last
            // '{' is kept. If there is no '{', the empty string makes JSONObject throw, and the
            // catch returns empty.
            if (!jsonPart.startsWith("{") && !jsonPart.startsWith("[")) {
                // 不以 JSON 开头时，取最后一个 '{' 之后的内容（找不到则为空）
                jsonPart = jsonPart.substringAfterLast('{', "")
            }
            
            val json = JSONObject(jsonPart)
            // A body starting with '[' also throws at JSONObject and ends up empty, and a missing
            // data object returns empty directly.
            val data = json.optJSONObject("data") ?: return@withContext SponsorLedgerSnapshot(0.0, emptyList())
            parseLedgerFromDataObject(data)
        } catch (e: Exception) {
            LogUtils.e("SponsorApi", "获取赞助明细失败", e)
            SponsorLedgerSnapshot(0.0, emptyList())
        }
    }

    /**
     * 获取赞助总额（内部使用 [fetchSponsorLedger]），在主线程回调。
     */
    suspend fun fetchSponsorHistory(context: Context, callback: (Double) -> Unit) {
        // On any failure the ledger is empty, so the callback receives 0.0 rather than an error.
        val snap = fetchSponsorLedger(context)
        withContext(Dispatchers.Main) {
            callback(snap.totalAmount)
        }
    }

    /** 致谢名单每条：设备 ID、累计赞助、笔数 */
    data class SponsorThanksEntry(
        val deviceId: String,
        val totalAmount: Double,
        val sponsorCount: Int,
    )

    /**
     * GET [ApiConfig.API_SPONSOR_THANKS_LIST]，success 为真时解析 data.entries。
     */
    suspend fun fetchSponsorThanksList(context: Context): List<SponsorThanksEntry> = withContext(Dispatchers.IO) {
        /**
         * Uses the same request and body-extraction steps as fetchSponsorLedger but sends no
         * device ID, and every failure yields an empty list.
         */
        try {
            val url = NetworkHelper.ensureHttpsUrl(ApiConfig.API_SPONSOR_THANKS_LIST)
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.instanceFollowRedirects = true
            conn.requestMethod = "GET"
            conn.connectTimeout = 15000
            conn.readTimeout = 15000
            val code = conn.responseCode
            val body = try {
                conn.inputStream.bufferedReader().use { it.readText() }
            } catch (e: Exception) {
                conn.errorStream?.bufferedReader()?.use { it.readText() } ?: ""
            }
            conn.disconnect()
            if (code != 200) {
                return@withContext emptyList()
            }
            var jsonPart = body.trim()
            if (!jsonPart.startsWith("{") && !jsonPart.startsWith("[")) {
                jsonPart = jsonPart.substringAfterLast('{', "")
            }
            val root = JSONObject(jsonPart)
            // The list is parsed only when success is literally true, and a missing flag counts as
            // false.
            if (!root.optBoolean("success", false)) {
                return@withContext emptyList()
            }
            val data = root.optJSONObject("data") ?: return@withContext emptyList()
            val arr = data.optJSONArray("entries") ?: return@withContext emptyList()
            val out = ArrayList<SponsorThanksEntry>(arr.length())
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val id = o.optString("device_id", "").trim()
                // Entries without a device_id are dropped, so the output can be shorter than the
                // array.
                if (id.isEmpty()) continue
                out.add(
                    SponsorThanksEntry(
                        deviceId = id,
                        totalAmount = o.optDouble("total_amount", 0.0),
                        sponsorCount = o.optInt("sponsor_count", 0),
                    ),
                )
            }
            out
        } catch (e: Exception) {
            LogUtils.e("SponsorApi", "获取赞助致谢名单失败", e)
            emptyList()
        }
    }
    
    /**
     * 记录赞助信息
     * @param context 上下文
     * @param amount 赞助金额
     * @param paymentMethod 支付方式
     * @param orderId 订单ID
     * @param callback 回调函数，参数为是否成功
     */
    suspend fun recordSponsor(context: Context, amount: Double, paymentMethod: String, orderId: String, callback: (Boolean) -> Unit) {
        // The network work runs on IO, and each callback below switches to Main before it is
        // invoked.
        withContext(Dispatchers.IO) {
            try {
                // 获取设备ID
                val deviceInfoManager = DeviceInfoManager(context)
                val deviceId = deviceInfoManager.getDeviceId()
                
                // With no device ID the callback gets false on Main and no request is made.
                if (deviceId.isNullOrEmpty()) {
                    withContext(Dispatchers.Main) {
                        callback(false)
                    }
                    return@withContext
                }
                
                // 构建请求URL
                val url = ApiConfig.API_SPONSOR_RECORD
                val httpsUrl = NetworkHelper.ensureHttpsUrl(url)
                
                // 构建POST数据
                val postData = "device_id=${java.net.URLEncoder.encode(deviceId, "UTF-8")}&amount=${java.net.URLEncoder.encode(amount.toString(), "UTF-8")}&payment_method=${java.net.URLEncoder.encode(paymentMethod, "UTF-8")}&order_id=${java.net.URLEncoder.encode(orderId, "UTF-8")}"
                
                // 发送请求
                LogUtils.d("SponsorApi", "准备记录赞助信息: URL=$httpsUrl")
                // The logged POST data includes the encoded device ID and order ID.
                LogUtils.d("SponsorApi", "POST数据: $postData")
                
                val conn = URL(httpsUrl).openConnection() as HttpURLConnection
                conn.instanceFollowRedirects = true
                conn.requestMethod = "POST"
                // doOutput must be set before outputStream is opened, or writing the body fails.
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                // Content-Length counts UTF-8 bytes, not characters, so non-ASCII payment methods
                // are sized correctly.
                val postDataBytes = postData.toByteArray(Charsets.UTF_8)
                conn.setRequestProperty("Content-Length", postDataBytes.size.toString())
                conn.connectTimeout = 15000
                conn.readTimeout = 15000
                
                // 发送请求数据
                conn.outputStream.use { it.write(postDataBytes) }
                
                // 读取响应
                val code = conn.responseCode
                // As with the GET calls, an error status makes inputStream throw, so the error
                // body is used for the JSON check.
                val responseBody = try {
                    conn.inputStream.bufferedReader().use { it.readText() }
                } catch (e: Exception) {
                    conn.errorStream?.bufferedReader()?.use { it.readText() } ?: ""
                }
                
                conn.disconnect()
                
                // 输出响应状态和内容，方便调试
                if (code == 200) {
                    LogUtils.d("SponsorApi", "赞助记录提交成功: $responseBody")
                } else {
                    LogUtils.w("SponsorApi", "赞助记录提交失败，状态码: $code, 响应: $responseBody")
                }
                
                // 解析JSON响应，检查success字段
                var actualSuccess = false
                // The body is parsed whatever the status, and a parse failure leaves actualSuccess
                // false without aborting the call.
                try {
                    val jsonResponse = JSONObject(responseBody)
                    actualSuccess = jsonResponse.optBoolean("success", false)
                    LogUtils.d("SponsorApi", "API返回success字段: $actualSuccess")
                } catch (e: Exception) {
                    LogUtils.e("SponsorApi", "解析响应JSON失败: ${e.message}")
                }
                
                // 只有当HTTP状态码为200且API返回success时才认为成功
                val success = (code == 200) && actualSuccess
                LogUtils.d("SponsorApi", "最终判断结果: $success")
                
                // 在主线程中回调结果
                withContext(Dispatchers.Main) {
                    callback(success)
                }
            } catch (e: Exception) {
                // Exceptions from the connection, the writes or the main-thread callback all land
                // here and report false.
                LogUtils.e("SponsorApi", "记录赞助信息失败", e)
                withContext(Dispatchers.Main) {
                    callback(false)
                }
            }
        }
    }
}
