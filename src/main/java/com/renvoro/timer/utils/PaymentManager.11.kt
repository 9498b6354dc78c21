package com.renvoro.timer.utils

import android.content.Context
import android.content.SharedPreferences
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

class PaymentManager(private val context: Context) {
    private val TAG: String

    // SharedPreferences 键
    private val PREF_ORDER_ID: String
    private val PREF_LAST_PAYMENT_TIME: String

    /**
     * 获取支付时间：优先读缓存；若无缓存则用注册邮箱查询后端，取到后写入缓存再返回。
     */
    fun getPaymentTime(): String {
        if (!isPaid()) return "未激活"
        if (isSponsorRewardActivation()) return ""
        val prefs = getSharedPreferences()
        prefs.getString("cached_payment_time", null)?.let { return it }
        try {
            val emailPrefs = context.getSharedPreferences("email_registration", Context.MODE_PRIVATE)
            val emailRegistered = emailPrefs.getBoolean("email_registered", false)
            val email = emailPrefs.getString("registered_email", "") ?: ""
            if (emailRegistered && email.isNotEmpty()) {
                getPaymentInfoByEmail(email)?.let { info ->
                    if (info.paidTime.isNotEmpty()) {
                        prefs.edit().putString("cached_payment_time", info.paidTime).apply()
                        return info.paidTime
                    }
                }
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "获取支付时间失败: ${e.message}", e)
        }
        return prefs.getString(PREF_LAST_PAYMENT_TIME, "未知") ?: "未知"
    }

    /**
     * 获取订单号：优先读缓存；若无缓存则用注册邮箱查询后端，取到后写入缓存再返回。
     */
    fun getOrderId(): String {
        if (!isPaid()) return "无"
        if (isSponsorRewardActivation()) return ""
        val prefs = getSharedPreferences()
        prefs.getString("cached_order_id", null)?.let { return it }
        try {
            val emailPrefs = context.getSharedPreferences("email_registration", Context.MODE_PRIVATE)
            val emailRegistered = emailPrefs.getBoolean("email_registered", false)
            val email = emailPrefs.getString("registered_email", "") ?: ""
            if (emailRegistered && email.isNotEmpty()) {
                getPaymentInfoByEmail(email)?.let { info ->
                    if (info.orderId.isNotEmpty()) {
                        prefs.edit().putString("cached_order_id", info.orderId).apply()
                        return info.orderId
                    }
                }
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "获取订单号失败: ${e.message}", e)
        }
        return prefs.getString(PREF_ORDER_ID, "无") ?: "无"
    }

    /**
     * 通过 deviceId 查询激活状态，并根据 pay_way 与 activation_source（缺省时用 source）确定激活方式，
     * 结果写入本地缓存。
     */
    fun getPaymentInfoByDeviceId(deviceId: String): PaymentInfo? {
        try {
            val apiUrl = "${ApiConfig.API_CHECK_PAYMENT}?deviceId=$deviceId"
            // 确保使用 HTTPS
            val httpsUrl = com.renvoro.timer.utils.NetworkHelper.ensureHttpsUrl(apiUrl)
            
            var connection: HttpURLConnection
            try {
                val url = URL(httpsUrl)
                connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                connection.setRequestProperty("Accept", "application/json")
                connection.doInput = true
                connection.connectTimeout = 5000
                connection.readTimeout = 5000
                
                // 记录请求URL
                LogUtils.d(TAG, "使用 HTTPS 请求: $httpsUrl")
            } catch (e: Exception) {
                // 如果 HTTPS 连接失败，且是 HTTP URL，尝试回退到 HTTP
                if (httpsUrl != apiUrl && apiUrl.startsWith("http://", ignoreCase = true)) {
                    LogUtils.d(TAG, "HTTPS 连接失败，回退到 HTTP: ${e.message}")
                    val url = URL(apiUrl)
                    connection = url.openConnection() as HttpURLConnection
                    connection.requestMethod = "GET"
                    connection.setRequestProperty("Accept", "application/json")
                    connection.doInput = true
                    connection.connectTimeout = 5000
                    connection.readTimeout = 5000
                    LogUtils.d(TAG, "使用 HTTP 回退: $apiUrl")
                } else {
                    throw e
                }
            }
            
            val responseCode = connection.responseCode
            if (responseCode == HttpURLConnection.HTTP_OK) {
                val reader = BufferedReader(InputStreamReader(connection.inputStream))
                val response = StringBuilder()
                var line: String?
                while (reader.readLine().also { line = it } != null) {
                    response.append(line)
                }
                reader.close()
                
                // 先提取纯 JSON，再解析
                val responseStr = response.toString()
                val jsonTextPc = extractJsonFromResponse(responseStr)
                val jsonResponse = JSONObject(jsonTextPc)
                val code = jsonResponse.optInt("code", -1)
                if (code == 200) {
                    val data = jsonResponse.optJSONObject("data")
                    if (data != null) {
                        val status = data.optString("status", "")
                        if (status == "ACTIVATED" || status == "SUCCESS") {
                            val orderId = data.optString("order_id", "")
                            val paidTime = data.optString("paid_time", "")
                            // 优先使用 activation_source，缺省时使用 source
                            val srcAct = data.optString("activation_source", "").ifEmpty { 
                                data.optString("source", "payment_info") 
                            }
                            val payWay = data.optString("pay_way", "").trim()
                            val transCnt = data.optInt("trans_cnt", -1)
                            
                            // 确定激活方式
                            val activationMethod = when {
                                payWay == "管理员激活" -> "免付费特权激活"
                                srcAct == "sponsor_info" -> "赞助打赏激活"
                                srcAct == "payment_info_pc" -> "电脑端激活"
                                srcAct == "payment_info" -> "手机端激活"
                                else -> "手机端激活"
                            }
                            
                            // 保存激活方式到本地
                            val prefs = getSharedPreferences()
                            prefs.edit().apply {
                                putString("activation_method", activationMethod)
                                putString("activation_source", srcAct)
                                // 赞助打赏激活时不保存付款方式
                                val payWayToStore = when {
                                    srcAct == "sponsor_info" -> ""
                                    else -> payWay
                                }
                                putString("cached_pay_way", payWayToStore)
                                // 赞助打赏激活时清空支付时间和订单号
                                if (srcAct == "sponsor_info") {
                                    putString("cached_payment_time", "")
                                    putString("cached_order_id", "")
                                } else {
                                    putString("cached_payment_time", paidTime)
                                    putString("cached_order_id", orderId)
                                }
                                // 仅在返回有效交易次数时写入
                                if (transCnt >= 0) {
                                    putInt("trans_cnt", transCnt)
                                }
                                apply()
                            }
                            
                            return PaymentInfo(
                                orderId = orderId,
                                paidTime = paidTime,
                                source = srcAct,
                                activationMethod = activationMethod,
                                payWay = payWay.ifBlank { null }
                            )
                        }
                    }
                }
            }
            connection.disconnect()
        } catch (e: Exception) {
            LogUtils.e(TAG, "通过deviceId获取支付信息异常: ${e.message}", e)
        }
        return null
    }

    /**
     * 通过注册邮箱查询支付信息，并根据 pay_way 与 source（缺省时用 activation_source）确定激活方式，
     * 结果写入本地缓存。
     */
    fun getPaymentInfoByEmail(email: String): PaymentInfo? {
        try {
            val encodedEmail = URLEncoder.encode(email, "UTF-8")
            val apiUrl = "${ApiConfig.API_CHECK_PAYMENT}?email=$encodedEmail"
            // 确保使用 HTTPS
            val httpsUrl = com.renvoro.timer.utils.NetworkHelper.ensureHttpsUrl(apiUrl)

            var connection: HttpURLConnection
            try {
                val url = URL(httpsUrl)
                connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                connection.setRequestProperty("Accept", "application/json")
                connection.doInput = true
                connection.connectTimeout = 5000
                connection.readTimeout = 5000

                // 记录请求URL
                LogUtils.d(TAG, "使用 HTTPS 请求: $httpsUrl")
            } catch (e: Exception) {
                // 如果 HTTPS 连接失败，且是 HTTP URL，尝试回退到 HTTP
                if (httpsUrl != apiUrl && apiUrl.startsWith("http://", ignoreCase = true)) {
                    LogUtils.d(TAG, "HTTPS 连接失败，回退到 HTTP: ${e.message}")
                    val url = URL(apiUrl)
                    connection = url.openConnection() as HttpURLConnection
                    connection.requestMethod = "GET"
                    connection.setRequestProperty("Accept", "application/json")
                    connection.doInput = true
                    connection.connectTimeout = 5000
                    connection.readTimeout = 5000
                    LogUtils.d(TAG, "使用 HTTP 回退: $apiUrl")
                } else {
                    throw e
                }
            }

            val responseCode = connection.responseCode
            if (responseCode == HttpURLConnection.HTTP_OK) {
                val reader = BufferedReader(InputStreamReader(connection.inputStream))
                val response = StringBuilder()
                var line: String?
                while (reader.readLine().also { line = it } != null) {
                    response.append(line)
                }
                reader.close()

                // 先提取纯 JSON，再解析
                val responseStr = response.toString()
                val jsonText = extractJsonFromResponse(responseStr)
                val jsonResponse = JSONObject(jsonText)
                val code = jsonResponse.optInt("code", -1)
                if (code == 200) {
                    val data = jsonResponse.optJSONObject("data")
                    if (data != null) {
                        val status = data.optString("status", "")
                        if (status == "SUCCESS") {
                            val orderId = data.optString("order_id", "")
                            val paidTime = data.optString("paid_time", "")
                            // 优先使用 source，缺省时使用 activation_source
                            val source = data.optString("source", "").ifEmpty {
                                data.optString("activation_source", "")
                            }
                            val payWay = data.optString("pay_way", "").trim()
                            val transCnt = data.optInt("trans_cnt", -1)

                            // 确定激活方式
                            val activationMethod = when {
                                payWay == "管理员激活" -> "免付费特权激活"
                                source == "payment_info_pc" -> "电脑端激活"
                                source == "payment_info" -> "手机端激活"
                                else -> "未知"
                            }

                            // 保存激活方式到本地
                            val prefs = getSharedPreferences()
                            prefs.edit().apply {
                                putString("activation_method", activationMethod)
                                putString("cached_pay_way", payWay)
                                putString("cached_payment_time", paidTime)
                                putString("cached_order_id", orderId)
                                // 仅在返回有效交易次数时写入
                                if (transCnt >= 0) {
                                    putInt("trans_cnt", transCnt)
                                }
                                apply()
                            }

                            return PaymentInfo(
                                orderId = orderId,
                                paidTime = paidTime,
                                source = source,
                                activationMethod = activationMethod,
                                payWay = payWay.ifBlank { null }
                            )
                        }
                    }
                }
            }
            connection.disconnect()
        } catch (e: Exception) {
            LogUtils.e(TAG, "获取支付信息异常: ${e.message}", e)
        }
        return null
    }

    /**
     * 清空PaymentManager的缓存状态
     */
    fun clearCachedStatus() {
        try {
            // 只输出日志，不清除任何数据
            LogUtils.d(TAG, "已清空PaymentManager缓存状态")
        } catch (e: Exception) {
            LogUtils.e(TAG, "清空缓存状态失败: ${e.message}", e)
        }
    }
}
