package com.renvoro.timer.utils

import android.content.Context
import android.content.Intent
import com.renvoro.timer.service.UnifiedTimerService
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

class PaymentManager(private val context: Context) {
    private val TAG = "PaymentManager"

    private val PREF_ORDER_ID = "order_id"
    private val PREF_LAST_PAYMENT_AMOUNT = "last_payment_amount"
    private val PREF_LAST_PAYMENT_TIME = "last_payment_time"

    private val deviceInfoManager = DeviceInfoManager(context)

    private fun sendRecalculateIntent() {
        try {
            val intent = Intent(context, UnifiedTimerService::class.java)
            intent.action = "ACTION_RECALCULATE_SCHEDULE"
            context.startForegroundService(intent)
            LogUtils.d(TAG, "已发送重新计算Intent给报时服务")
        } catch (e: Exception) {
            LogUtils.e(TAG, "发送重新计算Intent失败: ${e.message}", e)
        }
    }

    fun recordPaymentToServer(orderId: String, amount: Float, payWay: String? = null) {
        if (isSponsorPayLedgerSuppressActive()) {
            LogUtils.d(TAG, "跳过 recordPaymentToServer（赞助支付窗口，避免写入 payment_info 与手机端激活缓存）")
            return
        }
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val paymentData = JSONObject()
                val deviceId = deviceInfoManager.getDeviceId()
                val paidTime = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
                val loginCount = getLoginCount()
                val usageDuration = 0L // 手机端使用时长固定为0
                val appVersion = try {
                    val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                    packageInfo.versionName
                } catch (e: Exception) {
                    "unknown"
                }
                
                paymentData.put("deviceId", deviceId)
                paymentData.put("paidTime", paidTime)
                paymentData.put("amount", amount)
                paymentData.put("orderId", orderId)
                paymentData.put("loginCount", loginCount)
                paymentData.put("usageDuration", usageDuration)
                paymentData.put("appVersion", appVersion)
                paymentData.put(
                    "payWay",
                    when {
                        payWay.isNullOrBlank() -> "微信支付"
                        else -> payWay
                    }
                )
                
                LogUtils.d(TAG, "记录支付到服务器: 设备号=$deviceId, 订单ID=$orderId, 金额=$amount, 支付时间=$paidTime, 应用版本=$appVersion, 支付方式=${paymentData.getString("payWay")}")

                // 先在本地保存支付信息
                try {
                    getSharedPreferences().edit()
                        .putString(PREF_LAST_PAYMENT_TIME, paidTime)
                        .putString(PREF_ORDER_ID, orderId)
                        .putFloat(PREF_LAST_PAYMENT_AMOUNT, amount)
                        .putString("activation_method", "手机端激活")
                        // 同步写入缓存键
                        .putString("cached_payment_time", paidTime)
                        .putString("cached_order_id", orderId)
                        .apply()
                    LogUtils.d(TAG, "已立即保存支付信息到本地: 时间=$paidTime, 订单号=$orderId, 金额=$amount, 激活方式=手机端激活")
                } catch (e: Exception) {
                    LogUtils.e(TAG, "保存支付信息到本地失败: ${e.message}", e)
                }

                val apiUrl = ApiConfig.API_PAYMENT_RECORD
                val httpsUrl = NetworkHelper.ensureHttpsUrl(apiUrl)
                LogUtils.d(TAG, "支付记录请求URL: $apiUrl")
                
                // 尝试 HTTPS，如果失败则回退到 HTTP
                var connection: HttpURLConnection
                try {
                    val url = URL(httpsUrl)
                    connection = url.openConnection() as HttpURLConnection
                    connection.instanceFollowRedirects = true
                    connection.requestMethod = "POST"
                    connection.setRequestProperty("Content-Type", "application/json")
                    connection.setRequestProperty("Accept", "application/json")
                    connection.doOutput = true
                    connection.connectTimeout = 30000
                    connection.readTimeout = 30000
                    
                    LogUtils.d(TAG, "使用 HTTPS 请求: $httpsUrl")
                } catch (e: Exception) {
                    // 如果 HTTPS 失败且原始URL是HTTP，则回退到HTTP
                    if (httpsUrl != apiUrl && apiUrl.startsWith("http://", true)) {
                        LogUtils.d(TAG, "HTTPS 连接失败，回退到 HTTP: ${e.message}")
                        val url = URL(apiUrl)
                        connection = url.openConnection() as HttpURLConnection
                        connection.instanceFollowRedirects = true
                        connection.requestMethod = "POST"
                        connection.setRequestProperty("Content-Type", "application/json")
                        connection.setRequestProperty("Accept", "application/json")
                        connection.doOutput = true
                        connection.connectTimeout = 30000
                        connection.readTimeout = 30000
                        
                        LogUtils.d(TAG, "使用 HTTP 回退: $apiUrl")
                    } else {
                        throw e
                    }
                }
                
                val os = connection.outputStream
                val input = paymentData.toString().toByteArray(Charsets.UTF_8)
                os.write(input, 0, input.size)
                os.flush()
                os.close()
                
                val responseCode = connection.responseCode
                LogUtils.d(TAG, "支付记录响应码: $responseCode")
                
                // 处理重定向（HTTP 301/302/303）
                if (responseCode == 301 || responseCode == 302 || responseCode == 303) {
                    val originalRedirectUrl = connection.getHeaderField("Location")
                    LogUtils.d(TAG, "检测到重定向，原始URL: $originalRedirectUrl")
                    
                    if (originalRedirectUrl != null) {
                        // 优先尝试 HTTPS
                        val redirectUrl = if (originalRedirectUrl.startsWith("http://", true)) {
                            val httpsRedirect = originalRedirectUrl.replace("http://", "https://", true)
                            LogUtils.d(TAG, "重定向URL为HTTP，优先尝试HTTPS: $httpsRedirect")
                            httpsRedirect
                        } else {
                            originalRedirectUrl
                        }
                        
                        connection.disconnect()
                        
                        // 尝试 HTTPS 重定向，失败则回退到 HTTP
                        connection = try {
                            val newUrl = URL(redirectUrl)
                            val newConnection = newUrl.openConnection() as HttpURLConnection
                            newConnection.instanceFollowRedirects = true
                            newConnection.requestMethod = "POST"
                            newConnection.setRequestProperty("Content-Type", "application/json")
                            newConnection.setRequestProperty("Accept", "application/json")
                            newConnection.doOutput = true
                            newConnection.connectTimeout = 30000
                            newConnection.readTimeout = 30000
                            LogUtils.d(TAG, "使用 HTTPS 重定向: $redirectUrl")
                            newConnection
                        } catch (e: Exception) {
                            // HTTPS 失败，回退到 HTTP
                            if (redirectUrl != originalRedirectUrl && originalRedirectUrl.startsWith("http://", true)) {
                                LogUtils.d(TAG, "HTTPS 重定向失败，回退到 HTTP: ${e.message}")
                                val url = URL(originalRedirectUrl)
                                val newConnection = url.openConnection() as HttpURLConnection
                                newConnection.instanceFollowRedirects = true
                                newConnection.requestMethod = "POST"
                                newConnection.setRequestProperty("Content-Type", "application/json")
                                newConnection.setRequestProperty("Accept", "application/json")
                                newConnection.doOutput = true
                                newConnection.connectTimeout = 30000
                                newConnection.readTimeout = 30000
                                LogUtils.d(TAG, "使用 HTTP 重定向回退: $originalRedirectUrl")
                                newConnection
                            } else {
                                throw e
                            }
                        }
                        
                        val newOs = connection.outputStream
                        newOs.write(input, 0, input.size)
                        newOs.flush()
                        newOs.close()
                        
                        val newResponseCode = connection.responseCode
                        LogUtils.d(TAG, "重定向后响应码: $newResponseCode")
                        
                        if (newResponseCode == HttpURLConnection.HTTP_OK) {
                            val newReader = BufferedReader(InputStreamReader(connection.inputStream))
                            val newResponse = StringBuilder()
                            var newLine: String?
                            while (newReader.readLine().also { newLine = it } != null) {
                                newResponse.append(newLine)
                            }
                            newReader.close()
                            LogUtils.d(TAG, "重定向后支付记录响应内容: $newResponse")
                            
                            try {
                                val jsonStr = extractJsonFromResponse(newResponse.toString())
                                val jsonResponse = JSONObject(jsonStr)
                                val status = jsonResponse.optString("status", "")
                                if (status == "success") {
                                    LogUtils.d(TAG, "支付记录成功保存到服务器")
                                } else {
                                    val message = jsonResponse.optString("message", "未知错误")
                                    LogUtils.e(TAG, "支付记录保存失败: $message")
                                }
                            } catch (e: Exception) {
                                LogUtils.e(TAG, "解析支付记录响应数据失败: ${e.message}", e)
                            }
                        } else {
                            LogUtils.e(TAG, "重定向后支付记录请求失败，HTTP响应码: $newResponseCode")
                        }
                        
                        connection.disconnect()
                        return@launch
                    }
                }
                
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    val reader = BufferedReader(InputStreamReader(connection.inputStream))
                    val response = StringBuilder()
                    var inputLine: String?
                    while (reader.readLine().also { inputLine = it } != null) {
                        response.append(inputLine)
                    }
                    reader.close()
                    
                    LogUtils.d(TAG, "支付记录响应内容: $response")
                    
                    try {
                        val jsonStr = extractJsonFromResponse(response.toString())
                        val jsonResponse = JSONObject(jsonStr)
                        val status = jsonResponse.optString("status", "")
                        if (status == "success") {
                            LogUtils.d(TAG, "支付记录成功保存到服务器")
                            // 成功后异步同步一次支付信息
                            CoroutineScope(Dispatchers.IO).launch {
                                syncPaymentRecord(deviceId)
                            }
                        } else {
                            val message = jsonResponse.optString("message", "未知错误")
                            LogUtils.e(TAG, "支付记录保存失败: $message")
                        }
                    } catch (e: Exception) {
                        LogUtils.e(TAG, "解析支付记录响应数据失败: ${e.message}", e)
                    }
                } else {
                    LogUtils.e(TAG, "支付记录请求失败，HTTP响应码: $responseCode")
                }
                
                connection.disconnect()
            } catch (e: Exception) {
                LogUtils.e(TAG, "记录支付到服务器发生错误: ${e.message}", e)
            }
        }
    }

}
