/*
 * Fetches an admin payment summary for one email and time window from a GET endpoint and parses it
 * into AdminPaymentSummary with per-order events. fetchSummary runs the request on Dispatchers.IO,
 * reads error bodies as well as normal ones, and skips stray text before the JSON. It hands the
 * events array to parseEvents. Every failure path, from a bad range to a non-200 status or a parse
 * exception, returns the same summary with zero totals, no events and a null signature, so callers
 * cannot tell a failure from an empty period.
 */
package com.renvoro.timer.utils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

object AdminPaymentSummaryApi {
    suspend fun fetchSummary(
        email: String,
        startMs: Long,
        endMs: Long,
    ): AdminPaymentSummary {
        // Rejects an unset or empty window before any network work; endMs equal to startMs also
        // counts as empty.
        if (startMs <= 0 || endMs <= startMs) {
            return AdminPaymentSummary(0.0, 0.0, emptyList(), null)
        }
        return withContext(Dispatchers.IO) {
            try {
                val url =
                    ApiConfig.API_ADMIN_PAYMENT_SUMMARY +
                        "?email=" +
                        URLEncoder.encode(email, "UTF-8") +
                        "&start_ms=" +
                        startMs +
                        "&end_ms=" +
                        endMs
                val secureUrl = NetworkHelper.ensureHttpsUrl(url)
                val conn =
                    (URL(secureUrl).openConnection() as HttpURLConnection).apply {
                        instanceFollowRedirects = true
                        requestMethod = "GET"
                        connectTimeout = 15_000
                        readTimeout = 15_000
                    }
                // responseCode is read before the body. When inputStream throws, as it does for
                // error statuses, the error stream is read instead, and the connection is
                // disconnected whichever way this ends.
                val (code, raw) =
                    try {
                        conn.responseCode to
                            try {
                                conn.inputStream.bufferedReader().use { it.readText() }
                            } catch (e: Exception) {
                                conn.errorStream?.bufferedReader()?.use { it.readText() }.orEmpty()
                            }
                    } finally {
                        conn.disconnect()
                    }
                if (code != 200) {
                    return@withContext AdminPaymentSummary(0.0, 0.0, emptyList(), null)
                }
                // Drops any prefix before the first '{' when the body does not already start with
                // '{' or '['. With no brace at all the text becomes empty, JSONObject throws and
                // the catch below returns the empty summary.
                val jsonText = raw.trim().let { if (it.startsWith("{") || it.startsWith("[")) it else it.indexOf('{').let { i -> if (i >= 0) it.substring(i) else "" } }
                val root = JSONObject(jsonText)
                val data =
                    root.optJSONObject("data")
                        ?: return@withContext AdminPaymentSummary(0.0, 0.0, emptyList(), null)
                // Each total goes through toCents and then fromCents, so it comes out at cent
                // precision. The signature falls back from order_signature to order_ids to
                // orderIds, and a blank result becomes null.
                AdminPaymentSummary(
                    wechatTotal =
                        PaymentAmountFormat.fromCents(
                            PaymentAmountFormat.toCents(data.optDouble("wechat_total", 0.0)),
                        ),
                    alipayTotal =
                        PaymentAmountFormat.fromCents(
                            PaymentAmountFormat.toCents(data.optDouble("alipay_total", 0.0)),
                        ),
                    orderSignature =
                        data
                            .optString(
                                "order_signature",
                                data.optString("order_ids", data.optString("orderIds", "")),
                            ).trim()
                            .takeIf { it.isNotEmpty() },
                    events = parseEvents(data.optJSONArray("events")),
                )
            } catch (e: Exception) {
                AdminPaymentSummary(0.0, 0.0, emptyList(), null)
            }
        }
    }

    /**
     * Keeps only object entries with a non-blank order_id, in array order. A missing amount,
     * pay_way or activate_time_ms defaults to 0.0, an empty string and 0.
     */
    private fun parseEvents(arr: JSONArray?): List<AdminPaymentSummaryEvent> {
        if (arr == null || arr.length() == 0) return emptyList()
        val out = mutableListOf<AdminPaymentSummaryEvent>()
        for (i in 0 until arr.length()) {
            val obj = arr.optJSONObject(i) ?: continue
            val orderId = obj.optString("order_id", "").trim()
            if (orderId.isEmpty()) continue
            out.add(
                AdminPaymentSummaryEvent(
                    orderId = orderId,
                    amount = PaymentAmountFormat.fromCents(PaymentAmountFormat.toCents(obj.optDouble("amount", 0.0))),
                    payWay = obj.optString("pay_way", ""),
                    activateTimeMillis = obj.optLong("activate_time_ms", 0L),
                ),
            )
        }
        return out
    }
}
