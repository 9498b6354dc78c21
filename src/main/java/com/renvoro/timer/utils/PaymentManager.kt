/*
 * Holds one process-wide record of paid, activation and free-trial state in the SharedPreferences
 * file "payment_pref" and reconciles it with a backend through HttpURLConnection requests run on
 * IO coroutines. Trial usage is the launch count and the automatic announcement count minus
 * per-version baselines, compared with version-dependent limits; while payment is required, the
 * increment that first reaches a limit sends an in-app broadcast. Local state goes out through
 * syncLocalDataToRemote and recordPaymentToServer. Server state comes in through
 * processUserDataResponse, which keeps the larger of each counter, and processActivationResponse,
 * which overwrites the real-paid flag that isPaid reads. The single instance must come from
 * getInstance, whose construction first re-bases the trial when the installed version changed, and
 * saving an activation restores backed-up alarm settings and asks the timer service to recompute.
 */
package com.renvoro.timer.utils

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.util.DisplayMetrics
import android.view.WindowManager
import com.renvoro.timer.RenvoRoTimerApp
import com.renvoro.timer.data.local.AlarmPreferences
import com.renvoro.timer.data.model.AlarmSettings
import com.renvoro.timer.service.UnifiedTimerService
import com.renvoro.timer.util.DefaultVoiceTypeHelper
import com.renvoro.timer.util.NotificationSoundHelper
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Random
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Created only through getInstance, which passes the application context, so the singleton never
 * holds an Activity. All durable state lives in SharedPreferences plus a few in-memory fields.
 * Apart from getInstance and the Volatile and atomic fields, no method here takes a lock, so
 * callers on several threads work directly against the same preferences file.
 */
class PaymentManager private constructor(internal val context: Context) {

    /**
     * Process-wide state shared by every caller: the singleton reference, the sponsor-pay
     * suppression deadline and the once-per-process flags for the two cold-start checks.
     */
    companion object {
        /**
         * Volatile so the unlocked first read in getInstance sees a fully published instance
         * written by another thread.
         */
        @Volatile
        private var instance: PaymentManager? = null

        // 支付流水抑制窗口截止时间（毫秒）
        @Volatile
        private var sponsorPayLedgerSuppressUntilMs: Long = 0L

        // 冷启动验证和邮件同步防重标记
        private val coldStartActivationVerified = AtomicBoolean(false)
        /**
         * compareAndSet(false, true) on these flags lets exactly one caller per process run
         * verifyActivationOnColdStart and syncEmailOnColdStart; the flags only return to false
         * when the process dies.
         */
        private val coldStartEmailSynced = AtomicBoolean(false)

        // 登录会话有效期：4小时（毫秒）
        private const val LOGIN_SESSION_VALID_PERIOD = 4 * 60 * 60 * 1000L

        /**
         * 解析时间戳或字符串日期为毫秒时间戳
         * @param tries 支持的日期格式模板集合
         * @param s 原始字符串（日期字符串或时间戳数字字符串）
         * @return 成功解析则返回毫秒时间戳，否则返回 null
         */
        private fun parseMs(tries: List<String>, s: String): Long? {
            // Empty input returns null before any parsing. Strings made only of digits are treated
            // as epoch values: ten digits or fewer are seconds and are multiplied by 1000, so "42"
            // becomes 42000, while eleven or more digits are taken as milliseconds already.
            if (s.isEmpty()) return null
            
            // 纯数字 → 可能是秒或毫秒
            if (s.all { it.isDigit() }) {
                // toLong throws once the digits exceed the Long range; the catch turns that into
                // null instead of falling through to the date patterns.
                val num = try { s.toLong() } catch (_: Exception) { return null }
                // 秒级转换为毫秒
                return if (s.length <= 10) num * 1000 else num
            }
            
            // 字符串 → 依次尝试各日期格式
            for (p in tries) {
                // Patterns are tried in list order and the first one that parses wins.
                // SimpleDateFormat.parse stops at the end of its pattern, so trailing text such as
                // a fraction of a second is silently ignored by a shorter pattern placed earlier.
                try {
                    val fmt = SimpleDateFormat(p, Locale.getDefault())
                    // 带时区的格式按 UTC 解析，其余按 Asia/Shanghai 解析
                    val useUtc = p.contains("XXX") || p.contains("'Z'")
                    // Patterns with XXX read the offset from the text itself; the zone set here
                    // decides the instant for the literal 'Z' patterns, which are read as UTC, and
                    // for zone-less patterns, which are read as Asia/Shanghai wall-clock time.
                    fmt.timeZone = if (useUtc) TimeZone.getTimeZone("UTC") else TimeZone.getTimeZone("Asia/Shanghai")
                    val d = fmt.parse(s)
                    if (d != null) return d.time
                } catch (_: Exception) { /* try next */ }
            }
            // No pattern matched, or the text could not be parsed at all.
            return null
        }

        /**
         * Double-checked locking: the unlocked read avoids synchronization once the instance
         * exists, and the second check inside the lock stops two racing callers from each building
         * an instance.
         */
        fun getInstance(context: Context): PaymentManager {
            return instance ?: synchronized(this) {
                instance ?: PaymentManager(context.applicationContext).also {
                    instance = it
                }
            }
        }
    }

    internal val TAG = "PaymentManager"
    // SharedPreferences名称
    private val PREF_NAME = "payment_pref"
    // SharedPreferences键
    private val PREF_PAYMENT_STATUS = "payment_status"
    /**
     * The flag every paid check reads: isPaid and isRealPaidOnly return it, and it is written by
     * processUserDataResponse, processActivationResponse and savePremiumStatus.
     * PREF_PAYMENT_STATUS is written alongside it in several places but is not what isPaid reads.
     */
    private val PREF_REAL_PAID_SERVER = "real_paid_server"  // 服务器返回的付费状态
    /**
     * Internal so module code outside this class uses the same key. getLoginCount reports any
     * stored value below 1 as 1.
     */
    internal val PREF_LOGIN_COUNT = "login_count"
    private val PREF_TOTAL_USAGE_TIME = "total_usage_time"
    /**
     * Stored once as text in "yyyy-MM-dd HH:mm:ss" form by recordAppLaunch;
     * processUserDataResponse may replace it with an earlier server value, and the new-user and
     * active-user windows parse it back.
     */
    private val PREF_FIRST_INSTALL_TIME = "first_install_time"
    // 服务器创建时间（毫秒时间戳）
    private val PREF_SERVER_CREATE_TIME_MS = "server_create_time_ms"
    private val PREF_PAYMENT_AMOUNT = "payment_amount"
    private val PREF_ORDER_ID = "order_id"
    private val PREF_LAST_SESSION_START = "last_session_start"
    private val PREF_LAST_SAVE_TIME = "last_save_time"

    // 诊断字段：最近一次支付上下文
    private val PREF_LAST_ORDER_NO = "last_order_no"
    /**
     * Diagnostic context: PREF_LAST_ORDER_NO is written by saveLastOrderInfo, while
     * PREF_LAST_PAYMENT_TIME is also parsed to detect payments made within the last 30 seconds, so
     * its text format must stay "yyyy-MM-dd HH:mm:ss".
     */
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
    internal val PREF_HAS_SYNCED_FROM_REMOTE = "has_synced_from_remote"

    // 上次远程同步的批次桶
    private val PREF_LAST_SYNCED_BUCKET = "last_synced_bucket"
    
    // 自动计时器使用次数
    internal val PREF_AUTO_TIMER_COUNT = "auto_timer_count"
    
    // 激活状态
    private val PREF_ACTIVE_STATUS = "active_status"
    
    // 新试用基线：登录/自动计时基线
    private val PREF_TRIAL_BASELINE_LOGIN_COUNT = "trial_baseline_login_count"
    /**
     * Trial usage of a counter is its total minus its baseline. Readers treat a missing key
     * differently: shouldShowPaymentDialog, isInFreeTrial and isFirstInstallForTrial read -1 as no
     * baseline yet, while isTrialEnded, getTrialTimePercentage and the threshold notifiers read 0,
     * which treats the whole total as trial usage.
     */
    private val PREF_TRIAL_BASELINE_AUTO_COUNT = "trial_baseline_auto_count"
    // 迁移版本号（用于重置试用）
    private val PREF_TRIAL_VERSION = "trial_version"
    // 试用基线是否已从服务端同步
    private val PREF_TRIAL_BASELINE_SYNCED = "trial_baseline_synced"
    
    // 试用期限制：登录/自动计时分开计算
    val FREE_TRIAL_LOGIN_COUNT = 18          // 试用期登录/切前台累计次数上限
    /**
     * Limits applied to counts relative to the baseline. With a baseline of 0 the trial ends at
     * the 18th launch or the 9th automatic announcement, because the checks compare with >=.
     */
    val FREE_TRIAL_AUTO_TIMER_COUNT = 9      // 试用期自动计时累计次数上限
    /**
     * Limits granted after a version upgrade moves the baselines to the current counts; for
     * example, with 40 launches at upgrade time the launch limit is reached at 58.
     */
    val RESET_TRIAL_LOGIN_COUNT = 18         // 新版本重置登录/切前台次数
    val RESET_TRIAL_AUTO_TIMER_COUNT = 9     // 新版本重置自动计时次数

    private val isSaving = AtomicBoolean(false)

    // 上次同步桶，初始为-1表示尚未同步
    private var lastSyncedBucket: Long = -1L

    // 登录状态同步时间间隔（5分钟）
    private val SYNC_INTERVAL_MILLIS = 5 * 60 * 1000L

    // 设备信息管理器
    internal var deviceInfoManager = DeviceInfoManager(context)

    // 调试计数器
    private var logCounter = 0

    // 缓存：自动计时器工作次数
    @Volatile
    internal var autoTimerCount: Int = 0

    // 属性形式的调用（与同名函数一致）
    internal val sharedPreferences: SharedPreferences get() = getSharedPreferences()
    /**
     * Each accessor re-reads SharedPreferences through the matching function; nothing is cached in
     * these properties.
     */
    internal val isPaid: Boolean get() = isPaid()
    internal val loginCount: Int get() = getLoginCount()
    internal val isInFreeTrial: Boolean get() = isInFreeTrial()
    internal val isTemporaryActivated: Boolean get() = isTemporaryActivated()
    internal val lastOrderId: String get() = getLastOrderId()
    /**
     * Backed only by an in-memory flag; it is not persisted and starts false in every new process.
     */
    internal var paymentProcessActive: Boolean
        get() = isInPaymentProcess
        set(value) = setPaymentProcessActive(value)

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
        // The auto count cache must be loaded before the version check that follows, because a
        // version upgrade copies autoTimerCount and loginCount into the new baselines.
        autoTimerCount = prefs.getInt(PREF_AUTO_TIMER_COUNT, 0)
        LogUtils.d(TAG, "初始化时加载的自动报时次数: $autoTimerCount 次")

        // 新试用：若版本不一致则重置基线
        checkAndResetTrialBaselineIfVersionChanged(prefs)

        // appStartTime and lastSaveTime come from one clock reading, so they start equal and match
        // the session start written just below.
        appStartTime = currentTime
        lastSaveTime = currentTime

        // 创建新的会话备份记录
        prefs.edit()
            .putLong(PREF_SESSION_START_TIME, lastSaveTime)
            .putLong(PREF_LAST_SESSION_SAVED_TIME, lastSaveTime)
            .putString(PREF_SESSION_BACKUP_ID, sessionId)
            .apply()
        LogUtils.d(TAG, "创建新会话 ID: $sessionId, 开始时间: ${formatDateTime(currentTime)}")

        // A stored bucket of -1, or a failed read, means no batch has been synced yet.
        try {
            lastSyncedBucket = getSharedPreferences().getLong(PREF_LAST_SYNCED_BUCKET, -1L)
        } catch (e: Exception) {
            lastSyncedBucket = -1L
        }

        // Read here only for the log line below; network methods call getDeviceId again when they
        // build their requests.
        val deviceId = deviceInfoManager.getDeviceId()
        LogUtils.d(TAG, "当前设备号: $deviceId")

        // 后台刷新自动计时次数缓存
        CoroutineScope(Dispatchers.IO).launch {
            // Re-reads the stored count off the main thread; the current cache value is the
            // default, so a missing key leaves the cache unchanged.
            autoTimerCount = prefs.getInt(PREF_AUTO_TIMER_COUNT, autoTimerCount)
        }
    }

    /**
     * 开启支付流水抑制窗口（默认 1 分钟，最少 5 秒），窗口内不记录支付字段
     */
    fun beginSponsorPayLedgerSuppressWindow(durationMs: Long = 60_000L) {
        // A request shorter than five seconds is raised to five: durationMs = 1000 ends the window
        // 5000 ms from now, and the default ends it after 60000 ms. While the window is open,
        // recordPayment and recordPaymentToServer return without writing or sending anything.
        sponsorPayLedgerSuppressUntilMs =
            System.currentTimeMillis() + durationMs.coerceAtLeast(5_000L)
    }

    fun endSponsorPayLedgerSuppressWindow() {
        // Zero always lies in the past, so isSponsorPayLedgerSuppressActive turns false
        // immediately.
        sponsorPayLedgerSuppressUntilMs = 0L
    }

    fun isSponsorPayLedgerSuppressActive(): Boolean {
        // The deadline lives in the companion, so opening the window through any caller affects
        // this singleton's payment writes.
        return System.currentTimeMillis() < sponsorPayLedgerSuppressUntilMs
    }

    fun getAutoTimerCount(): Int {
        // SharedPreferences is the source of truth; the in-memory cache is only the default for a
        // missing key and the value returned when the read throws.
        return try {
            getSharedPreferences().getInt(PREF_AUTO_TIMER_COUNT, autoTimerCount)
        } catch (e: Exception) {
            autoTimerCount
        }
    }

    /**
     * Steps run in this order: read the stored total, add one, update the cache, persist, then
     * notify. Persisting uses apply, so the new value is visible to readers of this preferences
     * file at once and reaches disk later; a failed write is ignored and the cache still holds the
     * new value.
     */
    fun incrementAutoTimerCount(): Int {
        val prefs = getSharedPreferences()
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
        // Passing both the old and the new total lets the notifier fire only on the increment that
        // first reaches the auto limit, not on every later one.
        maybeNotifyTrialEndedDueToAuto(beforeVal, newVal)
        return newVal
    }

    // 2 = 临时激活，1 = 已付费，0 = 未激活
    fun getActiveStatus(): Int {
        // Temporary activation wins over paid. With payment switched off and no server paid flag
        // the result is 2; with the server flag set it is 1; a device matched by
        // isSpecialGroupDevice without the server flag, while payment is required, also gives 1.
        return if (isTemporaryActivated()) 2 else if (isPaid()) 1 else 0
    }

    /**
     * 格式化日期时间
     */
    private fun formatDateTime(timestamp: Long): String {
        // Local time with milliseconds, used only inside log lines.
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
            // Responses that already start with a JSON opener are returned trimmed and otherwise
            // unchanged.
            return response.trim()
        }

        // 否则，尝试找到JSON的开始位置
        val lastBraceIndex = response.lastIndexOf('{')
        val lastBracketIndex = response.lastIndexOf('[')
        // lastIndexOf gives -1 for a missing character, so maxOf picks whichever opener exists and
        // stays -1 only when neither does.
        val jsonStartIndex = maxOf(lastBraceIndex, lastBracketIndex)
        return if (jsonStartIndex >= 0) {
            // With no opener at all the raw text is returned, and the JSONObject constructor in
            // the caller throws, which every caller catches as a parse failure.
            response.substring(jsonStartIndex)
        } else {
            // 如果找不到JSON开始标记，返回原始响应
            response
        }
    }


    // 记录应用打开（仅从欢迎界面进入时累加）
    fun recordAppLaunch(fromWelcomeScreen: Boolean = false) {
        // Only a launch from the welcome screen counts. The current count and the remote-sync flag
        // are read here on the calling thread and handed to recordAppLaunchSync; a stored login
        // count of 0 is treated as a reinstall or cleared data.
        val prefs = getSharedPreferences()

        // 仅当从欢迎界面进入时才增加打开次数
        if (fromWelcomeScreen) {
            // 记录本次登录时间
            val currentTime = System.currentTimeMillis()
            // Timestamp of this counted launch under a literal key, written before the
            // asynchronous work starts.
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
                // Runs on the IO dispatcher in a fresh scope that nothing cancels; recordAppLaunch
                // returns before it finishes.
                recordAppLaunchSync(this@PaymentManager, currentCount, hasSyncedFromRemote, isReinstallScenario)
            }

            // 安装时间仅在首次写入
            if (!prefs.contains(PREF_FIRST_INSTALL_TIME)) {
                // contains guards the write, so the first recorded launch time is never replaced
                // here; later changes come only from processUserDataResponse when the server knows
                // an earlier time.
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
    internal fun scheduleDeferredLocalDataPush() {
        // Fire-and-forget: waits 30 seconds and then pushes through the non-forced path, so the
        // 2-second interval and the network guard both still apply. Cancellation during the delay
        // ends the coroutine quietly, and any failure in the push is swallowed.
        CoroutineScope(Dispatchers.IO).launch {
            try {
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
    internal fun refreshAdminRoleFromLocalEmail() {
        // The stored email may be null when none is registered; it is passed to
        // AdminRoleManager.forceRefresh unchanged on an IO coroutine, and every exception, inside
        // or outside the coroutine, is swallowed.
        try {
            val emailPrefs = context.getSharedPreferences("email_registration", Context.MODE_PRIVATE)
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
    // Inside the sponsor-pay window nothing is written or synced. Otherwise this stores
    // PREF_PAYMENT_STATUS, the order id, the amount and the payment time, but not
    // PREF_REAL_PAID_SERVER, so isPaid changes only when a later server sync or savePremiumStatus
    // writes that flag.
    if (isSponsorPayLedgerSuppressActive()) {
        LogUtils.d(TAG, "跳过 recordPayment（赞助支付窗口，避免误写入付费激活字段）")
        return
    }
    val prefs = getSharedPreferences().edit()
    prefs.putBoolean(PREF_PAYMENT_STATUS, true)
    prefs.putString(PREF_ORDER_ID, orderId)
    prefs.putFloat(PREF_PAYMENT_AMOUNT, amount)

    // The time is written in this exact pattern because processUserDataResponse and
    // processActivationResponse parse it back with the same pattern to spot a payment less than 30
    // seconds old.
    val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
    val payTime = dateFormat.format(Date())
    prefs.putString(PREF_LAST_PAYMENT_TIME, payTime)

    prefs.apply()

    // force = true skips both the 2-second interval and the network guard, so the payment data
    // goes out even right after another sync.
    syncLocalDataToRemote(true)

    LogUtils.d(TAG, "用户付费记录已保存并同步到服务器: 订单ID=$orderId, 金额=$amount")
}

    // 将本地设备与使用数据同步到服务器，包含重试、重定向处理和 HTTP 回退
    fun syncLocalDataToRemote(force: Boolean = false) {
        // Builds a snapshot of local state and posts it to the user-data endpoint on an IO
        // coroutine; the caller returns before any network work begins and never learns the
        // outcome.
        val prefs = sharedPreferences
        val now = System.currentTimeMillis()
        val last = prefs.getLong("last_sync_time", 0L)
        val MIN_SYNC_INTERVAL = 2000L // 2秒
        // A non-forced call within 2000 ms of the last successful sync is skipped: with last =
        // 10000 and now = 11500 the difference 1500 is too small. last_sync_time changes only when
        // a response reports success, so failed attempts never start a new interval.
        if (!force && now - last < MIN_SYNC_INTERVAL) {
            LogUtils.d(TAG, "本地同步间隔未到，跳过远程上报")
            return
        }
        // A non-forced push also needs a permit from PersonalInfoNetworkGuard under the app-launch
        // tier; without one it returns silently.
        if (!force && !PersonalInfoNetworkGuard.tryAcquire("update_user_data", PersonalInfoNetworkGuard.Tier.APP_LAUNCH)) {
            return
        }
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Inside apply the receiver is the JSONObject, so every put and the toString call
                // in the last log line refer to this request body.
                val requestJson = JSONObject().apply {
                    val deviceId = deviceInfoManager.getDeviceId()
                    // isPaid includes the brand override, so a matched device reports isPaid =
                    // true even without the server flag.
                    val isPaid = isPaid()
                    // activeStatus: 0=试用版，1=付费版，2=临时激活
                    val activeStatus = when {
                        // Same priority as getActiveStatus: temporary activation first, then paid,
                        // then 0.
                        isTemporaryActivated() -> 2
                        isPaid -> 1
                        else -> 0
                    }
                    val loginCount = getLoginCount()
                    // This local shadows the cached field and re-reads SharedPreferences through
                    // getAutoTimerCount.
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
                        // versionName can be null; org.json's put with a null value removes the
                        // key rather than sending null, so appVersion may be absent from the
                        // request.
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
                        // trial_version is sent only when one is stored locally.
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
                        // On API 30 and later the window bounds are used; earlier versions use the
                        // deprecated display metrics. The value looks like 1080x2400, and a
                        // missing WindowManager or any exception yields an empty string.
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
                        // Building the request also persists the computed status locally, so
                        // PREF_ACTIVE_STATUS changes even when the request later fails.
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
                        
                        // openConnection does not contact the server, so this catch sees only
                        // failures in building the URL or connection object; network errors appear
                        // later at outputStream or responseCode and are counted by the inner
                        // catch. The HTTP fallback applies only when the configured URL was plain
                        // http and ensureHttpsUrl changed it.
                        val connection: HttpURLConnection = try {
                            // 优先尝试 HTTPS
                            val url = URL(httpsUrl)
                            val httpsConnection = url.openConnection() as HttpURLConnection
                            // instanceFollowRedirects stays on, but HttpURLConnection does not
                            // follow a redirect that switches between http and https, so 301, 302
                            // and 303 reaching this code are handled by hand below.
                            httpsConnection.instanceFollowRedirects = true
                            httpsConnection.requestMethod = "POST"
                            httpsConnection.setRequestProperty("Content-Type", "application/json")
                            httpsConnection.setRequestProperty("Accept", "application/json")  // 添加Accept头
                            httpsConnection.doOutput = true  // 启用输出流
                            // 60-second connect and read limits, so one attempt can take up to
                            // about two minutes before its timeout counts as a retry.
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
                                    // Remembered so the HTTP fallback is tried only when the
                                    // server itself pointed at an http address that was upgraded
                                    // here.
                                    val redirectWasHttp = redirectUrl.startsWith("http://", ignoreCase = true)
                                    if (redirectUrl.startsWith("http://", ignoreCase = true)) {
                                        // An http Location is tried first with its scheme changed
                                        // to https.
                                        redirectUrl = redirectUrl.replace("http://", "https://", ignoreCase = true)
                                        LogUtils.d(TAG, "重定向URL为HTTP，优先尝试HTTPS: $redirectUrl")
                                    }
                                    // The first connection is released before the body is posted
                                    // again to the new address.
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
                                    
                                    // Set when the upgraded HTTPS attempt failed and the HTTP
                                    // retry ran; that branch handles its own response, so the code
                                    // after it must not read newConnection.
                                    var useHttpFallback = false
                                    var newResponseCode: Int
                                    try {
                                        newResponseCode = newConnection.responseCode
                                        val protocol = if (redirectUrl.startsWith("https://", ignoreCase = true)) "HTTPS" else "HTTP"
                                        LogUtils.d(TAG, "重定向后响应码: $newResponseCode (协议: $protocol)")
                                    } catch (e: Exception) {
                                        // Rethrown unless the redirect was originally http and was
                                        // upgraded here; the rethrow reaches the inner catch
                                        // below, which counts one retry.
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
                                        
                                        // On 200 the whole body is joined line by line without
                                        // separators before the JSON is extracted.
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
                                                // This branch accepts only a true success flag; the
                                                // direct path further down also accepts status =
                                                // "success".
                                                if (!responseJson.optBoolean("success", false)) {
                                                    val errorMsg = responseJson.optString("message", "未知错误")
                                                    LogUtils.e(TAG, "数据同步失败: $errorMsg")
                                                } else {
                                                    LogUtils.d(TAG, "数据同步成功（通过HTTP重定向）")
                                                    // now is the time captured when
                                                    // syncLocalDataToRemote was called, not the time
                                                    // this response arrived.
                                                    prefs.edit().putLong("last_sync_time", now).apply()
                                                    PersonalInfoNetworkGuard.markTransmitted(context, "update_user_data")
                                                    
                                                    try {
                                                        val deviceIdForSync = deviceInfoManager.getDeviceId()
                                                        // 异步调用，不影响主流程
                                                        CoroutineScope(Dispatchers.IO).launch {
                                                            // syncStatusAfterUpload runs on its own IO
                                                            // coroutine, so the loop ends without waiting for
                                                            // it.
                                                            syncStatusAfterUpload(this@PaymentManager, deviceIdForSync)
                                                        }
                                                    } catch (e: Exception) {
                                                        LogUtils.e(TAG, "启动同步服务器状态任务失败: ${e.message}", e)
                                                    }
                                                    success = true
                                                    httpConnection.disconnect()
                                                    // break leaves the while loop; the finally block of
                                                    // the enclosing try still runs and disconnects the
                                                    // first connection.
                                                    break
                                                }
                                            } catch (e: Exception) {
                                                LogUtils.e(TAG, "解析响应JSON失败: ${e.message}", e)
                                            }
                                            // Reached when the body reported failure or could not
                                            // be parsed; after disconnecting, control falls to the
                                            // useHttpFallback check, which counts a retry.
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
                                    
                                    // On 200 from the redirect target the loop ends below even if
                                    // the body reports failure or cannot be parsed; only non-200
                                    // codes are retried.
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
                                                        syncStatusAfterUpload(this@PaymentManager, deviceIdForSync)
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
                                    
                                    // A non-200 code from the redirect target counts as one failed
                                    // attempt.
                                    LogUtils.e(TAG, "重定向后同步请求失败，HTTP响应码: $newResponseCode")
                                    newConnection.disconnect()
                                    retryCount++
                                    continue
                                }
                            }
                            
                            // For a non-200 direct response the error body, when the server sent
                            // one, is read only for logging, and the attempt is counted as failed.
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
                                // Accepts either a boolean success field or status equal to
                                // "success". This local shadows the loop flag only inside this try
                                // block.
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
                                            syncStatusAfterUpload(this@PaymentManager, deviceId)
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
                            // Timeouts are classified from the exception message text only to word
                            // the log line.
                            if (e is SocketTimeoutException) {
                                val timeoutType = when {
                                    e.message?.contains("connect", ignoreCase = true) == true -> "连接"
                                    e.message?.contains("read", ignoreCase = true) == true -> "读取响应"
                                    else -> "网络"
                                }
                                LogUtils.w(TAG, "数据同步超时（第${retryCount + 1}次尝试）: ${timeoutType}超时，已设置超时时间为60秒")
                                LogUtils.d(TAG, "  请求URL: $httpsUrl")
                                LogUtils.d(TAG, "  将自动重试（最多3次），如持续失败可能是网络不稳定或服务器响应较慢")
                                // retryCount is 2 on the third and final attempt, so the escalated
                                // error log appears once.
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

    // 邮箱同步时从服务端拉取用户数据
    suspend fun pullUserDataFromServerForEmailSync(): Boolean {
        // Pulls with this installation's device id; the Boolean is whatever syncRemoteDataToLocal
        // reports.
        return syncRemoteDataToLocal(deviceInfoManager.getDeviceId())
    }

    /**
     * 从远程同步数据到本地
     */
    suspend fun syncRemoteDataToLocal(deviceId: String): Boolean {
        // Moves syncRemoteDataToLocalInner onto the IO dispatcher and maps any exception to false,
        // so callers only ever see a Boolean.
        return try {
            withContext(Dispatchers.IO) {
                syncRemoteDataToLocalInner(deviceId)
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "从远程同步数据失败: ${e.message}", e)
            false
        }
    }
    /**
     * 异步轻量请求，仅用于刷新服务端注册时间(create_time)并更新本地缓存
     */
    private fun refreshServerCreateTimeAsync() {
        // Returns early when a positive server creation time is already stored, when the launch
        // data sync is reported done, or when the guard refuses the get_user_data_create_time
        // permit; only after all three checks is a request made.
        try {
            if (getSharedPreferences().getLong(PREF_SERVER_CREATE_TIME_MS, 0L) > 0L) return
        } catch (e: Exception) { }
        // 启动数据同步已完成时不再单独请求；未完成则需申请应用启动类请求额度
        if (PersonalInfoNetworkGuard.isLaunchDataSyncDone()) return
        // refreshServerCreateTimeAsync 属于应用启动类，被限流时此处跳过
        if (!PersonalInfoNetworkGuard.tryAcquire(
                "get_user_data_create_time",
                PersonalInfoNetworkGuard.Tier.APP_LAUNCH
            )) return
        // A local copy of the companion's parser with the same rules: digits become epoch values,
        // with ten digits or fewer scaled from seconds, and date patterns use UTC for zone-marked
        // patterns and Asia/Shanghai otherwise.
        fun parseMs(patterns: List<String>, s: String): Long? {
            if (s.isEmpty()) return null
            if (s.all { it.isDigit() }) {
                return try {
                    val v = s.toLong()
                    if (s.length <= 10) v * 1000L else v
                } catch (e: Exception) { null }
            }
            for (p in patterns) {
                try {
                    val sdf = SimpleDateFormat(p, Locale.getDefault())
                    val isIsoWithZone = p.contains("XXX") || p.contains("'Z'")
                    sdf.timeZone = TimeZone.getTimeZone(if (isIsoWithZone) "UTC" else "Asia/Shanghai")
                    sdf.parse(s)?.time?.let { return it }
                } catch (_: Exception) { }
            }
            return null
        }
        // The request runs on an IO coroutine; exceptions inside are logged and never reach the
        // caller.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val deviceId = deviceInfoManager.getDeviceId()
                val apiUrl = ApiConfig.API_GET_USER_DATA
                val httpsUrl = NetworkHelper.ensureHttpsUrl(apiUrl)
                val body = JSONObject().put("deviceId", deviceId).toString()
                var conn: HttpURLConnection
                try {
                    // 15-second connect and read limits, shorter than those of the full data push.
                    conn = (URL(httpsUrl).openConnection() as HttpURLConnection).apply {
                        instanceFollowRedirects = true
                        requestMethod = "POST"
                        setRequestProperty("Content-Type", "application/json")
                        setRequestProperty("Accept", "application/json")
                        doOutput = true
                        connectTimeout = 15000
                        readTimeout = 15000
                    }
                    LogUtils.d(TAG, "使用 HTTPS 请求: $httpsUrl")
                } catch (e: Exception) {
                    if (httpsUrl != apiUrl && apiUrl.startsWith("http://", ignoreCase = true)) {
                        LogUtils.d(TAG, "HTTPS 连接失败，回退到 HTTP: ${e.message}")
                        conn = (URL(apiUrl).openConnection() as HttpURLConnection).apply {
                            instanceFollowRedirects = true
                            requestMethod = "POST"
                            setRequestProperty("Content-Type", "application/json")
                            setRequestProperty("Accept", "application/json")
                            doOutput = true
                            connectTimeout = 15000
                            readTimeout = 15000
                        }
                        LogUtils.d(TAG, "使用 HTTP 回退: $apiUrl")
                    } else {
                        throw e
                    }
                }
                try {
                    // use closes the stream even if write throws; the JSON body holds only
                    // deviceId.
                    conn.outputStream.use { os -> os.write(body.toByteArray(Charsets.UTF_8)) }
                    val code = conn.responseCode
                    // Only a 200 response with success true and a parseable createTime updates the
                    // cache; other codes are logged and dropped.
                    if (code == 200) {
                        val response = conn.inputStream.bufferedReader().use { it.readText() }
                        val json = JSONObject(response)
                        if (json.optBoolean("success", false)) {
                            val data = json.optJSONObject("data")
                            val createRaw = data?.optString("createTime", "") ?: ""
                            if (createRaw.isNotEmpty()) {
                                // Patterns are tried in this order. A value with milliseconds in
                                // the plain form is already accepted by the first pattern, because
                                // parse ignores trailing text, so its fraction is dropped.
                                val patterns = listOf(
                                    "yyyy-MM-dd HH:mm:ss",
                                    "yyyy-MM-dd HH:mm:ss.SSS",
                                    "yyyy-MM-dd'T'HH:mm:ss'Z'",
                                    "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                                    "yyyy-MM-dd'T'HH:mm:ssXXX",
                                    "yyyy-MM-dd'T'HH:mm:ss.SSSXXX"
                                )
                                val ms = try { parseMs(patterns, createRaw) } catch (_: Exception) { null }
                                // Zero or negative values are ignored, and the permit is marked as
                                // used only after a value is stored.
                                if (ms != null && ms > 0) {
                                    getSharedPreferences().edit().putLong(PREF_SERVER_CREATE_TIME_MS, ms).apply()
                                    PersonalInfoNetworkGuard.markTransmitted(
                                        context,
                                        "get_user_data_create_time"
                                    )
                                    LogUtils.d(TAG, "已轻量刷新 server_create_time_ms=$ms")
                                }
                            }
                        }
                    } else {
                        LogUtils.d(TAG, "轻量刷新createTime响应码: $code")
                    }
                } catch (e: Exception) {
                    LogUtils.e(TAG, "轻量刷新createTime失败: ${e.message}")
                } finally {
                    // disconnect runs on every path once a connection object exists.
                    try { conn.disconnect() } catch (_: Exception) { }
                }
            } catch (e: Exception) {
                LogUtils.e(TAG, "refreshServerCreateTimeAsync异常: ${e.message}")
            }
        }
    }


    /**
     * Reads a get-user-data response and merges it into local state: the paid flag with a
     * 30-second grace for a fresh local payment, active status, email, both counters keeping the
     * larger side, trial baselines by version, install and creation times, and order data. Returns
     * true only when a data object was merged, and starts a push back when the local side held
     * larger values.
     */
    internal fun processUserDataResponse(connection: HttpURLConnection): Boolean {
        // The body is joined without line separators; a read failure returns false before anything
        // is changed.
        val response = StringBuilder()
        try {
            val reader = BufferedReader(InputStreamReader(connection.inputStream))
            var line: String?
            while (reader.readLine().also { line = it } != null) {
                response.append(line)
            }
            reader.close()
            
            // 打印服务器返回的原始内容（用于调试）
            LogUtils.d(TAG, "获取用户数据响应内容: $response")
        } catch (e: Exception) {
            LogUtils.e(TAG, "读取响应失败: ${e.message}", e)
            return false
        }

        // 尝试解析JSON响应
        try {
            // 提取JSON内容（处理可能包含非JSON内容的情况）
            val jsonString = extractJsonFromResponse(response.toString())
            val jsonResponse = JSONObject(jsonString)
            val success = jsonResponse.optBoolean("success", false)

            if (!success) {
                // 服务器返回"设备不存在"时视为首次使用
                val serverMessage = jsonResponse.optString("message", "未知错误")
                // A message containing the device-not-found text sets PREF_HAS_SYNCED_FROM_REMOTE,
                // which syncEmailOnColdStart and hasEverSyncedFromRemote read, and still returns
                // false.
                if (serverMessage.contains("设备不存在")) {
                    LogUtils.d(TAG, "服务器无此设备，视为首次使用：跳过再次拉取，并标记已处理首启同步")
                    try {
                        getSharedPreferences().edit().putBoolean(PREF_HAS_SYNCED_FROM_REMOTE, true).apply()
                    } catch (_: Exception) {}
                    return false
                }
                LogUtils.e(TAG, "获取用户数据失败: $serverMessage")
                return false
            }

            val data = jsonResponse.optJSONObject("data")
            // A successful response without a data object changes nothing and returns false.
            if (data == null) {
                LogUtils.d(TAG, "从服务器同步数据成功，但无用户数据")
                return false
            }

            // 判断服务器是否有数据
            // 如果服务器返回 data 对象且包含至少一个关键字段，则认为服务器有数据
            // 关键字段：loginCount、autoTimerCount、usageTime
            val hasServerData = data.has("loginCount") || 
                               data.has("autoTimerCount") || 
                               data.has("usageTime")
            
            // hasServerData is computed only for this log line; the merge below runs either way.
            LogUtils.d(TAG, "服务器是否有数据: $hasServerData")

            // 读取本地的登录次数，用于对比
            val localLoginCount = getSharedPreferences().getInt(PREF_LOGIN_COUNT, 0)
            // 记录是否需要将本地更大值回推到服务器
            var needPushToServer = false

            // One Editor collects several groups of writes: it is applied after the paid status,
            // reused for the login count and baselines, committed inside the baseline step, and
            // applied again at the end. After each apply or commit, later puts go into the next
            // flush, so every put lands in exactly one of them.
            val dataObj = data
            val prefs = getSharedPreferences().edit()

            // 先保存支付状态到临时变量
            val serverIsPaid = dataObj.optBoolean("isPaid", false)
            
            // 记录同步开始时的状态
            val currentLocalIsPaid = isPaid()
            // States before the merge, compared afterwards to decide whether a broadcast is
            // needed.
            val currentLocalRealPaid = isRealPaidOnly()
            val currentTemporaryActivated = isTemporaryActivated()
            
            // 检查本地是否有订单ID记录
            val localOrderId = getSharedPreferences().getString(PREF_ORDER_ID, null)
            // Any non-empty stored order id counts; its age is not checked here.
            val hasRecentOrderId = !localOrderId.isNullOrEmpty()
            
            // 检查最近一次支付时间（30秒内）
            val lastPaymentTimeStr = getSharedPreferences().getString(PREF_LAST_PAYMENT_TIME, null)
            var hasRecentPayment = false
            if (!lastPaymentTimeStr.isNullOrEmpty()) {
                try {
                    // Parsed in the default time zone, matching how recordPayment formats the
                    // time.
                    val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                    val paymentTime = sdf.parse(lastPaymentTimeStr)
                    val now = System.currentTimeMillis()
                    val paymentTimestamp = paymentTime?.time ?: 0L
                    val timeDiff = now - paymentTimestamp
                    // 30秒内的支付记录，可能是新的支付，保护本地状态
                    hasRecentPayment = timeDiff > 0 && timeDiff < 30_000
                } catch (e: Exception) {
                    hasRecentPayment = false
                }
            }
            
            // 如果本地已付费但服务器返回未付费，且有订单ID且30秒内刚支付，可能是旧的同步响应，保持本地状态
            val shouldProtectLocalPaidStatus = currentLocalIsPaid && !serverIsPaid && hasRecentOrderId && hasRecentPayment
            
            // The server flag wins unless all four hold: local isPaid is true, the server says
            // unpaid, an order id is stored, and the stored payment time is between 0 and 30000 ms
            // old. Example: a payment recorded 12 s ago with server isPaid=false keeps true; the
            // same case after 31 s takes false.
            val finalIsPaid = if (shouldProtectLocalPaidStatus) {
                LogUtils.w(TAG, "检测到支付状态不一致：本地isPaid=true，服务器isPaid=false，但有订单ID且支付时间在30秒内，可能是旧的同步响应，保持本地付费状态")
                true // 保持本地付费状态
            } else {
                serverIsPaid // 使用服务器状态
            }
            
            // Both keys get the same value, so isRealPaidOnly and PREF_PAYMENT_STATUS agree after
            // the merge.
            prefs.putBoolean(PREF_PAYMENT_STATUS, finalIsPaid)
            prefs.putBoolean(PREF_REAL_PAID_SERVER, finalIsPaid)

            // 处理activeStatus字段（有效取值0~2）
            // 如果需要保护本地付费状态，但服务器返回activeStatus=0（未激活），也保持本地激活状态
            val remoteActiveStatus = try {
                // -1 marks a missing or non-numeric field.
                dataObj.optInt("activeStatus", -1)
            } catch (_: Exception) { -1 }
            
            // Example: a protected local payment with remote 0 keeps 1; remote 2 is taken as is;
            // remote 7 or a missing field falls back to getActiveStatus(), which still reads the
            // flags from before this merge because the Editor has not been applied yet.
            val finalActiveStatus = if (shouldProtectLocalPaidStatus && remoteActiveStatus == 0) {
                LogUtils.w(TAG, "检测到激活状态不一致：本地已付费，但服务器activeStatus=0，但有订单ID且支付时间在30秒内，可能是旧的同步响应，保持本地激活状态=1")
                1 // 保持本地激活状态
            } else if (remoteActiveStatus in 0..2) {
                remoteActiveStatus // 使用服务器状态
            } else {
                getActiveStatus() // 保持本地状态
            }
            prefs.putInt(PREF_ACTIVE_STATUS, finalActiveStatus)
            // apply updates the in-memory preferences at once, so the isTemporaryActivated call
            // below already sees the merged paid flag.
            prefs.apply()
            
            // 记录同步后的状态，检测是否有变化
            val newTemporaryActivated = isTemporaryActivated()
            // Compared against both earlier readings, because isPaid can differ from the server
            // flag on a brand-matched device; either difference, or a change in temporary
            // activation, sends one broadcast.
            val paymentStatusChanged = finalIsPaid != currentLocalIsPaid || finalIsPaid != currentLocalRealPaid
            val temporaryActivatedChanged = newTemporaryActivated != currentTemporaryActivated
            
            if (paymentStatusChanged || temporaryActivatedChanged) {
                LogUtils.d(TAG, "从服务器同步后检测到状态变化: isPaid=$currentLocalIsPaid->$finalIsPaid, realPaid=$currentLocalRealPaid->$finalIsPaid, temporaryActivated=$currentTemporaryActivated->$newTemporaryActivated")
                // A broadcast failure is ignored so the merge continues.
                try { broadcastPaymentStatusChanged(finalIsPaid) } catch (_: Exception) {}
            }

            // 顺带同步服务器上的注册邮箱到本地
            // 服务器 data.email 可能是字符串或 null
            try {
                // optString returns the text "null" for a JSON null, so that literal counts as no
                // email; a missing or blank email clears the local registration, so the server
                // value always replaces the local one.
                val remoteEmailRaw = dataObj.optString("email", "")
                val remoteEmail = remoteEmailRaw.trim()
                val emailPrefs = context.getSharedPreferences("email_registration", Context.MODE_PRIVATE)
                val emailEd = emailPrefs.edit()
                if (remoteEmail.isNotEmpty() && !remoteEmail.equals("null", ignoreCase = true)) {
                    emailEd.putBoolean("email_registered", true)
                    emailEd.putString("registered_email", remoteEmail)
                } else {
                    emailEd.putBoolean("email_registered", false)
                    emailEd.remove("registered_email")
                }
                emailEd.apply()
                LogUtils.d(TAG, "已从服务器同步邮箱: ${if (remoteEmail.isNotEmpty()) remoteEmail else "未绑定邮箱"}")
                
                // 获取邮箱后，重新检查管理员身份
                if (remoteEmail.isNotEmpty()) {
                    try {
                        LogUtils.d(TAG, "邮箱同步成功，检查管理员身份: $remoteEmail")
                        CoroutineScope(Dispatchers.IO).launch {
                            try {
                                val isAdmin = com.renvoro.timer.utils.AdminRoleManager.forceRefresh(context, remoteEmail)
                                LogUtils.d(TAG, "管理员身份检查结果: ${if (isAdmin) "管理员身份" else "非管理员身份"}")
                            } catch (e: Exception) {
                                LogUtils.e(TAG, "邮箱同步后检查管理员身份失败: ${e.message}", e)
                            }
                        }
                    } catch (e: Exception) {
                        LogUtils.e(TAG, "启动管理员身份检查协程失败: ${e.message}", e)
                    }
                }
            } catch (e: Exception) {
                LogUtils.e(TAG, "同步邮箱到本地时异常: ${e.message}", e)
            }

            // 1) 同步登录总次数：取 max(远程, 本地) 作为最终值
            val remoteLoginCount = dataObj.optInt("loginCount", 0)
            // 优先保留本地更大值，仅当两者都<=0时才初始化为1
            val finalLoginCount = when {
                // Order of cases matters. Remote 5 and local 8 keeps 8 and flags a push back;
                // remote 0 and local 0 gives 1 for a first use; remote 10 and local 3 takes 10.
                // The value goes into the shared Editor and is written by its next commit or
                // apply.
                remoteLoginCount < localLoginCount -> { needPushToServer = true; localLoginCount }
                remoteLoginCount <= 0 && localLoginCount <= 0 -> 1 // 首次
                else -> remoteLoginCount
            }
            prefs.putInt(PREF_LOGIN_COUNT, finalLoginCount)
            LogUtils.d(TAG, "软件打开次数同步: 远程=$remoteLoginCount, 本地=$localLoginCount, 采用=$finalLoginCount, needPush=$needPushToServer")

            // 同步自动报时次数：取 max(远程, 本地) 作为最终值
            val remoteAuto = try { dataObj.optInt("autoTimerCount", 0) } catch (_: Exception) { 0 }
            // getAutoTimerCount reads SharedPreferences, which may hold a newer value than the
            // cached field.
            val localAuto = getAutoTimerCount()
            // Same max rule as the login count: remote 4 and local 6 keeps 6 and flags a push; a
            // tie or a larger remote takes the remote value. It is written at once through its own
            // Editor and mirrored into the cache.
            val finalAuto = if (remoteAuto < localAuto) { needPushToServer = true; localAuto } else remoteAuto
            getSharedPreferences().edit().putInt(PREF_AUTO_TIMER_COUNT, finalAuto).apply()
            autoTimerCount = finalAuto
            LogUtils.d(TAG, "自动报时次数同步: 远程=$remoteAuto, 本地=$localAuto, 采用=$finalAuto, needPush=$needPushToServer")

            // 3) 同步试用期基准值
            try {
                // -1 means the field is missing; the login baseline, the auto baseline and a
                // non-empty trial_version must all be present for the merge below.
                val remoteBaselineLogin = dataObj.optInt("trial_baseline_login_count", -1)
                val remoteBaselineAuto = dataObj.optInt("trial_baseline_auto_count", -1)
                // An explicit JSON null becomes Kotlin null rather than the text "null".
                val remoteTrialVersion = if (dataObj.has("trial_version")) {
                    if (dataObj.isNull("trial_version")) null else dataObj.optString("trial_version", "")
                } else {
                    null
                }
                
                if (remoteBaselineLogin >= 0 && remoteBaselineAuto >= 0 && !remoteTrialVersion.isNullOrEmpty()) {
                    val sp = getSharedPreferences()
                    // -1 marks a local baseline that was never set.
                    val localBaselineLogin = sp.getInt(PREF_TRIAL_BASELINE_LOGIN_COUNT, -1)
                    val localBaselineAuto = sp.getInt(PREF_TRIAL_BASELINE_AUTO_COUNT, -1)
                    val localTrialVersion = sp.getString(PREF_TRIAL_VERSION, null)
                    
                    // 获取当前软件版本号
                    val currentVersion = try {
                        // Current versionName, or null when it cannot be read; several branches
                        // below only run when it is known.
                        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                        packageInfo.versionName
                    } catch (e: Exception) {
                        null
                    }
                    
                    // 确定最终使用的基准值
                    var finalLoginBaseline = remoteBaselineLogin  // 默认使用服务器返回的值
                    // The server's values are the default outcome; each branch below overrides
                    // them only in its own case.
                    var finalAutoBaseline = remoteBaselineAuto
                    var finalTrialVersion = remoteTrialVersion
                    
                    // 服务器版本号与当前版本不同且为版本升级：用当前值作为新基准值，并上传给服务器
                    if (currentVersion != null && remoteTrialVersion != currentVersion && isVersionUpgrade(remoteTrialVersion, currentVersion)) {
                        // A server trial_version older than the installed one starts a new trial:
                        // baselines become the merged counts and the version becomes the installed
                        // one. Example: server 1.2, installed 1.3, merged login 30 and auto 12
                        // give baselines 30 and 12, so the trial ends at 48 launches or 21
                        // announcements.
                        finalLoginBaseline = finalLoginCount
                        finalAutoBaseline = finalAuto
                        finalTrialVersion = currentVersion  // 更新为当前版本
                        needPushToServer = true  // 需要上传给服务器
                        
                        // 计算新版本的试用期限制（当前值 + 增量值）
                        val newVersionLoginLimit = RESET_TRIAL_LOGIN_COUNT + finalLoginCount
                        val newVersionAutoLimit = RESET_TRIAL_AUTO_TIMER_COUNT + finalAuto
                        LogUtils.i(TAG, "\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550")
                        LogUtils.i(TAG, "【版本升级重置试用期】检测到版本升级: $remoteTrialVersion -> $currentVersion")
                        LogUtils.i(TAG, "已将当前值作为新版本基准值: 登录次数=$finalLoginCount, 自动报时=$finalAuto")
                        LogUtils.i(TAG, "新版本试用期限制（额外增加${RESET_TRIAL_LOGIN_COUNT}次）: 登录次数≤$newVersionLoginLimit (相对值≤$RESET_TRIAL_LOGIN_COUNT), 自动报时≤$newVersionAutoLimit (相对值≤$RESET_TRIAL_AUTO_TIMER_COUNT)")
                        LogUtils.i(TAG, "\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550")
                    } else if (localBaselineLogin >= 0 && localBaselineAuto >= 0 && localTrialVersion != null) {
                        // 本地有基准值
                        if (localTrialVersion == remoteTrialVersion) {
                            // 版本号相同，比较基准值
                            if (localBaselineLogin > remoteBaselineLogin || localBaselineAuto > remoteBaselineAuto) {
                                // 本地基准值更大，使用本地基准值，并需要上传给服务器
                                finalLoginBaseline = localBaselineLogin
                                // Same recorded version on both sides: if either local baseline is
                                // larger, both local baselines are kept and pushed, so local 20
                                // and 5 against server 18 and 7 keeps 20 and 5.
                                finalAutoBaseline = localBaselineAuto
                                finalTrialVersion = localTrialVersion
                                needPushToServer = true
                                LogUtils.d(TAG, "本地基准值更大，使用本地值并推送到服务器: 登录次数=${localBaselineLogin}(服务器=${remoteBaselineLogin}), 自动报时=${localBaselineAuto}(服务器=${remoteBaselineAuto})")
                            } else {
                                // 服务器基准值更大或相等，使用服务器基准值（已在上面设置）
                                LogUtils.d(TAG, "服务器基准值更大或相等，使用服务器值: 登录次数=${remoteBaselineLogin}(本地=${localBaselineLogin}), 自动报时=${remoteBaselineAuto}(本地=${localBaselineAuto})")
                            }
                        } else if (currentVersion != null && localTrialVersion != currentVersion && isVersionUpgrade(localTrialVersion, currentVersion)) {
                            // 本地版本升级：用当前值作为新基准值
                            finalLoginBaseline = finalLoginCount
                            // The local trial_version is older than the installed one and differs
                            // from the server's: a new trial starts from the merged counts, as in
                            // the server-upgrade case.
                            finalAutoBaseline = finalAuto
                            finalTrialVersion = currentVersion  // 更新为当前版本
                            needPushToServer = true  // 需要上传给服务器
                            // 计算新版本的试用期限制（当前值 + 增量值）
                            val newVersionLoginLimit = RESET_TRIAL_LOGIN_COUNT + finalLoginCount
                            val newVersionAutoLimit = RESET_TRIAL_AUTO_TIMER_COUNT + finalAuto
                            LogUtils.i(TAG, "\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550")
                            LogUtils.i(TAG, "【版本升级重置试用期】检测到本地版本升级: $localTrialVersion -> $currentVersion")
                            LogUtils.i(TAG, "已将当前值作为新版本基准值: 登录次数=$finalLoginCount, 自动报时=$finalAuto")
                            LogUtils.i(TAG, "新版本试用期限制（额外增加${RESET_TRIAL_LOGIN_COUNT}次）: 登录次数≤$newVersionLoginLimit (相对值≤$RESET_TRIAL_LOGIN_COUNT), 自动报时≤$newVersionAutoLimit (相对值≤$RESET_TRIAL_AUTO_TIMER_COUNT)")
                            LogUtils.i(TAG, "\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550")
                        } else {
                            // 版本号不同且不是本地版本升级：
                            // 降级时保持本地基准值不变，否则使用服务器基准值
                            if (currentVersion != null) {
                                // isVersionUpgrade(current, local) is true when the installed
                                // version is lower than the locally recorded one; the local
                                // baselines are kept and only the version moves to the installed
                                // one.
                                if (isVersionUpgrade(currentVersion, localTrialVersion)) {
                                    // 当前版本低于本地记录版本：保持本地基准值不变
                                    finalLoginBaseline = localBaselineLogin
                                    finalAutoBaseline = localBaselineAuto
                                    finalTrialVersion = currentVersion  // 更新为当前版本
                                    needPushToServer = true  // 更新版本号需要推送到服务器
                                    LogUtils.d(TAG, "检测到版本降级: $localTrialVersion -> $currentVersion，保持本地基准值不变: 登录次数=${localBaselineLogin}(服务器=${remoteBaselineLogin}), 自动报时=${localBaselineAuto}(服务器=${remoteBaselineAuto})")
                                } else if (isVersionUpgrade(currentVersion, remoteTrialVersion)) {
                                    // 当前版本低于服务器记录版本，也是降级
                                    finalLoginBaseline = localBaselineLogin
                                    // The installed version is lower than the server's recorded
                                    // one: also handled as a downgrade, keeping the local
                                    // baselines.
                                    finalAutoBaseline = localBaselineAuto
                                    finalTrialVersion = currentVersion  // 更新为当前版本
                                    needPushToServer = true
                                    LogUtils.d(TAG, "检测到版本降级（服务器版本不同）: 本地版本=$localTrialVersion, 服务器版本=$remoteTrialVersion, 当前版本=$currentVersion，保持本地基准值不变: 登录次数=${localBaselineLogin}(服务器=${remoteBaselineLogin}), 自动报时=${localBaselineAuto}(服务器=${remoteBaselineAuto})")
                                } else if (isVersionUpgrade(currentVersion, localTrialVersion) || isVersionUpgrade(currentVersion, remoteTrialVersion)) {
                                    // 记录的版本高于当前版本：保持本地基准值不变
                                    finalLoginBaseline = localBaselineLogin
                                    finalAutoBaseline = localBaselineAuto
                                    finalTrialVersion = currentVersion
                                    needPushToServer = true
                                    LogUtils.d(TAG, "检测到降级（trial_version > app_version）: 本地版本=$localTrialVersion, 服务器版本=$remoteTrialVersion, 当前版本=$currentVersion，保持本地基准值不变: 登录次数=${localBaselineLogin}(服务器=${remoteBaselineLogin}), 自动报时=${localBaselineAuto}(服务器=${remoteBaselineAuto})")
                                } else {
                                    // 版本号不同且不是升级/降级，使用服务器基准值（已在上面设置）
                                    LogUtils.d(TAG, "版本号不同且不是升级，使用服务器基准值: 服务器版本=$remoteTrialVersion(本地=$localTrialVersion), 登录次数=${remoteBaselineLogin}(本地=${localBaselineLogin}), 自动报时=${remoteBaselineAuto}(本地=${localBaselineAuto})")
                                }
                            } else {
                                // 无法获取当前版本：使用服务器基准值（已在上面设置）
                                LogUtils.d(TAG, "版本号信息不完整，使用服务器基准值: 服务器版本=$remoteTrialVersion(本地=$localTrialVersion), 登录次数=${remoteBaselineLogin}(本地=${localBaselineLogin}), 自动报时=${remoteBaselineAuto}(本地=${localBaselineAuto})")
                            }
                        }
                    } else {
                        // 本地没有基准值，判断是否为首次安装
                        val isFirstInstall = if (remoteBaselineLogin == 0 && remoteBaselineAuto == 0) {
                            // 服务器基准值也是初始值（0, 0）
                            true
                        } else if (remoteBaselineLogin <= 1 && remoteBaselineAuto <= 1) {
                            // 服务器基准值接近初始值（≤1）：服务器版本号为空或与当前版本相同时视为首次安装
                            if (remoteTrialVersion.isEmpty()) {
                                true
                            } else if (currentVersion != null && remoteTrialVersion == currentVersion) {
                                true
                            } else {
                                false
                            }
                        } else {
                            // 服务器基准值大于初始值但本地没有基准值，使用服务器基准值
                            false
                        }
                        
                        // With no local baseline, the server data counts as a first install when
                        // its baselines are 0 and 0, or are at most 1 each while its version
                        // equals the installed one; for example 1 and 0 with the same version is a
                        // first install and 3 and 0 is not. A first install starts both baselines
                        // at 0; otherwise the server baselines are taken.
                        if (isFirstInstall) {
                            // 首次安装：基准值初始化为 0, 0
                            finalLoginBaseline = 0
                            finalAutoBaseline = 0
                            finalTrialVersion = currentVersion ?: remoteTrialVersion  // 使用当前版本或服务器版本
                            needPushToServer = true  // 需要上传给服务器
                            LogUtils.i(TAG, "【首次安装】服务器基准值也为初始值且版本匹配，初始化基准值: 登录次数=0, 自动报时=0, 版本=${finalTrialVersion}")
                        } else {
                            // 不是首次安装：使用服务器基准值
                            LogUtils.d(TAG, "本地没有基准值，使用服务器基准值: 登录次数=${remoteBaselineLogin}, 自动报时=${remoteBaselineAuto}, 版本=${remoteTrialVersion}")
                        }
                    }
                    
                    // 检查是否需要更新基准值和版本号
                    val needUpdateBaseline = (finalLoginBaseline != localBaselineLogin) || 
                                            (finalAutoBaseline != localBaselineAuto) ||
                                            (finalTrialVersion != localTrialVersion)
                    
                    // When the merged baselines and version already match the stored ones, only
                    // the synced mark may be written. Any commit here writes synchronously and
                    // also flushes everything still queued in the shared Editor, including the
                    // login count.
                    if (!needUpdateBaseline) {
                        // 本地基准值已经是最新值，只需要标记已同步过（如果还没标记）
                        if (!sp.getBoolean(PREF_TRIAL_BASELINE_SYNCED, false)) {
                            prefs.putBoolean(PREF_TRIAL_BASELINE_SYNCED, true)
                            prefs.commit()
                            LogUtils.d(TAG, "标记试用期基准值已从服务器同步")
                        }
                    } else {
                        // 需要同步更新基准值和版本号
                        prefs.putInt(PREF_TRIAL_BASELINE_LOGIN_COUNT, finalLoginBaseline)
                        prefs.putInt(PREF_TRIAL_BASELINE_AUTO_COUNT, finalAutoBaseline)
                        prefs.putString(PREF_TRIAL_VERSION, finalTrialVersion)
                        prefs.putBoolean(PREF_TRIAL_BASELINE_SYNCED, true)
                        prefs.commit()
                        LogUtils.d(TAG, "试用期基准值同步: 登录次数=$finalLoginBaseline(远程=$remoteBaselineLogin, 本地=$localBaselineLogin), 自动报时=$finalAutoBaseline(远程=$remoteBaselineAuto, 本地=$localBaselineAuto), 版本=$finalTrialVersion(远程=$remoteTrialVersion, 本地=$localTrialVersion), needPush=$needPushToServer")
                    }
                } else {
                    // 服务器未返回基准值数据
                    val sp = getSharedPreferences()
                    // The server returned no usable baselines: only the synced mark is set, and
                    // local baselines stay as they are.
                    val wasSynced = sp.getBoolean(PREF_TRIAL_BASELINE_SYNCED, false)
                    
                    if (!wasSynced) {
                        // 服务器未返回基准值，标记已同步过
                        val editor = sp.edit()
                        editor.putBoolean(PREF_TRIAL_BASELINE_SYNCED, true)
                        editor.apply()
                        LogUtils.d(TAG, "服务器未返回基准值数据，标记已同步过（服务器确实没有数据）")
                    }
                }
            } catch (e: Exception) {
                LogUtils.e(TAG, "同步试用期基准值失败", e)
            }

            
            // 同步 firstInstallTime 取最早值
            val remoteFirstInstallTimeStr = dataObj.optString("firstInstallTime", "")
            val remoteCreateTimeStr = dataObj.optString("createTime", "")
            
            // firstInstallTime 早于本地时才保存，createTime 单独保存为毫秒值
            try {
                // Unlike the companion parser, this local parseMs sets no time zone, so zone-less
                // patterns use the device's default zone, and digit-only text is not accepted. The
                // first pattern that parses returns, and an empty string matches none and gives
                // null.
                val formats = listOf(
                    "yyyy-MM-dd HH:mm:ss",
                    "yyyy-MM-dd HH:mm:ss.SSS",
                    "yyyy-MM-dd'T'HH:mm:ss'Z'",
                    "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                    "yyyy-MM-dd'T'HH:mm:ssXXX",
                    "yyyy-MM-dd'T'HH:mm:ss.SSSXXX"
                )
                fun parseMs(s: String): Long? {
                    for (f in formats) {
                        try {
                            val sdf = SimpleDateFormat(f, Locale.getDefault())
                            return sdf.parse(s)?.time
                        } catch (_: Exception) { /* 尝试下一个格式 */ }
                    }
                    return null
                }
                val sp = getSharedPreferences()
                val localStr = sp.getString(PREF_FIRST_INSTALL_TIME, null)
                // Stored text that fails every pattern gives null and is left out of the
                // comparison.
                val localMs = localStr?.let { parseMs(it) }
                
                val systemMs = try {
                    // The package manager's install time joins the stored value; the earlier of
                    // the two is the local reference.
                    context.packageManager.getPackageInfo(context.packageName, 0).firstInstallTime
                } catch (_: Exception) { null }
                
                // 本地已知的最早值
                val earliest = listOfNotNull(localMs, systemMs).minOrNull()
                val remoteWindowMs = parseMs(remoteFirstInstallTimeStr)
                val remoteCreateTimeMs = parseMs(remoteCreateTimeStr)
                
                // The server value replaces the stored one only when it is earlier than the local
                // reference or there is none. It is stored as the server's raw text, which
                // isWithinNewUserWindow and isActiveUser later parse with "yyyy-MM-dd HH:mm:ss".
                if (remoteWindowMs != null && (earliest == null || remoteWindowMs < earliest)) {
                    prefs.putString(PREF_FIRST_INSTALL_TIME, remoteFirstInstallTimeStr)
                }
                // The server creation time is stored in milliseconds whenever it parses to a
                // positive value; it takes priority over the install time in the user-window
                // checks.
                if (remoteCreateTimeMs != null && remoteCreateTimeMs > 0) {
                    prefs.putLong(PREF_SERVER_CREATE_TIME_MS, remoteCreateTimeMs)
                }
            } catch (_: Exception) {}
            
            // 保存支付订单号+金额（若服务器返回）
            val serverOrderId = dataObj.optString("orderId", "")
            // Empty order ids and non-positive amounts from the server leave the local values in
            // place.
            if (serverOrderId.isNotEmpty()) prefs.putString(PREF_ORDER_ID, serverOrderId)
            val serverAmount = dataObj.optDouble("amount", 0.0)
            if (serverAmount > 0) {
                prefs.putFloat(PREF_PAYMENT_AMOUNT, serverAmount.toFloat())
            }

            // Flushes the counters, install time, creation time and order data still queued in the
            // shared Editor.
            prefs.apply()

            // 通知 UI 同步完成，驱动校验刷新
            try { broadcastSyncUserStatus("remote_sync_complete", true) } catch (_: Exception) {}

            // 本地更大的数据回推到服务器
            if (needPushToServer) {
                LogUtils.d(TAG, "本地数据大于服务器，触发同步回推服务器以覆盖较小值")
                try {
                    // The push back is not forced, so it still obeys the 2-second interval and the
                    // network guard and may be skipped.
                    syncLocalDataToRemote()
                } catch (e: Exception) {
                    // 回推失败不影响本地结果
                }
            }

            // 读取最新（已合并后）的数值用于日志输出
            val newLocalLoginCount = getSharedPreferences().getInt(PREF_LOGIN_COUNT, 0)
            // Logs the paid flag as the server sent it, which can differ from the stored value
            // when the 30-second protection applied.
            LogUtils.d(TAG, "远程数据同步到本地成功: 软件打开次数=$newLocalLoginCount, 是否付费=$serverIsPaid")
            return true
        } catch (e: Exception) {
            LogUtils.e(TAG, "解析响应JSON失败: ${e.message}", e)
        }

        return false
    }

    /**
     * 免费试用是否已结束（相对基准值的登录次数或自动报时次数达到上限）
     */
    fun isTrialEnded(): Boolean {
        // Paid devices, including brand-matched ones, are never in an ended trial. A missing
        // baseline counts as 0 here, so the whole total is compared with the limit. Example:
        // baseline 10, limit 18 and a login total of 28 give relative 18, so the trial has ended.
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
        // Each counter's share of its limit in whole percent, rounded down; the larger share is
        // returned, clamped to 0..100. Example: 9 of 18 launches gives 50 and 3 of 9 announcements
        // gives 33, so 50; a limit of 0 counts as 0%.
        val percentByLogin = if (trialLoginLimit > 0) relativeLoginCount * 100 / trialLoginLimit else 0
        val percentByAuto = if (trialAutoLimit > 0) relativeAutoCount * 100 / trialAutoLimit else 0
        return maxOf(percentByLogin, percentByAuto).coerceIn(0, 100)
    }

    /**
     * 登录次数从未达上限变为达到上限时，立即广播同步用户状态
     */
    internal fun maybeNotifyTrialEndedDueToLogin(beforeCount: Int, afterCount: Int) {
        // Called with the login totals before and after a change, and broadcasts only on the
        // change that first reaches the limit: with baseline 0 and limit 18, 17 to 18 broadcasts
        // and 18 to 19 does not. Nothing happens while payment is not required or the device is
        // paid, and errors are only logged.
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
        // Same crossing rule as the login notifier, for the automatic announcement count: with
        // baseline 0 and limit 9, going from 8 to 9 broadcasts once.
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
        // A stored 0, a negative value or a missing key all read as 1, so a fresh install already
        // reports one launch.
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
        // Apart from the brand override, paid means the server flag; isRealPaidOnly gives that
        // flag alone.
        val prefs = getSharedPreferences()
        return prefs.getBoolean(PREF_REAL_PAID_SERVER, false)
    }

    /**
     * 检测是否为特殊品牌分组设备（品牌或厂商为 Dianming）。
     * 该类设备默认视为已激活，等价于已付费状态，用于放宽付费/激活校验逻辑。
     */
    fun isSpecialGroupDevice(): Boolean {
        // Build.BRAND and Build.MANUFACTURER are lowercased with the default locale and searched
        // for a fixed substring, so any brand string containing it matches.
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
        // Needs the server paid flag and an activation_source of exactly sponsor_info; a missing
        // source reads as empty and fails the check.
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
        // Fields are set to empty strings rather than removed, so later reads with a null default,
        // such as cached_payment_time in getPaymentTime, return "" instead of falling through to a
        // server lookup.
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
        // True only when payment is switched off and the server has not marked the device paid; a
        // server-paid device is never temporarily activated, even when payment is off.
        val requirePayment = AppUpdateChecker.isPaymentRequiredCached(context)
        val realPaid = isRealPaidOnly()
        return !requirePayment && !realPaid
    }
    
    /**
     * 设置支付状态，保存后立即同步到远端
     */
    fun setPaymentStatus(isPaid: Boolean) {
        // Writes only PREF_PAYMENT_STATUS and then forces a push; isPaid reads
        // PREF_REAL_PAID_SERVER, which this method leaves untouched.
        val prefs = getSharedPreferences()
        prefs.edit().putBoolean(PREF_PAYMENT_STATUS, isPaid).apply()
        syncLocalDataToRemote(true)
    }
    
    /**
     * 获取累计使用时间（秒），固定返回 0
     */
    fun getTotalUsageTimeInSeconds(): Long {
        // The usage-time getters from here on return fixed zero values, and the data push likewise
        // always sends usageTime 0.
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
        // Splits the seconds into days, hours, minutes and seconds and omits zero parts after the
        // largest unit. Example: 90061 is 86400 + 3600 + 60 + 1, giving 1 day, 1 hour, 1 minute
        // and 1 second; 3600 gives only the hour part, and 0 gives 0 seconds.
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
        // All payment state lives in one private file; the platform returns the same
        // SharedPreferences object for the same name within a process, so repeated calls are
        // cheap.
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    }

    /**
     * 历史是否至少成功从远端拉取过一次用户状态
     */
    fun hasEverSyncedFromRemote(): Boolean {
        // False on a read failure as well as when the flag was never set.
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
        // Example shape: LST-T followed by the 14-digit local time, then -R and a four-digit
        // number, so 42 becomes R0042. Locale.US keeps the padded number in ASCII digits.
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
        // Writes PREF_LAST_ORDER_NO, which getLastOrderId reads; PREF_ORDER_ID, used by
        // getOrderId, is a different key.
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
        // Checks in order: paid, payment switched off, still in trial, already shown this session,
        // payment flow active; any of them returns false. Only then are the relative counts
        // compared with the limits.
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
            // An exception from PaymentDialog.hasShownInSession is ignored and the checks
            // continue.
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
        // -1 here means no baseline yet, which never shows the dialog.
        val baselineLoginCount = prefs.getInt(PREF_TRIAL_BASELINE_LOGIN_COUNT, -1)
        val baselineAutoCount = prefs.getInt(PREF_TRIAL_BASELINE_AUTO_COUNT, -1)
        
        // 基准值已初始化：按相对基准值的次数与上限比较
        if (baselineLoginCount >= 0 && baselineAutoCount >= 0) {
            val relativeLoginCount = loginCount - baselineLoginCount
            val relativeAutoCount = timerCount - baselineAutoCount
            val trialLoginLimit = getTrialLoginLimit()
            val trialTimerLimit = getTrialAutoLimit()
            // Example: baselines 10 and 2, totals 25 and 11, limits 18 and 9: relative counts are
            // 15 and 9, and 9 >= 9 shows the dialog.
            val shouldShow = relativeLoginCount >= trialLoginLimit || relativeAutoCount >= trialTimerLimit
            
            // 输出判定结果日志（每10次输出一次，避免日志过多）
            logCounter++
            if (logCounter % 10 == 0) {
                // logCounter only throttles logging to every tenth check; the result is returned
                // either way.
                LogUtils.d(TAG, "检查是否显示激活软件弹窗: 登录次数=$loginCount(基准=$baselineLoginCount, 相对=$relativeLoginCount), 自动报时=$timerCount(基准=$baselineAutoCount, 相对=$relativeAutoCount), 结果=$shouldShow")
                logCounter = 0
            }
            return shouldShow
        }
        
        // 基准值未初始化：无论是否首次安装都不展示弹窗
        if (isFirstInstallForTrial()) {
            // Both paths return false; the first-install check only chooses the log message.
            LogUtils.d(TAG, "首次安装，基准值未初始化，不显示激活软件弹窗")
            return false
        }
        LogUtils.d(TAG, "基准值未初始化且不是首次安装，等待服务器同步，不显示激活软件弹窗")
        return false
    }
    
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
        // -1 means no baseline. With baselines, the install counts as first when both are at most
        // 1; without them, a completed baseline sync plus current totals of at most 1 also count;
        // otherwise false. The answer switches getTrialLoginLimit and getTrialAutoLimit between
        // the base limits and the version-based ones.
        val prefs = getSharedPreferences()
        val baselineLoginCount = prefs.getInt(PREF_TRIAL_BASELINE_LOGIN_COUNT, -1)
        val baselineAutoCount = prefs.getInt(PREF_TRIAL_BASELINE_AUTO_COUNT, -1)
        val hasSynced = prefs.getBoolean(PREF_TRIAL_BASELINE_SYNCED, false)
        
        // 基准值存在：按基准值判定
        if (baselineLoginCount >= 0 && baselineAutoCount >= 0) {
            // Example: baselines 0 and 1 count as a first install; 0 and 2 do not.
            return baselineLoginCount <= 1 && baselineAutoCount <= 1
        }
        
        if ((baselineLoginCount >= 0 && baselineAutoCount >= 0)) {
            return false
        }
        
        // 基准值不存在，但已同步基准值：检查实际的登录次数和自动报时次数
        if (hasSynced) {
            val currentLoginCount = getLoginCount()
            val currentAutoCount = getAutoTimerCount()
            // With no baseline but a completed sync, a launch total of 1 and at most one
            // announcement count as a first install.
            return currentLoginCount <= 1 && currentAutoCount <= 1
        }
        
        // 基准值不存在且未同步
        return false
    }

    /**
     * 判断版本是否升级
     * @param oldVersion 旧版本号
     * @param newVersion 新版本号
     * @return true表示版本升级，false表示非升级或相同版本
     */
    private fun isVersionUpgrade(oldVersion: String?, newVersion: String?): Boolean {
        // Null on either side, or identical strings, is never an upgrade.
        if (oldVersion == null || newVersion == null) return false
        if (oldVersion == newVersion) return false
        
        // 拆分版本号，只保留能转为整数的部分，逐段比较
        val oldParts = oldVersion.split('.').mapNotNull { it.toIntOrNull() }
        // Segments that are not plain integers are dropped before comparing, so "1.2-beta"
        // compares as [1].
        val newParts = newVersion.split('.').mapNotNull { it.toIntOrNull() }
        
        // 缺少的部分按0处理
        val maxLength = maxOf(oldParts.size, newParts.size)
        // Missing segments count as 0. Examples: 1.2 to 1.10 is an upgrade because 10 > 2; 1.2 to
        // 1.2.0 is not, since the padded parts are equal; 1.2-beta to 1.1 is an upgrade because
        // [1] padded to [1, 0] is below [1, 1].
        for (i in 0 until maxLength) {
            val oldPart = oldParts.getOrNull(i) ?: 0
            val newPart = newParts.getOrNull(i) ?: 0
            if (newPart > oldPart) return true  // 新版本更大，是升级
            if (newPart < oldPart) return false  // 新版本更小，是降级
            // 相等则继续比较下一部分
        }
        
        return false  // 版本相同或无法判断
    }
    
    /**
     * 获取当前应该使用的登录次数限制
     * 首次安装返回基础试用次数；版本升级或版本相同返回额外的登录次数；否则返回0
     * @return 登录次数限制
     */
    private fun getTrialLoginLimit(): Int {
        // First installs get 18. Otherwise a stored trial_version that equals or is older than the
        // installed version gives the reset value, also 18; an unreadable or missing version, or a
        // recorded version newer than the installed one, gives 0, which ends the trial once the
        // relative count is 0 or more.
        if (isFirstInstallForTrial()) {
            return FREE_TRIAL_LOGIN_COUNT
        }
        
        var currentVersion: String? = null
        try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            currentVersion = packageInfo.versionName
        } catch (e: Exception) {
        }
        
        val prefs = sharedPreferences
        val trialVersion = prefs.getString(PREF_TRIAL_VERSION, null)
        
        // 检测版本，如果检测到升级则返回额外限制
        if (currentVersion != null && trialVersion != null) {
            if (isVersionUpgrade(trialVersion, currentVersion)) {
                // 版本升级：返回额外的限制次数
                return RESET_TRIAL_LOGIN_COUNT
            }
            if (trialVersion == currentVersion) {
                // 版本相同，返回额外的限制次数
                return RESET_TRIAL_LOGIN_COUNT
            }
        }
        
        // 版本无法判断或trialVersion=null：返回0
        return 0
    }
    
    /**
     * 获取当前应该使用的自动报时次数限制
     * 首次安装返回基础试用次数；版本升级或版本相同返回额外的自动报时次数；否则返回0
     * @return 自动报时次数限制
     */
    private fun getTrialAutoLimit(): Int {
        // Same rule for automatic announcements: 9 for a first install or a matching or upgraded
        // version, 0 otherwise.
        if (isFirstInstallForTrial()) {
            return FREE_TRIAL_AUTO_TIMER_COUNT
        }
        
        var currentVersion: String? = null
        try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            currentVersion = packageInfo.versionName
        } catch (e: Exception) {
        }
        
        val prefs = sharedPreferences
        val trialVersion = prefs.getString(PREF_TRIAL_VERSION, null)
        
        // 检测版本，如果检测到升级则返回额外限制
        if (currentVersion != null && trialVersion != null) {
            if (isVersionUpgrade(trialVersion, currentVersion)) {
                // 版本升级：返回额外的限制次数
                return RESET_TRIAL_AUTO_TIMER_COUNT
            }
            if (trialVersion == currentVersion) {
                // 版本相同，返回额外的限制次数
                return RESET_TRIAL_AUTO_TIMER_COUNT
            }
        }
        
        // 版本无法判断或trialVersion=null：返回0
        return 0
    }
    
    /**
     * 检查用户当前是否处于免费试用期内
     * 已付费或无需付费时返回false；存在基准值时按相对于基准值的次数和版本相关限制判断，
     * 否则按总次数和基础限制判断
     *
     * @return true表示还在免费试用期内，false表示已超出限制
     */
    fun isInFreeTrial(): Boolean {
        // The isPaid property includes the brand override.
        if (isPaid) {
            return false
        }
        
        // 使用缓存值判断是否需要付费
        val isPaymentRequired = AppUpdateChecker.isPaymentRequiredCached(context)
        if (!isPaymentRequired) {
            return false
        }
        
        val totalLoginCount = loginCount
        // Uses the cached autoTimerCount field rather than SharedPreferences, unlike
        // getAutoTimerCount, while loginCount re-reads preferences and is at least 1.
        val totalAutoTimerCount = autoTimerCount
        
        val prefs = sharedPreferences
        
        val baselineLoginCount = prefs.getInt(PREF_TRIAL_BASELINE_LOGIN_COUNT, -1)
        val baselineAutoCount = prefs.getInt(PREF_TRIAL_BASELINE_AUTO_COUNT, -1)
        
        // With baselines, both relative counts must stay under their limits; with a limit of 0 the
        // trial is over at once.
        if (baselineLoginCount >= 0 && baselineAutoCount >= 0) {
            // 相对于基准值的使用次数
            val relativeLoginCount = totalLoginCount - baselineLoginCount
            val relativeAutoCount = totalAutoTimerCount - baselineAutoCount
            
            // 使用版本相关的限制检查
            val loginLimit = getTrialLoginLimit()
            val autoLimit = getTrialAutoLimit()
            val isNotExceeded = relativeLoginCount < loginLimit && relativeAutoCount < autoLimit
            
            return isNotExceeded
        }
        
        // 没有基准值：当前值很小视为首次安装
        if (totalLoginCount <= 1 && totalAutoTimerCount <= 1) {
            // No baseline and at most one launch and one announcement: still in trial. Larger
            // totals are compared directly with 18 and 9.
            return true
        }
        
        // 按基础限制判断
        return totalLoginCount < FREE_TRIAL_LOGIN_COUNT && totalAutoTimerCount < FREE_TRIAL_AUTO_TIMER_COUNT
    }
    
    /**
     * 根据版本变化调整试用期基准值
     *
     * 1. 版本升级：将当前值设置为新基准值，重新开始计算
     * 2. 版本降级：保持原基准值不变，只更新版本号
     * 3. 没有记录过版本（lastVersion=null）：已有基准值时只更新版本号；
     *    当前值很小（<=1）时初始化基准值为0；否则只设置版本号，等待服务器同步基准值
     * 4. 版本相同：不重置
     *
     * @param prefs SharedPreferences实例
     */
    private fun checkAndResetTrialBaselineIfVersionChanged(prefs: SharedPreferences) {
        // Runs from init before any sync. An upgraded version moves the baselines to the current
        // counts; any other version change keeps the baselines and records the installed version;
        // with no recorded version, small counts start baselines at 0 and larger ones only record
        // the version; the same version changes nothing. Every write uses apply.
        try {
            // 获取当前版本号
            var currentVersion: String? = null
            try {
                val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                currentVersion = packageInfo.versionName
            } catch (e: Exception) {
                LogUtils.e(TAG, "获取应用版本号失败", e)
                // Without the installed version nothing can be compared, so baselines stay as they
                // are.
                return
            }
            
            // 获取上次使用的版本号
            val lastVersion = prefs.getString(PREF_TRIAL_VERSION, null)
            
            // 如果版本号变化，判断是版本升级还是降级
            if (lastVersion != null && lastVersion != currentVersion) {
                val existingBaselineLoginCount = prefs.getInt(PREF_TRIAL_BASELINE_LOGIN_COUNT, -1)
                val existingBaselineAutoCount = prefs.getInt(PREF_TRIAL_BASELINE_AUTO_COUNT, -1)
                
                // 只有版本升级才重置基准值
                if (isVersionUpgrade(lastVersion, currentVersion)) {
                    // 版本升级：将当前值作为新基准值，重新开始计数
                    val currentLoginCount = loginCount
                    // loginCount re-reads preferences and is at least 1; autoTimerCount is the
                    // cache loaded just before this call in init.
                    val currentAutoCount = autoTimerCount
                    
                    prefs.edit()
                        .putInt(PREF_TRIAL_BASELINE_LOGIN_COUNT, currentLoginCount)
                        .putInt(PREF_TRIAL_BASELINE_AUTO_COUNT, currentAutoCount)
                        .putString(PREF_TRIAL_VERSION, currentVersion)
                        .apply()
                    
                    // 实际的试用期限制（当前值 + 额外限制）
                    val actualLoginLimit = currentLoginCount + RESET_TRIAL_LOGIN_COUNT
                    val actualAutoLimit = currentAutoCount + RESET_TRIAL_AUTO_TIMER_COUNT
                    
                    LogUtils.i(TAG, "\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550")
                    LogUtils.i(TAG, "【版本升级重置试用期】检测到版本升级: $lastVersion -> $currentVersion")
                    LogUtils.i(TAG, "已将当前值作为新版本基准值: 登录次数=$currentLoginCount$currentAutoCount")
                    LogUtils.i(TAG, "新版本试用期限制（额外增加${RESET_TRIAL_LOGIN_COUNT}${actualLoginLimit}${RESET_TRIAL_LOGIN_COUNT}${actualAutoLimit}${RESET_TRIAL_AUTO_TIMER_COUNT})")
                    LogUtils.i(TAG, "\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550")
                    
                    return
                } else {
                    // Any change that is not an upgrade, such as 1.3 to 1.2 or 1.2 to 1.2.0, keeps
                    // the stored baselines, or their absence, and only records the installed
                    // version.
                    if (existingBaselineLoginCount >= 0 && existingBaselineAutoCount >= 0) {
                        // 基准值已存在，需要更新版本号，但保持基准值不变
                        prefs.edit()
                            .putString(PREF_TRIAL_VERSION, currentVersion)
                            .apply()
                        LogUtils.d(TAG, "【版本降级】检测到版本降级: $lastVersion -> $currentVersion$existingBaselineLoginCount$existingBaselineAutoCount")
                        return
                    } else {
                        // 基准值不存在且版本降级：不重置，只更新版本号，等待服务器同步
                        prefs.edit()
                            .putString(PREF_TRIAL_VERSION, currentVersion)
                            .apply()
                        LogUtils.d(TAG, "【版本降级】检测到版本降级: $lastVersion -> $currentVersion，本地无基准值，仅更新版本号，等待服务器同步")
                        return
                    }
                }
            }
            
            // lastVersion=null：从未记录过版本号
            // 如果 lastVersion == currentVersion，说明版本没变，不进入此分支
            if (lastVersion == null) {
                // No version recorded yet; existing baselines are kept and only the version is
                // recorded.
                val existingBaselineLoginCount = prefs.getInt(PREF_TRIAL_BASELINE_LOGIN_COUNT, -1)
                val existingBaselineAutoCount = prefs.getInt(PREF_TRIAL_BASELINE_AUTO_COUNT, -1)
                val hasSyncedFromServer = prefs.getBoolean(PREF_TRIAL_BASELINE_SYNCED, false)
                
                if (existingBaselineLoginCount >= 0 && existingBaselineAutoCount >= 0) {
                    // 基准值已存在，只更新版本号
                    prefs.edit()
                        .putString(PREF_TRIAL_VERSION, currentVersion)
                        .apply()
                    LogUtils.d(TAG, "$existingBaselineLoginCount$existingBaselineAutoCount$currentVersion")
                    return
                }
                
                // 已从服务器同步过基准值
                if (hasSyncedFromServer) {
                    // After a completed baseline sync, totals of at most 1 each start baselines at
                    // 0; larger totals leave the baselines unset so a later server sync can supply
                    // them.
                    val currentLoginCount = loginCount
                    val currentAutoCount = autoTimerCount
                    if (currentLoginCount <= 1 && currentAutoCount <= 1) {
                        // 当前值很小，初始化基准值为0
                        prefs.edit()
                            .putInt(PREF_TRIAL_BASELINE_LOGIN_COUNT, 0)
                            .putInt(PREF_TRIAL_BASELINE_AUTO_COUNT, 0)
                            .putString(PREF_TRIAL_VERSION, currentVersion)
                            .apply()
                        LogUtils.i(TAG, "【首次安装】已从服务器同步过但无数据，检测到首次安装，初始化基准值: 登录次数=0, 自动报时=0, 版本=$currentVersion")
                        return
                    } else {
                        // 当前值较大，保持基准值为-1，只更新版本号，等待服务器同步
                        prefs.edit()
                            .putString(PREF_TRIAL_VERSION, currentVersion)
                            .apply()
                        LogUtils.d(TAG, "【版本升级重置试用期】已同步过但当前值较大，仅设置版本号=$currentVersion，等待从服务器同步基准值")
                        return
                    }
                }
                
                // 未从服务器同步过，且基准值不存在，检查是否是首次安装
                val currentLoginCount = loginCount
                // Same size test without a prior sync: 1 launch and 0 announcements start
                // baselines at 0, while 5 launches only record the version.
                val currentAutoCount = autoTimerCount
                // 如果当前值很小（<=1），视为首次安装
                if (currentLoginCount <= 1 && currentAutoCount <= 1) {
                    // 首次安装，初始化为0
                    prefs.edit()
                        .putInt(PREF_TRIAL_BASELINE_LOGIN_COUNT, 0)
                        .putInt(PREF_TRIAL_BASELINE_AUTO_COUNT, 0)
                        .putString(PREF_TRIAL_VERSION, currentVersion)
                        .apply()
                    LogUtils.i(TAG, "【首次安装】lastVersion为null且当前值很小，立即初始化基准值: 登录次数=0, 自动报时=0, 版本=$currentVersion")
                    return
                } else {
                    // 当前值较大，但基准值不存在：不初始化基准值，只设置版本号
                    prefs.edit()
                        .putString(PREF_TRIAL_VERSION, currentVersion)
                        .apply()
                    LogUtils.d(TAG, "【版本升级重置试用期】lastVersion为null且本地无基准值，当前值较大，仅设置版本号=$currentVersion，等待从服务器同步基准值")
                    return
                }
            }
            
            // 版本号相同，不需要重置
            val baselineLoginCount = prefs.getInt(PREF_TRIAL_BASELINE_LOGIN_COUNT, 0)
            // Same version: nothing is written, and the baselines are read only for the log.
            val baselineAutoCount = prefs.getInt(PREF_TRIAL_BASELINE_AUTO_COUNT, 0)
            LogUtils.d(TAG, "$currentVersion)，当前基准值: 登录次数=$baselineLoginCount$baselineAutoCount")
            
        } catch (e: Exception) {
            LogUtils.e(TAG, "", e)
        }
    }
    
    /**
     * 判断是否在开始时间后的2天内
     * 优先使用服务端返回的用户创建时间，如果不存在则使用首次安装时间
     * 
     * @return true表示在2天内，false表示已超过2天
     */
    fun isWithinNewUserWindow(): Boolean {
        // The start time is the server creation time when positive, else the stored first-install
        // text, else the package install time. The window includes exactly two days: 47 hours
        // after the start gives true and 49 hours gives false. Any exception gives true.
        return try {
            val prefs = sharedPreferences
            
            // 优先使用服务端返回的用户创建时间，如果不存在则使用首次安装时间
            val userCreateTimeMs = try {
                prefs.getLong(PREF_SERVER_CREATE_TIME_MS, 0L)
            } catch (e: Exception) {
                0L
            }
            
            val firstInstallTimeStr = prefs.getString(PREF_FIRST_INSTALL_TIME, null)
            
            val startTimeMs = if (userCreateTimeMs > 0L) {
                // 优先使用服务端返回的用户创建时间
                userCreateTimeMs
            } else if (firstInstallTimeStr != null && firstInstallTimeStr.isNotEmpty()) {
                // 如果服务端时间不存在，使用首次安装时间
                val sdf = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault())
                val firstInstallTime = try {
                    sdf.parse(firstInstallTimeStr)
                } catch (e: Exception) {
                    null
                } ?: try {
                    @Suppress("SimpleDateFormat")
                    val sdf2 = java.text.SimpleDateFormat("", java.util.Locale.getDefault())
                    sdf2.parse(firstInstallTimeStr)
                } catch (e: Exception) {
                    null
                }
                
                if (firstInstallTime != null) {
                    firstInstallTime.time
                } else {
                    // If the stored text cannot be parsed, the package manager's install time is
                    // used instead.
                    val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                    packageInfo.firstInstallTime
                }
            } else {
                val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                packageInfo.firstInstallTime
            }
            
            val now = System.currentTimeMillis()
            
            // 判断是否在2天内
            val twoDaysMs = 2 * 24 * 60 * 60 * 1000L
            return now - startTimeMs <= twoDaysMs
        } catch (e: Exception) {
            // 异常时默认返回true
            true
        }
    }
    
    /**
     * 判断是否是活跃用户（开始时间后超过2天且不超过7天）
     * 注册时间优先于首次安装时间
     * 
     * @return true表示是活跃用户，false表示不是
     */
    fun isActiveUser(): Boolean {
        // Same start-time choice as isWithinNewUserWindow. The window runs from just after two
        // days up to seven days inclusive: 3 days gives true, exactly 2 days gives false, and any
        // exception gives false.
        return try {
            val prefs = sharedPreferences
            
            // 注册时间优先于首次安装时间
            val userCreateTimeMs = try {
                prefs.getLong(PREF_SERVER_CREATE_TIME_MS, 0L)
            } catch (e: Exception) {
                0L
            }
            
            val firstInstallTimeStr = prefs.getString(PREF_FIRST_INSTALL_TIME, null)
            
            val startTimeMs = if (userCreateTimeMs > 0L) {
                // 注册时间优先于首次安装时间
                userCreateTimeMs
            } else if (firstInstallTimeStr != null && firstInstallTimeStr.isNotEmpty()) {
                // 如果注册时间不存在，使用首次安装时间
                val sdf = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault())
                val firstInstallTime = try {
                    sdf.parse(firstInstallTimeStr)
                } catch (e: Exception) {
                    null
                } ?: try {
                    @Suppress("SimpleDateFormat")
                    val sdf2 = java.text.SimpleDateFormat("", java.util.Locale.getDefault())
                    sdf2.parse(firstInstallTimeStr)
                } catch (e: Exception) {
                    null
                }
                
                if (firstInstallTime != null) {
                    firstInstallTime.time
                } else {
                    val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                    packageInfo.firstInstallTime
                }
            } else {
                // 如果都不存在，使用APK安装时间
                val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                packageInfo.firstInstallTime
            }
            
            val twoDaysMs = 2 * 24 * 60 * 60 * 1000L  // 第2天
            val sevenDaysMs = 7 * 24 * 60 * 60 * 1000L  // 第7天
            
            val now = System.currentTimeMillis()
            val diff = now - startTimeMs
            return diff > twoDaysMs && diff <= sevenDaysMs
        } catch (e: Exception) {
            // 异常时返回false
            false
        }
    }

    // 用户类型：0 新用户期内，1 活跃用户，2 其他
    fun getUserType(): Int {
        // New-user wins over active, and 2 is the result when neither holds or a check throws.
        var userType = 2
        try {
            if (isWithinNewUserWindow()) {
                userType = 0
            } else if (isActiveUser()) {
                userType = 1
            }
        } catch (e: Exception) {}
        return userType
    }

    // 保存支付状态
    fun savePremiumStatus(isPaid: Boolean) {
        // commit writes both flags to disk before returning; if it throws, apply is tried instead.
        // Then the order is: broadcast, forced push, for activation only the settings restore and
        // the service update, and finally the app-level notification, which runs for both true and
        // false.
        try {
            getSharedPreferences().edit()
                .putBoolean(PREF_PAYMENT_STATUS, isPaid)
                .putBoolean(PREF_REAL_PAID_SERVER, isPaid)
                .commit()
        } catch (e: Exception) {
            getSharedPreferences().edit()
                .putBoolean(PREF_PAYMENT_STATUS, isPaid)
                .putBoolean(PREF_REAL_PAID_SERVER, isPaid)
                .apply()
        }
        LogUtils.d(TAG, "保存支付状态: isPaid=$isPaid")

        // 广播支付状态变化
        broadcastPaymentStatusChanged(isPaid)
        syncLocalDataToRemote(true)
        if (isPaid) {
            try {
                // A restore failure is logged and does not stop the service update.
                restoreBackupAlarmSettingsIfAny()
            } catch (e: Exception) {
                LogUtils.e(TAG, "恢复备份报时设置失败: ${e.message}", e)
            }
            updateAlarmServiceAfterActivation()
        }
        RenvoRoTimerApp.notifyPaymentStatusChanged()
    }

    // 若存在备份的报时设置，则在充值到账时恢复
    // 恢复后写入到DataStore，并通知Service应用
    private fun restoreBackupAlarmSettingsIfAny() {
        // The presence of backup_alarm_type marks a backup; without it nothing is restored and the
        // backup file is left alone.
        try {
            val backupPrefs = context.getSharedPreferences("AlarmSettingsBackupPrefs", Context.MODE_PRIVATE)
            if (!backupPrefs.contains("backup_alarm_type")) {
                LogUtils.d(TAG, "未发现报时设置备份，跳过恢复")
                return
            }

            // 兜底：若备份未包含自定义时间，则从DataStore读取一次
            val latestCustomFallback: List<String> = try {
                // runBlocking blocks the calling thread until DataStore yields its first value;
                // this read runs on every restore, even when the backup has its own custom times.
                val dataStore = AlarmPreferences(context.applicationContext)
                runBlocking { dataStore.alarmSettings.first().customTimes }
            } catch (_: Exception) { emptyList() }

            // 1) 读取备份并恢复自定义时间
            val backupCustomTimes = backupPrefs.getStringSet("backup_custom_times", null)?.toList()
            // Backed-up custom times win, and the DataStore value is used only when the backup has
            // none. The AlarmSettings below takes every field from backup keys with defaults;
            // missing or invalid enum names fall back to a default constant, and weekdays are
            // parsed, clamped to 1..7, deduplicated and sorted, so {"9", "3", "3", "x"} becomes
            // [3, 7], while an empty result uses the default weekdays.
            val restoredCustomTimes: List<String> = when {
                backupCustomTimes != null -> backupCustomTimes
                else -> latestCustomFallback
            }

            // 2) 从备份重新构建一份AlarmSettings
            val newAlarmSettings = AlarmSettings(
                isEnabled = backupPrefs.getBoolean("backup_is_enabled", true),
                intervalMinutes = backupPrefs.getInt("backup_interval_minutes", 70),
                alarmType = try { com.renvoro.timer.data.model.AlarmType.valueOf(backupPrefs.getString("backup_alarm_type", com.renvoro.timer.data.model.AlarmType.HALF_HOUR.name)!!) } catch (_: Exception) { com.renvoro.timer.data.model.AlarmType.HALF_HOUR },
                notificationType = try { com.renvoro.timer.data.model.NotificationType.valueOf(backupPrefs.getString("backup_notification_type", com.renvoro.timer.data.model.NotificationType.RINGTONE.name)!!) } catch (_: Exception) { com.renvoro.timer.data.model.NotificationType.RINGTONE },
                timeFormat = try { com.renvoro.timer.data.model.TimeFormat.valueOf(backupPrefs.getString("backup_time_format", com.renvoro.timer.data.model.TimeFormat.TIME_ONLY.name)!!) } catch (_: Exception) { com.renvoro.timer.data.model.TimeFormat.TIME_ONLY },
                is24HourFormat = backupPrefs.getBoolean("backup_is_24_hour", false),
                customTimes = restoredCustomTimes,
                activeWeekdays = backupPrefs.getStringSet("backup_active_weekdays", null)
                    ?.mapNotNull { it.toIntOrNull() }
                    ?.map { it.coerceIn(1, 7) }
                    ?.distinct()
                    ?.sorted()
                    ?.ifEmpty { null }
                    ?: AlarmSettings.DEFAULT_ACTIVE_WEEKDAYS,
                announceBattery = backupPrefs.getBoolean("backup_announce_battery", true),
                simpleSpeechEnabled = backupPrefs.getBoolean("backup_simple_speech_enabled", false),
                notificationSoundEnabled = backupPrefs.getBoolean("backup_notification_sound_enabled", false),
                notificationSoundIndex = NotificationSoundHelper.normalizeIndex(
                    backupPrefs.getInt("backup_notification_sound_index", 1)
                ),
                notificationSoundOnlyEnabled = backupPrefs.getBoolean("backup_notification_sound_only_enabled", false),
                speakZhengOnHour = backupPrefs.getBoolean("backup_speak_zheng_on_hour", true),
                volume = backupPrefs.getInt("backup_volume", 85),
                dawnHalfHourEnabled = backupPrefs.getBoolean("backup_dawn_half_hour", false),
                amHalfHourEnabled = backupPrefs.getBoolean("backup_am_half_hour", false),
                pmHalfHourEnabled = backupPrefs.getBoolean("backup_pm_half_hour", false),
                nightHalfHourEnabled = backupPrefs.getBoolean("backup_night_half_hour", false),
                dawnEnabled = backupPrefs.getBoolean("backup_dawn_enabled", true),
                amEnabled = backupPrefs.getBoolean("backup_am_enabled", true),
                pmEnabled = backupPrefs.getBoolean("backup_pm_enabled", true),
                nightEnabled = backupPrefs.getBoolean("backup_night_enabled", true),
                voiceType = try { com.renvoro.timer.data.model.VoiceType.valueOf(
                        backupPrefs.getString("backup_voice_type", DefaultVoiceTypeHelper.STATIC_DEFAULT_VOICE_TYPE.name)!!
                    ) } catch (_: Exception) { DefaultVoiceTypeHelper.STATIC_DEFAULT_VOICE_TYPE },
                smartDenoiseEnabled = backupPrefs.getBoolean("backup_smart_denoise_enabled", false),
                alarmMode = backupPrefs.getInt("backup_alarm_mode", 0),
                voiceVibrateDuration = backupPrefs.getInt("backup_voice_vibrate_duration", 3),
                vibrateOnlyDuration = backupPrefs.getInt("backup_vibrate_only_duration", 3)
            )

            // 3) 写入DataStore
            CoroutineScope(Dispatchers.IO).launch {
                // The DataStore write and the service intent run in order on one IO coroutine, so
                // the service is started after the write finishes or fails; the caller returns
                // before either.
                try {
                    val dataStore = AlarmPreferences(context.applicationContext)
                    dataStore.updateAlarmSettings(newAlarmSettings)
                } catch (e: Exception) {
                    LogUtils.e(TAG, "写入DataStore失败: ${e.message}")
                }

                // 4) 直接调用通知服务应用恢复的设置
                try {
                    // The service receives the restored values as extras under these names;
                    // customTimes is included only for the CUSTOM type with at least one time.
                    val svc = Intent(context, UnifiedTimerService::class.java).apply {
                        action = "ACTION_UPDATE_SETTINGS"
                        putExtra("alarmType", newAlarmSettings.alarmType.toString())
                        if (newAlarmSettings.alarmType == com.renvoro.timer.data.model.AlarmType.CUSTOM && newAlarmSettings.customTimes.isNotEmpty()) {
                            putExtra("customTimes", newAlarmSettings.customTimes.toTypedArray())
                        }
                        putExtra("timeFormat", newAlarmSettings.timeFormat.toString())
                        putExtra("is24HourFormat", newAlarmSettings.is24HourFormat)
                        putExtra("announceBattery", newAlarmSettings.announceBattery)
                        putExtra("simpleSpeechEnabled", newAlarmSettings.simpleSpeechEnabled)
                        putExtra("notificationSoundEnabled", newAlarmSettings.notificationSoundEnabled)
                        putExtra("notificationSoundIndex", newAlarmSettings.notificationSoundIndex)
                        putExtra("notificationSoundOnlyEnabled", newAlarmSettings.notificationSoundOnlyEnabled)
                        putExtra("speakZhengOnHour", newAlarmSettings.speakZhengOnHour)
                        putExtra("volume", newAlarmSettings.volume)
                        putExtra("expectedVoiceType", newAlarmSettings.voiceType.toString())
                        putExtra("smartDenoiseEnabled", newAlarmSettings.smartDenoiseEnabled)
                        // 时段半点提醒与星期激活
                        putExtra("dawnHalfHourEnabled", newAlarmSettings.dawnHalfHourEnabled)
                        putExtra("amHalfHourEnabled", newAlarmSettings.amHalfHourEnabled)
                        putExtra("pmHalfHourEnabled", newAlarmSettings.pmHalfHourEnabled)
                        putExtra("nightHalfHourEnabled", newAlarmSettings.nightHalfHourEnabled)
                        putExtra("activeWeekdays", newAlarmSettings.activeWeekdays.toIntArray())
                    }
                    context.startForegroundService(svc)
                } catch (e: Exception) {
                    LogUtils.e(TAG, "通知服务应用恢复设置失败: ${e.message}")
                }
            }

            // 5) 从备份恢复组件可见性
            val componentsRestored = try {
                // Component visibility is restored from its own backup, and only a successful
                // restore sends the user-status broadcast.
                ComponentVisibilityMigration.restoreComponentVisibilityFromBackup(context)
            } catch (_: Exception) { false }
            if (componentsRestored) {
                try {
                    context.sendBroadcast(Intent("com.renvoro.timer.ACTION_USER_STATUS_CHANGED"))
                } catch (_: Exception) {}
            }

            // 6) 重置受限模式状态缓存
            try {
                val prefs = context.getSharedPreferences("ComponentVisibilityPrefs", Context.MODE_PRIVATE)
                // Clears the cached limited-timer mark in ComponentVisibilityPrefs.
                prefs.edit().putBoolean("last_is_limited_timer", false).apply()
            } catch (_: Exception) {}

            // 7) 清除备份的报时设置，防止重复恢复
            try {
                // Clearing removes backup_alarm_type, so a later activation finds no backup and
                // skips this whole restore.
                backupPrefs.edit().clear().apply()
                LogUtils.d(TAG, "已清除备份设置，防止重复恢复")
            } catch (_: Exception) {}

            LogUtils.d(TAG, "已恢复备份的报时设置并通知服务应用")
        } catch (e: Exception) {
            LogUtils.e(TAG, "恢复备份报时设置过程中异常: ${e.message}", e)
        }
    }

    // 激活支付后立即更新报时服务配置
    private fun updateAlarmServiceAfterActivation() {
        // With a running service instance both updates run on an IO coroutine; without one, or if
        // anything here throws, a recalculate intent is sent instead.
        try {
            LogUtils.d(TAG, "用户已激活，立即更新报时服务配置")
            
            // 获取报时服务实例
            val alarmService = UnifiedTimerService.getInstance()
            if (alarmService != null) {
                // 在IO线程中执行服务配置更新
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        // 重新计算下一次报时
                        alarmService.recalculateNextTime()
                        
                        // 更新通知和UI
                        alarmService.updateNotificationAndUI()
                        
                        LogUtils.d(TAG, "报时服务配置更新完成")
                    } catch (e: Exception) {
                        LogUtils.e(TAG, "更新报时服务配置失败: ${e.message}", e)
                    }
                }
            } else {
                LogUtils.d(TAG, "无法获取服务实例，尝试发送重新计算Intent")
                // 如果服务实例不可用，尝试发送重新计算Intent
                sendRecalculateIntent()
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "更新报时服务配置失败: ${e.message}", e)
            // 发生异常时，尝试发送重新计算Intent
            sendRecalculateIntent()
        }
    }

    internal fun sendRecalculateIntent() {
        try {
            // The service is started with ACTION_RECALCULATE_SCHEDULE; startForegroundService
            // starts it if it is not running, and failures are only logged.
            val intent = Intent(context, UnifiedTimerService::class.java)
            intent.action = "ACTION_RECALCULATE_SCHEDULE"
            context.startForegroundService(intent)
            LogUtils.d(TAG, "已发送重新计算Intent给报时服务")
        } catch (e: Exception) {
            LogUtils.e(TAG, "发送重新计算Intent失败: ${e.message}", e)
        }
    }

    fun recordPaymentToServer(orderId: String, amount: Float, payWay: String? = null) {
        // Inside the sponsor-pay window the record is neither stored locally nor sent.
        if (isSponsorPayLedgerSuppressActive()) {
            LogUtils.d(TAG, "跳过 recordPaymentToServer（赞助支付窗口，避免写入 payment_info 与手机端激活缓存）")
            return
        }
        // Everything else runs on an IO coroutine, and the caller is not told the result.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val paymentData = JSONObject()
                val deviceId = deviceInfoManager.getDeviceId()
                // Same pattern recordPayment uses, so the 30-second checks can parse this time
                // when it is stored below.
                val paidTime = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
                val loginCount = getLoginCount()
                val usageDuration = 0L // 手机端使用时长固定为0
                val appVersion = try {
                    val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                    packageInfo.versionName
                } catch (e: Exception) {
                    "unknown"
                }
                
                paymentData.put("deviceId", deviceId)
                paymentData.put("paidTime", paidTime)
                paymentData.put("amount", amount)
                paymentData.put("orderId", orderId)
                paymentData.put("loginCount", loginCount)
                paymentData.put("usageDuration", usageDuration)
                paymentData.put("appVersion", appVersion)
                paymentData.put(
                    "payWay",
                    when {
                        // A null or blank payWay is replaced by a fixed default label.
                        payWay.isNullOrBlank() -> "微信支付"
                        else -> payWay
                    }
                )
                
                LogUtils.d(TAG, "记录支付到服务器: 设备号=$deviceId, 订单ID=$orderId, 金额=$amount, 支付时间=$paidTime, 应用版本=$appVersion, 支付方式=${paymentData.getString("payWay")}")

                // 先在本地保存支付信息
                try {
                    // Time, order id and activation method are saved locally before the request,
                    // so they are available even if it fails; the cached_ keys are the ones
                    // getPaymentTime and getOrderId read first.
                    getSharedPreferences().edit()
                        .putString(PREF_LAST_PAYMENT_TIME, paidTime)
                        .putString(PREF_ORDER_ID, orderId)
                        .putFloat(PREF_LAST_PAYMENT_AMOUNT, amount)
                        .putString("activation_method", "手机端激活")
                        // 同步写入缓存键
                        .putString("cached_payment_time", paidTime)
                        .putString("cached_order_id", orderId)
                        .apply()
                    LogUtils.d(TAG, "已立即保存支付信息到本地: 时间=$paidTime, 订单号=$orderId, 金额=$amount, 激活方式=手机端激活")
                } catch (e: Exception) {
                    LogUtils.e(TAG, "保存支付信息到本地失败: ${e.message}", e)
                }

                val apiUrl = ApiConfig.API_PAYMENT_RECORD
                val httpsUrl = NetworkHelper.ensureHttpsUrl(apiUrl)
                LogUtils.d(TAG, "支付记录请求URL: $apiUrl")
                
                // 尝试 HTTPS，如果失败则回退到 HTTP
                var connection: HttpURLConnection
                // As in the data push, this catch sees only failures in building the connection,
                // and falls back to HTTP only when the configured URL was plain http.
                try {
                    val url = URL(httpsUrl)
                    connection = url.openConnection() as HttpURLConnection
                    connection.instanceFollowRedirects = true
                    connection.requestMethod = "POST"
                    connection.setRequestProperty("Content-Type", "application/json")
                    connection.setRequestProperty("Accept", "application/json")
                    connection.doOutput = true
                    connection.connectTimeout = 30000
                    connection.readTimeout = 30000
                    
                    LogUtils.d(TAG, "使用 HTTPS 请求: $httpsUrl")
                } catch (e: Exception) {
                    // 如果 HTTPS 失败且原始URL是HTTP，则回退到HTTP
                    if (httpsUrl != apiUrl && apiUrl.startsWith("http://", true)) {
                        LogUtils.d(TAG, "HTTPS 连接失败，回退到 HTTP: ${e.message}")
                        val url = URL(apiUrl)
                        connection = url.openConnection() as HttpURLConnection
                        connection.instanceFollowRedirects = true
                        connection.requestMethod = "POST"
                        connection.setRequestProperty("Content-Type", "application/json")
                        connection.setRequestProperty("Accept", "application/json")
                        connection.doOutput = true
                        connection.connectTimeout = 30000
                        connection.readTimeout = 30000
                        
                        LogUtils.d(TAG, "使用 HTTP 回退: $apiUrl")
                    } else {
                        throw e
                    }
                }
                
                // Writing the body opens the connection; the same byte array is reused if a
                // redirect needs the body sent again.
                val os = connection.outputStream
                val input = paymentData.toString().toByteArray(Charsets.UTF_8)
                os.write(input, 0, input.size)
                os.flush()
                os.close()
                
                val responseCode = connection.responseCode
                LogUtils.d(TAG, "支付记录响应码: $responseCode")
                
                // 处理重定向（HTTP 301/302/303）
                if (responseCode == 301 || responseCode == 302 || responseCode == 303) {
                    // Only one redirect hop is followed; an http Location is first tried as https,
                    // and the original http address is used only if building that connection
                    // throws.
                    val originalRedirectUrl = connection.getHeaderField("Location")
                    LogUtils.d(TAG, "检测到重定向，原始URL: $originalRedirectUrl")
                    
                    if (originalRedirectUrl != null) {
                        // 优先尝试 HTTPS
                        val redirectUrl = if (originalRedirectUrl.startsWith("http://", true)) {
                            val httpsRedirect = originalRedirectUrl.replace("http://", "https://", true)
                            LogUtils.d(TAG, "重定向URL为HTTP，优先尝试HTTPS: $httpsRedirect")
                            httpsRedirect
                        } else {
                            originalRedirectUrl
                        }
                        
                        connection.disconnect()
                        
                        // 尝试 HTTPS 重定向，失败则回退到 HTTP
                        connection = try {
                            val newUrl = URL(redirectUrl)
                            val newConnection = newUrl.openConnection() as HttpURLConnection
                            newConnection.instanceFollowRedirects = true
                            newConnection.requestMethod = "POST"
                            newConnection.setRequestProperty("Content-Type", "application/json")
                            newConnection.setRequestProperty("Accept", "application/json")
                            newConnection.doOutput = true
                            newConnection.connectTimeout = 30000
                            newConnection.readTimeout = 30000
                            LogUtils.d(TAG, "使用 HTTPS 重定向: $redirectUrl")
                            newConnection
                        } catch (e: Exception) {
                            // HTTPS 失败，回退到 HTTP
                            if (redirectUrl != originalRedirectUrl && originalRedirectUrl.startsWith("http://", true)) {
                                LogUtils.d(TAG, "HTTPS 重定向失败，回退到 HTTP: ${e.message}")
                                val url = URL(originalRedirectUrl)
                                val newConnection = url.openConnection() as HttpURLConnection
                                newConnection.instanceFollowRedirects = true
                                newConnection.requestMethod = "POST"
                                newConnection.setRequestProperty("Content-Type", "application/json")
                                newConnection.setRequestProperty("Accept", "application/json")
                                newConnection.doOutput = true
                                newConnection.connectTimeout = 30000
                                newConnection.readTimeout = 30000
                                LogUtils.d(TAG, "使用 HTTP 重定向回退: $originalRedirectUrl")
                                newConnection
                            } else {
                                throw e
                            }
                        }
                        
                        // The full body is posted again to the redirect target.
                        val newOs = connection.outputStream
                        newOs.write(input, 0, input.size)
                        newOs.flush()
                        newOs.close()
                        
                        val newResponseCode = connection.responseCode
                        LogUtils.d(TAG, "重定向后响应码: $newResponseCode")
                        
                        if (newResponseCode == HttpURLConnection.HTTP_OK) {
                            val newReader = BufferedReader(InputStreamReader(connection.inputStream))
                            val newResponse = StringBuilder()
                            var newLine: String?
                            while (newReader.readLine().also { newLine = it } != null) {
                                newResponse.append(newLine)
                            }
                            newReader.close()
                            LogUtils.d(TAG, "重定向后支付记录响应内容: $newResponse")
                            
                            try {
                                val jsonStr = extractJsonFromResponse(newResponse.toString())
                                val jsonResponse = JSONObject(jsonStr)
                                val status = jsonResponse.optString("status", "")
                                // Only status = "success" counts here; a boolean success field is
                                // not checked.
                                if (status == "success") {
                                    LogUtils.d(TAG, "支付记录成功保存到服务器")
                                } else {
                                    val message = jsonResponse.optString("message", "未知错误")
                                    LogUtils.e(TAG, "支付记录保存失败: $message")
                                }
                            } catch (e: Exception) {
                                LogUtils.e(TAG, "解析支付记录响应数据失败: ${e.message}", e)
                            }
                        } else {
                            LogUtils.e(TAG, "重定向后支付记录请求失败，HTTP响应码: $newResponseCode")
                        }
                        
                        // The redirect path ends here; unlike the direct path, it does not start
                        // syncUserDataAfterPayment after a success.
                        connection.disconnect()
                        return@launch
                    }
                }
                
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    val reader = BufferedReader(InputStreamReader(connection.inputStream))
                    val response = StringBuilder()
                    var inputLine: String?
                    while (reader.readLine().also { inputLine = it } != null) {
                        response.append(inputLine)
                    }
                    reader.close()
                    
                    LogUtils.d(TAG, "支付记录响应内容: $response")
                    
                    try {
                        val jsonStr = extractJsonFromResponse(response.toString())
                        val jsonResponse = JSONObject(jsonStr)
                        val status = jsonResponse.optString("status", "")
                        if (status == "success") {
                            LogUtils.d(TAG, "支付记录成功保存到服务器")
                            // 成功后异步同步一次支付信息
                            CoroutineScope(Dispatchers.IO).launch {
                                // On a confirmed direct success, syncUserDataAfterPayment runs on
                                // its own IO coroutine with the same device id.
                                syncUserDataAfterPayment(this@PaymentManager, deviceId)
                            }
                        } else {
                            val message = jsonResponse.optString("message", "未知错误")
                            LogUtils.e(TAG, "支付记录保存失败: $message")
                        }
                    } catch (e: Exception) {
                        LogUtils.e(TAG, "解析支付记录响应数据失败: ${e.message}", e)
                    }
                } else {
                    LogUtils.e(TAG, "支付记录请求失败，HTTP响应码: $responseCode")
                }
                
                connection.disconnect()
            } catch (e: Exception) {
                LogUtils.e(TAG, "记录支付到服务器发生错误: ${e.message}", e)
            }
        }
    }

    /**
     * 冷启动立即校验服务端激活状态（绕过节流，每个进程仅执行一次）
     */
    fun verifyActivationOnColdStart() {
        // compareAndSet lets only the first call per process through, and that call forces the
        // check past the network guard.
        if (!coldStartActivationVerified.compareAndSet(false, true)) {
            LogUtils.d(TAG, "本进程已做过冷启动激活校验，跳过重复请求")
            return
        }
        LogUtils.d(TAG, "冷启动立即校验服务端激活状态")
        checkActivationStatus(force = true)
    }

    /**
     * 冷启动同步账号邮箱：仅当已完成过远程同步（has_synced_from_remote）时，
     * 调 get_user_data 拉取服务端邮箱一次（每个进程仅一次，受 APP_LAUNCH 档节流）。
     *
     * 注意：
     * - 首次启动/首次安装的邮箱由 [recordAppLaunch] 的启动同步负责拉取，本方法不重复拉取。
     */
    fun syncEmailOnColdStart() {
        // Runs at most once per process, only after a remote sync has completed, because the first
        // launch pulls the email through recordAppLaunch; a guard permit is also required.
        if (!coldStartEmailSynced.compareAndSet(false, true)) {
            LogUtils.d(TAG, "本进程已做过冷启动邮箱刷新，跳过重复请求")
            return
        }

        val sharedPref = getSharedPreferences()
        if (!sharedPref.getBoolean(PREF_HAS_SYNCED_FROM_REMOTE, false)) {
            // 从未同步过远程 = 首次启动（首次安装）：邮箱由 recordAppLaunch 的启动同步拉取
            LogUtils.d(TAG, "尚未完成过远程同步（首次启动），邮箱由 recordAppLaunch 拉取，跳过")
            return
        }
        if (!PersonalInfoNetworkGuard.tryAcquire(
                "get_user_data_email_coldstart",
                PersonalInfoNetworkGuard.Tier.APP_LAUNCH)) {
            LogUtils.d(TAG, "冷启动邮箱刷新受节流限制，跳过本次")
            return
        }

        CoroutineScope(Dispatchers.IO).launch {
            try {
                // pullUserDataFromServerForEmailSync performs a full data pull, not only the
                // email.
                val ok = pullUserDataFromServerForEmailSync()
                LogUtils.d(TAG, "冷启动邮箱刷新" + if (ok) "成功" else "失败（网络/服务器异常）")
            } catch (e: Exception) {
                LogUtils.e(TAG, "冷启动邮箱刷新异常", e)
            }
        }
    }

    /**
     * 供 UI 触发刷新：拉取服务器用户数据并同步到本地，随后检查激活状态
     */
    fun refreshUserStatusForUi() {
        // On one IO coroutine: a guarded data pull first, then checkActivationStatus, which has
        // its own guard and launches its own coroutine, so the activation check is not awaited
        // here.
        CoroutineScope(Dispatchers.IO).launch {
            // 拉取服务端用户数据（受 APP_LAUNCH 档节流）
            try {
                if (PersonalInfoNetworkGuard.tryAcquire(
                        "get_user_data_ui_refresh",
                        PersonalInfoNetworkGuard.Tier.APP_LAUNCH)) {
                    val deviceId = deviceInfoManager.getDeviceId()
                    val ok = syncRemoteDataToLocal(deviceId)
                    // syncRemoteDataToLocal 返回 true 表示成功（false=网络/服务器异常），
                    // 仅成功时标记该 action 已传输
                    if (ok) {
                        // The permit is marked as used only after a successful pull.
                        PersonalInfoNetworkGuard.markTransmitted(
                            context, "get_user_data_ui_refresh")
                    }
                    LogUtils.d(TAG, "UI刷新 get_user_data " + if (ok) "成功" else "失败（网络/服务器异常）")
                } else {
                    LogUtils.d(TAG, "UI刷新 get_user_data 受节流限制，跳过本次")
                }
            } catch (e: Exception) {
                LogUtils.e(TAG, "UI刷新 get_user_data 异常", e)
            }
            // 激活状态检查走 check_payment 自身的节流
            try {
                checkActivationStatus()
            } catch (e: Exception) {
                LogUtils.e(TAG, "UI刷新 checkActivationStatus 异常", e)
            }
        }
    }

    /**
     * 检查设备激活状态
     * @param force true=绕过节流（冷启动首次校验必须立即执行）；false=走 APP_LAUNCH 节流档
     */
    fun checkActivationStatus(force: Boolean = false) {
        // force skips the guard; without force a refused permit returns silently. The request
        // itself runs in checkActivationStatusWithRetry on an IO coroutine.
        if (!force && !PersonalInfoNetworkGuard.tryAcquire(
                "check_payment",
                PersonalInfoNetworkGuard.Tier.APP_LAUNCH)) {
            LogUtils.d(TAG, "激活状态检查被节流，跳过")
            return
        }
        val deviceId = deviceInfoManager.getDeviceId()
        LogUtils.d(TAG, "检查设备激活状态: $deviceId")

        CoroutineScope(Dispatchers.IO).launch {
            checkActivationStatusWithRetry(deviceId)
        }
    }

    /**
     * 是否正在支付流程中
     */
    var isInPaymentProcess: Boolean = false
        /**
         * Private setter, so only setPaymentProcessActive changes it; it is neither Volatile nor
         * persisted.
         */
        private set

    /**
     * 处理激活状态检查的响应
     */
    internal fun processActivationResponse(connection: HttpURLConnection) {
        // Parses a check-payment response. Code 200 with data sets the server paid flag from
        // status ACTIVATED and stores activation details; another code with data, when it is 404,
        // clears activation unless a payment is under 30 seconds old; code 400 without data may
        // also clear it. Each parsed response ends with a sync broadcast, then visibility defaults
        // are reapplied.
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

                // A missing code reads as 500, which falls into the unknown-code log.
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
                        // With payment switched off every device counts as activated:
                        // paymentRequired false gives true even when status is not ACTIVATED,
                        // while the real-paid flag still follows the server status.
                        val newStatus = if (isGlobalFree) true else isReallyPaid
                        // The isPaid property includes the brand override, so a brand-matched
                        // device compares as true here.
                        val currentStatus = isPaid
                        
                        LogUtils.d(TAG, "服务器返回的激活状态: $status, 服务器已激活: $isActivated, 全员免费: $isGlobalFree, 真正付费: $isReallyPaid, 当前激活: $newStatus")
                        
                        // 保存服务端“真正付费”状态
                        sharedPreferences.edit().putBoolean(PREF_REAL_PAID_SERVER, isReallyPaid).apply()
                        // 仅在状态真正变化时处理
                        if (newStatus != currentStatus) {
                            // The real-paid flag was already written just above, whatever the
                            // comparison says; this branch only adds PREF_PAYMENT_STATUS and the
                            // broadcast when the combined status changed.
                            LogUtils.d(TAG, "更新本地激活状态: $currentStatus -> $newStatus")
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
                            // activation_source wins; when it is empty, source is used, and
                            // payment_info when both are missing.
                            val activationSource = if (activationSourceFromServer.isNotEmpty()) {
                                activationSourceFromServer
                            } else {
                                data.optString("source", "payment_info")
                            }
                            // 从服务端返回的 activation_method 中获取激活方式
                            val activationMethodFromServer = data.optString("activation_method", "手机端激活")
                            
                            // 当来源为 sponsor_info 时，仅标记为"是否激活"，不保存支付流水/其他付费信息
                            val isSponsorActivation = activationSource == "sponsor_info"
                            // For sponsor_info the time and order id are empty; otherwise missing
                            // fields become placeholder texts, and the 404 branch below recognizes
                            // the time placeholder.
                            val paidTime = if (isSponsorActivation) "" else data.optString("paid_time", "未知")
                            val orderId = if (isSponsorActivation) "" else data.optString("order_id", "无")
                            
                            LogUtils.d(TAG, "保存支付信息: 支付时间=$paidTime, 订单号=$orderId, 金额=$paymentAmount, 来源=$activationSource, 激活方式=$activationMethodFromServer, sponsorOnly=$isSponsorActivation")
                            // The block in braces is Kotlin's apply scope function on the Editor,
                            // adding the time and order fields; the trailing apply() is the
                            // Editor's asynchronous write.
                            sharedPreferences.edit()
                                .putString("activation_method", activationMethodFromServer) // 直接使用服务端返回的激活方式
                                .putString("activation_source", activationSource) // 保存激活来源
                                .putFloat(PREF_LAST_PAYMENT_AMOUNT, paymentAmount.toFloat())
                                .apply {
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
                            // Recomputed after the writes above, so the stored active status
                            // matches the new flags.
                            val currentActiveStatus = getActiveStatus()
                            sharedPreferences.edit()
                                .putInt(PREF_ACTIVE_STATUS, currentActiveStatus)
                                .apply()
                        } catch (e: Exception) {
                            // 忽略错误，不影响主流程
                        }
                    } else {
                        if (code == 404) {
                            val prefs = sharedPreferences
                            val currentIsPaid = prefs.getBoolean(PREF_PAYMENT_STATUS, false)
                            val lastPaymentTime = prefs.getString(PREF_LAST_PAYMENT_TIME, null)
                            // An empty time, or the placeholder written for a missing paid_time,
                            // does not count as a recent payment.
                            val hasRecentPayment = lastPaymentTime != null && lastPaymentTime.isNotEmpty() && lastPaymentTime != "未知"

                            var shouldPreserveStatus = false
                            if (currentIsPaid && hasRecentPayment && lastPaymentTime != null) {
                                val paymentTime = try {
                                    val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                                    dateFormat.parse(lastPaymentTime)
                                } catch (e: Exception) {
                                    // 解析时间失败，忽略
                                    null
                                }
                                if (paymentTime != null) {
                                    val timeDiff = System.currentTimeMillis() - paymentTime.time
                                    // Example: with the local paid flag set, a payment stored 10 s
                                    // ago keeps the paid state through a 404, while one stored 40
                                    // s ago is cleared. A stored time in the future gives a
                                    // negative difference and is also kept.
                                    if (timeDiff < 30000) {
                                        LogUtils.d(TAG, "服务器未找到记录，但本地最近有支付记录（${timeDiff / 1000}秒前），可能是服务器同步延迟，保持本地支付状态")
                                        shouldPreserveStatus = true
                                    }
                                }
                            }

                            // Clears both flags and the activation metadata, then stores the
                            // recomputed active status; this path sends no payment-status
                            // broadcast.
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
                    // Reached only when the response has no usable data object; code 400 is
                    // inspected for one specific message.
                    val message = jsonObject.optString("message", "")
                    if (message.contains("订单ID不能为空")) {
                        LogUtils.d(TAG, "收到'订单ID不能为空'错误，这表示服务器未正确处理deviceId查询")
                        val debug = jsonObject.optJSONObject("debug")
                        if (debug != null) {
                            val getData = debug.optJSONObject("get_data")
                            // Treated as not activated only when the debug echo shows deviceId was
                            // in the request; without that echo nothing changes.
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
                                // Even when the status did not change, the real-paid flag and the
                                // activation metadata are cleared.
                                sharedPreferences.edit().putBoolean(PREF_REAL_PAID_SERVER, false).apply()
                                clearActivationMetadataPrefsForDeactivate()
                            }
                        }
                    } else {
                        LogUtils.e(TAG, "激活状态检查失败: $message")
                    }
                } else {
                    // Any other code without data is logged, and the sync broadcast below is still
                    // sent.
                    LogUtils.e(TAG, "激活状态检查失败: ${jsonObject.optString("message", "未知错误")}")
                }
                
                // 数据到达/自愈完成后统一收敛可见性策略
                broadcastSyncUserStatus("activation_check_complete", true)
            } catch (e: Exception) {
                LogUtils.e(TAG, "解析激活状态响应JSON失败: ${e.message}", e)
            }
        } catch (e: Exception) {
            // A failure while reading the body returns before the visibility step; a JSON failure
            // above does not.
            LogUtils.e(TAG, "处理激活状态响应时发生错误: ${e.message}", e)
            return
        }
        // 响应处理结束后应用一次可见性策略，确保默认隐藏等不被覆盖
        try {
            // Runs after every readable response, with the final isPaid and temporary-activation
            // values.
            ComponentVisibilityMigration.applySpecialCardsDefaultsFinalized(context, isPaid, isTemporaryActivated())
        } catch (e: Exception) {
        }
    }

    /**
     * 发送支付状态变更广播
     */
    private fun broadcastPaymentStatusChanged(isPaid: Boolean) {
        // The broadcast is limited to this app's package and carries isPaid and the current
        // payment-required switch.
        try {
            val intent = android.content.Intent("com.renvoro.timer.ACTION_PAYMENT_STATUS_CHANGED")
            intent.putExtra("isPaid", isPaid)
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
            // Limited to this app's package; receivers get the reason text, the force_refresh flag
            // and the payment-required switch.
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
        // Sets only the in-memory flag read by shouldShowPaymentDialog and the
        // paymentProcessActive property.
        isInPaymentProcess = active
        LogUtils.d(TAG, "支付流程状态: ${if (active) "激活" else "结束"}")
    }
    

    
    /**
     * 获取激活方式
     */
    fun getActivationMethod(): String {
        // Order: unpaid gives the unknown label, sponsor activation has its own label, a cached
        // method is returned with the admin pay way mapped to the privilege label, and otherwise
        // an email lookup may fill the cache. That lookup does network I/O on the calling thread,
        // which Android rejects on the main thread.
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
            if (cachedPayWay.trim() == "管理员激活") {
                return "免付费特权激活"
            }
            // 缓存的激活方式为 "管理员激活" 时同样转换
            if (cachedActivationMethod.trim() == "管理员激活") {
                return "免付费特权激活"
            }
            // Any other cached method is returned unchanged.
            return cachedActivationMethod
        }
        
        try {
            val emailPrefs = context.getSharedPreferences("email_registration", Context.MODE_PRIVATE)
            val isRegistered = emailPrefs.getBoolean("email_registered", false)
            val email = emailPrefs.getString("registered_email", "") ?: ""
            if (isRegistered && email.isNotEmpty()) {
                // Called for its side effect of writing activation_method; the returned info is
                // not used.
                getPaymentInfoByEmail(email)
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

    /**
     * 获取支付时间：优先读缓存；若无缓存则用注册邮箱查询后端，取到后写入缓存再返回。
     */
    fun getPaymentTime(): String {
        // Order: unpaid label, empty for sponsor activation, the cached time (an empty cached
        // string is returned as is), an email lookup that refreshes the cache, then
        // PREF_LAST_PAYMENT_TIME. The lookup does network I/O on the calling thread.
        if (!isPaid()) return "未激活"
        if (isSponsorRewardActivation()) return ""
        val prefs = getSharedPreferences()
        prefs.getString("cached_payment_time", null)?.let { return it }
        try {
            val emailPrefs = context.getSharedPreferences("email_registration", Context.MODE_PRIVATE)
            val emailRegistered = emailPrefs.getBoolean("email_registered", false)
            val email = emailPrefs.getString("registered_email", "") ?: ""
            if (emailRegistered && email.isNotEmpty()) {
                getPaymentInfoByEmail(email)?.let { info ->
                    if (info.paidTime.isNotEmpty()) {
                        prefs.edit().putString("cached_payment_time", info.paidTime).apply()
                        return info.paidTime
                    }
                }
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "获取支付时间失败: ${e.message}", e)
        }
        // The last fallback is the locally stored time, or the unknown label when the key is
        // missing.
        return prefs.getString(PREF_LAST_PAYMENT_TIME, "未知") ?: "未知"
    }

    /**
     * 获取订单号：优先读缓存；若无缓存则用注册邮箱查询后端，取到后写入缓存再返回。
     */
    fun getOrderId(): String {
        // Same lookup order as getPaymentTime, for the order id, falling back to PREF_ORDER_ID and
        // then to the none label.
        if (!isPaid()) return "无"
        if (isSponsorRewardActivation()) return ""
        val prefs = getSharedPreferences()
        prefs.getString("cached_order_id", null)?.let { return it }
        try {
            val emailPrefs = context.getSharedPreferences("email_registration", Context.MODE_PRIVATE)
            val emailRegistered = emailPrefs.getBoolean("email_registered", false)
            val email = emailPrefs.getString("registered_email", "") ?: ""
            if (emailRegistered && email.isNotEmpty()) {
                getPaymentInfoByEmail(email)?.let { info ->
                    if (info.orderId.isNotEmpty()) {
                        prefs.edit().putString("cached_order_id", info.orderId).apply()
                        return info.orderId
                    }
                }
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "获取订单号失败: ${e.message}", e)
        }
        return prefs.getString(PREF_ORDER_ID, "无") ?: "无"
    }

    /**
     * 通过 deviceId 查询激活状态，并根据 pay_way 与 activation_source（缺省时用 source）确定激活方式，
     * 结果写入本地缓存。
     */
    fun getPaymentInfoByDeviceId(deviceId: String): PaymentInfo? {
        // A GET with 5-second limits, run on the caller's thread. Only code 200 with status
        // ACTIVATED or SUCCESS returns info and refreshes the cached activation fields; every
        // other outcome, including exceptions, returns null.
        try {
            val apiUrl = "${ApiConfig.API_CHECK_PAYMENT}?deviceId=$deviceId"
            // 确保使用 HTTPS
            val httpsUrl = com.renvoro.timer.utils.NetworkHelper.ensureHttpsUrl(apiUrl)
            
            var connection: HttpURLConnection
            try {
                val url = URL(httpsUrl)
                connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                connection.setRequestProperty("Accept", "application/json")
                connection.doInput = true
                connection.connectTimeout = 5000
                connection.readTimeout = 5000
                
                // 记录请求URL
                LogUtils.d(TAG, "使用 HTTPS 请求: $httpsUrl")
            } catch (e: Exception) {
                // 如果 HTTPS 连接失败，且是 HTTP URL，尝试回退到 HTTP
                if (httpsUrl != apiUrl && apiUrl.startsWith("http://", ignoreCase = true)) {
                    LogUtils.d(TAG, "HTTPS 连接失败，回退到 HTTP: ${e.message}")
                    val url = URL(apiUrl)
                    connection = url.openConnection() as HttpURLConnection
                    connection.requestMethod = "GET"
                    connection.setRequestProperty("Accept", "application/json")
                    connection.doInput = true
                    connection.connectTimeout = 5000
                    connection.readTimeout = 5000
                    LogUtils.d(TAG, "使用 HTTP 回退: $apiUrl")
                } else {
                    throw e
                }
            }
            
            val responseCode = connection.responseCode
            if (responseCode == HttpURLConnection.HTTP_OK) {
                val reader = BufferedReader(InputStreamReader(connection.inputStream))
                val response = StringBuilder()
                var line: String?
                while (reader.readLine().also { line = it } != null) {
                    response.append(line)
                }
                reader.close()
                
                // 先提取纯 JSON，再解析
                val responseStr = response.toString()
                val jsonTextPc = extractJsonFromResponse(responseStr)
                val jsonResponse = JSONObject(jsonTextPc)
                val code = jsonResponse.optInt("code", -1)
                if (code == 200) {
                    val data = jsonResponse.optJSONObject("data")
                    if (data != null) {
                        val status = data.optString("status", "")
                        if (status == "ACTIVATED" || status == "SUCCESS") {
                            val orderId = data.optString("order_id", "")
                            val paidTime = data.optString("paid_time", "")
                            // 优先使用 activation_source，缺省时使用 source
                            val srcAct = data.optString("activation_source", "").ifEmpty { 
                                data.optString("source", "payment_info") 
                            }
                            val payWay = data.optString("pay_way", "").trim()
                            val transCnt = data.optInt("trans_cnt", -1)
                            
                            // 确定激活方式
                            val activationMethod = when {
                                // First match wins: the admin pay way beats every source, so an
                                // admin-activated sponsor record still shows the privilege label;
                                // unknown sources count as phone activation.
                                payWay == "管理员激活" -> "免付费特权激活"
                                srcAct == "sponsor_info" -> "赞助打赏激活"
                                srcAct == "payment_info_pc" -> "电脑端激活"
                                srcAct == "payment_info" -> "手机端激活"
                                else -> "手机端激活"
                            }
                            
                            // 保存激活方式到本地
                            val prefs = getSharedPreferences()
                            // Sponsor records store an empty pay way, time and order id; trans_cnt
                            // is written only when the server sent a non-negative value.
                            prefs.edit().apply {
                                putString("activation_method", activationMethod)
                                putString("activation_source", srcAct)
                                // 赞助打赏激活时不保存付款方式
                                val payWayToStore = when {
                                    srcAct == "sponsor_info" -> ""
                                    else -> payWay
                                }
                                putString("cached_pay_way", payWayToStore)
                                // 赞助打赏激活时清空支付时间和订单号
                                if (srcAct == "sponsor_info") {
                                    putString("cached_payment_time", "")
                                    putString("cached_order_id", "")
                                } else {
                                    putString("cached_payment_time", paidTime)
                                    putString("cached_order_id", orderId)
                                }
                                // 仅在返回有效交易次数时写入
                                if (transCnt >= 0) {
                                    putInt("trans_cnt", transCnt)
                                }
                                apply()
                            }
                            
                            // A blank pay way becomes null in the returned info.
                            return PaymentInfo(
                                orderId = orderId,
                                paidTime = paidTime,
                                source = srcAct,
                                activationMethod = activationMethod,
                                payWay = payWay.ifBlank { null }
                            )
                        }
                    }
                }
            }
            connection.disconnect()
        } catch (e: Exception) {
            LogUtils.e(TAG, "通过deviceId获取支付信息异常: ${e.message}", e)
        }
        return null
    }

    /**
     * 通过注册邮箱查询支付信息，并根据 pay_way 与 source（缺省时用 activation_source）确定激活方式，
     * 结果写入本地缓存。
     */
    fun getPaymentInfoByEmail(email: String): PaymentInfo? {
        // Like the device-id lookup but by email: only status SUCCESS counts, source is preferred
        // over activation_source, unknown sources map to the unknown label, and activation_source
        // is not stored, so isSponsorRewardActivation is unaffected.
        try {
            // Encodes the email as a query value, so a space becomes + and other special
            // characters are percent-escaped.
            val encodedEmail = URLEncoder.encode(email, "UTF-8")
            val apiUrl = "${ApiConfig.API_CHECK_PAYMENT}?email=$encodedEmail"
            // 确保使用 HTTPS
            val httpsUrl = com.renvoro.timer.utils.NetworkHelper.ensureHttpsUrl(apiUrl)

            var connection: HttpURLConnection
            try {
                val url = URL(httpsUrl)
                connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                connection.setRequestProperty("Accept", "application/json")
                connection.doInput = true
                connection.connectTimeout = 5000
                connection.readTimeout = 5000

                // 记录请求URL
                LogUtils.d(TAG, "使用 HTTPS 请求: $httpsUrl")
            } catch (e: Exception) {
                // 如果 HTTPS 连接失败，且是 HTTP URL，尝试回退到 HTTP
                if (httpsUrl != apiUrl && apiUrl.startsWith("http://", ignoreCase = true)) {
                    LogUtils.d(TAG, "HTTPS 连接失败，回退到 HTTP: ${e.message}")
                    val url = URL(apiUrl)
                    connection = url.openConnection() as HttpURLConnection
                    connection.requestMethod = "GET"
                    connection.setRequestProperty("Accept", "application/json")
                    connection.doInput = true
                    connection.connectTimeout = 5000
                    connection.readTimeout = 5000
                    LogUtils.d(TAG, "使用 HTTP 回退: $apiUrl")
                } else {
                    throw e
                }
            }

            val responseCode = connection.responseCode
            if (responseCode == HttpURLConnection.HTTP_OK) {
                val reader = BufferedReader(InputStreamReader(connection.inputStream))
                val response = StringBuilder()
                var line: String?
                while (reader.readLine().also { line = it } != null) {
                    response.append(line)
                }
                reader.close()

                // 先提取纯 JSON，再解析
                val responseStr = response.toString()
                val jsonText = extractJsonFromResponse(responseStr)
                val jsonResponse = JSONObject(jsonText)
                val code = jsonResponse.optInt("code", -1)
                if (code == 200) {
                    val data = jsonResponse.optJSONObject("data")
                    if (data != null) {
                        val status = data.optString("status", "")
                        if (status == "SUCCESS") {
                            val orderId = data.optString("order_id", "")
                            val paidTime = data.optString("paid_time", "")
                            // 优先使用 source，缺省时使用 activation_source
                            val source = data.optString("source", "").ifEmpty {
                                data.optString("activation_source", "")
                            }
                            val payWay = data.optString("pay_way", "").trim()
                            val transCnt = data.optInt("trans_cnt", -1)

                            // 确定激活方式
                            val activationMethod = when {
                                payWay == "管理员激活" -> "免付费特权激活"
                                source == "payment_info_pc" -> "电脑端激活"
                                source == "payment_info" -> "手机端激活"
                                else -> "未知"
                            }

                            // 保存激活方式到本地
                            val prefs = getSharedPreferences()
                            // Unlike the device-id lookup, the pay way, time and order id are
                            // cached as received, whatever the source.
                            prefs.edit().apply {
                                putString("activation_method", activationMethod)
                                putString("cached_pay_way", payWay)
                                putString("cached_payment_time", paidTime)
                                putString("cached_order_id", orderId)
                                // 仅在返回有效交易次数时写入
                                if (transCnt >= 0) {
                                    putInt("trans_cnt", transCnt)
                                }
                                apply()
                            }

                            return PaymentInfo(
                                orderId = orderId,
                                paidTime = paidTime,
                                source = source,
                                activationMethod = activationMethod,
                                payWay = payWay.ifBlank { null }
                            )
                        }
                    }
                }
            }
            connection.disconnect()
        } catch (e: Exception) {
            LogUtils.e(TAG, "获取支付信息异常: ${e.message}", e)
        }
        return null
    }

    /**
     * 清空PaymentManager的缓存状态
     */
    fun clearCachedStatus() {
        // Only logs; no stored state is cleared.
        try {
            // 只输出日志，不清除任何数据
            LogUtils.d(TAG, "已清空PaymentManager缓存状态")
        } catch (e: Exception) {
            LogUtils.e(TAG, "清空缓存状态失败: ${e.message}", e)
        }
    }

    /**
     * 付费信息
     */
    data class PaymentInfo(
        val orderId: String,
        val paidTime: String,         // 支付时间
        val source: String,           // 授权来源
        val activationMethod: String, // 激活方式
        val payWay: String? = null    // 支付方式
    )
    
    /**
     * 三次上报策略同步后，判断用户状态变化并通知相关组件重新计算
     */
    private fun refreshUserStatusAfterAutoTimerSync(beforeRefreshPaid: Boolean, beforeRefreshTrialStatus: Boolean, beforeRefreshPaymentRequired: Boolean) {
        // 在协程中异步执行
        kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.Main).launch {
            // Runs on the Main dispatcher after a one-second pause, compares paid, trial and
            // payment-required states with the values passed in, and returns when none changed. On
            // a change it sends the sync broadcast, then after 100 ms a user-status broadcast with
            // the change flags, then after 200 ms a force-refresh broadcast.
            try {
                // 等待1秒
                kotlinx.coroutines.delay(1000)
                
                try {
                    // 再次获取用户状态
                    val afterRefreshPaid = isPaid()
                    val afterRefreshTrialStatus = isInFreeTrial()
                    val afterRefreshPaymentRequired = AppUpdateChecker.isPaymentRequiredCached(context)
                    
                    // 检查状态是否发生变化
                    val paidStatusChanged = beforeRefreshPaid != afterRefreshPaid
                    val trialStatusChanged = beforeRefreshTrialStatus != afterRefreshTrialStatus
                    val paymentRequiredChanged = beforeRefreshPaymentRequired != afterRefreshPaymentRequired
                    
                    if (paidStatusChanged || trialStatusChanged || paymentRequiredChanged) {
                        LogUtils.i(TAG, "3次自动报时同步后检测到用户状态变化:")
                        LogUtils.i(TAG, "  付费状态: $beforeRefreshPaid -> $afterRefreshPaid (变化: $paidStatusChanged)")
                        LogUtils.i(TAG, "  试用状态: $beforeRefreshTrialStatus -> $afterRefreshTrialStatus (变化: $trialStatusChanged)")
                        LogUtils.i(TAG, "  需要付费: $beforeRefreshPaymentRequired -> $afterRefreshPaymentRequired (变化: $paymentRequiredChanged)")
                        
                        // 清除缓存
                        clearCachedStatus()
                    } else {
                        LogUtils.d(TAG, "3次自动报时同步后用户状态无变化，无需通知")
                        return@launch
                    }
                    
                    // 广播同步用户状态
                    broadcastSyncUserStatus("auto_timer_sync_status_change", true)
                    
                    kotlinx.coroutines.delay(100)
                    
                    // 发送用户状态变化广播，通知定时器服务重新计算报时逻辑
                    try {
                        // paid_changed, trial_changed and payment_required_changed tell receivers
                        // which of the three states moved.
                        val intent = android.content.Intent("com.renvoro.timer.ACTION_USER_STATUS_CHANGED")
                        intent.putExtra("reason", "auto_timer_sync_status_change")
                        intent.putExtra("paid_changed", paidStatusChanged)
                        intent.putExtra("trial_changed", trialStatusChanged)
                        intent.putExtra("payment_required_changed", paymentRequiredChanged)
                        context.sendBroadcast(intent)
                        LogUtils.i(TAG, "已发送用户状态变化广播，通知定时器服务重新计算报时逻辑")
                    } catch (e: Exception) {
                        LogUtils.e(TAG, "发送用户状态变化广播失败: ${e.message}", e)
                    }
                    
                    // 额外发送强制刷新广播
                    kotlinx.coroutines.delay(200)
                    try {
                        val forceRefreshIntent = android.content.Intent("com.renvoro.timer.ACTION_SYNC_USER_STATUS")
                        forceRefreshIntent.putExtra("force_refresh", true)
                        forceRefreshIntent.putExtra("reason", "auto_timer_sync_force_refresh")
                        context.sendBroadcast(forceRefreshIntent)
                        LogUtils.i(TAG, "已发送强制刷新广播")
                    } catch (e: Exception) {
                        LogUtils.e(TAG, "发送强制刷新广播失败: ${e.message}", e)
                    }
                    
                    LogUtils.i(TAG, "用户状态刷新完成，已通知相关组件重新计算逻辑")
                        
                } catch (e: Exception) {
                    LogUtils.e(TAG, "3次自动报时同步后状态刷新失败: ${e.message}", e)
                }
                
            } catch (e: Exception) {
                LogUtils.e(TAG, "3次自动报时同步后状态刷新失败: ${e.message}", e)
            }
        }
    }
}
