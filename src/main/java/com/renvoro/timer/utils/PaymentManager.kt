package com.renvoro.timer.utils

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Random
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class PaymentManager private constructor(private val context: Context) {

    companion object {
        @Volatile
        private var instance: PaymentManager? = null

        // 支付流水抑制窗口截止时间（毫秒）
        @Volatile
        private var sponsorPayLedgerSuppressUntilMs: Long = 0L

        // 冷启动验证和邮件同步防重标记
        private val coldStartActivationVerified = AtomicBoolean(false)
        private val coldStartEmailSynced = AtomicBoolean(false)

        // 登录会话有效期：4小时（毫秒）
        private const val LOGIN_SESSION_VALID_PERIOD = 4 * 60 * 60 * 1000L

        fun getInstance(context: Context): PaymentManager {
            // Double-checked locking; only the application context is kept, so the singleton never
            // holds an Activity.
            return instance ?: synchronized(this) {
                instance ?: PaymentManager(context.applicationContext).also {
                    instance = it
                }
            }
        }
    }

    private val TAG = "PaymentManager"
    // SharedPreferences名称
    private val PREF_NAME = "payment_pref"
    // SharedPreferences键
    private val PREF_PAYMENT_STATUS = "payment_status"
    private val PREF_REAL_PAID_SERVER = "real_paid_server"  // 服务器返回的付费状态
    private val PREF_LOGIN_COUNT = "login_count"
    private val PREF_TOTAL_USAGE_TIME = "total_usage_time"
    private val PREF_FIRST_INSTALL_TIME = "first_install_time"
    // 服务器创建时间（毫秒时间戳）
    private val PREF_SERVER_CREATE_TIME_MS = "server_create_time_ms"
    private val PREF_PAYMENT_AMOUNT = "payment_amount"
    private val PREF_ORDER_ID = "order_id"
    private val PREF_LAST_SESSION_START = "last_session_start"
    private val PREF_LAST_SAVE_TIME = "last_save_time"

    // 诊断字段：最近一次支付上下文
    private val PREF_LAST_ORDER_NO = "last_order_no"
    private val PREF_LAST_TRADE_NO = "last_trade_no"
    private val PREF_LAST_PAYMENT_AMOUNT = "last_payment_amount"
    private val PREF_LAST_PAYMENT_TIME = "last_payment_time"

    // 应用启动时间
    private val PREF_APP_START_TIME = "app_start_time"
    // 会话开始时间
    private val PREF_SESSION_START_TIME = "session_start_time"

    // 上次会话保存的时间戳
    private val PREF_LAST_SESSION_SAVED_TIME = "last_session_saved_time"

    // 会话备份ID
    private val PREF_SESSION_BACKUP_ID = "session_backup_id"

    // 从远程服务器获取的总使用时长（毫秒）
    private val PREF_REMOTE_USAGE_DURATION = "remote_usage_duration"
    
    // 是否已从远程服务器同步过总使用时长
    private val PREF_HAS_SYNCED_FROM_REMOTE = "has_synced_from_remote"

    // 上次远程同步的批次桶
    private val PREF_LAST_SYNCED_BUCKET = "last_synced_bucket"
    
    // 自动计时器使用次数
    private val PREF_AUTO_TIMER_COUNT = "auto_timer_count"
    
    // 激活状态
    private val PREF_ACTIVE_STATUS = "active_status"
    
    // 新试用基线：登录/自动计时基线
    private val PREF_TRIAL_BASELINE_LOGIN_COUNT = "trial_baseline_login_count"
    private val PREF_TRIAL_BASELINE_AUTO_COUNT = "trial_baseline_auto_count"
    // 迁移版本号（用于重置试用）
    private val PREF_TRIAL_VERSION = "trial_version"
    // 试用基线是否已从服务端同步
    private val PREF_TRIAL_BASELINE_SYNCED = "trial_baseline_synced"
    
    // 试用期限制：登录/自动计时分开计算
    val FREE_TRIAL_LOGIN_COUNT = 18          // 试用期登录/切前台累计次数上限
    val FREE_TRIAL_AUTO_TIMER_COUNT = 9      // 试用期自动计时累计次数上限
    val RESET_TRIAL_LOGIN_COUNT = 18         // 新版本重置登录/切前台次数
    val RESET_TRIAL_AUTO_TIMER_COUNT = 9     // 新版本重置自动计时次数

    private val isSaving = AtomicBoolean(false)

    // 上次同步桶，初始为-1表示尚未同步
    private var lastSyncedBucket: Long = -1L

    // 登录状态同步时间间隔（5分钟）
    private val SYNC_INTERVAL_MILLIS = 5 * 60 * 1000L

    private var isInPaymentProcess = false  // 标记是否处于支付流程中

    // 设备信息管理器
    private var deviceInfoManager = DeviceInfoManager(context)

    // 调试计数器
    private var logCounter = 0

    // 缓存：自动计时器工作次数
    @Volatile
    private var autoTimerCount: Int = 0

    // 记录应用启动时间
    private var appStartTime: Long = 0
    // 上次保存时间
    private var lastSaveTime: Long = 0
    // 初始化块
    init {
        // 初始化有效的起始时间
        val currentTime = System.currentTimeMillis()
        // 生成唯一的会话备份ID
        val sessionId = "${System.currentTimeMillis()}_${Random().nextInt(10000)}"

        // 初始化时读取自动计时次数
        val prefs = getSharedPreferences()
        autoTimerCount = prefs.getInt(PREF_AUTO_TIMER_COUNT, 0)
        LogUtils.d(TAG, "初始化时加载的自动报时次数: $autoTimerCount 次")

        // 新试用：若版本不一致则重置基线
        checkAndResetTrialBaselineIfVersionChanged(prefs)

        appStartTime = currentTime
        lastSaveTime = currentTime

        // 创建新的会话备份记录
        prefs.edit()
            .putLong(PREF_SESSION_START_TIME, lastSaveTime)
            .putLong(PREF_LAST_SESSION_SAVED_TIME, lastSaveTime)
            .putString(PREF_SESSION_BACKUP_ID, sessionId)
            .apply()
        LogUtils.d(TAG, "创建新会话 ID: $sessionId, 开始时间: ${formatDateTime(currentTime)}")

        try {
            // -1 means no sync yet, and is also used when the read fails.
            lastSyncedBucket = getSharedPreferences().getLong(PREF_LAST_SYNCED_BUCKET, -1L)
        } catch (e: Exception) {
            lastSyncedBucket = -1L
        }

        val deviceId = deviceInfoManager.getDeviceId()
        LogUtils.d(TAG, "当前设备号: $deviceId")

        // 后台刷新自动计时次数缓存
        CoroutineScope(Dispatchers.IO).launch {
            // Refreshes the cache off the main thread, keeping the current value if the key is
            // missing.
            autoTimerCount = prefs.getInt(PREF_AUTO_TIMER_COUNT, autoTimerCount)
        }
    }

    /**
     * 开启支付流水抑制窗口（默认 1 分钟，最少 5 秒），窗口内不记录支付字段
     */
    fun beginSponsorPayLedgerSuppressWindow(durationMs: Long = 60_000L) {
        // The deadline lives in the companion object, so it is shared process-wide; durations
        // under 5 s are raised, e.g. 2_000 still suppresses until now + 5_000.
        sponsorPayLedgerSuppressUntilMs =
            System.currentTimeMillis() + durationMs.coerceAtLeast(5_000L)
    }

    fun endSponsorPayLedgerSuppressWindow() {
        // Zero ends the window at once, because the current time is always greater than 0.
        sponsorPayLedgerSuppressUntilMs = 0L
    }

    fun isSponsorPayLedgerSuppressActive(): Boolean {
        return System.currentTimeMillis() < sponsorPayLedgerSuppressUntilMs
    }

    fun getAutoTimerCount(): Int {
        return try {
            // The stored value wins; the cached count is used only when the key is absent or the
            // read throws.
            getSharedPreferences().getInt(PREF_AUTO_TIMER_COUNT, autoTimerCount)
        } catch (e: Exception) {
            autoTimerCount
        }
    }

    fun incrementAutoTimerCount(): Int {
        val prefs = getSharedPreferences()
        // Reads the persisted count first, falling back to the cache, so the cache and storage
        // both end at beforeVal + 1.
        val beforeVal = try {
            prefs.getInt(PREF_AUTO_TIMER_COUNT, autoTimerCount)
        } catch (e: Exception) {
            autoTimerCount
        }
        val newVal = beforeVal + 1
        autoTimerCount = newVal
        try {
            prefs.edit().putInt(PREF_AUTO_TIMER_COUNT, newVal).apply()
        } catch (_: Exception) {
        }
        // Receives both the old and the new count.
        maybeNotifyTrialEndedDueToAuto(beforeVal, newVal)
        return newVal
    }

    // 2 = 临时激活，1 = 已付费，0 = 未激活
    fun getActiveStatus(): Int {
        // Temporary activation takes precedence, so a user who is both temporarily activated and
        // paid reports 2.
        return if (isTemporaryActivated()) 2 else if (isPaid()) 1 else 0
    }

    /**
     * 格式化日期时间
     */
    private fun formatDateTime(timestamp: Long): String {
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())
        return sdf.format(java.util.Date(timestamp))
    }

    /**
     * 从包含HTML的响应中提取JSON部分
     * 找到最后一个 '{' 或 '[' 字符，并返回从该位置到字符串结尾的子字符串
     */
    private fun extractJsonFromResponse(response: String): String {
        // 如果响应已经是标准JSON（以 { 或 [ 开头），直接返回
        if (response.trim().startsWith("{") || response.trim().startsWith("[")) {
            // Already-JSON input is returned trimmed; the fallback branches return untrimmed text.
            return response.trim()
        }

        // 否则，尝试找到JSON的开始位置
        val lastBraceIndex = response.lastIndexOf('{')
        val lastBracketIndex = response.lastIndexOf('[')
        // Takes the later of the last '{' and last '['; e.g. "<p>ok</p>{\"code\":0}" yields
        // "{\"code\":0}".
        val jsonStartIndex = maxOf(lastBraceIndex, lastBracketIndex)
        return if (jsonStartIndex >= 0) {
            response.substring(jsonStartIndex)
        } else {
            // 如果找不到JSON开始标记，返回原始响应
            response
        }
    }


    // 记录应用打开（仅从欢迎界面进入时累加）
    fun recordAppLaunch(fromWelcomeScreen: Boolean = false) {
        val prefs = getSharedPreferences()

        // 仅当从欢迎界面进入时才增加打开次数
        if (fromWelcomeScreen) {
            // 记录本次登录时间
            val currentTime = System.currentTimeMillis()
            prefs.edit().putLong("last_login_recorded_time", currentTime).apply()

            // 获取当前登录次数
            val currentCount = prefs.getInt(PREF_LOGIN_COUNT, 0)
            // 检查是否已经从远程服务器同步过总使用时长
            val hasSyncedFromRemote = prefs.getBoolean(PREF_HAS_SYNCED_FROM_REMOTE, false)
            // 判断是否是软件重装/数据清理的情况（本地登录次数为0）
            val isReinstallScenario = (currentCount == 0)

            LogUtils.d(TAG, "启动同步: 打开次数(前)=$currentCount, 已远程同步=$hasSyncedFromRemote")

            // 在 IO 线程更新打开次数，避免阻塞主线程
            CoroutineScope(Dispatchers.IO).launch {
                val newCount = currentCount + 1
                // commit() blocks only this IO thread.
                getSharedPreferences().edit().putInt(PREF_LOGIN_COUNT, newCount).commit()
                LogUtils.d(TAG, "启动同步: 打开次数(后)=$newCount, 已远程同步=$hasSyncedFromRemote, 重装=$isReinstallScenario")
            }

            // 安装时间仅在首次写入
            if (!prefs.contains(PREF_FIRST_INSTALL_TIME)) {
                val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                prefs.edit().putString(PREF_FIRST_INSTALL_TIME, dateFormat.format(Date())).apply()
            }
        } else {
            LogUtils.d(TAG, "不是从欢迎界面进入，不增加软件打开次数")
        }
    }

    /**
     * 延迟 30 秒后推送本地数据到服务器
     */
    private fun scheduleDeferredLocalDataPush() {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Any exception during the 30 s wait skips the push; failures of the push itself
                // are ignored.
                delay(30_000L)
            } catch (e: Exception) {
                return@launch
            }
            try {
                syncLocalDataToRemote(false)
            } catch (_: Exception) {
            }
        }
    }

    /**
     * 用本机 email_registration 中的邮箱强制向服务端刷新一次管理员角色
     */
    private fun refreshAdminRoleFromLocalEmail() {
        try {
            val emailPrefs = context.getSharedPreferences("email_registration", Context.MODE_PRIVATE)
            // The email may be null and is passed on unchanged.
            val email = emailPrefs.getString("registered_email", null)
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    AdminRoleManager.forceRefresh(context, email)
                } catch (_: Exception) {
                }
            }
        } catch (_: Exception) {
        }
    }

  /**
 * 在支付成功后调用，标记用户已付费（同时添加诊断上下文字段）
 */
fun recordPayment(orderId: String, amount: Float) {
    // While the window is active nothing is written and no sync starts; the call returns without
    // error.
    if (isSponsorPayLedgerSuppressActive()) {
        LogUtils.d(TAG, "跳过 recordPayment（赞助支付窗口，避免误写入付费激活字段）")
        return
    }
    // All payment fields go into one editor and are applied together before the remote sync
    // starts.
    val prefs = getSharedPreferences().edit()
    prefs.putBoolean(PREF_PAYMENT_STATUS, true)
    prefs.putString(PREF_ORDER_ID, orderId)
    prefs.putFloat(PREF_PAYMENT_AMOUNT, amount)

    val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
    val payTime = dateFormat.format(Date())
    prefs.putString(PREF_LAST_PAYMENT_TIME, payTime)

    prefs.apply()

    syncLocalDataToRemote(true)

    LogUtils.d(TAG, "用户付费记录已保存并同步到服务器: 订单ID=$orderId, 金额=$amount")
}
}
