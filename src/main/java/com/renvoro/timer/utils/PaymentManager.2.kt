package com.renvoro.timer.utils

import android.content.Context
import android.os.Build
import android.util.DisplayMetrics
import android.view.WindowManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL

class PaymentManager private constructor(private val context: Context) {
    private val TAG = "PaymentManager"
    private val PREF_ACTIVE_STATUS = "active_status" // 0=试用，1=付费，2=临时激活

    // 试用基线
    private val PREF_TRIAL_BASELINE_LOGIN_COUNT = "trial_baseline_login_count"
    private val PREF_TRIAL_BASELINE_AUTO_COUNT = "trial_baseline_auto_count"
    private val PREF_TRIAL_VERSION = "trial_version"

    private val deviceInfoManager = DeviceInfoManager.getInstance(context)

    // 将本地设备与使用数据同步到服务器，包含重试、重定向处理和 HTTP 回退
    fun syncLocalDataToRemote(force: Boolean = false) {
        val prefs = sharedPreferences
        val now = System.currentTimeMillis()
        val last = prefs.getLong("last_sync_time", 0L)
        val MIN_SYNC_INTERVAL = 2000L // 2秒
        if (!force && now - last < MIN_SYNC_INTERVAL) {
            LogUtils.d(TAG, "本地同步间隔未到，跳过远程上报")
            return
        }
        if (!force && !PersonalInfoNetworkGuard.tryAcquire("update_user_data", PersonalInfoNetworkGuard.Tier.APP_LAUNCH)) {
            return
        }
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val requestJson = JSONObject().apply {
                    val deviceId = deviceInfoManager.getDeviceId()
                    val isPaid = isPaid()
                    // activeStatus: 0=试用版，1=付费版，2=临时激活
                    val activeStatus = when {
                        isTemporaryActivated() -> 2
                        isPaid -> 1
                        else -> 0
                    }
                    val loginCount = getLoginCount()
                    val autoTimerCount = getAutoTimerCount()
                    // 使用时长固定上报为0
                    val usageTimeInSeconds = 0L
                    
                    put("deviceId", deviceId)
                    put("isPaid", isPaid)
                    put("activeStatus", activeStatus)
                    put("loginCount", loginCount)  // 明确使用 "loginCount" 字段名
                    put("auto_timer_count", autoTimerCount)  // 自动报时次数
                    put("usageTime", usageTimeInSeconds)  // 使用时长（秒）
                    
                    // 获取应用版本
                    val appVersion = try {
                        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                        packageInfo.versionName
                    } catch (e: Exception) {
                        "unknown"
                    }
                    put("appVersion", appVersion)

                    // 补充试用基线
                    sharedPreferences.run {
                        val baseLogin = getInt(PREF_TRIAL_BASELINE_LOGIN_COUNT, 0)
                        val baseAuto = getInt(PREF_TRIAL_BASELINE_AUTO_COUNT, 0)
                        val trialVersion = getString(PREF_TRIAL_VERSION, null)
                        put("trial_baseline_login_count", baseLogin)
                        put("trial_baseline_auto_count", baseAuto)
                        if (trialVersion != null) put("trial_version", trialVersion)
                    }
                    
                    // 设备信息
                    val deviceModel = Build.MODEL
                    val deviceBrand = Build.BRAND
                    val osVersion = Build.VERSION.RELEASE
                    put("deviceModel", deviceModel)
                    put("deviceBrand", deviceBrand)
                    put("osVersion", osVersion)
                    
                    // 添加ANDROID_ID
                    put("androidId", deviceInfoManager.getAndroidId())
                    
                    // 添加屏幕分辨率
                    val screenResolution = try {
                        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
                        windowManager?.let {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                val windowMetrics = it.currentWindowMetrics
                                val width = windowMetrics.bounds.width()
                                val height = windowMetrics.bounds.height()
                                "${width}x${height}"
                            } else {
                                @Suppress("DEPRECATION")
                                val display = it.defaultDisplay
                                val displayMetrics = DisplayMetrics()
                                @Suppress("DEPRECATION")
                                display.getMetrics(displayMetrics)
                                "${displayMetrics.widthPixels}x${displayMetrics.heightPixels}"
                            }
                        } ?: ""
                    } catch (e: Exception) {
                        ""
                    }
                    put("screenResolution", screenResolution)
                    
                    // 同步到本地SharedPreferences：激活状态使用整数
                    try {
                        sharedPreferences.edit().putInt(PREF_ACTIVE_STATUS, activeStatus).apply()
                    } catch (_: Exception) {}
                    
                    LogUtils.d(TAG, "准备同步本地数据到服务器(完整数据): DeviceID=$deviceId, 是否付费=$isPaid, 激活状态=$activeStatus, 软件打开次数=$loginCount, 自动报时次数=$autoTimerCount, 使用时长=${usageTimeInSeconds}秒, 应用版本=$appVersion, 设备型号=$deviceModel, 设备品牌=$deviceBrand, 系统版本=$osVersion")
                    LogUtils.d(TAG, "同步数据(包含所有设备信息): ${toString()}")
                }
                
                // 创建一个重试循环
                var retryCount = 0
                var success = false
                while (retryCount < 3 && !success) {
                    try {
                        // 使用 HTTPS URL，如果 HTTPS 失败则回退到 HTTP
                        val originalUrl = ApiConfig.API_UPDATE_USER_DATA
                        val httpsUrl = NetworkHelper.ensureHttpsUrl(originalUrl)
                        LogUtils.d(TAG, "同步请求URL: $originalUrl") // 打印原始URL
                        
                        val connection: HttpURLConnection = try {
                            // 优先尝试 HTTPS
                            val url = URL(httpsUrl)
                            val httpsConnection = url.openConnection() as HttpURLConnection
                            httpsConnection.instanceFollowRedirects = true
                            httpsConnection.requestMethod = "POST"
                            httpsConnection.setRequestProperty("Content-Type", "application/json")
                            httpsConnection.setRequestProperty("Accept", "application/json")  // 添加Accept头
                            httpsConnection.doOutput = true  // 启用输出流
                            httpsConnection.connectTimeout = 60000  // 连接超时60秒
                            httpsConnection.readTimeout = 60000     // 读取超时60秒
                            LogUtils.d(TAG, "使用 HTTPS 请求: $httpsUrl")
                            httpsConnection
                        } catch (e: Exception) {
                            // HTTPS 失败，尝试 HTTP 回退（仅当原始URL是HTTP时）
                            if (httpsUrl != originalUrl && originalUrl.startsWith("http://", ignoreCase = true)) {
                                LogUtils.d(TAG, "HTTPS 连接失败，回退到 HTTP: ${e.message}")
                                val url = URL(originalUrl)
                                val httpConnection = url.openConnection() as HttpURLConnection
                                httpConnection.instanceFollowRedirects = true
                                httpConnection.requestMethod = "POST"
                                httpConnection.setRequestProperty("Content-Type", "application/json")
                                httpConnection.setRequestProperty("Accept", "application/json")
                                httpConnection.doOutput = true
                                httpConnection.connectTimeout = 60000
                                httpConnection.readTimeout = 60000
                                LogUtils.d(TAG, "使用 HTTP 回退: $originalUrl")
                                httpConnection
                            } else {
                                throw e  // 如果不能回退，抛出异常
                            }
                        }
                        
                        try {
                            // 写入数据流
                            connection.outputStream.run {
                                write(requestJson.toString().toByteArray())
                                flush()
                                close()
                            }
                            
                            // 获取响应
                            val responseCode = connection.responseCode
                            LogUtils.d(TAG, "同步响应码: $responseCode")
                            
                            // 处理 301/302/303 重定向
                            if (responseCode == 301 || responseCode == 302 || responseCode == 303) {
                                var redirectUrl = connection.getHeaderField("Location")
                                LogUtils.d(TAG, "检测到重定向，原始URL: $redirectUrl")
                                if (redirectUrl != null) {
                                    val redirectWasHttp = redirectUrl.startsWith("http://", ignoreCase = true)
                                    if (redirectUrl.startsWith("http://", ignoreCase = true)) {
                                        redirectUrl = redirectUrl.replace("http://", "https://", ignoreCase = true)
                                        LogUtils.d(TAG, "重定向URL为HTTP，优先尝试HTTPS: $redirectUrl")
                                    }
                                    connection.disconnect()
                                    val newConnection = URL(redirectUrl).openConnection() as HttpURLConnection
                                    newConnection.instanceFollowRedirects = true
                                    newConnection.requestMethod = "POST"
                                    newConnection.setRequestProperty("Content-Type", "application/json")
                                    newConnection.setRequestProperty("Accept", "application/json")
                                    newConnection.doOutput = true
                                    newConnection.connectTimeout = 60000
                                    newConnection.readTimeout = 60000
                                    newConnection.outputStream.run {
                                        write(requestJson.toString().toByteArray())
                                        flush()
                                        close()
                                    }
                                    
                                    var useHttpFallback = false
                                    var newResponseCode: Int
                                    try {
                                        newResponseCode = newConnection.responseCode
                                        val protocol = if (redirectUrl.startsWith("https://", ignoreCase = true)) "HTTPS" else "HTTP"
                                        LogUtils.d(TAG, "重定向后响应码: $newResponseCode (协议: $protocol)")
                                    } catch (e: Exception) {
                                        if (!redirectUrl.startsWith("https://", ignoreCase = true) || !redirectWasHttp) {
                                            throw e
                                        }
                                        // 服务器给出的重定向地址为 HTTP 时，HTTPS 重定向失败后回退到 HTTP
                                        LogUtils.d(TAG, "HTTPS重定向失败，尝试HTTP回退: ${e.message}")
                                        newConnection.disconnect()
                                        useHttpFallback = true
                                        val httpUrl = redirectUrl.replace("https://", "http://", ignoreCase = true)
                                        val httpConnection = URL(httpUrl).openConnection() as HttpURLConnection
                                        httpConnection.instanceFollowRedirects = true
                                        httpConnection.requestMethod = "POST"
                                        httpConnection.setRequestProperty("Content-Type", "application/json")
                                        httpConnection.setRequestProperty("Accept", "application/json")
                                        httpConnection.doOutput = true
                                        httpConnection.connectTimeout = 60000
                                        httpConnection.readTimeout = 60000
                                        httpConnection.outputStream.run {
                                            write(requestJson.toString().toByteArray())
                                            flush()
                                            close()
                                        }
                                        newResponseCode = httpConnection.responseCode
                                        LogUtils.d(TAG, "HTTP重定向后响应码: $newResponseCode")
                                        
                                        if (newResponseCode == HttpURLConnection.HTTP_OK) {
                                            val reader = BufferedReader(InputStreamReader(httpConnection.inputStream))
                                            val response = StringBuilder()
                                            var line: String?
                                            
                                            while (reader.readLine().also { line = it } != null) {
                                                response.append(line)
                                            }
                                            reader.close()
                                            
                                            LogUtils.d(TAG, "HTTP重定向后同步响应内容: $response")
                                            
                                            try {
                                                val extractedJson = extractJsonFromResponse(response.toString())
                                                val responseJson = JSONObject(extractedJson)
                                                if (!responseJson.optBoolean("success", false)) {
                                                    val errorMsg = responseJson.optString("message", "未知错误")
                                                    LogUtils.e(TAG, "数据同步失败: $errorMsg")
                                                } else {
                                                    LogUtils.d(TAG, "数据同步成功（通过HTTP重定向）")
                                                    prefs.edit().putLong("last_sync_time", now).apply()
                                                    PersonalInfoNetworkGuard.markTransmitted(context, "update_user_data")
                                                    
                                                    try {
                                                        val deviceIdForSync = deviceInfoManager.getDeviceId()
                                                        // 异步调用，不影响主流程
                                                        CoroutineScope(Dispatchers.IO).launch {
                                                            reportDeviceStatus(deviceIdForSync)
                                                        }
                                                    } catch (e: Exception) {
                                                        LogUtils.e(TAG, "启动同步服务器状态任务失败: ${e.message}", e)
                                                    }
                                                    success = true
                                                    httpConnection.disconnect()
                                                    break
                                                }
                                            } catch (e: Exception) {
                                                LogUtils.e(TAG, "解析响应JSON失败: ${e.message}", e)
                                            }
                                            httpConnection.disconnect()
                                        } else {
                                            LogUtils.e(TAG, "HTTP重定向后同步请求失败，HTTP响应码: $newResponseCode")
                                            httpConnection.disconnect()
                                        }
                                    }
                                    
                                    if (useHttpFallback) {
                                        retryCount++
                                        continue
                                    }
                                    
                                    if (newResponseCode == HttpURLConnection.HTTP_OK) {
                                        val reader = BufferedReader(InputStreamReader(newConnection.inputStream))
                                        val response = StringBuilder()
                                        var line: String?
                                        
                                        while (reader.readLine().also { line = it } != null) {
                                            response.append(line)
                                        }
                                        reader.close()
                                        
                                        LogUtils.d(TAG, "重定向后同步响应内容: $response")
                                        
                                        try {
                                            val extractedJson = extractJsonFromResponse(response.toString())
                                            val responseJson = JSONObject(extractedJson)
                                            if (!responseJson.optBoolean("success", false)) {
                                                val errorMsg = responseJson.optString("message", "未知错误")
                                                LogUtils.e(TAG, "数据同步失败: $errorMsg")
                                            } else {
                                                LogUtils.d(TAG, "数据同步成功")
                                                prefs.edit().putLong("last_sync_time", now).apply()
                                                PersonalInfoNetworkGuard.markTransmitted(context, "update_user_data")
                                                
                                                try {
                                                    val deviceIdForSync = deviceInfoManager.getDeviceId()
                                                    // 异步调用，不影响主流程
                                                    CoroutineScope(Dispatchers.IO).launch {
                                                        reportDeviceStatus(deviceIdForSync)
                                                    }
                                                } catch (e: Exception) {
                                                    LogUtils.e(TAG, "启动同步服务器状态任务失败: ${e.message}", e)
                                                }
                                            }
                                        } catch (e: Exception) {
                                            LogUtils.e(TAG, "解析响应JSON失败: ${e.message}", e)
                                        }
                                        
                                        success = true
                                        break
                                    }
                                    
                                    LogUtils.e(TAG, "重定向后同步请求失败，HTTP响应码: $newResponseCode")
                                    newConnection.disconnect()
                                    retryCount++
                                    continue
                                }
                            }
                            
                            if (responseCode != HttpURLConnection.HTTP_OK) {
                                try {
                                    val errorStream = connection.errorStream
                                    if (errorStream != null) {
                                        val reader = BufferedReader(InputStreamReader(errorStream))
                                        val errorResponse = StringBuilder()
                                        var line: String?
                                        
                                        while (reader.readLine().also { line = it } != null) {
                                            errorResponse.append(line)
                                        }
                                        reader.close()
                                        LogUtils.e(TAG, "错误响应内容: $errorResponse")
                                    }
                                } catch (e: Exception) {
                                    LogUtils.e(TAG, "读取错误响应失败: ${e.message}", e)
                                }
                                LogUtils.e(TAG, "同步请求失败，HTTP响应码: $responseCode")
                                retryCount++
                                continue
                            }
                            
                            val reader = BufferedReader(InputStreamReader(connection.inputStream))
                            val response = StringBuilder()
                            var line: String?
                            
                            while (reader.readLine().also { line = it } != null) {
                                response.append(line)
                            }
                            reader.close()
                            
                            LogUtils.d(TAG, "同步响应内容: $response")
                            
                            // 解析响应JSON
                            try {
                                val jsonStr = response.toString()
                                val extractedJson = extractJsonFromResponse(jsonStr)
                                val responseJson = JSONObject(extractedJson)
                                val success = responseJson.optBoolean("success", false) ||
                                    responseJson.optString("status", "") == "success"
                                
                                if (!success) {
                                    val errorMsg = responseJson.optString("message", "未知错误")
                                    LogUtils.e(TAG, "数据同步失败: $errorMsg")
                                } else {
                                    LogUtils.d(TAG, "数据同步成功")
                                    // 记录同步时间戳
                                    prefs.edit().putLong("last_sync_time", now).apply()
                                    // 标记网络流量已发送
                                    PersonalInfoNetworkGuard.markTransmitted(context, "update_user_data")
                                    
                                    // 数据同步成功后也调用设备状态报告
                                    try {
                                        val deviceId = deviceInfoManager.getDeviceId()
                                        // 异步调用，不影响主流程
                                        CoroutineScope(Dispatchers.IO).launch {
                                            reportDeviceStatus(deviceId)
                                        }
                                    } catch (e: Exception) {
                                        LogUtils.e(TAG, "启动同步服务器状态任务失败: ${e.message}", e)
                                    }
                                }
                            } catch (e: Exception) {
                                LogUtils.e(TAG, "解析响应JSON失败: ${e.message}", e)
                            }
                            
                            // 请求已完成，退出循环（连接在 finally 中断开）
                            success = true
                            break
                        } catch (e: Exception) {
                            if (e is SocketTimeoutException) {
                                val timeoutType = when {
                                    e.message?.contains("connect", ignoreCase = true) == true -> "连接"
                                    e.message?.contains("read", ignoreCase = true) == true -> "读取响应"
                                    else -> "网络"
                                }
                                LogUtils.w(TAG, "数据同步超时（第${retryCount + 1}次尝试）: ${timeoutType}超时，已设置超时时间为60秒")
                                LogUtils.d(TAG, "  请求URL: $httpsUrl")
                                LogUtils.d(TAG, "  将自动重试（最多3次），如持续失败可能是网络不稳定或服务器响应较慢")
                                if (retryCount >= 2) {
                                    LogUtils.e(TAG, "数据同步超时，已重试${retryCount + 1}次仍失败", e)
                                }
                            } else {
                                LogUtils.e(TAG, "数据同步过程中发生异常: ${e.message}", e)
                            }
                            // 检查是否是网络连接异常，如果是则可能已经切换了协议
                            if (NetworkHelper.handleNetworkException(e)) {
                                LogUtils.d(TAG, "已切换网络协议，准备重试请求")
                            }
                            retryCount++
                        } finally {
                            try {
                                connection.disconnect()
                            } catch (e: Exception) {
                                LogUtils.e(TAG, "关闭连接时发生异常: ${e.message}")
                            }
                        }
                    } catch (e: Exception) {
                        LogUtils.e(TAG, "创建连接时发生异常: ${e.message}", e)
                        // 检查是否是网络连接异常，如果是则可能已经切换了协议
                        if (NetworkHelper.handleNetworkException(e)) {
                            LogUtils.d(TAG, "已切换网络协议，准备重试请求")
                        }
                        retryCount++
                    }
                }
                
                // 如果所有重试都失败了，记录错误
                if (!success && retryCount >= 3) {
                    LogUtils.e(TAG, "同步本地数据到远程失败，已重试${retryCount}次")
                }
                
            } catch (e: Exception) {
                LogUtils.e(TAG, "同步本地数据到远程异常: ${e.message}", e)
            }
        }
    }
    
}
