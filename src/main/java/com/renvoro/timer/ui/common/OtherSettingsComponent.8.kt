package com.renvoro.timer.ui.common

import android.content.Context
import android.util.AttributeSet
import androidx.constraintlayout.widget.ConstraintLayout
import com.renvoro.timer.utils.ApiConfig
import com.renvoro.timer.utils.LogUtils
import com.renvoro.timer.utils.NetworkHelper
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class OtherSettingsComponent @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * 检查设备绑定状态
     */
    private fun checkDeviceBindStatus(deviceId: String): Pair<Boolean, String> {
        val context = context
        val sharedPreferences = context.getSharedPreferences("device_bind_prefs", Context.MODE_PRIVATE)
        val cachedHasBindDevice = sharedPreferences.getBoolean("has_bind_device", false)
        val cachedBindDeviceId = sharedPreferences.getString("bind_device_id", "") ?: ""
        val lastCheckTime = sharedPreferences.getLong("last_check_time", 0)
        val currentTime = System.currentTimeMillis()
        // Cached bind info is trusted for one hour
        if (cachedHasBindDevice && cachedBindDeviceId.isNotEmpty() && 
            (currentTime - lastCheckTime) < 3600000) {
            LogUtils.d("OtherSettingsComponent", "使用本地缓存的绑定设备信息: $cachedBindDeviceId")
            return Pair(true, cachedBindDeviceId)
        }
        try {
            val apiUrl = ApiConfig.API_CHECK_DEVICE_BIND
            LogUtils.d("OtherSettingsComponent", "检查设备绑定状态: deviceId=$deviceId, apiUrl=$apiUrl")
            val testUrl = NetworkHelper.ensureHttpsUrl(apiUrl)
            // Opens a JSON POST connection to the given URL
            fun createConnection(targetUrl: String): HttpURLConnection {
                val url = URL(targetUrl)
                val connection = url.openConnection() as HttpURLConnection
                
                connection.instanceFollowRedirects = true
                connection.requestMethod = "POST"
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                connection.setRequestProperty("Accept", "application/json")
                connection.doOutput = true
                connection.doInput = true
                connection.connectTimeout = 10000
                connection.readTimeout = 10000
                
                return connection
            }
            
            // Try HTTPS first, fall back to the original HTTP URL if that fails
            var connection = try {
                createConnection(testUrl).also {
                    LogUtils.d("OtherSettingsComponent", "使用 HTTPS 请求: $testUrl")
                }
            } catch (e: Exception) {
                if (testUrl != apiUrl && apiUrl.startsWith("http://", ignoreCase = true)) {
                    LogUtils.d("OtherSettingsComponent", "HTTPS 连接失败，回退到 HTTP: ${e.message}")
                    createConnection(apiUrl).also {
                        LogUtils.d("OtherSettingsComponent", "使用 HTTP 回退: $apiUrl")
                    }
                } else {
                    throw e
                }
            }
            
            val requestBody = JSONObject().apply {
                put("device_id", deviceId)
            }.toString()
            
            LogUtils.d("OtherSettingsComponent", "请求体: $requestBody")
            
            val outputStreamWriter = OutputStreamWriter(connection.outputStream)
            outputStreamWriter.write(requestBody)
            outputStreamWriter.flush()
            
            val responseCode = connection.responseCode
            LogUtils.d("OtherSettingsComponent", "API响应码: $responseCode")
            if (responseCode == 301 || responseCode == 302 || responseCode == 303) {
                val originalRedirectUrl = connection.getHeaderField("Location")
                LogUtils.d("OtherSettingsComponent", "检测到重定向，原始URL: $originalRedirectUrl")
                
                if (originalRedirectUrl != null) {
                    val candidateRedirectUrl = if (originalRedirectUrl.startsWith("http://", ignoreCase = true)) {
                        val httpsUrl = originalRedirectUrl.replace("http://", "https://", ignoreCase = true)
                        LogUtils.d("OtherSettingsComponent", "重定向URL为HTTP，优先尝试HTTPS: $httpsUrl")
                        httpsUrl
                    } else {
                        originalRedirectUrl
                    }
                    connection.disconnect()
                    
                    connection = try {
                        createConnection(candidateRedirectUrl).also {
                            LogUtils.d("OtherSettingsComponent", "使用 HTTPS 重定向: $candidateRedirectUrl")
                        }
                    } catch (e: Exception) {
                        if (candidateRedirectUrl != originalRedirectUrl && 
                            originalRedirectUrl.startsWith("http://", ignoreCase = true)) {
                            LogUtils.d("OtherSettingsComponent", "HTTPS 重定向失败，回退到 HTTP: ${e.message}")
                            createConnection(originalRedirectUrl).also {
                                LogUtils.d("OtherSettingsComponent", "使用 HTTP 重定向回退: $originalRedirectUrl")
                            }
                        } else {
                            throw e
                        }
                    }
                    
                    val newOutputStreamWriter = OutputStreamWriter(connection.outputStream)
                    newOutputStreamWriter.write(requestBody)
                    newOutputStreamWriter.flush()
                    newOutputStreamWriter.close()
                    
                    val newResponseCode = connection.responseCode
                    LogUtils.d("OtherSettingsComponent", "重定向后响应码: $newResponseCode")
                    
                    if (newResponseCode == 200) {
                        val reader = BufferedReader(InputStreamReader(connection.inputStream))
                        val response = StringBuilder()
                        var line: String?
                        
                        while (reader.readLine().also { line = it } != null) {
                            response.append(line)
                        }
                        reader.close()
                        
                        val responseStr = response.toString()
                        LogUtils.d("OtherSettingsComponent", "重定向后API响应: $responseStr")
                        
                        try {
                            val jsonResponse = JSONObject(extractJsonFromResponse(responseStr))
                            val hasBindDevice = jsonResponse.optBoolean("has_bind", false)
                            var bindDeviceId = if (jsonResponse.has("bind_device_id")) {
                                jsonResponse.optString("bind_device_id", "")
                            } else if (jsonResponse.has("reply_device_id")) {
                                jsonResponse.optString("reply_device_id", "")
                            } else if (jsonResponse.has("device_id")) {
                                jsonResponse.optString("device_id", "")
                            } else {
                                ""
                            }
                            
                            LogUtils.d("OtherSettingsComponent", "重定向后解析结果: hasBindDevice=$hasBindDevice, bindDeviceId=$bindDeviceId")
                            
                            if (hasBindDevice && bindDeviceId.isEmpty()) {
                                bindDeviceId = "已绑定"
                                LogUtils.d("OtherSettingsComponent", "API表示已绑定但未返回设备号，使用默认值: $bindDeviceId")
                            }
                            if (hasBindDevice) {
                                LogUtils.d("OtherSettingsComponent", "检测到绑定设备: $bindDeviceId")
                                sharedPreferences.edit().apply {
                                    putBoolean("has_bind_device", true)
                                    putString("bind_device_id", bindDeviceId)
                                    putLong("last_check_time", currentTime)
                                    apply()
                                }
                                return Pair(true, bindDeviceId)
                            }
                        } catch (e: Exception) {
                            LogUtils.e("OtherSettingsComponent", "解析JSON响应时出错: ${e.message}", e)
                        }
                    }
                    connection.disconnect()
                    sharedPreferences.edit().apply {
                        putBoolean("has_bind_device", false)
                        putString("bind_device_id", "")
                        putLong("last_check_time", currentTime)
                        apply()
                    }
                    return Pair(false, "")
                }
            }
            
            if (responseCode == 200) {
                val reader = BufferedReader(InputStreamReader(connection.inputStream))
                val response = StringBuilder()
                var line: String?
                
                while (reader.readLine().also { line = it } != null) {
                    response.append(line)
                }
                reader.close()
                
                val responseStr = response.toString()
                LogUtils.d("OtherSettingsComponent", "API响应: $responseStr")
                
                try {
                    val jsonResponse = JSONObject(extractJsonFromResponse(responseStr))
                    val keys = jsonResponse.keys()
                    while (keys.hasNext()) {
                        val key = keys.next()
                        val value = jsonResponse.opt(key)
                        LogUtils.d("OtherSettingsComponent", "JSON字段: $key = $value")
                    }
                    val hasBindDevice = jsonResponse.optBoolean("has_bind", false)
                    var bindDeviceId = if (jsonResponse.has("bind_device_id")) {
                        jsonResponse.optString("bind_device_id", "")
                    } else if (jsonResponse.has("reply_device_id")) {
                        jsonResponse.optString("reply_device_id", "")
                    } else if (jsonResponse.has("device_id")) {
                        jsonResponse.optString("device_id", "")
                    } else {
                        ""
                    }
                    
                    LogUtils.d("OtherSettingsComponent", "解析结果: hasBindDevice=$hasBindDevice, bindDeviceId=$bindDeviceId")
                    
                    if (hasBindDevice && bindDeviceId.isEmpty()) {
                        bindDeviceId = "已绑定"
                        LogUtils.d("OtherSettingsComponent", "API表示已绑定但未返回设备号，使用默认值: $bindDeviceId")
                    }
                    if (hasBindDevice) {
                        LogUtils.d("OtherSettingsComponent", "检测到绑定设备: $bindDeviceId")
                        sharedPreferences.edit().apply {
                            putBoolean("has_bind_device", true)
                            putString("bind_device_id", bindDeviceId)
                            putLong("last_check_time", currentTime)
                            apply()
                        }
                        return Pair(true, bindDeviceId)
                    }
                } catch (e: Exception) {
                    LogUtils.e("OtherSettingsComponent", "解析JSON响应时出错: ${e.message}", e)
                }
            } else {
                LogUtils.e("OtherSettingsComponent", "API请求失败，响应码: $responseCode")
                if (responseCode != -1) {
                    try {
                        val errorStream = connection.errorStream
                        val reader = BufferedReader(InputStreamReader(errorStream))
                        val errorResponse = StringBuilder()
                        var line: String?
                        while (reader.readLine().also { line = it } != null) {
                            errorResponse.append(line)
                        }
                        LogUtils.e("OtherSettingsComponent", "错误响应: $errorResponse")
                    } catch (e: Exception) {
                        LogUtils.e("OtherSettingsComponent", "读取错误响应失败: ${e.message}")
                    }
                }
            }
                
            connection.disconnect()
        } catch (e: Exception) {
            LogUtils.e("OtherSettingsComponent", "检查设备绑定时出错: ${e.message}", e)
        }
        sharedPreferences.edit().apply {
            putBoolean("has_bind_device", false)
            putString("bind_device_id", "")
            putLong("last_check_time", currentTime)
            apply()
        }
        return Pair(false, "")
    }
    
}
