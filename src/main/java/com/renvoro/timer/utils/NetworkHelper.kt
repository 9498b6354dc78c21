package com.renvoro.timer.utils

import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import java.security.cert.CertificateException

import javax.net.ssl.SSLHandshakeException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 网络工具类：优先 HTTPS，必要时回退 HTTP。
 */
object NetworkHelper {
    private const val TAG = "NetworkHelper"
    
    // 连续失败计数：用于判断是否真正无法连接服务器
    @Volatile
    private var consecutiveFailures = 0
    private const val MAX_FAILURES_BEFORE_SWITCH = 2
    
    // 仅进行字符串重写，不做任何网络I/O
    fun ensureHttpsUrl(urlString: String): String {
        return if (urlString.startsWith("http://", ignoreCase = true)) {
            urlString.replace("http://", "https://", ignoreCase = true)
        } else {
            urlString
        }
    }

    /**
     * 根据给定URL尝试建立连接；优先HTTPS，失败且URL为HTTP时回退HTTP。
     * 返回：已建立的连接与实际使用的协议（"HTTPS" 或 "HTTP"）
     */
    fun createConnectionWithHttpsFirst(
        urlString: String,
        connectTimeout: Int = 15000,
        readTimeout: Int = 15000
    ): Pair<HttpURLConnection, String>? {
        val httpsUrl = ensureHttpsUrl(urlString)
        // 优先尝试HTTPS
        try {
            val url = URL(httpsUrl)
            val conn = (url.openConnection() as HttpURLConnection).apply {
                this.connectTimeout = connectTimeout
                this.readTimeout = readTimeout
                connect()
            }
            return conn to if (httpsUrl.startsWith("https://", true)) "HTTPS" else "HTTP"
        } catch (e: Exception) {
            // 仅当起始是HTTP时才做回退
            if (httpsUrl != urlString && urlString.startsWith("http://", true)) {
                try {
                    LogUtils.d(TAG, "HTTPS 连接失败，回退到 HTTP: ${e.message}")
                    val url = URL(urlString)
                    val conn = (url.openConnection() as HttpURLConnection).apply {
                        this.connectTimeout = connectTimeout
                        this.readTimeout = readTimeout
                    }
                    return conn to "HTTP"
                } catch (fallbackEx: Exception) {
                    LogUtils.e(TAG, "HTTP 回退也失败: ${fallbackEx.message}")
                    return null
                }
            }
            LogUtils.e(TAG, "创建连接失败: ${e.message}")
            return null
        }
    }

    /**
     * 打开网络连接：优先 HTTPS，失败且传入 URL 为 HTTP 时自动降级 HTTP。
     * 返回已建立的连接对象（请求方法在 setup 中配置，由调用方写入 Body）。
     */
    fun openConnectionPreferHttps(
        apiUrl: String,
        connectTimeout: Int = 60000,
        readTimeout: Int = 60000,
        setup: HttpURLConnection.() -> Unit = {}
    ): HttpURLConnection {
        val httpsUrl = ensureHttpsUrl(apiUrl)
        var conn: HttpURLConnection
        try {
            conn = (URL(httpsUrl).openConnection() as HttpURLConnection).apply {
                this.connectTimeout = connectTimeout
                this.readTimeout = readTimeout
                this.instanceFollowRedirects = true
                setup(this)
                connect()
            }
        } catch (e: Exception) {
            // HTTPS 失败且原始为 HTTP 时降级
            if (httpsUrl != apiUrl && apiUrl.startsWith("http://", true)) {
                LogUtils.d(TAG, "HTTPS 连接失败，回退到 HTTP: ${e.message}")
                conn = (URL(apiUrl).openConnection() as HttpURLConnection).apply {
                    this.connectTimeout = connectTimeout
                    this.readTimeout = readTimeout
                    this.instanceFollowRedirects = true
                    setup(this)
                }
            } else {
                throw e
            }
        }
        return conn
    }

    /** 将可能的下载/跳转Location优先提升为 HTTPS（仅字符串重写） */
    fun preferHttpsLocation(location: String): String = ensureHttpsUrl(location)

    /**
     * 便捷：发送 JSON 请求并读取响应，自动处理 HTTPS/HTTP 回退。
     */
    fun postJsonAndRead(
        apiUrl: String,
        jsonBody: String,
        connectTimeout: Int = 15000,
        readTimeout: Int = 15000
    ): Pair<Int, String>? {
        return try {
            val conn = openConnectionPreferHttps(apiUrl, connectTimeout, readTimeout) {
                requestMethod = "POST"
                setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                setRequestProperty("Accept", "application/json")
                doOutput = true
                doInput = true
                instanceFollowRedirects = true
            }
            try {
                conn.outputStream.use { os -> os.write(jsonBody.toByteArray(Charsets.UTF_8)) }
                val code = conn.responseCode
                val response = if (code in 200..299) {
                    conn.inputStream?.bufferedReader()?.use { it.readText() } ?: ""
                } else {
                    conn.errorStream?.bufferedReader()?.use { it.readText() } ?: ""
                }
                code to response
            } finally {
                conn.disconnect()
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "postJsonAndRead 失败: ${e.message}", e)
            null
        }
    }

    /** 异步封装：在IO线程中发送JSON并读取响应 */
    suspend fun postJsonAndReadAsync(
        apiUrl: String,
        jsonBody: String,
        connectTimeout: Int = 15000,
        readTimeout: Int = 15000
    ): Pair<Int, String>? = withContext(Dispatchers.IO) {
        postJsonAndRead(apiUrl, jsonBody, connectTimeout, readTimeout)
    }

    /**
     * 处理网络异常，实现自动降级机制
     * 返回是否应该重试请求
     * 
     * 优化策略：
     * 1. SSL证书问题：不切换协议（证书校验失败时保持HTTPS，不降级到HTTP）
     * 2. 连接失败：只有连续失败2次或以上才切换协议（避免偶发性网络问题）
     * 3. 其他异常（如超时、服务器错误）：不切换协议
     */
    @Synchronized
    fun handleNetworkException(e: Exception): Boolean {
        return when (e) {
            is SSLHandshakeException, is CertificateException -> {
                // SSL/证书验证失败：保持当前协议，不降级到HTTP
                LogUtils.e(TAG, "SSL证书验证失败: ${e.message}")
                false
            }
            is UnknownHostException, is ConnectException -> {
                // 连接失败：累计失败次数，达到阈值才切换协议
                consecutiveFailures++
                LogUtils.d(TAG, "连接失败 (${consecutiveFailures}/${MAX_FAILURES_BEFORE_SWITCH}): ${e.message}")
                
                if (consecutiveFailures >= MAX_FAILURES_BEFORE_SWITCH) {
                    ApiConfig.switchProtocol()
                    LogUtils.d(TAG, "连续失败${consecutiveFailures}次，切换到${ApiConfig.currentProtocol}协议")
                    consecutiveFailures = 0  // 重置失败计数
                    true
                } else {
                    false
                }
            }
            else -> {
                // 其他网络异常（如超时、服务器错误）：不切换协议
                LogUtils.d(TAG, "其他网络异常: ${e.message}")
                false
            }
        }
    }
    
    /**
     * 重置连续失败计数
     */
    @Synchronized
    fun resetFailureCount() {
        consecutiveFailures = 0
    }
    
    /**
     * 测试网络连接
     */
    private fun testConnection(urlString: String): Boolean {
        return try {
            val url = URL(urlString)
            val connection = url.openConnection() as HttpURLConnection
            connection.connectTimeout = 5000
            connection.readTimeout = 5000
            connection.requestMethod = "HEAD" // 只检查连接，不下载内容
            
            val responseCode = connection.responseCode
            connection.disconnect()
            
            responseCode == HttpURLConnection.HTTP_OK
        } catch (e: Exception) {
            LogUtils.d(TAG, "测试连接失败: ${e.message}")
            false
        }
    }
}
