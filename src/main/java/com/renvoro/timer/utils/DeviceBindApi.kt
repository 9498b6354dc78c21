/*
 * Asks the server whether a device id is bound and turns the JSON reply into a BindResult. Unless
 * the call comes from a user action, a PersonalInfoNetworkGuard permit for the app-launch tier
 * must be obtained first. After a successful parse, the transmission is reported through
 * markTransmitted. The reply text is trimmed to start at its first brace before parsing.
 */
package com.renvoro.timer.utils

import android.content.Context
import org.json.JSONObject

/**
 * 设备绑定查询工具类
 * 封装查询绑定状态的核心逻辑
 */
object DeviceBindApi {
    private const val TAG = "DeviceBindApi"

    /**
     * 检查设备是否已绑定
     * @param deviceId 设备ID
     * @return 绑定结果数据对象，null表示未请求、请求失败或解析失败
     */
    fun checkDeviceBind(
        context: Context,
        deviceId: String,
        forceUserAction: Boolean = false,
    ): BindResult? {
        // When forceUserAction is true, both the permit check and the markTransmitted report are
        // skipped. A denied permit returns null before any request is sent.
        if (!forceUserAction &&
            !PersonalInfoNetworkGuard.tryAcquire(
                "check_device_bind",
                PersonalInfoNetworkGuard.Tier.APP_LAUNCH,
            )
        ) {
            return null
        }
        val params = JSONObject().apply {
            put("device_id", deviceId)
        }
        // When the helper returns no response pair, the method returns null.
        val result = NetworkHelper.postJsonAndRead(
            ApiConfig.API_CHECK_DEVICE_BIND,
            params.toString(),
            10000,
            10000
        ) ?: return null

        val responseCode = result.first
        val responseStr = result.second

        if (responseCode == 200) {
            return try {
                // 提取JSON部分
                val jsonStr = extractJsonFromResponse(responseStr)
                val json = JSONObject(jsonStr)

                val hasBindDevice = json.optBoolean("has_bind", false)
                // The first key present wins, in this order. An empty id becomes the placeholder
                // text when has_bind is true and otherwise stays empty.
                val bindDeviceId = when {
                    json.has("bind_device_id") -> json.optString("bind_device_id", "")
                    json.has("reply_device_id") -> json.optString("reply_device_id", "")
                    json.has("device_id") -> json.optString("device_id", "")
                    else -> ""
                }.ifEmpty {
                    if (hasBindDevice) "已绑定" else ""
                }

                if (!forceUserAction) {
                    PersonalInfoNetworkGuard.markTransmitted(context, "check_device_bind")
                }

                BindResult(hasBindDevice, bindDeviceId)
            } catch (e: Exception) {
                LogUtils.e(TAG, "解析绑定响应失败: ${e.message}", e)
                null
            }
        } else {
            LogUtils.e(TAG, "检查绑定失败，响应码: $responseCode")
            // A non-200 status gives an unbound result with an empty id, not null. Only a missing
            // response or a parse failure gives null.
            return BindResult(false, "")
        }
    }

    /**
     * 从响应中提取JSON部分
     */
    private fun extractJsonFromResponse(response: String): String {
        // A reply that starts with a brace after trimming is returned trimmed.
        if (response.trim().startsWith("{")) {
            return response.trim()
        }

        // 查找JSON正文的开始
        val idx = response.indexOf('{')
        // Text from the first '{' is used; example: "ok{\"has_bind\":true}" gives the braced part.
        // With no brace, the whole text is parsed, fails, and the caller returns null.
        return if (idx >= 0) response.substring(idx) else response
    }


    /**
     * 绑定结果数据类
     */
    data class BindResult(
        val hasBindDevice: Boolean,
        val bindDeviceId: String
    )
}
