package com.renvoro.timer.utils

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.text.SimpleDateFormat
import java.util.Locale

import org.json.JSONObject

/**
 * 支付管理器：统一处理支付状态的检查、设置和管理
 */
class PaymentManager(private val context: Context) {
    
    companion object {
        private const val TAG = LogUtils.TAG_PAYMENT
        private const val PREF_PAYMENT_STATUS = "is_paid"
        private const val PREF_REAL_PAID_SERVER = "real_paid_status_server"
        private const val PREF_ORDER_ID = "order_id"
        private const val PREF_LAST_PAYMENT_AMOUNT = "last_payment_amount"
        private const val PREF_LAST_PAYMENT_TIME = "last_payment_time"
        private const val PREF_ACTIVE_STATUS = "active_status" // 激活状态（与服务器同步）
    }

    /**
     * 是否正在支付流程中
     */
    var isInPaymentProcess: Boolean = false
        /**
         * Only setPaymentProcessActive changes this flag.
         */
        private set

    /**
     * 处理激活状态检查的响应
     */
    private fun processActivationResponse(connection: HttpURLConnection) {
        try {
            val reader = BufferedReader(InputStreamReader(connection.inputStream))
            val response = StringBuilder()
            var line: String?
            while (reader.readLine().also { line = it } != null) {
                response.append(line)
            }
            reader.close()
            
            val responseData = response.toString()
            LogUtils.d(TAG, "激活状态检查响应: $responseData")
            
            try {
                val jsonResponse = extractJsonFromResponse(responseData)
                val jsonObject = org.json.JSONObject(jsonResponse)

                // A body without a code reads as 500, so it never matches the 200, 404 or 400
                // branches.
                val code = jsonObject.optInt("code", 500)
                val hasData = jsonObject.has("data")

                if (hasData && !jsonObject.isNull("data")) {
                    val data = jsonObject.optJSONObject("data")

                    if (code == 200 && data != null) {
                        val status = data.optString("status", "") // 获取服务器返回的激活状态
                        val isActivated = status == "ACTIVATED" // 服务器是否已激活
                        // 全员免费：支付开关关闭时视为已激活
                        val isGlobalFree = !AppUpdateChecker.isPaymentRequiredCached(context)
                        val isReallyPaid = isActivated // 以服务器接口返回的激活状态为准
                        // When payment is globally switched off every device counts as activated,
                        // so the shown status can be true while the saved server value stays
                        // false.
                        val newStatus = if (isGlobalFree) true else isReallyPaid
                        val currentStatus = isPaid
                        
                        LogUtils.d(TAG, "服务器返回的激活状态: $status, 服务器已激活: $isActivated, 全员免费: $isGlobalFree, 真正付费: $isReallyPaid, 当前激活: $newStatus")
                        
                        // 保存服务端“真正付费”状态
                        sharedPreferences.edit().putBoolean(PREF_REAL_PAID_SERVER, isReallyPaid).apply()
                        // 仅在状态真正变化时处理
                        if (newStatus != currentStatus) {
                            LogUtils.d(TAG, "更新本地激活状态: $currentStatus -> $newStatus")
                            // Both keys are written in one batch, so the shown and server-paid
                            // values change together before the broadcast goes out.
                            sharedPreferences.edit()
                                .putBoolean(PREF_PAYMENT_STATUS, newStatus)
                                .putBoolean(PREF_REAL_PAID_SERVER, isReallyPaid)
                                .apply()

                            // 立即广播给需要响应的UI
                            broadcastPaymentStatusChanged(newStatus)
                        } else {
                            LogUtils.d(TAG, "本地激活状态已是最新: $newStatus")
                        }
                        
                        // 保存支付信息
                        if (isActivated) {
                            val paymentAmount = data.optDouble("payment_amount", 0.0)
                            // 优先使用服务端返回的激活来源，否则取 source，默认为 payment_info
                            val activationSourceFromServer = data.optString("activation_source", "")
                            // The activation source is taken from activation_source first, then
                            // source, then payment_info.
                            val activationSource = if (activationSourceFromServer.isNotEmpty()) {
                                activationSourceFromServer
                            } else {
                                data.optString("source", "payment_info")
                            }
                            // 从服务端返回的 activation_method 中获取激活方式
                            val activationMethodFromServer = data.optString("activation_method", "手机端激活")
                            
                            // 当来源为 sponsor_info 时，仅标记为"是否激活"，不保存支付流水/其他付费信息
                            val isSponsorActivation = activationSource == "sponsor_info"
                            // Sponsor activations keep only the activated flag, so time and order
                            // are blanked. Otherwise the 未知 and 无 placeholders are stored when the
                            // server omits them.
                            val paidTime = if (isSponsorActivation) "" else data.optString("paid_time", "未知")
                            val orderId = if (isSponsorActivation) "" else data.optString("order_id", "无")
                            
                            LogUtils.d(TAG, "保存支付信息: 支付时间=$paidTime, 订单号=$orderId, 金额=$paymentAmount, 来源=$activationSource, 激活方式=$activationMethodFromServer, sponsorOnly=$isSponsorActivation")
                            sharedPreferences.edit()
                                .putString("activation_method", activationMethodFromServer) // 直接使用服务端返回的激活方式
                                .putString("activation_source", activationSource) // 保存激活来源
                                .putFloat(PREF_LAST_PAYMENT_AMOUNT, paymentAmount.toFloat())
                                .apply {
                                    // This apply is Kotlin's scope function on the editor, not a
                                    // commit. The trailing apply() saves the whole batch at once.
                                    if (isSponsorActivation) {
                                        // 清空与付费相关的字段
                                        putString(PREF_LAST_PAYMENT_TIME, "")
                                        putString(PREF_ORDER_ID, "")
                                        putString("cached_payment_time", "")
                                        putString("cached_order_id", "")
                                        putString("cached_pay_way", "")
                                    } else {
                                        putString(PREF_LAST_PAYMENT_TIME, paidTime)
                                        putString(PREF_ORDER_ID, orderId)
                                    }
                                }
                                .apply()
                        } else {
                            LogUtils.d(TAG, "设备未激活，不保存支付信息")
                        }
                        
                        // 同步激活状态到 SharedPreferences
                        try {
                            // The active status is recomputed after the paid flags are written.
                            // Failures here do not undo the status update.
                            val currentActiveStatus = getActiveStatus()
                            sharedPreferences.edit()
                                .putInt(PREF_ACTIVE_STATUS, currentActiveStatus)
                                .apply()
                        } catch (e: Exception) {
                            // 忽略错误，不影响主流程
                        }
                    } else {
                        // A 404 is only handled here when the body still carries a non-null data
                        // field. Without data, the response falls through to the generic failure
                        // log below.
                        if (code == 404) {
                            val prefs = sharedPreferences
                            val currentIsPaid = prefs.getBoolean(PREF_PAYMENT_STATUS, false)
                            val lastPaymentTime = prefs.getString(PREF_LAST_PAYMENT_TIME, null)
                            val hasRecentPayment = lastPaymentTime != null && lastPaymentTime.isNotEmpty() && lastPaymentTime != "未知"

                            var shouldPreserveStatus = false
                            // The status is preserved only for a device already paid locally with
                            // a real recorded time; empty and the 未知 placeholder never count.
                            if (currentIsPaid && hasRecentPayment && lastPaymentTime != null) {
                                val paymentTime = try {
                                    // The stored time is read in the device's default locale and
                                    // time zone. A parse failure yields null, and then the paid
                                    // status is not preserved.
                                    val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                                    dateFormat.parse(lastPaymentTime)
                                } catch (e: Exception) {
                                    // 解析时间失败，忽略
                                    null
                                }
                                if (paymentTime != null) {
                                    val timeDiff = System.currentTimeMillis() - paymentTime.time
                                    // Grace window of 30000 ms. For example, a stored paid time of
                                    // 12:00:00 read at 12:00:20 gives 20000 ms, so the paid status
                                    // is kept; at 12:00:31 it is cleared.
                                    if (timeDiff < 30000) {
                                        LogUtils.d(TAG, "服务器未找到记录，但本地最近有支付记录（${timeDiff / 1000}秒前），可能是服务器同步延迟，保持本地支付状态")
                                        shouldPreserveStatus = true
                                    }
                                }
                            }

                            if (!shouldPreserveStatus) {
                                LogUtils.d(TAG, "设备未激活: 在payment_info表中未找到记录")
                                sharedPreferences.edit()
                                    .putBoolean(PREF_PAYMENT_STATUS, false)
                                    .putBoolean(PREF_REAL_PAID_SERVER, false)
                                    .apply()
                                clearActivationMetadataPrefsForDeactivate()
                                try {
                                    val currentActiveStatus = getActiveStatus()
                                    sharedPreferences.edit()
                                        .putInt(PREF_ACTIVE_STATUS, currentActiveStatus)
                                        .apply()
                                } catch (e: Exception) {
                                    // 忽略错误
                                }
                            }
                        } else {
                            LogUtils.e(TAG, "激活状态检查返回未知状态码: $code")
                        }
                    }
                } else if (code == 400) {
                    val message = jsonObject.optString("message", "")
                    if (message.contains("订单ID不能为空")) {
                        LogUtils.d(TAG, "收到'订单ID不能为空'错误，这表示服务器未正确处理deviceId查询")
                        val debug = jsonObject.optJSONObject("debug")
                        if (debug != null) {
                            val getData = debug.optJSONObject("get_data")
                            // A 400 is only treated as not activated when the echoed request shows
                            // a deviceId was sent. Other 400 messages are just logged.
                            if (getData != null && getData.has("deviceId")) {
                                LogUtils.d(TAG, "设备号在请求中存在，但服务器返回错误，表明设备未激活")
                                val newStatus = false
                                val currentStatus = isPaid
                                if (newStatus != currentStatus) {
                                    LogUtils.d(TAG, "更新本地激活状态: $currentStatus -> $newStatus")
                                    sharedPreferences.edit()
                                        .putBoolean(PREF_PAYMENT_STATUS, newStatus)
                                        .putBoolean(PREF_REAL_PAID_SERVER, newStatus)
                                        .putString("activation_source", "")
                                        .putString("activation_method", "")
                                        .putString(PREF_LAST_PAYMENT_TIME, "")
                                        .putString(PREF_ORDER_ID, "")
                                        .putString("cached_payment_time", "")
                                        .putString("cached_order_id", "")
                                        .putString("cached_pay_way", "")
                                        .apply()
                                    broadcastPaymentStatusChanged(newStatus)
                                }
                                // The server-paid flag is cleared even when the local status was
                                // already false and nothing was broadcast.
                                sharedPreferences.edit().putBoolean(PREF_REAL_PAID_SERVER, false).apply()
                                clearActivationMetadataPrefsForDeactivate()
                            }
                        }
                    } else {
                        LogUtils.e(TAG, "激活状态检查失败: $message")
                    }
                } else {
                    LogUtils.e(TAG, "激活状态检查失败: ${jsonObject.optString("message", "未知错误")}")
                }
                
                // 数据到达/自愈完成后统一收敛可见性策略
                broadcastSyncUserStatus("activation_check_complete", true)
            } catch (e: Exception) {
                LogUtils.e(TAG, "解析激活状态响应JSON失败: ${e.message}", e)
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "处理激活状态响应时发生错误: ${e.message}", e)
            // A failed read returns before the visibility policy runs. A JSON parse failure is
            // caught inside, so the policy below still runs.
            return
        }
        // 响应处理结束后应用一次可见性策略，确保默认隐藏等不被覆盖
        try {
            // This runs last, so the defaults reflect the status just written.
            ComponentVisibilityMigration.applySpecialCardsDefaultsFinalized(context, isPaid, isTemporaryActivated())
        } catch (e: Exception) {
        }
    }

    /**
     * 发送支付状态变更广播
     */
    private fun broadcastPaymentStatusChanged(isPaid: Boolean) {
        try {
            val intent = android.content.Intent("com.renvoro.timer.ACTION_PAYMENT_STATUS_CHANGED")
            intent.putExtra("isPaid", isPaid)
            // Limiting the broadcast to this package keeps it from reaching other apps.
            intent.setPackage(context.packageName)
            // 额外携带全员免费开关状态
            try { intent.putExtra("paymentRequired", AppUpdateChecker.isPaymentRequiredCached(context)) } catch (_: Exception) {}
            context.sendBroadcast(intent)
            LogUtils.d(TAG, "已发送支付状态变更广播: isPaid=$isPaid")
        } catch (e: Exception) {
            LogUtils.e(TAG, "发送支付状态变更广播失败: ${e.message}")
        }
    }

    /**
     * 发送同步用户状态广播
     */
    private fun broadcastSyncUserStatus(reason: String = "general_sync", forceRefresh: Boolean = true) {
        try {
            val intent = android.content.Intent("com.renvoro.timer.ACTION_SYNC_USER_STATUS")
            intent.setPackage(context.packageName)
            // 兼容接收端读取 paymentRequired 字段
            try { intent.putExtra("paymentRequired", AppUpdateChecker.isPaymentRequiredCached(context)) } catch (_: Exception) {}
            intent.putExtra("reason", reason)
            intent.putExtra("force_refresh", forceRefresh)
            context.sendBroadcast(intent)
            LogUtils.d(TAG, "已发送同步用户状态广播: reason=$reason, forceRefresh=$forceRefresh")
        } catch (e: Exception) {
            LogUtils.e(TAG, "发送同步用户状态广播失败: ${e.message}")
        }
    }


    
    /**
     * 设置支付流程状态
     * @param active 是否正在支付流程中
     */
    fun setPaymentProcessActive(active: Boolean) {
        isInPaymentProcess = active
        LogUtils.d(TAG, "支付流程状态: ${if (active) "激活" else "结束"}")
    }
    

    
    /**
     * 获取激活方式
     */
    fun getActivationMethod(): String {
        // Checks run in a fixed order: unpaid, then sponsor, then cached method, then the email
        // lookup. An unpaid device always gets 未知.
        if (!isPaid) {
            return "未知"
        }
        
        // 赞助打赏激活：来源字段为 sponsor_info，单独显示
        if (isSponsorRewardActivation()) {
            return "赞助打赏激活"
        }
        
        val prefs = sharedPreferences
        val cachedActivationMethod = prefs.getString("activation_method", null)
        if (cachedActivationMethod != null) {
            // 特殊处理：支付方式为管理员激活时，显示为 "免付费特权激活"
            val cachedPayWay = try { prefs.getString("cached_pay_way", "") ?: "" } catch (e: Exception) { "" }
            // The cached pay way is checked before the method itself, so an admin pay way wins
            // over any stored method.
            if (cachedPayWay.trim() == "管理员激活") {
                return "免付费特权激活"
            }
            // 缓存的激活方式为 "管理员激活" 时同样转换
            if (cachedActivationMethod.trim() == "管理员激活") {
                return "免付费特权激活"
            }
            return cachedActivationMethod
        }
        
        try {
            val emailPrefs = context.getSharedPreferences("email_registration", Context.MODE_PRIVATE)
            val isRegistered = emailPrefs.getBoolean("email_registered", false)
            val email = emailPrefs.getString("registered_email", "") ?: ""
            if (isRegistered && email.isNotEmpty()) {
                getPaymentInfoByEmail(email)
                // Preferences are read again after the lookup, so whatever it stored is what gets
                // returned.
                val activationMethod = prefs.getString("activation_method", null)
                if (activationMethod != null) {
                    return activationMethod
                }
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "获取激活方式失败: ${e.message}", e)
        }
        
        // 默认返回手机端激活
        return "手机端激活"
    }
}
