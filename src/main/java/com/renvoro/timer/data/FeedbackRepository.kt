/*
 * Sends a user's feedback (contact, content, a local timestamp and the device id) to the feedback
 * API as a POST body, and keeps the last contact and content in shared preferences so the form can
 * be prefilled. submitFeedback runs on the IO dispatcher: it saves locally first, opens a
 * connection to an HTTPS form of the configured URL, writes the body, and if the server answers
 * 301, 302 or 303 it re-posts once to the Location target. It always returns a Pair of success
 * flag and user-facing message instead of throwing. The save and get methods share one preference
 * file and the keys saved_contact and saved_content.
 */
package com.renvoro.timer.data

import android.content.Context
import com.renvoro.timer.utils.ApiConfig
import com.renvoro.timer.utils.DeviceInfoManager
import com.renvoro.timer.utils.LogUtils
import com.renvoro.timer.utils.NetworkHelper
import dagger.hilt.android.qualifiers.ApplicationContext
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 意见反馈数据仓库
 * 通过网络请求提交反馈信息到服务器
 */
@Singleton
class FeedbackRepository @Inject constructor(
    @ApplicationContext private val context: Context
) {
    
    private val TAG = "FeedbackRepository"
    private val PREFS_NAME = "feedback_prefs"
    /**
     * Chooses the body encoding for both the first request and the redirected one; when false, the
     * same four fields go out URL-encoded as a form.
     */
    private val USE_JSON_FORMAT = true  // 使用JSON格式提交
    /**
     * Supplies the device_id field; it is built from the application context held by this
     * singleton.
     */
    private val deviceInfoManager = DeviceInfoManager(context)
    
    /**
     * 创建反馈表（数据存储在服务器，本地无需操作）
     */
    suspend fun createFeedbackTable() {
    }
    
    /**
     * 提交反馈到服务器
     */
    suspend fun submitFeedback(contact: String, content: String): Pair<Boolean, String> = withContext(Dispatchers.IO) {
        // Any exception in this block, whether from the preference writes, URL handling, streams
        // or a null error stream, ends in the catch at the bottom and becomes Pair(false,
        // "连接服务器失败: ...").
        try {
            // 先保存到本地（用于下次自动填充）
            saveContactLocally(contact)
            // Saving happens before any network work, so the text is kept for prefill even when
            // the submission later fails.
            saveContentLocally(content)
            
            // 获取提交时间和设备号
            val submitTime = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
            val deviceId = deviceInfoManager.getDeviceId()
            
            LogUtils.d(TAG, "准备提交留言 - 设备号: $deviceId")
            
            // 构建JSON对象（contact字段、content字段、submit_time字段和设备号）
            val jsonObject = JSONObject().apply {
                // submit_time is wall-clock time in the device's default time zone with pattern
                // yyyy-MM-dd HH:mm:ss and no zone marker, so the server cannot tell the offset.
                put("contact", contact)
                put("content", content)
                put("submit_time", submitTime)
                put("device_id", deviceId)
            }
            
            val apiUrl = ApiConfig.API_SUBMIT_FEEDBACK
            
            // 确保使用HTTPS
            val httpsUrl = NetworkHelper.ensureHttpsUrl(apiUrl)
            LogUtils.d(TAG, "提交留言URL: $apiUrl")
            
            // 优先使用HTTPS建立连接，失败时回退到原始HTTP地址
            val connection = try {
                (URL(httpsUrl).openConnection() as HttpURLConnection).apply {
                    // This try covers URL parsing, openConnection and the property setters; the
                    // network connection itself is opened later, when outputStream is first
                    // requested. Both timeouts are 10000 ms.
                    instanceFollowRedirects = true  // 自动跟随重定向
                    requestMethod = "POST"
                    doOutput = true
                    connectTimeout = 10000
                    readTimeout = 10000
                    LogUtils.d(TAG, "使用 HTTPS 请求: $httpsUrl")
                }
            } catch (e: Exception) {
                if (httpsUrl == apiUrl || !apiUrl.startsWith("http://", ignoreCase = true)) {
                    throw e
                }
                LogUtils.d(TAG, "HTTPS 连接失败，回退到 HTTP: ${e.message}")
                (URL(apiUrl).openConnection() as HttpURLConnection).apply {
                    instanceFollowRedirects = true
                    requestMethod = "POST"
                    doOutput = true
                    connectTimeout = 10000
                    readTimeout = 10000
                    LogUtils.d(TAG, "使用 HTTP 回退: $apiUrl")
                }
            }
            
            if (USE_JSON_FORMAT) {
                // 使用JSON格式提交
                connection.setRequestProperty("Content-Type", "application/json")
                
                val jsonData = jsonObject.toString()
                LogUtils.d(TAG, "提交JSON数据: $jsonData")
                
                // Asking for outputStream connects and starts the request; Kotlin's toByteArray
                // encodes as UTF-8, matching the URL-encoding charset of the form branch.
                val os = connection.outputStream
                os.write(jsonData.toByteArray())
                os.flush()
                os.close()
            } else {
                // 使用表单格式提交
                val postData = "contact=${URLEncoder.encode(contact, "UTF-8")}" +
                        "&content=${URLEncoder.encode(content, "UTF-8")}" +
                        "&submit_time=${URLEncoder.encode(submitTime, "UTF-8")}" +
                        "&device_id=${URLEncoder.encode(deviceId, "UTF-8")}"
                
                // Form branch: each value is percent-encoded with UTF-8 so separators such as & or
                // = inside the feedback cannot split fields.
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                LogUtils.d(TAG, "提交表单数据: $postData")
                
                val os = connection.outputStream
                os.write(postData.toByteArray())
                os.flush()
                os.close()
            }
            
            // Reading responseCode completes the request and blocks until the status line arrives
            // or the read timeout expires.
            val responseCode = connection.responseCode
            LogUtils.d(TAG, "服务器响应码: $responseCode")
            
            // 处理301/302/303重定向
            if (responseCode == HttpURLConnection.HTTP_MOVED_PERM || 
                responseCode == HttpURLConnection.HTTP_MOVED_TEMP ||
                responseCode == HttpURLConnection.HTTP_SEE_OTHER) {
                // Only one redirect hop is handled here; if the redirected request answers with
                // another 3xx it falls through to the non-200 result below. A 3xx without a
                // Location header skips this block and is reported as a server error.
                val redirectUrl = connection.getHeaderField("Location")
                LogUtils.d(TAG, "检测到重定向，原始URL: $redirectUrl")
                if (redirectUrl != null) {
                    // 如果重定向URL是HTTP，优先尝试HTTPS
                    val finalRedirectUrl = if (redirectUrl.startsWith("http://", ignoreCase = true)) {
                        val httpsRedirectUrl = redirectUrl.replace("http://", "https://", ignoreCase = true)
                        LogUtils.d(TAG, "重定向URL为HTTP，优先尝试HTTPS: $httpsRedirectUrl")
                        httpsRedirectUrl
                    } else {
                        redirectUrl
                    }
                    
                    // The first connection is closed before the new one opens; its redirect body
                    // is never read.
                    connection.disconnect()
                    
                    // 使用新的URL重新提交
                    val redirectConnection = try {
                        (URL(finalRedirectUrl).openConnection() as HttpURLConnection).apply {
                            instanceFollowRedirects = true
                            requestMethod = "POST"
                            doOutput = true
                            connectTimeout = 10000
                            readTimeout = 10000
                            LogUtils.d(TAG, "使用 HTTPS 重定向: $finalRedirectUrl")
                        }
                    } catch (e: Exception) {
                        if (finalRedirectUrl == redirectUrl || !redirectUrl.startsWith("http://", ignoreCase = true)) {
                            throw e
                        }
                        LogUtils.d(TAG, "HTTPS 重定向失败，回退到 HTTP: ${e.message}")
                        (URL(redirectUrl).openConnection() as HttpURLConnection).apply {
                            instanceFollowRedirects = true
                            requestMethod = "POST"
                            doOutput = true
                            connectTimeout = 10000
                            readTimeout = 10000
                            LogUtils.d(TAG, "使用 HTTP 重定向回退: $redirectUrl")
                        }
                    }
                    
                    // The redirected request resends the same fields, built from the same
                    // jsonObject or values, so the server receives identical data.
                    if (USE_JSON_FORMAT) {
                        redirectConnection.setRequestProperty("Content-Type", "application/json")
                    } else {
                        redirectConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                    }
                    
                    val os = redirectConnection.outputStream
                    if (USE_JSON_FORMAT) {
                        os.write(jsonObject.toString().toByteArray())
                    } else {
                        val postData = "contact=${URLEncoder.encode(contact, "UTF-8")}" +
                                "&content=${URLEncoder.encode(content, "UTF-8")}" +
                                "&submit_time=${URLEncoder.encode(submitTime, "UTF-8")}" +
                                "&device_id=${URLEncoder.encode(deviceId, "UTF-8")}"
                        os.write(postData.toByteArray())
                    }
                    os.flush()
                    os.close()
                    
                    val redirectResponseCode = redirectConnection.responseCode
                    LogUtils.d(TAG, "重定向后响应码: $redirectResponseCode")
                    
                    // Codes of 400 and above are read from errorStream, which can be null; the !!
                    // then throws and the outer catch turns it into a failure pair.
                    val redirectStream = if (redirectResponseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
                        redirectConnection.errorStream
                    } else {
                        redirectConnection.inputStream
                    }
                    val response = redirectStream!!.bufferedReader().use { it.readText() }
                    LogUtils.d(TAG, "重定向后服务器响应内容: $response")
                    redirectConnection.disconnect()
                    
                    // Unlike the direct path, the redirected body is only logged: exactly 200
                    // counts as success whatever the JSON says, and any other code, including 201,
                    // is a failure.
                    if (redirectResponseCode == HttpURLConnection.HTTP_OK) {
                        return@withContext Pair(true, "留言提交成功")
                    } else {
                        return@withContext Pair(false, "服务器响应错误: $redirectResponseCode")
                    }
                }
            }
            
            // Reached for any non-redirect code, and for a 3xx that carries no Location header.
            val responseStream = if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
                connection.errorStream
            } else {
                connection.inputStream
            }
            val response = responseStream!!.bufferedReader().use { it.readText() }
            LogUtils.d(TAG, "服务器响应内容: $response")
            connection.disconnect()
            
            // Only 200 is parsed. Example: {"success":true} yields (true, "留言提交成功");
            // {"success":false,"message":"x"} yields (false, "x"); a body without "success" counts
            // as false with message "提交失败".
            if (responseCode == HttpURLConnection.HTTP_OK) {
                try {
                    // 尝试从响应中提取JSON（可能有HTML警告等前缀）
                    val jsonStr = extractJsonFromResponse(response)
                    val jsonResponse = JSONObject(jsonStr)
                    val success = jsonResponse.optBoolean("success", false)
                    val message = jsonResponse.optString("message", if (success) "留言提交成功" else "提交失败")
                    Pair(success, message)
                } catch (e: Exception) {
                    // An unparseable 200 body, including a top-level JSON array that JSONObject
                    // rejects, is still reported as success.
                    LogUtils.e(TAG, "解析留言响应JSON失败: ${e.message}", e)
                    // 如果无法解析JSON，假设成功（因为HTTP 200且没有明显错误）
                    Pair(true, "留言提交成功")
                }
            } else {
                Pair(false, "服务器响应错误: $responseCode")
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "提交留言失败", e)
            Pair(false, "连接服务器失败: ${e.message}")
        }
    }
    
    /**
     * 保存联系方式到本地（用于下次自动填充）
     */
    fun saveContactLocally(contact: String) {
        // MODE_PRIVATE keeps the file to this app; apply() writes asynchronously, so the save does
        // not block the IO thread.
        val sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        sharedPreferences.edit().putString("saved_contact", contact).apply()
    }
    
    /**
     * 保存留言内容到本地（用于下次自动填充）
     */
    fun saveContentLocally(content: String) {
        val sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        sharedPreferences.edit().putString("saved_content", content).apply()
    }
    
    /**
     * 获取保存的联系方式
     */
    fun getSavedContact(): String? {
        val sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Returns "" rather than null when nothing has been saved yet, though the declared type
        // stays nullable.
        return sharedPreferences.getString("saved_contact", "")
    }
    
    /**
     * 获取保存的留言内容
     */
    fun getSavedContent(): String? {
        val sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Same default as getSavedContact: "" until the first submission stores content.
        return sharedPreferences.getString("saved_content", "")
    }
    
    /**
     * 从响应字符串中提取JSON对象
     * 处理服务器返回的HTML警告等额外内容
     */
    private fun extractJsonFromResponse(response: String): String {
        // 首先尝试直接解析（如果整个响应就是JSON）
        if (response.trim().startsWith("{") || response.trim().startsWith("[")) {
            // The trimmed text is returned whole, so trailing non-JSON text after a leading brace
            // would still make the parse fail.
            return response.trim()
        }
        
        // 取最先出现的 { 或 [ 作为JSON起始位置
        // For example, `<br>warning{"success":true}` gives jsonStart at the '{'.
        val jsonStart = response.indexOfFirst { it == '{' || it == '[' }
        
        // 如果找到了JSON起始位置，提取从该位置到末尾的内容
        if (jsonStart >= 0) {
            // Everything from the first opening bracket to the end is kept, so the text must end
            // with the JSON.
            return response.substring(jsonStart)
        }
        
        // 如果都找不到，返回原始响应（让 JSONObject 构造函数抛出异常）
        return response
    }
}
