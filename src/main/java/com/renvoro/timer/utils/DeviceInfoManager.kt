/*
 * Builds a device fingerprint and device/login reports from system properties and activation
 * state, and sends them to remote endpoints. The Android ID and the composed device ID are
 * computed once and cached in a private preferences file, so later calls return the stored values.
 * collectDeviceInfo and collectLoginInfo assemble JSONObject payloads. recordFirstInstall sends
 * the device payload as a JSON POST through sendPostRequest, while recordFirstInstallWithGet and
 * recordLogin flatten their payloads into query strings for GET requests. Both first-install paths
 * share one boolean flag that is set only after a successful response, so a failed registration is
 * attempted again on the next call.
 */
package com.renvoro.timer.utils

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.provider.Settings
import android.util.DisplayMetrics
import android.view.WindowManager
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 设备信息管理器
 * 负责收集和上报设备信息到API
 */
class DeviceInfoManager(private val context: Context) {
    /**
     * Log tag passed to every LogUtils call in this class.
     */
    private val TAG = "DeviceInfoManager"
    
    /**
     * Preference file and key names; all state this class keeps lives under PREF_NAME.
     */
    companion object {
        // SharedPreferences 键名
        private const val PREF_NAME = "device_info_pref"
        /**
         * Cached composite ID written by getDeviceId. Once present it is returned unchanged, even
         * if the model or screen size later differ.
         */
        private const val PREF_DEVICE_ID = "device_id"
        /**
         * Cached Android ID. An empty string is stored too when the system returns null, so the
         * system setting is read only once per preferences file.
         */
        private const val PREF_ANDROID_ID = "android_id"  // 存储Android ID
        /**
         * Shared by recordFirstInstall and recordFirstInstallWithGet. Whichever succeeds first
         * sets it, and both then return early.
         */
        private const val PREF_FIRST_INSTALL_RECORDED = "first_install_recorded"
    }
    
    /**
     * 获取Android标识
     */
    fun getAndroidId(): String {
        // Returns the cached value when present. Otherwise it reads Settings.Secure.ANDROID_ID,
        // maps null to an empty string and stores the result. apply() updates the in-memory
        // preferences at once, so a following call in the same process sees the value before the
        // disk write finishes.
        val prefs = getSharedPreferences()
        var androidId = prefs.getString(PREF_ANDROID_ID, null)
        
        if (androidId == null) {
            // 获取Android ID
            androidId = Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ANDROID_ID
            ) ?: ""
            
            // 保存Android ID到SharedPreferences
            prefs.edit().putString(PREF_ANDROID_ID, androidId).apply()
        }
        
        return androidId
    }
    
    /**
     * 获取设备唯一标识
     * 格式：设备型号-Android ID-屏幕分辨率
     */
    fun getDeviceId(): String {
        val prefs = getSharedPreferences()
        var deviceId = prefs.getString(PREF_DEVICE_ID, null)
        
        // Built only on the first call. The resolution is sampled at that moment, so a later
        // orientation change does not alter the stored ID.
        if (deviceId == null) {
            // 获取设备型号
            val deviceModel = Build.MODEL
            
            // 获取Android ID
            val androidId = getAndroidId()
            
            // 获取屏幕分辨率
            val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            // API 30 and above read the current window bounds. Older versions fill DisplayMetrics
            // from the default display, because currentWindowMetrics does not exist there.
            val screenResolution = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                val bounds = wm.currentWindowMetrics.bounds
                "${bounds.width()}x${bounds.height()}"
            } else {
                val displayMetrics = DisplayMetrics()
                @Suppress("DEPRECATION")
                wm.defaultDisplay.getMetrics(displayMetrics)
                "${displayMetrics.widthPixels}x${displayMetrics.heightPixels}"
            }
            
            // 拼接设备唯一标识：设备型号-Android ID-屏幕分辨率
            deviceId = "$deviceModel-$androidId-$screenResolution"
            
            // 保存到SharedPreferences
            prefs.edit().putString(PREF_DEVICE_ID, deviceId).apply()
        }
        
        // Returns the stored value on later calls. On the first call, model Pixel 7, Android ID
        // a1b2 and a 1080x2400 window are joined as Pixel 7-a1b2-1080x2400.
        return deviceId
    }
    
    /**
     * 检查首次安装信息是否已记录
     * 用于判断是否需要记录首次安装信息
     */
    fun isFirstInstallRecorded(): Boolean {
        val prefs = getSharedPreferences()
        // False when the key was never written, so a fresh install or cleared app data reports not
        // recorded.
        return prefs.getBoolean(PREF_FIRST_INSTALL_RECORDED, false)
    }
    
    /**
     * 标记首次安装已记录（仅在API调用成功后才标记）
     */
    private fun markFirstInstallRecorded() {
        // Called only from the two first-install methods, after their request reports success.
        getSharedPreferences().edit()
            .putBoolean(PREF_FIRST_INSTALL_RECORDED, true)
            .apply()
    }
    
    /**
     * 收集设备基本信息
     */
    private fun collectDeviceInfo(): JSONObject {
        // Fills a JSONObject with ID, model, brand, OS version, app version, activation status,
        // Android ID and current screen size. Any exception stops filling at that point and is
        // only logged, so the caller may receive a partial or empty object and sends it as is.
        val deviceInfo = JSONObject()
        
        try {
            // 获取支付管理器实例，检查激活状态
            val paymentManager = PaymentManager.getInstance(context)
            
            // 设备标识
            deviceInfo.put("deviceId", getDeviceId())
            
            // 设备型号
            deviceInfo.put("deviceModel", Build.MODEL)
            
            // 设备品牌
            deviceInfo.put("deviceBrand", Build.BRAND)
            
            // 操作系统版本
            deviceInfo.put("osVersion", Build.VERSION.RELEASE)
            
            // 应用版本
            deviceInfo.put("appVersion", context.packageManager.getPackageInfo(context.packageName, 0).versionName)
            
            // 激活状态: 0未激活 1永久激活 2暂时激活
            val activeStatus = when {
                // Temporary activation is tested before paid status, so a device that is both
                // reports 2, not 1.
                paymentManager.isTemporaryActivated() -> 2  // 暂时激活
                paymentManager.isPaid() -> 1                // 永久激活
                else -> 0                                  // 未激活
            }
            deviceInfo.put("activeStatus", activeStatus)
            
            // Android ID
            deviceInfo.put("androidId", getAndroidId())
            
            // 屏幕分辨率
            val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            // Sampled on every call, so this value can differ from the resolution frozen inside
            // the cached deviceId, for example after rotation.
            val screenResolution = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                val bounds = wm.currentWindowMetrics.bounds
                "${bounds.width()}x${bounds.height()}"
            } else {
                val displayMetrics = DisplayMetrics()
                @Suppress("DEPRECATION")
                wm.defaultDisplay.getMetrics(displayMetrics)
                "${displayMetrics.widthPixels}x${displayMetrics.heightPixels}"
            }
            deviceInfo.put("screenResolution", screenResolution)
            
        } catch (e: Exception) {
            // Logged only; the keys already put before the failure are still returned below.
            LogUtils.e(TAG, "收集设备信息失败", e)
        }
        
        return deviceInfo
    }
    
    /**
     * 收集登录信息并返回
     * @param userId 可选的用户ID
     * @return 登录信息JSON对象
     */
    fun collectLoginInfo(userId: String? = null): JSONObject {
        // Follows the same pattern as collectDeviceInfo, adding login time, login count and an
        // optional user ID. On exception it returns whatever keys were put before the failure.
        val loginInfo = JSONObject()
        
        try {
            // 获取支付管理器实例，检查激活状态
            val paymentManager = PaymentManager.getInstance(context)
            
            // 设备基本信息
            loginInfo.put("deviceId", getDeviceId())
            loginInfo.put("deviceModel", Build.MODEL)
            loginInfo.put("deviceBrand", Build.BRAND)
            
            // 登录信息
            val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            val currentDate = Date()
            // Formatted with the device's default locale and time zone as yyyy-MM-dd HH:mm:ss,
            // using a 24-hour clock.
            loginInfo.put("lastLoginTime", dateFormat.format(currentDate))
            loginInfo.put("loginCount", paymentManager.getLoginCount())
            // usageDuration and usageTime are always sent as 0 from here.
            loginInfo.put("usageDuration", 0)
            loginInfo.put("usageTime", 0)
            
            // 激活状态 - 根据PaymentManager状态确定
            val activeStatus = when {
                // Same precedence as in collectDeviceInfo: temporary activation wins over paid.
                paymentManager.isTemporaryActivated() -> 2  // 暂时激活
                paymentManager.isPaid() -> 1  // 永久激活
                else -> 0  // 未激活
            }
            loginInfo.put("activeStatus", activeStatus)
            
            // Android ID
            loginInfo.put("androidId", getAndroidId())
            
            // 屏幕分辨率
            val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val screenResolution = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                val bounds = wm.currentWindowMetrics.bounds
                "${bounds.width()}x${bounds.height()}"
            } else {
                val displayMetrics = DisplayMetrics()
                @Suppress("DEPRECATION")
                wm.defaultDisplay.getMetrics(displayMetrics)
                "${displayMetrics.widthPixels}x${displayMetrics.heightPixels}"
            }
            loginInfo.put("screenResolution", screenResolution)
            
            // 操作系统版本
            loginInfo.put("osVersion", Build.VERSION.RELEASE)
            
            // 应用版本
            loginInfo.put("appVersion", context.packageManager.getPackageInfo(context.packageName, 0).versionName)
            
            // 如果有用户ID，添加到登录信息中
            if (userId != null) {
                // Omitted entirely when userId is null, so the server receives no userId key
                // rather than an empty value.
                loginInfo.put("userId", userId)
            }
            
        } catch (e: Exception) {
            LogUtils.e(TAG, "收集登录信息失败: ${e.message}", e)
        }
        
        return loginInfo
    }
    
    /**
     * 记录首次安装信息
     * 仅在首次安装且API成功后才标记为已记录
     */
    suspend fun recordFirstInstall() {
        // The early exit limits registration to one success. Failures leave the flag false, so the
        // next call retries.
        if (isFirstInstallRecorded()) {
            return
        }
        
        try {
            // Collected on the caller's dispatcher before switching. Only the network call runs on
            // the IO dispatcher.
            val deviceInfo = collectDeviceInfo()
            // sendPostRequest also switches to Dispatchers.IO itself, so this outer withContext
            // nests the same dispatcher.
            val success = withContext(Dispatchers.IO) {
                sendPostRequest(ApiConfig.API_REGISTER_DEVICE, deviceInfo)
            }
            
            // 只有在API调用成功后才标记为已记录
            if (success) {
                // The flag is set after success, not before, which is what makes failed attempts
                // repeatable.
                markFirstInstallRecorded()
            } else {
                LogUtils.e(TAG, "首次安装信息记录失败，不标记为已记录")
            }
        } catch (e: Exception) {
            // Exceptions are logged and swallowed, so callers never see a failure from this
            // method.
            LogUtils.e(TAG, "记录首次安装信息出错: ${e.message}", e)
        }
    }
    
    /**
     * 发送POST请求到指定API（使用 HTTPS，失败时回退到 HTTP）
     * @return 是否成功
     */
    private suspend fun sendPostRequest(apiUrl: String, jsonData: JSONObject): Boolean {
        // Opens a connection to the HTTPS form of apiUrl, writes the JSON body as UTF-8, and
        // returns true only when the status is exactly 200 and the parsed body has success set to
        // true. Any other status, an unparsable body, a missing success field or any thrown
        // exception gives false.
        return try {
            withContext(Dispatchers.IO) {
                // 确保使用 HTTPS
                val httpsUrl = NetworkHelper.ensureHttpsUrl(apiUrl)
                
                // 尝试使用 HTTPS，如果失败则回退到 HTTP
                var url: URL
                var connection: HttpURLConnection
                
                // This block only creates and configures the connection. No network traffic
                // happens until the output stream is requested below, so its catch covers URL
                // parsing and openConnection errors.
                try {
                    url = URL(httpsUrl)
                    connection = url.openConnection() as HttpURLConnection
                    connection.requestMethod = "POST"
                    connection.setRequestProperty("Content-Type", "application/json")
                    connection.setRequestProperty("Accept", "application/json")
                    connection.doOutput = true
                    // POST connect and read phases are each capped at 15000 ms.
                    connection.connectTimeout = 15000 // 15秒超时
                    connection.readTimeout = 15000    // 15秒超时
                    LogUtils.d(TAG, "使用 HTTPS 请求: $httpsUrl")
                } catch (e: Exception) {
                    // 如果 HTTPS 失败且原 URL 是 HTTP，则回退到 HTTP
                    if (httpsUrl != apiUrl && apiUrl.startsWith("http://", ignoreCase = true)) {
                        LogUtils.d(TAG, "HTTPS 连接失败，回退到 HTTP: ${e.message}")
                        url = URL(apiUrl)
                        connection = url.openConnection() as HttpURLConnection
                        connection.requestMethod = "POST"
                        connection.setRequestProperty("Content-Type", "application/json")
                        connection.setRequestProperty("Accept", "application/json")
                        connection.doOutput = true
                        connection.connectTimeout = 15000 // 15秒超时
                        connection.readTimeout = 15000    // 15秒超时
                        LogUtils.d(TAG, "使用 HTTP 回退: $apiUrl")
                    } else {
                        throw e
                    }
                }
                
                try {
                    // Requesting the output stream starts the request. The writer is flushed and
                    // closed before responseCode is read, because reading the status completes the
                    // exchange.
                    val outputStream = connection.outputStream
                    val writer = OutputStreamWriter(outputStream, "UTF-8")
                    writer.write(jsonData.toString())
                    writer.flush()
                    writer.close()
                    outputStream.close()
                    
                    val responseCode = connection.responseCode
                    
                    // Only 200 counts. Other 2xx codes such as 201 fall into the failure branch.
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        val reader = BufferedReader(InputStreamReader(connection.inputStream))
                        val response = StringBuilder()
                        var line: String?
                        
                        while (reader.readLine().also { line = it } != null) {
                            // readLine strips line terminators, so a multi-line body is joined
                            // into one line before parsing.
                            response.append(line)
                        }
                        reader.close()
                        
                        val responseJsonStr = response.toString()
                        
                        // 提取JSON部分，去掉可能的非JSON前缀
                        val jsonStr = extractJsonFromResponse(responseJsonStr)
                        // A body that extracts to an array, or to text with no brace, makes this
                        // constructor throw, and the outer catch turns that into false.
                        val jsonResponse = JSONObject(jsonStr)
                        
                        // 检查API返回的success字段
                        val success = jsonResponse.optBoolean("success", false)
                        // optBoolean yields false when success is absent or cannot be read as a
                        // boolean.
                        return@withContext success
                    } else {
                        LogUtils.e(TAG, "API请求失败，响应码: $responseCode")
                        return@withContext false
                    }
                } finally {
                    // Runs after either return path, releasing the connection whether the status
                    // was 200 or not.
                    connection.disconnect()
                }
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "API请求异常: ${e.message}", e)
            false
        }
    }
    
    /**
     * 从API响应中提取JSON部分
     * 
     * 处理两种情况：
     * 1. 纯JSON响应
     * 2. JSON前带有其他文本的响应
     * 
     * @param response API原始响应字符串
     * @return 提取出的JSON字符串
     */
    private fun extractJsonFromResponse(response: String): String {
        // 如果响应以 { 或 [ 开头，则认为是纯JSON
        if (response.trim().startsWith("{") || response.trim().startsWith("[")) {
            // A trimmed response that already begins with an object or array opener is returned
            // without searching.
            return response.trim()
        }
        
        // 取第一个 { 或 [ 作为JSON的开始位置
        val jsonStartIndex = response.indexOfFirst { it == '{' || it == '[' }
        
        // 如果找到JSON开始位置，则从该位置截取字符串
        return if (jsonStartIndex >= 0) {
            // For OK{"success":true} the first brace is at index 2, giving {"success":true}. Text
            // after the JSON is kept, and a response with no brace at all is returned unchanged.
            response.substring(jsonStartIndex)
        } else {
            // 无法找到JSON，保持原样
            response
        }
    }
    
    /**
     * 记录首次安装信息
     * 仅在首次安装时收集并通过GET请求记录设备信息
     */
    suspend fun recordFirstInstallWithGet() {
        // 如果已经记录过首次安装信息，则不再重复记录
        if (isFirstInstallRecorded()) {
            return
        }
        
        // Uses the same retry contract as recordFirstInstall, but the device data travels as URL
        // query parameters of a GET request. Any 2xx status counts as success, and the response
        // body is read but not inspected.
        try {
            // 收集设备信息
            val deviceInfo = collectDeviceInfo()
            
            // 以HTTPS优先、HTTP回退的方式发送GET请求
            val success = withContext(Dispatchers.IO) {
                val baseApiUrl = ApiConfig.API_REGISTER_DEVICE_GET
                // 通过URL参数传递数据
                val urlBuilder = StringBuilder(baseApiUrl)
                // The ? is appended unconditionally, so an empty payload yields the base URL
                // ending in a bare question mark.
                urlBuilder.append("?")
                
                // 将JSON对象的每个键值对添加为GET参数
                val keys = deviceInfo.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    // getString coerces non-string values, so activeStatus 2 becomes "2".
                    // URLEncoder then encodes form-style, turning Pixel 7 into Pixel+7; a finished
                    // pair list looks like deviceModel=Pixel+7&activeStatus=2, in the JSONObject's
                    // iteration order.
                    val value = deviceInfo.getString(key)
                    
                    // URL编码参数值
                    urlBuilder.append(key).append("=").append(URLEncoder.encode(value, "UTF-8"))
                    
                    // 如果不是最后一个键值对，添加&符号
                    if (keys.hasNext()) {
                        // Checked after consuming the current key, so the separator goes between
                        // pairs and never after the last one.
                        urlBuilder.append("&")
                    }
                }
                
                // The whole URL, query string included, is passed to ensureHttpsUrl, and the
                // fallback comparison below uses the same full string.
                val fullUrl = urlBuilder.toString()
                // 确保使用 HTTPS
                val httpsUrl = NetworkHelper.ensureHttpsUrl(fullUrl)
                
                // 尝试使用 HTTPS，如果失败则回退到 HTTP
                var url: URL
                var connection: HttpURLConnection
                
                try {
                    url = URL(httpsUrl)
                    connection = url.openConnection() as HttpURLConnection
                    connection.requestMethod = "GET"
                    // GET requests use 10000 ms connect and read timeouts, shorter than the POST
                    // path.
                    connection.connectTimeout = 10000 // 10秒超时
                    connection.readTimeout = 10000    // 10秒超时
                    LogUtils.d(TAG, "使用 HTTPS 请求: $httpsUrl")
                } catch (e: Exception) {
                    // 如果 HTTPS 失败且原 URL 是 HTTP，则回退到 HTTP
                    if (httpsUrl != fullUrl && fullUrl.startsWith("http://", ignoreCase = true)) {
                        LogUtils.d(TAG, "HTTPS 连接失败，回退到 HTTP: ${e.message}")
                        url = URL(fullUrl)
                        connection = url.openConnection() as HttpURLConnection
                        connection.requestMethod = "GET"
                        connection.connectTimeout = 10000
                        connection.readTimeout = 10000
                        LogUtils.d(TAG, "使用 HTTP 回退: $fullUrl")
                    } else {
                        throw e
                    }
                }
                
                // 获取响应码
                try {
                // Reading responseCode performs the request. An I/O failure here propagates to the
                // outer catch, and the flag stays unset.
                val responseCode = connection.responseCode
                
                // 读取响应
                if (responseCode in 200..299) {
                    // 请求成功
                    val reader = BufferedReader(InputStreamReader(connection.inputStream))
                    val response = StringBuilder()
                    var line: String?
                    
                    try {
                        // The body is drained and discarded; only the status decides success.
                        while (reader.readLine().also { line = it } != null) {
                            response.append(line)
                        }
                    } finally {
                        reader.close()
                    }
                    connection.disconnect()
                    
                    // 请求成功
                    true
                } else {
                    // 请求失败
                    try {
                        // getErrorStream can return null when the server sent no error body. The
                        // resulting exception is caught just below, so false is still returned.
                        val errorReader = BufferedReader(InputStreamReader(connection.errorStream))
                        val errorResponse = StringBuilder()
                        var errorLine: String?
                        
                        while (errorReader.readLine().also { errorLine = it } != null) {
                            errorResponse.append(errorLine)
                        }
                        LogUtils.e(TAG, "API请求失败，错误信息: $errorResponse")
                        errorReader.close()
                    } catch (e: Exception) {
                        LogUtils.e(TAG, "无法读取错误响应", e)
                    }
                
                    LogUtils.e(TAG, "API请求失败，响应码: $responseCode")
                    connection.disconnect()
                    false
                }
                } finally {
                    // Runs on every path, including when reading the body throws.
                    connection.disconnect()
                }
            }
            
            // 只有在API调用成功后才标记为已记录
            if (success) {
                markFirstInstallRecorded()
            } else {
                LogUtils.e(TAG, "首次安装信息记录失败，不标记为已记录")
            }
        } catch (e: CancellationException) {
            // 协程取消异常不需要特殊处理
        } catch (e: Exception) {
            // Reached for any non-cancellation error, including URL and connection errors rethrown
            // from setup. The flag stays false. A CancellationException is caught just above and
            // ends the call silently.
            LogUtils.e(TAG, "记录首次安装信息出错: ${e.message}", e)
        }
    }
    
    /**
     * 记录登录信息
     * 收集并发送登录信息到API
     * @param userId 可选的用户ID
     */
    suspend fun recordLogin(userId: String? = null) {
        // Unlike the first-install methods, this runs on every call with no persisted flag,
        // sending the login payload as GET query parameters.
        try {
            // 收集登录信息
            val loginInfo = collectLoginInfo(userId)
            
            // 以HTTPS优先、HTTP回退的方式发送GET请求
            val result = withContext(Dispatchers.IO) {
                // 构建完整URL
                val apiUrl = ApiConfig.API_UPDATE_LOGIN
                val urlBuilder = StringBuilder(apiUrl)
                // Uses the same query construction as recordFirstInstallWithGet: key=URL-encoded
                // value pairs joined with &, after an unconditional ?.
                urlBuilder.append("?")
                
                // 将JSON对象的每个键值对添加为GET参数
                val keys = loginInfo.keys()
                val params = StringBuilder()
                
                while (keys.hasNext()) {
                    val key = keys.next()
                    val value = loginInfo.getString(key)
                    
                    // URL编码参数值
                    urlBuilder.append(key).append("=").append(URLEncoder.encode(value, "UTF-8"))
                    params.append("\n  $key=$value")
                    
                    // 如果不是最后一个键值对，添加&符号
                    if (keys.hasNext()) {
                        urlBuilder.append("&")
                    }
                }
                
                val fullUrl = urlBuilder.toString()
                // 确保使用 HTTPS
                val httpsUrl = NetworkHelper.ensureHttpsUrl(fullUrl)
                
                // 尝试使用 HTTPS，如果失败则回退到 HTTP
                var url: URL
                var connection: HttpURLConnection
                
                try {
                    url = URL(httpsUrl)
                    connection = url.openConnection() as HttpURLConnection
                    connection.requestMethod = "GET"
                    connection.connectTimeout = 10000 // 10秒超时
                    connection.readTimeout = 10000    // 10秒超时
                    LogUtils.d(TAG, "使用 HTTPS 请求: $httpsUrl")
                } catch (e: Exception) {
                    // 如果 HTTPS 失败且原 URL 是 HTTP，则回退到 HTTP
                    if (httpsUrl != fullUrl && fullUrl.startsWith("http://", ignoreCase = true)) {
                        LogUtils.d(TAG, "HTTPS 连接失败，回退到 HTTP: ${e.message}")
                        url = URL(fullUrl)
                        connection = url.openConnection() as HttpURLConnection
                        connection.requestMethod = "GET"
                        connection.connectTimeout = 10000
                        connection.readTimeout = 10000
                        LogUtils.d(TAG, "使用 HTTP 回退: $fullUrl")
                    } else {
                        throw e
                    }
                }
                
                // 获取响应码
                try {
                // Reading the status sends the request. Network failures here reach the outer
                // catch rather than the false branch.
                val responseCode = connection.responseCode
                
                // 读取响应
                if (responseCode in 200..299) {
                    // 请求成功
                    val reader = BufferedReader(InputStreamReader(connection.inputStream))
                    val response = StringBuilder()
                    var line: String?
                    
                    try {
                        while (reader.readLine().also { line = it } != null) {
                            response.append(line)
                        }
                    } finally {
                        reader.close()
                    }

                    
                    // 解析JSON响应，检查API返回的code
                    try {
                        // The body's code field only affects logging. A value other than 200, or a
                        // missing code that optInt reads as 0, logs the message, yet the method
                        // still returns true for any 2xx status.
                        val responseStr = response.toString()
                        val jsonStr = extractJsonFromResponse(responseStr)
                        val jsonResponse = JSONObject(jsonStr)
                        val code = jsonResponse.optInt("code")
                        val message = jsonResponse.optString("message")
                        
                        if (code != 200) {
                            LogUtils.e(TAG, "API返回错误: $message")
                        }
                    } catch (e: Exception) {
                        LogUtils.e(TAG, "解析API响应失败: ${e.message}")
                    }
                    
                    connection.disconnect()
                    true
                } else {
                    // 请求失败，读取错误信息
                    try {
                        // A null error stream makes this throw; the catch below logs it, and the
                        // branch still yields false.
                        val errorReader = BufferedReader(InputStreamReader(connection.errorStream))
                        val errorResponse = StringBuilder()
                        var errorLine: String?
                        
                        while (errorReader.readLine().also { errorLine = it } != null) {
                            errorResponse.append(errorLine)
                        }
                        LogUtils.e(TAG, "API请求失败，错误信息: $errorResponse")
                    
                        errorReader.close()
                    } catch (e: Exception) {
                        LogUtils.e(TAG, "无法读取错误响应", e)
                    }
                
                    LogUtils.e(TAG, "API请求失败，响应码: $responseCode")
                    connection.disconnect()
                    false
                }
                } finally {
                    connection.disconnect()
                }
            }
            
            // Only logs. No retry or stored state follows a failed login report.
            if (!result) {
                LogUtils.e(TAG, "登录信息记录失败")
            }
        } catch (e: CancellationException) {
            // 协程取消异常不需要特殊处理
        } catch (e: Exception) {
            // Non-cancellation errors are logged and swallowed, so callers of recordLogin never
            // see an exception.
            LogUtils.e(TAG, "记录登录信息时出错: ${e.message}", e)
        }
    }
    
    /**
     * 获取SharedPreferences
     */
    private fun getSharedPreferences(): SharedPreferences {
        // Each call asks the Context for the same named, private preferences file. Every write in
        // this class goes through apply() on it.
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    }
}
