package com.renvoro.timer.utils

import java.net.HttpURLConnection
import java.net.URL

/**
 * 支付管理器激活状态检查（含 HTTPS/HTTP 重定向与网络协议回退）。
 */
internal suspend fun PaymentManager.checkActivationStatusWithRetry(deviceId: String) {
    var retryCount = 0
    var requestSuccess = false

    // The loop ends at the first success or after three failed attempts; open failures, exceptions
    // and non-success responses each use up one attempt.
    while (retryCount < 3 && !requestSuccess) {
        val connection = try {
            connectForCheck(this, deviceId)
        } catch (e: Exception) {
            LogUtils.e(TAG, "创建连接时发生异常: ${e.message}", e)
            // The return value only decides whether the protocol-switch message is logged; the
            // loop retries either way.
            if (NetworkHelper.handleNetworkException(e)) {
                LogUtils.d(TAG, "已切换网络协议，准备重试激活状态检查")
            }
            retryCount++
            continue
        }

        var succeeded = false
        try {
            succeeded = handleCheckResponse(this, connection)
        } catch (e: Exception) {
            LogUtils.e(TAG, "激活状态检查过程中发生异常: ${e.message}", e)
            if (NetworkHelper.handleNetworkException(e)) {
                LogUtils.d(TAG, "已切换网络协议，准备重试激活状态检查")
            }
            closeQuietly(this, connection)
            retryCount++
            continue
        } catch (t: Throwable) {
            closeQuietly(this, connection)
            throw t
        }

        closeQuietly(this, connection)
        if (succeeded) {
            requestSuccess = true
        } else {
            retryCount++
        }
    }

    // When the loop exits without success, retryCount is 3 here, so this logs the final failure
    // once.
    if (!requestSuccess && retryCount >= 3) {
        LogUtils.e(TAG, "检查设备激活状态失败，已重试${retryCount}次")
    }
}

/**
 * 建立 GET 连接：优先 ensureHttpsUrl；`https` 连不上时再试 `http`。
 */
private fun connectForCheck(manager: PaymentManager, deviceId: String): HttpURLConnection {
    val baseUrl = ApiConfig.API_CHECK_PAYMENT
    val apiUrlStr = "$baseUrl?deviceId=$deviceId"
    val httpsApiUrl = NetworkHelper.ensureHttpsUrl(apiUrlStr)

    LogUtils.d(manager.TAG, "激活状态检查URL: $apiUrlStr")

    return try {
        val conn = openGet(httpsApiUrl)
        LogUtils.d(manager.TAG, "使用 HTTPS 请求: $httpsApiUrl")
        conn
    } catch (e: Exception) {
        if (httpsApiUrl != apiUrlStr && apiUrlStr.startsWith("http://", ignoreCase = true)) {
            LogUtils.d(manager.TAG, "HTTPS 连接失败，回退到 HTTP: ${e.message}")
            val conn2 = openGet(apiUrlStr)
            LogUtils.d(manager.TAG, "使用 HTTP 回退: $apiUrlStr")
            conn2
        } else {
            throw e
        }
    }
}

/**
 * 处理响应码与可能的重定向（301/302/303）；返回是否视为成功。
 */
@Throws(Exception::class)
private fun handleCheckResponse(manager: PaymentManager, connection: HttpURLConnection): Boolean {
    // Reading responseCode sends the request, so network errors surface here and are handled by
    // the caller's catch blocks.
    val responseCode = connection.responseCode
    LogUtils.d(manager.TAG, "激活状态检查响应码: $responseCode")

    return when {
        // openGet enables instanceFollowRedirects, so HttpURLConnection follows same-protocol
        // redirects itself; this branch mostly sees redirects it does not follow, such as ones
        // that switch protocol.
        responseCode == HttpURLConnection.HTTP_MOVED_TEMP ||
            responseCode == HttpURLConnection.HTTP_MOVED_PERM ||
            responseCode == HttpURLConnection.HTTP_SEE_OTHER -> {
            val redirectUrl = connection.getHeaderField("Location")
            LogUtils.d(manager.TAG, "检测到重定向，原始URL: $redirectUrl")

            // A redirect without a Location header counts as a failed attempt.
            if (redirectUrl == null) {
                LogUtils.e(manager.TAG, "激活状态检查失败，HTTP响应码: $responseCode")
                false
            } else {
                val originalRedirectUrl = redirectUrl
                var newUrl = redirectUrl
                if (newUrl.startsWith("http://", ignoreCase = true)) {
                    newUrl = newUrl.replace("http://", "https://", ignoreCase = true)
                    LogUtils.d(manager.TAG, "重定向URL为HTTP，优先尝试HTTPS: $newUrl")
                }
                // The original connection is released before the redirect target is opened.
                connection.disconnect()

                val newConnection = openRedirect(manager, newUrl, originalRedirectUrl)
                val newResponseCode = newConnection.responseCode
                LogUtils.d(manager.TAG, "重定向后响应码: $newResponseCode")

                // Only one redirect is followed by hand; another 3xx code here falls into the
                // failure branch.
                when {
                    newResponseCode == HttpURLConnection.HTTP_OK -> {
                        manager.processActivationResponse(newConnection)
                        NetworkHelper.resetFailureCount()
                        PersonalInfoNetworkGuard.markTransmitted(manager.context, "check_payment")
                        true
                    }
                    else -> {
                        LogUtils.e(manager.TAG, "重定向后激活状态检查失败，HTTP响应码: $newResponseCode")
                        newConnection.disconnect()
                        false
                    }
                }
            }
        }

        responseCode == HttpURLConnection.HTTP_OK -> {
            manager.processActivationResponse(connection)
            NetworkHelper.resetFailureCount()
            PersonalInfoNetworkGuard.markTransmitted(manager.context, "check_payment")
            true
        }

        else -> {
            LogUtils.e(manager.TAG, "激活状态检查失败，HTTP响应码: $responseCode")
            false
        }
    }
}

@Throws(Exception::class)
private fun openRedirect(
    manager: PaymentManager,
    redirectUrl: String,
    originalRedirectUrl: String
): HttpURLConnection {
    return try {
        val c = openGet(redirectUrl)
        LogUtils.d(manager.TAG, "使用 HTTPS 重定向: $redirectUrl")
        c
    } catch (e: Exception) {
        if (redirectUrl != originalRedirectUrl && originalRedirectUrl.startsWith("http://", ignoreCase = true)) {
            LogUtils.d(manager.TAG, "HTTPS 重定向失败，回退到 HTTP: ${e.message}")
            val c2 = openGet(originalRedirectUrl)
            LogUtils.d(manager.TAG, "使用 HTTP 重定向回退: $originalRedirectUrl")
            c2
        } else {
            throw e
        }
    }
}

@Throws(Exception::class)
private fun openGet(url: String): HttpURLConnection {
    // This only configures the connection; nothing is sent until responseCode is read. The connect
    // and read timeouts are 15000 ms each.
    val conn = URL(url).openConnection() as HttpURLConnection
    conn.instanceFollowRedirects = true
    conn.requestMethod = "GET"
    conn.connectTimeout = 15000
    conn.readTimeout = 15000
    return conn
}

/**
 * Disconnect errors are logged and not rethrown, so cleanup never replaces the attempt's own
 * result or exception.
 */
private fun closeQuietly(manager: PaymentManager, connection: HttpURLConnection) {
    try {
        connection.disconnect()
    } catch (e: Exception) {
        LogUtils.e(manager.TAG, "关闭连接时发生异常: ${e.message}")
    }
}
