/*
 * Sends the device's id, model, brand and OS release as a JSON POST to the user-data endpoint and
 * reports whether the reply was accepted. A connection is first set up on the HTTPS form of the
 * URL, with a fallback to the plain address if that fails. One 301/302/303 hop is then followed by
 * hand, again preferring HTTPS. The reply body goes to processUserDataResponse, and only a true
 * result from it resets NetworkHelper's failure count.
 */
package com.renvoro.timer.utils

import org.json.JSONObject

/**
 * 同步远程数据到本地
 * 从服务器获取用户数据
 * @param deviceId 设备ID
 * @return 是否同步成功
 */
internal fun PaymentManager.syncRemoteDataToLocalInner(deviceId: String): Boolean {
    // 获取设备信息
    val dataInfo = JSONObject().apply {
        // The same object is serialized for the first request and again for any redirected
        // request, so both carry identical bodies.
        put("deviceId", deviceId)
        put("deviceModel", android.os.Build.MODEL)
        put("deviceBrand", android.os.Build.BRAND)
        put("osVersion", android.os.Build.VERSION.RELEASE)
    }

    // 从服务端获取用户数据
    val apiUrl = ApiConfig.API_GET_USER_DATA
    val httpsUrl = NetworkHelper.ensureHttpsUrl(apiUrl)
    LogUtils.d(TAG, "获取用户数据请求URL: $apiUrl")
    
    // Declared outside the try so the finally block can disconnect whichever connection was
    // assigned.
    var connection: java.net.HttpURLConnection? = null
    
    // Step 1: 尝试使用 HTTPS
    try {
        val url = java.net.URL(httpsUrl)
        // openConnection only builds the connection object, and no network traffic happens until
        // the body is written in sendRequest.
        connection = url.openConnection() as java.net.HttpURLConnection
        connection!!.apply {
            instanceFollowRedirects = true
            requestMethod = "POST"
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Accept", "application/json")
            doOutput = true
            // The timeouts are in milliseconds, so connecting and reading can each block the
            // calling thread for up to a minute.
            connectTimeout = 60000
            readTimeout = 60000
        }
        LogUtils.d(TAG, "使用协议: HTTPS")
    } catch (e: Exception) {
        // HTTPS 失败，回退到 HTTP
        if (httpsUrl != apiUrl && apiUrl.startsWith("http://", ignoreCase = true)) {
            LogUtils.d(TAG, "HTTPS 连接失败，回退到 HTTP: ${e.message}")
            try {
                val url = java.net.URL(apiUrl)
                connection = url.openConnection() as java.net.HttpURLConnection
                connection!!.apply {
                    instanceFollowRedirects = true
                    requestMethod = "POST"
                    setRequestProperty("Content-Type", "application/json")
                    setRequestProperty("Accept", "application/json")
                    doOutput = true
                    connectTimeout = 60000
                    readTimeout = 60000
                }
                LogUtils.d(TAG, "已回退到 HTTP 协议")
            } catch (e2: Exception) {
                LogUtils.e(TAG, "HTTP 回退也失败: ${e2.message}")
                // Setup failures are rethrown and leave this function as exceptions, not as a
                // false return, because the catch-all try starts only after setup.
                throw e2
            }
        } else {
            throw e
        }
    }
    
    // 后面的代码使用 connection 变量
    val conn = connection!!

    try {
        // 辅助函数：发送请求
        fun sendRequest(target: java.net.HttpURLConnection): Int {
            // Writing the body opens the connection, and responseCode then blocks until the status
            // line arrives. I/O errors propagate to the outer catch, which returns false.
            val os = target.outputStream
            val input = dataInfo.toString().toByteArray(Charsets.UTF_8)
            os.write(input)
            os.flush()
            os.close()
            return target.responseCode
        }

        // 辅助函数：读取错误响应
        fun readErrorResponse() {
            try {
                // Reads the first connection even though sendRequest takes a target. It is only
                // called for a non-200 first response.
                val errorStream = conn.errorStream
                if (errorStream != null) {
                    val reader = java.io.BufferedReader(java.io.InputStreamReader(errorStream))
                    val errorResponse = StringBuilder()
                    var line: String?
                    while (reader.readLine().also { line = it } != null) {
                        // Lines are appended without separators, so a multi-line error body is
                        // logged as one line.
                        errorResponse.append(line)
                    }
                    reader.close()
                    LogUtils.e(TAG, "错误响应内容: $errorResponse")
                }
            } catch (e: Exception) {
                LogUtils.e(TAG, "读取错误响应失败: ${e.message}", e)
            }
        }

        val responseCode = sendRequest(conn)
        LogUtils.d(TAG, "获取用户数据响应码: $responseCode")

        // 处理重定向（301, 302, 303）
        if (responseCode == java.net.HttpURLConnection.HTTP_MOVED_PERM ||
            responseCode == java.net.HttpURLConnection.HTTP_MOVED_TEMP ||
            responseCode == java.net.HttpURLConnection.HTTP_SEE_OTHER) {

            // A redirect without a Location header falls through to the when below, where it is
            // logged as a failure and false is returned.
            val originalRedirectUrl = conn.getHeaderField("Location")
            LogUtils.d(TAG, "检测到重定向，原始URL: $originalRedirectUrl")

            if (originalRedirectUrl != null) {
                // 如果重定向URL是HTTP，优先尝试HTTPS
                val redirectUrl = if (originalRedirectUrl.startsWith("http://", ignoreCase = true)) {
                    originalRedirectUrl.replace("http://", "https://", ignoreCase = true).also {
                        LogUtils.d(TAG, "重定向URL为HTTP，优先尝试HTTPS: $it")
                    }
                } else {
                    originalRedirectUrl
                }
                
                // 关闭当前连接
                conn.disconnect()
                
                var newConnection: java.net.HttpURLConnection? = null
                // 尝试使用 HTTPS
                try {
                    val redirectUrlObj = java.net.URL(redirectUrl)
                    newConnection = redirectUrlObj.openConnection() as java.net.HttpURLConnection
                    newConnection!!.apply {
                        instanceFollowRedirects = true
                        requestMethod = "POST"
                        setRequestProperty("Content-Type", "application/json")
                        setRequestProperty("Accept", "application/json")
                        doOutput = true
                        connectTimeout = 60000
                        readTimeout = 60000
                    }
                    LogUtils.d(TAG, "使用 HTTPS 重定向: $redirectUrl")
                } catch (e: Exception) {
                    // HTTPS 失败，回退到 HTTP
                    if (redirectUrl != originalRedirectUrl && originalRedirectUrl.startsWith("http://", ignoreCase = true)) {
                        LogUtils.d(TAG, "HTTPS 重定向失败，回退到 HTTP: ${e.message}")
                        val originalUrlObj = java.net.URL(originalRedirectUrl)
                        newConnection = originalUrlObj.openConnection() as java.net.HttpURLConnection
                        newConnection!!.apply {
                            instanceFollowRedirects = true
                            requestMethod = "POST"
                            setRequestProperty("Content-Type", "application/json")
                            setRequestProperty("Accept", "application/json")
                            doOutput = true
                            connectTimeout = 60000
                            readTimeout = 60000
                        }
                        LogUtils.d(TAG, "使用 HTTP 重定向回退: $originalRedirectUrl")
                    } else {
                        throw e
                    }
                }
                val newConn = newConnection!!

                // The same JSON body is POSTed to the redirect target. A further redirect is not
                // handled here, so any code other than 200 returns false.
                val newResponseCode = sendRequest(newConn)
                LogUtils.d(TAG, "重定向后响应码: $newResponseCode")

                val result = if (newResponseCode != java.net.HttpURLConnection.HTTP_OK) {
                    LogUtils.e(TAG, "重定向后请求失败，HTTP响应码: $newResponseCode")
                    false
                } else {
                    processUserDataResponse(newConn)
                }

                // Closed here because finally only disconnects the original connection.
                newConn.disconnect()
                if (result) {
                    NetworkHelper.resetFailureCount()
                    return true
                }
                return false
            }
        }

        // 处理响应码
        when (responseCode) {
            java.net.HttpURLConnection.HTTP_OK -> {
                // 解析响应
                val success = processUserDataResponse(conn)
                if (success) {
                    NetworkHelper.resetFailureCount()
                }
                return success
            }
            else -> {
                readErrorResponse()
                LogUtils.e(TAG, "获取用户数据请求失败，HTTP响应码: $responseCode")
                return false
            }
        }
    } catch (e: Exception) {
        // Covers I/O errors, timeouts and redirect setup errors raised after the first connection
        // was prepared.
        LogUtils.e(TAG, "获取用户数据过程中发生异常: ${e.message}", e)
        return false
    } finally {
        // 确保关闭连接
        try {
            // Runs on every exit from the try, including the early returns after a redirect.
            connection?.disconnect()
        } catch (e: Exception) {
            LogUtils.e(TAG, "关闭连接时发生异常: ${e.message}")
        }
    }
}
