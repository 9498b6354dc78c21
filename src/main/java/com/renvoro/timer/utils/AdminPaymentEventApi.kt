/*
 * Fetches admin payment events newer than a given time with an HTTPS GET on the IO dispatcher,
 * sending the URL-encoded email and the since time as query parameters. The body comes from the
 * input stream, or from the error stream when that throws. Any text before the first brace is cut
 * off, and the rest is parsed as JSON. Events are read from data.events, and entries without an
 * order id or paid time are dropped.
 */
package com.renvoro.timer.utils

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Admin 订单事件流 API：拉取自 since_ms 以来的付款事件。
 */
object AdminPaymentEventApi {

    suspend fun fetchEvents(
        context: Context,
        adminEmail: String,
        sinceMs: Long
    ): AdminPaymentEventsResponse = withContext(Dispatchers.IO) {
        // Every failure path returns this, so an error looks like "no events" stamped with the
        // requested since time.
        val fallback = AdminPaymentEventsResponse(sinceMs, emptyList())
        try {
            val baseUrl = ApiConfig.API_ADMIN_PAYMENT_EVENTS
            val urlString = baseUrl +
                "?email=" + URLEncoder.encode(adminEmail, "UTF-8") +
                "&since_ms=" + sinceMs
            val safeUrl = NetworkHelper.ensureHttpsUrl(urlString)
            val connection = (URL(safeUrl).openConnection() as HttpURLConnection).apply {
                instanceFollowRedirects = true
                requestMethod = "GET"
                connectTimeout = 15000
                readTimeout = 15000
            }
            val responseCode = connection.responseCode
            // Reading inputStream throws for error status codes, so the error stream is tried
            // next. If that also fails, the fallback is returned.
            val responseBody = try {
                connection.inputStream.bufferedReader().use { it.readText() }
            } catch (_: Exception) {
                try {
                    connection.errorStream?.bufferedReader()?.use { it.readText() }.orEmpty()
                } catch (_: Exception) {
                    return@withContext fallback
                }
            }
            connection.disconnect()
            // Only 200 is accepted. For any other code, including other 2xx codes, the body read
            // above is discarded.
            if (responseCode != HttpURLConnection.HTTP_OK) return@withContext fallback

            // 如果响应开头有非 JSON 内容，尝试跳过
            var cleanResponse = responseBody.trim()
            // For example, "OK{...}" gives jsonStart 2 and is cut to "{...}". A body starting with
            // [ is kept, but JSONObject then throws and the catch returns the fallback.
            if (!cleanResponse.startsWith("{") && !cleanResponse.startsWith("[")) {
                // 尝试找到第一个 {
                val jsonStart = cleanResponse.indexOf('{')
                if (jsonStart > 0) {
                    cleanResponse = cleanResponse.substring(jsonStart)
                } else {
                    // 找不到 JSON 开始标记，返回空
                    return@withContext fallback
                }
            }

            val json = JSONObject(cleanResponse)
            val data = json.optJSONObject("data") ?: return@withContext fallback
            // When server_time_ms is missing, this uses the device clock rather than sinceMs.
            val serverTimeMs = data.optLong("server_time_ms", System.currentTimeMillis())
            val eventsArray = data.optJSONArray("events") ?: return@withContext AdminPaymentEventsResponse(serverTimeMs, emptyList())

            val events = mutableListOf<AdminPaymentEvent>()
            for (i in 0 until eventsArray.length()) {
                // Entries that are not objects are skipped silently.
                val item = eventsArray.optJSONObject(i) ?: continue
                events.add(
                    AdminPaymentEvent(
                        paidTime = item.optString("paid_time", ""),
                        amount = item.optDouble("amount", 0.0),
                        orderId = item.optString("order_id", ""),
                        payWay = item.optString("pay_way", "").takeIf { it.isNotBlank() }
                    )
                )
            }
            // The empty-string defaults above for order_id and paid_time mean those events are
            // removed here.
            AdminPaymentEventsResponse(serverTimeMs, events.filter { it.orderId.isNotBlank() && it.paidTime.isNotBlank() })
        } catch (e: Exception) {
            fallback
        }
    }
}
