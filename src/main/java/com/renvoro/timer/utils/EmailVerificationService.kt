package com.renvoro.timer.utils

import android.content.Context
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 邮件验证服务，管理邮件验证码的发送和验证
 */
class EmailVerificationService(private val context: Context) {
    
    companion object {
        private const val TAG = "EmailVerificationService"
        // 最大重定向次数
        private const val MAX_REDIRECTS = 3
    }
    
    private val deviceInfoManager = DeviceInfoManager(context)
    
    /**
     * 处理HTTP请求，支持重定向
     * @param apiUrl API URL
     * @param requestData 请求数据
     * @return 响应码和响应体；网络异常或重定向过多时响应码为-1
     */
    private fun handleHttpRequest(apiUrl: String, requestData: JSONObject): Pair<Int, String> {
        var currentUrl = NetworkHelper.ensureHttpsUrl(apiUrl)
        var redirectCount = 0
        
        while (redirectCount < MAX_REDIRECTS) {
            var activeConnection: HttpURLConnection? = null
            try {
                LogUtils.d(TAG, "请求URL: $currentUrl (重定向次数: $redirectCount, 协议: ${if (currentUrl.startsWith("https://", true)) "HTTPS" else "HTTP"})")
                
                var connection: HttpURLConnection
                try {
                    val url = URL(currentUrl)
                    connection = url.openConnection() as HttpURLConnection
                    
                    connection.apply {
                        requestMethod = "POST"
                        setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                        setRequestProperty("Accept", "application/json")
                        setRequestProperty("User-Agent", "RenvoRoTimer-Android")
                        doOutput = true
                        doInput = true
                        connectTimeout = 30000  // 30秒连接超时
                        readTimeout = 45000     // 45秒读取超时
                        instanceFollowRedirects = false  // 禁用自动重定向，手动处理
                    }
                    connection.connect()
                } catch (e: Exception) {
                    // 仅当原始地址为 HTTP 且当前地址已被改写时才回退到原始地址
                    if (currentUrl == apiUrl || !apiUrl.startsWith("http://", true)) {
                        throw e
                    }
                    LogUtils.d(TAG, "HTTPS 连接失败，回退到 HTTP: ${e.message}")
                    currentUrl = apiUrl
                    val url = URL(currentUrl)
                    connection = url.openConnection() as HttpURLConnection
                    
                    connection.apply {
                        requestMethod = "POST"
                        setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                        setRequestProperty("Accept", "application/json")
                        setRequestProperty("User-Agent", "RenvoRoTimer-Android")
                        doOutput = true
                        doInput = true
                        connectTimeout = 30000
                        readTimeout = 45000
                        instanceFollowRedirects = false
                    }
                    LogUtils.d(TAG, "使用 HTTP 回退: $currentUrl")
                }
                
                // 写入请求数据
                activeConnection = connection
                val outputStream = connection.outputStream
                val writer = OutputStreamWriter(outputStream, "UTF-8")
                writer.write(requestData.toString())
                writer.flush()
                writer.close()
                
                // 检查响应状态码
                val responseCode = connection.responseCode
                LogUtils.d(TAG, "响应码: $responseCode")
                
                // 处理重定向
                if (responseCode == HttpURLConnection.HTTP_MOVED_PERM || 
                    responseCode == HttpURLConnection.HTTP_MOVED_TEMP ||
                    responseCode == HttpURLConnection.HTTP_SEE_OTHER ||
                    responseCode == 307 || // Temporary Redirect
                    responseCode == 308) { // Permanent Redirect
                    
                    val location = connection.getHeaderField("Location")
                    connection.disconnect()
                    
                    if (location != null) {
                        LogUtils.d(TAG, "重定向到: $location")
                        // 处理相对URL
                        currentUrl = if (location.startsWith("http")) {
                            location
                        } else {
                            // 相对URL，基于当前URL构建
                            val baseUrl = URL(currentUrl)
                            URL(baseUrl, location).toString()
                        }
                        
                        // 如果重定向目标是 HTTP，尝试升级到 HTTPS
                        if (currentUrl.startsWith("http://", ignoreCase = true)) {
                            val httpsUrl = currentUrl.replace("http://", "https://", ignoreCase = true)
                            LogUtils.d(TAG, "重定向URL为HTTP，优先尝试HTTPS: $httpsUrl")
                            currentUrl = httpsUrl
                        }
                        
                        redirectCount++
                        continue
                    } else {
                        LogUtils.e(TAG, "重定向响应但没有Location头")
                        return Pair(responseCode, "重定向失败：缺少Location头")
                    }
                }
                
                // 处理正常响应
                when (responseCode) {
                    HttpURLConnection.HTTP_OK -> {
                        val reader = BufferedReader(InputStreamReader(connection.inputStream, "UTF-8"))
                        val responseBuilder = StringBuilder()
                        var line: String?
                        
                        reader.use {
                            while (reader.readLine().also { line = it } != null) {
                                responseBuilder.append(line)
                            }
                        }
                        connection.disconnect()
                        
                        return Pair(responseCode, responseBuilder.toString())
                    }
                    else -> {
                        connection.disconnect()
                        LogUtils.e(TAG, "HTTP请求失败，响应码: $responseCode")
                        return Pair(responseCode, "HTTP请求失败，响应码: $responseCode")
                    }
                }
            } catch (e: Exception) {
                activeConnection?.disconnect()
                LogUtils.e(TAG, "网络请求异常: ${e.message}", e)
                return Pair(-1, "网络请求异常: ${e.message}")
            }
        }
        
        LogUtils.e(TAG, "重定向次数超过限制: $MAX_REDIRECTS")
        return Pair(-1, "重定向次数过多")
    }
    
    /**
     * 回调接口
     */
    interface SendCodeCallback {
        fun onSuccess()
        fun onFailure(errorMsg: String)
    }
    
    interface VerifyCodeCallback {
        fun onSuccess()
        fun onFailure(errorMsg: String)
    }
    
    interface UpdateEmailCallback {
        fun onSuccess()
        fun onFailure(errorMsg: String)
    }
    
    /**
     * 从可能包含警告信息的响应中提取JSON部分
     */
    private fun extractJsonFromResponse(response: String): String {
        return try {
            // 首先尝试找到JSON开始的位置（从第一个{开始）
            val jsonStart = response.indexOf('{')
            if (jsonStart != -1) {
                val jsonPart = response.substring(jsonStart)
                LogUtils.d(TAG, "提取的JSON部分: $jsonPart")
                jsonPart
            } else {
                // 使用正则表达式查找第一个完整的JSON对象
                val jsonRegex = Regex("\\{.*\\}")
                val matchResult = jsonRegex.find(response)
                if (matchResult != null) {
                    val jsonPart = matchResult.value
                    LogUtils.d(TAG, "通过正则提取的JSON: $jsonPart")
                    jsonPart
                } else {
                    LogUtils.w(TAG, "无法从响应中提取JSON: $response")
                    response
                }
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "提取JSON时出错: ${e.message}")
            response
        }
    }
    
    /**
     * 发送邮箱验证码
     * 
     * @param email 邮箱地址
     * @param callback 回调接口
     */
    suspend fun sendEmailVerificationCode(email: String, callback: SendCodeCallback) = withContext(Dispatchers.IO) {
        try {
            val deviceId = deviceInfoManager.getDeviceId()
            
            val apiUrl = ApiConfig.API_SEND_EMAIL_CODE
            
            LogUtils.d(TAG, "发送邮件验证码: email=$email, deviceId=$deviceId")
            
            // 构建请求数据
            val requestData = JSONObject().apply {
                put("device_id", deviceId)
                put("email", email)
            }
            
            // 使用统一的HTTP请求处理
            val (responseCode, rawResponseBody) = handleHttpRequest(apiUrl, requestData)
            
            if (responseCode == HttpURLConnection.HTTP_OK) {
                LogUtils.d(TAG, "发送验证码API原始响应: $rawResponseBody")
                
                // 清理和提取JSON响应
                val responseBody = extractJsonFromResponse(rawResponseBody)
                
                try {
                    val jsonResponse = JSONObject(responseBody)
                    val success = jsonResponse.optBoolean("success", false)
                    val message = jsonResponse.optString("message", "")
                    
                    withContext(Dispatchers.Main) {
                        if (success) {
                            callback.onSuccess()
                        } else {
                            callback.onFailure(message.ifEmpty { "验证码发送失败，请稍后重试" })
                        }
                    }
                } catch (e: Exception) {
                    LogUtils.e(TAG, "解析发送验证码响应失败: ${e.message}", e)
                    LogUtils.e(TAG, "JSON响应内容: $responseBody")
                    withContext(Dispatchers.Main) {
                        callback.onFailure("响应解析失败，请稍后重试")
                    }
                }
            } else {
                LogUtils.e(TAG, "发送验证码请求失败: $rawResponseBody")
                withContext(Dispatchers.Main) {
                    callback.onFailure("发送验证码请求失败，请稍后重试")
                }
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "发送验证码异常: ${e.message}", e)
            withContext(Dispatchers.Main) {
                callback.onFailure("发送验证码异常，请稍后重试")
            }
        }
    }
    
    /**
     * 验证邮箱验证码
     * 
     * @param email 邮箱地址
     * @param code 验证码
     * @param callback 回调接口
     */
    suspend fun verifyEmailCode(email: String, code: String, callback: VerifyCodeCallback) = withContext(Dispatchers.IO) {
        try {
            val deviceId = deviceInfoManager.getDeviceId()
            
            val apiUrl = ApiConfig.API_VERIFY_EMAIL_CODE
            
            LogUtils.d(TAG, "验证邮件验证码: email=$email, deviceId=$deviceId")
            
            // 构建请求数据
            val requestData = JSONObject().apply {
                put("device_id", deviceId)
                put("email", email)
                put("code", code)
            }
            
            // 使用统一的HTTP请求处理
            val (responseCode, rawResponseBody) = handleHttpRequest(apiUrl, requestData)
            
            if (responseCode == HttpURLConnection.HTTP_OK) {
                LogUtils.d(TAG, "验证验证码API原始响应: $rawResponseBody")
                
                // 清理和提取JSON响应
                val responseBody = extractJsonFromResponse(rawResponseBody)
                
                try {
                    val jsonResponse = JSONObject(responseBody)
                    val success = jsonResponse.optBoolean("success", false)
                    val message = jsonResponse.optString("message", "")
                    
                    withContext(Dispatchers.Main) {
                        if (success) {
                            callback.onSuccess()
                        } else {
                            val errorMessage = message.ifEmpty { "验证码无效或已过期，请重新获取" }
                            callback.onFailure(errorMessage)
                        }
                    }
                } catch (e: Exception) {
                    LogUtils.e(TAG, "解析验证验证码响应失败: ${e.message}", e)
                    LogUtils.e(TAG, "JSON响应内容: $responseBody")
                    withContext(Dispatchers.Main) {
                        callback.onFailure("响应解析失败，请稍后重试")
                    }
                }
            } else {
                LogUtils.e(TAG, "验证验证码请求失败: $rawResponseBody")
                withContext(Dispatchers.Main) {
                    callback.onFailure("验证验证码请求失败，请稍后重试")
                }
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "验证验证码异常: ${e.message}", e)
            withContext(Dispatchers.Main) {
                callback.onFailure("验证验证码异常，请稍后重试")
            }
        }
    }
    
    /**
     * 更新设备邮箱信息
     * 
     * @param email 邮箱地址
     * @param callback 回调接口
     */
    suspend fun updateDeviceEmail(email: String, callback: UpdateEmailCallback) = withContext(Dispatchers.IO) {
        try {
            val deviceId = deviceInfoManager.getDeviceId()
            
            val apiUrl = ApiConfig.API_UPDATE_DEVICE_EMAIL
            
            LogUtils.d(TAG, "更新设备邮箱: email=$email, deviceId=$deviceId")
            
            // 构建请求数据
            val requestData = JSONObject().apply {
                put("device_id", deviceId)
                put("email", email)
            }
            
            // 使用统一的HTTP请求处理
            val (responseCode, rawResponseBody) = handleHttpRequest(apiUrl, requestData)
            
            if (responseCode == HttpURLConnection.HTTP_OK) {
                LogUtils.d(TAG, "更新设备邮箱API原始响应: $rawResponseBody")
                
                // 清理和提取JSON响应
                val responseBody = extractJsonFromResponse(rawResponseBody)
                
                try {
                    val jsonResponse = JSONObject(responseBody)
                    val success = jsonResponse.optBoolean("success", false)
                    val message = jsonResponse.optString("message", "")
                    
                    withContext(Dispatchers.Main) {
                        if (success) {
                            callback.onSuccess()
                        } else {
                            callback.onFailure(message.ifEmpty { "绑定设备邮箱失败，请稍后重试" })
                        }
                    }
                } catch (e: Exception) {
                    LogUtils.e(TAG, "解析更新邮箱响应失败: ${e.message}", e)
                    LogUtils.e(TAG, "JSON响应内容: $responseBody")
                    withContext(Dispatchers.Main) {
                        callback.onFailure("响应解析失败，请稍后重试")
                    }
                }
            } else {
                LogUtils.e(TAG, "更新设备邮箱请求失败: $rawResponseBody")
                withContext(Dispatchers.Main) {
                    callback.onFailure("更新设备邮箱请求失败，请稍后重试")
                }
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "更新设备邮箱异常: ${e.message}", e)
            withContext(Dispatchers.Main) {
                callback.onFailure("更新设备邮箱异常，请稍后重试")
            }
        }
    }
    
    /**
     * 发送解绑邮箱验证码
     */
    suspend fun sendUnbindEmailVerificationCode(email: String, callback: SendCodeCallback) = withContext(Dispatchers.IO) {
        try {
            val deviceId = deviceInfoManager.getDeviceId()
            val apiUrl = ApiConfig.API_SEND_EMAIL_CODE
            
            val requestData = JSONObject().apply {
                put("device_id", deviceId)
                put("email", email)
                put("purpose", "unbind")
            }
            
            val (responseCode, rawResponseBody) = handleHttpRequest(apiUrl, requestData)
            
            if (responseCode == HttpURLConnection.HTTP_OK) {
                val responseBody = extractJsonFromResponse(rawResponseBody)
                
                try {
                    val jsonResponse = JSONObject(responseBody)
                    val success = jsonResponse.optBoolean("success", false)
                    val message = jsonResponse.optString("message", "")
                    
                    withContext(Dispatchers.Main) {
                        if (success) {
                            callback.onSuccess()
                        } else {
                            callback.onFailure(message.ifEmpty { "验证码发送失败，请稍后重试" })
                        }
                    }
                } catch (e: Exception) {
                    withContext(Dispatchers.Main) {
                        callback.onFailure("响应解析失败，请稍后重试")
                    }
                }
            } else {
                withContext(Dispatchers.Main) {
                    callback.onFailure("发送验证码请求失败，请稍后重试")
                }
            }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                callback.onFailure("发送验证码异常，请稍后重试")
            }
        }
    }
    
    /**
     * 解绑设备邮箱
     */
    suspend fun unbindDeviceEmail(email: String, code: String, callback: UpdateEmailCallback) = withContext(Dispatchers.IO) {
        try {
            val deviceId = deviceInfoManager.getDeviceId()
            val apiUrl = ApiConfig.API_UNBIND_DEVICE_EMAIL
            
            val requestData = JSONObject().apply {
                put("device_id", deviceId)
                put("email", email)
                put("code", code)
            }
            
            val (responseCode, rawResponseBody) = handleHttpRequest(apiUrl, requestData)
            
            if (responseCode == HttpURLConnection.HTTP_OK) {
                val responseBody = extractJsonFromResponse(rawResponseBody)
                
                try {
                    val jsonResponse = JSONObject(responseBody)
                    val success = jsonResponse.optBoolean("success", false)
                    val message = jsonResponse.optString("message", "")
                    
                    withContext(Dispatchers.Main) {
                        if (success) {
                            callback.onSuccess()
                        } else {
                            callback.onFailure(message.ifEmpty { "解绑邮箱失败，请稍后重试" })
                        }
                    }
                } catch (e: Exception) {
                    withContext(Dispatchers.Main) {
                        callback.onFailure("响应解析失败，请稍后重试")
                    }
                }
            } else {
                withContext(Dispatchers.Main) {
                    callback.onFailure("解绑邮箱请求失败，请稍后重试")
                }
            }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                callback.onFailure("解绑邮箱异常，请稍后重试")
            }
        }
    }
}
