package com.renvoro.timer.utils

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Random
import java.util.TimeZone

class PaymentManager private constructor(private val context: Context) {
    
    companion object {
        /**
         * 解析时间戳或字符串日期为毫秒时间戳
         * @param tries 支持的日期格式模板集合
         * @param s 原始字符串（日期字符串或时间戳数字字符串）
         * @return 成功解析则返回毫秒时间戳，否则返回 null
         */
        private fun parseMs(tries: List<String>, s: String): Long? {
            if (s.isEmpty()) return null
            
            // 纯数字 → 可能是秒或毫秒
            if (s.all { it.isDigit() }) {
                val num = try { s.toLong() } catch (_: Exception) { return null }
                // 秒级转换为毫秒
                return if (s.length <= 10) num * 1000 else num
            }
            
            // 字符串 → 依次尝试各日期格式
            for (p in tries) {
                try {
                    val fmt = SimpleDateFormat(p, Locale.getDefault())
                    // 带时区的格式按 UTC 解析，其余按 Asia/Shanghai 解析
                    val useUtc = p.contains("XXX") || p.contains("'Z'")
                    fmt.timeZone = if (useUtc) TimeZone.getTimeZone("UTC") else TimeZone.getTimeZone("Asia/Shanghai")
                    val d = fmt.parse(s)
                    if (d != null) return d.time
                } catch (_: Exception) { /* try next */ }
            }
            return null
        }

        @Volatile
        private var INSTANCE: PaymentManager? = null
        
        fun getInstance(context: Context): PaymentManager {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: PaymentManager(context.applicationContext).also { INSTANCE = it }
            }
        }
    }

    private val TAG = "PaymentManager"
    
    private val PREF_NAME = "summer_clock_preferences"
    private val PREF_PAYMENT_STATUS = "payment_status"
    private val PREF_REAL_PAID_SERVER = "real_paid_server"
    private val PREF_LOGIN_COUNT = "login_count"
    private val PREF_ORDER_ID = "order_id"
    private val PREF_LAST_ORDER_NO = "last_order_no"
    private val PREF_LAST_PAYMENT_AMOUNT = "last_payment_amount"
    private val PREF_LAST_PAYMENT_TIME = "last_payment_time"
    private val PREF_HAS_SYNCED_FROM_REMOTE = "has_synced_from_remote"
    private val PREF_TRIAL_BASELINE_LOGIN_COUNT = "trial_baseline_login_count"
    private val PREF_TRIAL_BASELINE_AUTO_COUNT = "trial_baseline_auto_count"
    private val PREF_TRIAL_BASELINE_SYNCED = "trial_baseline_synced"
    
    /**
     * 支付是否处于进行中（用于避免在支付流程中自动弹窗）
     */
    private var isInPaymentProcess: Boolean = false

    private val deviceInfoManager = DeviceInfoManager.getInstance(context)

    /**
     * 免费试用是否已结束（相对基准值的登录次数或自动报时次数达到上限）
     */
    fun isTrialEnded(): Boolean {
        if (isPaid()) {
            return false
        }
        val loginCount = getLoginCount()
        val autoCount = getAutoTimerCount()
        val prefs = getSharedPreferences()
        val baselineLoginCount = prefs.getInt(PREF_TRIAL_BASELINE_LOGIN_COUNT, 0)
        val baselineAutoCount = prefs.getInt(PREF_TRIAL_BASELINE_AUTO_COUNT, 0)
        val relativeLoginCount = loginCount - baselineLoginCount
        val relativeAutoCount = autoCount - baselineAutoCount
        val trialLoginLimit = getTrialLoginLimit()
        val trialAutoLimit = getTrialAutoLimit()
        val isEnded = relativeLoginCount >= trialLoginLimit || relativeAutoCount >= trialAutoLimit
        LogUtils.d(TAG, "免费试用检查: 登录次数=$loginCount(基准=$baselineLoginCount, 相对=$relativeLoginCount, 限制=$trialLoginLimit), 自动报时=$autoCount(基准=$baselineAutoCount, 相对=$relativeAutoCount, 限制=$trialAutoLimit), 试用是否结束=$isEnded")
        return isEnded
    }

    /**
     * 试用进度百分比（0-100），取登录次数与自动报时次数中较大的一项
     */
    fun getTrialTimePercentage(): Int {
        if (isPaid()) {
            return 0
        }
        val loginCount = getLoginCount()
        val autoCount = getAutoTimerCount()
        val prefs = getSharedPreferences()
        val baselineLoginCount = prefs.getInt(PREF_TRIAL_BASELINE_LOGIN_COUNT, 0)
        val baselineAutoCount = prefs.getInt(PREF_TRIAL_BASELINE_AUTO_COUNT, 0)
        val relativeLoginCount = loginCount - baselineLoginCount
        val relativeAutoCount = autoCount - baselineAutoCount
        val trialLoginLimit = getTrialLoginLimit()
        val trialAutoLimit = getTrialAutoLimit()
        val percentByLogin = if (trialLoginLimit > 0) relativeLoginCount * 100 / trialLoginLimit else 0
        val percentByAuto = if (trialAutoLimit > 0) relativeAutoCount * 100 / trialAutoLimit else 0
        return maxOf(percentByLogin, percentByAuto).coerceIn(0, 100)
    }

    /**
     * 登录次数从未达上限变为达到上限时，立即广播同步用户状态
     */
    private fun maybeNotifyTrialEndedDueToLogin(beforeCount: Int, afterCount: Int) {
        try {
            val requirePayment = AppUpdateChecker.isPaymentRequiredCached(context)
            if (!requirePayment || isPaid()) {
                return
            }
            val prefs = getSharedPreferences()
            val baselineLoginCount = prefs.getInt(PREF_TRIAL_BASELINE_LOGIN_COUNT, 0)
            val relativeBeforeCount = beforeCount - baselineLoginCount
            val relativeAfterCount = afterCount - baselineLoginCount
            val trialLoginLimit = getTrialLoginLimit()
            val beforeEnded = relativeBeforeCount >= trialLoginLimit
            val afterEnded = relativeAfterCount >= trialLoginLimit
            if (!beforeEnded && afterEnded) {
                LogUtils.d(TAG, "检测到试用期因软件打开次数刚刚结束: $beforeCount(相对=$relativeBeforeCount) -> $afterCount(相对=$relativeAfterCount)，立即广播同步用户状态并重算报时")
                broadcastSyncUserStatus("login_count_exceeded", true)
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "软件打开次数阈值切换即时通知失败: ${e.message}", e)
        }
    }

    /**
     * 自动报时次数从未达上限变为达到上限时，立即广播同步用户状态
     */
    private fun maybeNotifyTrialEndedDueToAuto(beforeCount: Int, afterCount: Int) {
        try {
            val requirePayment = AppUpdateChecker.isPaymentRequiredCached(context)
            if (!requirePayment || isPaid()) {
                return
            }
            val prefs = getSharedPreferences()
            val baselineAutoCount = prefs.getInt(PREF_TRIAL_BASELINE_AUTO_COUNT, 0)
            val relativeBeforeCount = beforeCount - baselineAutoCount
            val relativeAfterCount = afterCount - baselineAutoCount
            val trialAutoLimit = getTrialAutoLimit()
            val beforeEnded = relativeBeforeCount >= trialAutoLimit
            val afterEnded = relativeAfterCount >= trialAutoLimit
            if (!beforeEnded && afterEnded) {
                LogUtils.d(TAG, "检测到试用期因自动报时次数刚刚用完: $beforeCount(相对=$relativeBeforeCount) -> $afterCount(相对=$relativeAfterCount)，限制=$trialAutoLimit，立即广播同步用户状态并重算报时")
                broadcastSyncUserStatus("auto_count_exceeded", true)
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "自动报时次数阈值切换即时通知失败: ${e.message}", e)
        }
    }
    
    /**
     * 获取登录次数
     */
    fun getLoginCount(): Int {
        val prefs = getSharedPreferences()
        var loginCount = prefs.getInt(PREF_LOGIN_COUNT, 0)
        if (loginCount <= 0) {
            loginCount = 1
        }
        return loginCount
    }
    
    /**
     * 检查用户是否已付费
     * 返回累计成功支付标志
     */
    fun isPaid(): Boolean {
        // 特殊品牌分组：品牌/厂商为 Dianming 的设备视为已激活，始终返回 true。
        if (isSpecialGroupDevice()) {
            return true
        }
        val prefs = getSharedPreferences()
        return prefs.getBoolean(PREF_REAL_PAID_SERVER, false)
    }

    /**
     * 检测是否为特殊品牌分组设备（品牌或厂商为 Dianming）。
     * 该类设备默认视为已激活，等价于已付费状态，用于放宽付费/激活校验逻辑。
     */
    fun isSpecialGroupDevice(): Boolean {
        return try {
            val brand = (Build.BRAND ?: "").lowercase(Locale.getDefault())
            val manufacturer = (Build.MANUFACTURER ?: "").lowercase(Locale.getDefault())
            brand.contains("dianming") || manufacturer.contains("dianming")
        } catch (e: Exception) {
            LogUtils.e(TAG, "检查设备品牌失败: ${e.message}", e)
            false
        }
    }

    /**
     * 仅依据服务端上报的付费状态判断是否真实付费（不包含特殊品牌逻辑）
     */
    fun isRealPaidOnly(): Boolean {
        val prefs = getSharedPreferences()
        return prefs.getBoolean(PREF_REAL_PAID_SERVER, false)
    }

    /**
     * 当前激活是否由赞助奖励信息（sponsor-info）写入。
     * 须与 [isRealPaidOnly] 同时满足。
     */
    fun isSponsorRewardActivation(): Boolean {
        if (!isRealPaidOnly()) return false
        return try {
            val source = getSharedPreferences().getString("activation_source", "") ?: ""
            source == "sponsor_info"
        } catch (_: Exception) {
            false
        }
    }

    /**
     * 清除激活有效期相关元数据 SharedPreferences 字段
     */
    private fun clearActivationMetadataPrefsForDeactivate() {
        try {
            getSharedPreferences().edit()
                .putString("activation_source", "")
                .putString("activation_method", "")
                .putString(PREF_LAST_PAYMENT_TIME, "")
                .putString(PREF_ORDER_ID, "")
                .putString("cached_payment_time", "")
                .putString("cached_order_id", "")
                .putString("cached_pay_way", "")
                .apply()
        } catch (_: Exception) { }
    }

    /**
     * 是否为临时激活：无需付费且未真实付费
     */
    fun isTemporaryActivated(): Boolean {
        val requirePayment = AppUpdateChecker.isPaymentRequiredCached(context)
        val realPaid = isRealPaidOnly()
        return !requirePayment && !realPaid
    }
    
    /**
     * 设置支付状态，保存后立即同步到远端
     */
    fun setPaymentStatus(isPaid: Boolean) {
        val prefs = getSharedPreferences()
        prefs.edit().putBoolean(PREF_PAYMENT_STATUS, isPaid).apply()
        syncLocalDataToRemote(true)
    }
    
    /**
     * 获取累计使用时间（秒），固定返回 0
     */
    fun getTotalUsageTimeInSeconds(): Long {
        return 0L
    }
    
    /**
     * 获取格式化的使用时间字符串，固定返回零值
     */
    fun getFormattedUsageTime(): String {
        return "0小时0分0秒"
    }
    
    /**
     * 获取数值形式的使用时间字符串，固定返回零值
     */
    fun getFormattedUsageTimeNumeric(): String {
        return "0.00"
    }
    
    /**
     * 获取当前会话时间（秒），固定返回 0
     */
    fun getCurrentSessionTimeInSeconds(): Long {
        return 0L
    }
    
    /**
     * 获取总使用时间（包括当前会话），固定返回 0
     */
    fun getTotalUsageTimeWithCurrentSession(): Long {
        return 0L
    }
    
    /**
     * 获取远端服务器的累计使用时长，固定返回 0
     */
    fun getRemoteUsageDuration(): Long {
        return 0L
    }
    
    /**
     * 格式化时间显示
     */
    fun formatTime(seconds: Long): String {
        val days = seconds / 86400
        val hours = (seconds % 86400) / 3600
        val minutes = (seconds % 3600) / 60
        val remainingSeconds = seconds % 60
        
        return when {
            days > 0 -> {
                val result = StringBuilder("${days}天")
                if (hours > 0) result.append("${hours}小时")
                if (minutes > 0) result.append("${minutes}分")
                if (remainingSeconds > 0) result.append("${remainingSeconds}秒")
                result.toString()
            }
            hours > 0 -> {
                val result = StringBuilder("${hours}小时")
                if (minutes > 0) result.append("${minutes}分")
                if (remainingSeconds > 0) result.append("${remainingSeconds}秒")
                result.toString()
            }
            minutes > 0 -> {
                val result = StringBuilder("${minutes}分")
                if (remainingSeconds > 0) result.append("${remainingSeconds}秒")
                result.toString()
            }
            else -> "${remainingSeconds}秒"
        }
    }
    
    /**
     * 获取SharedPreferences实例
     */
    fun getSharedPreferences(): SharedPreferences {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    }

    /**
     * 历史是否至少成功从远端拉取过一次用户状态
     */
    fun hasEverSyncedFromRemote(): Boolean {
        return try {
            getSharedPreferences().getBoolean(PREF_HAS_SYNCED_FROM_REMOTE, false)
        } catch (_: Exception) {
            false
        }
    }
    
    /**
     * 生成订单号
     * 格式：LST-T{yyyyMMddHHmmss}-R{4位随机数}
     */
    fun generateOrderId(): String {
        val dateFormat = SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault())
        val timestamp = dateFormat.format(Date())
        
        // 生成4位随机数
        val random = Random().nextInt(10000)
        val randomStr = String.format(Locale.US, "%04d", random)
        
        return "LST-T${timestamp}-R${randomStr}"
    }
    
    /**
     * 获取设备唯一标识
     */
    fun getDeviceId(): String {
        return deviceInfoManager.getDeviceId()
    }
    
    /**
     * 保存最近一次下单的订单号与金额
     */
    fun saveLastOrderInfo(orderId: String, amount: Float) {
        val prefs = getSharedPreferences().edit()
        prefs.putString(PREF_LAST_ORDER_NO, orderId)
        prefs.putFloat(PREF_LAST_PAYMENT_AMOUNT, amount)
        prefs.apply()
    }

    /**
     * 获取最近一次下单的订单号
     */
    fun getLastOrderId(): String {
        val prefs = getSharedPreferences()
        return prefs.getString(PREF_LAST_ORDER_NO, "") ?: ""
    }

    /**
     * 是否应展示付费/激活弹窗
     * 规则：未激活 && 需要收费 && 不在免费试用期 && 相对基准值的登录次数/自动报时次数达到上限
     */
    fun shouldShowPaymentDialog(): Boolean {
        if (isPaid()) {
            return false
        }
        if (!AppUpdateChecker.isPaymentRequiredCached(context)) {
            return false
        }
        if (isInFreeTrial()) {
            LogUtils.d(TAG, "仍在免费试用期内，不自动显示激活软件弹窗")
            return false
        }
        try {
            if (PaymentDialog.hasShownInSession()) {
                LogUtils.d(TAG, "本次会话已展示过激活软件弹窗，不再自动弹出")
                return false
            }
        } catch (_: Exception) { }
        
        // 检查是否已在支付流程中
        if (isInPaymentProcess) {
            LogUtils.d(TAG, "正在支付流程中，不显示激活软件弹窗")
            return false
        }
        
        val loginCount = getLoginCount()
        val timerCount = getAutoTimerCount()
        val prefs = getSharedPreferences()
        val baselineLoginCount = prefs.getInt(PREF_TRIAL_BASELINE_LOGIN_COUNT, -1)
        val baselineAutoCount = prefs.getInt(PREF_TRIAL_BASELINE_AUTO_COUNT, -1)
        
        // 基准值已初始化：按相对基准值的次数与上限比较
        if (baselineLoginCount >= 0 && baselineAutoCount >= 0) {
            val relativeLoginCount = loginCount - baselineLoginCount
            val relativeAutoCount = timerCount - baselineAutoCount
            val trialLoginLimit = getTrialLoginLimit()
            val trialTimerLimit = getTrialAutoLimit()
            val shouldShow = relativeLoginCount >= trialLoginLimit || relativeAutoCount >= trialTimerLimit
            
            // 输出判定结果日志（每10次输出一次，避免日志过多）
            logCounter++
            if (logCounter % 10 == 0) {
                LogUtils.d(TAG, "检查是否显示激活软件弹窗: 登录次数=$loginCount(基准=$baselineLoginCount, 相对=$relativeLoginCount), 自动报时=$timerCount(基准=$baselineAutoCount, 相对=$relativeAutoCount), 结果=$shouldShow")
                logCounter = 0
            }
            return shouldShow
        }
        
        // 基准值未初始化：无论是否首次安装都不展示弹窗
        if (isFirstInstallForTrial()) {
            LogUtils.d(TAG, "首次安装，基准值未初始化，不显示激活软件弹窗")
            return false
        }
        LogUtils.d(TAG, "基准值未初始化且不是首次安装，等待服务器同步，不显示激活软件弹窗")
        return false
    }
    
    private var logCounter = 0
    
    /**
     * 检测是否为首次安装（用于应用试用期）
     * 
     * 判定逻辑：
     * 1. 如果基准值存在，基准登录次数和自动报时次数均 <= 1 时视为首次安装
     * 2. 如果基准值不存在，但已同步基准值，当前登录次数和自动报时次数均 <= 1 时视为首次安装
     * 3. 如果基准值不存在且未同步，不视为首次安装
     * 
     * @return true表示首次安装，false表示不是首次安装
     */
    private fun isFirstInstallForTrial(): Boolean {
        val prefs = getSharedPreferences()
        val baselineLoginCount = prefs.getInt(PREF_TRIAL_BASELINE_LOGIN_COUNT, -1)
        val baselineAutoCount = prefs.getInt(PREF_TRIAL_BASELINE_AUTO_COUNT, -1)
        val hasSynced = prefs.getBoolean(PREF_TRIAL_BASELINE_SYNCED, false)
        
        // 基准值存在：按基准值判定
        if (baselineLoginCount >= 0 && baselineAutoCount >= 0) {
            return baselineLoginCount <= 1 && baselineAutoCount <= 1
        }
        
        if ((baselineLoginCount >= 0 && baselineAutoCount >= 0)) {
            return false
        }
        
        // 基准值不存在，但已同步基准值：检查实际的登录次数和自动报时次数
        if (hasSynced) {
            val currentLoginCount = getLoginCount()
            val currentAutoCount = getAutoTimerCount()
            return currentLoginCount <= 1 && currentAutoCount <= 1
        }
        
        // 基准值不存在且未同步
        return false
    }
}
