/*
 * Holds the app's shared compile-time settings: announcement tolerances and throttles, wake-lock
 * and startup delays, feature switches, trial counts, price tiers, preference keys, log-file
 * naming and vibration timing. Every entry is a const val on one object, so Kotlin inlines the
 * value at each place that reads it, and changing one means recompiling those places. Several
 * values are derived from others: the millisecond tolerance, the window hours, the default
 * vibration duration and the vibration cycle. Editing a base value therefore moves its dependents
 * too.
 */
package com.renvoro.timer.utils

object Constants {
    // 时间播报容差（允许提前的秒数）
    const val TIME_ANNOUNCE_TOLERANCE_SECONDS: Int = 300
    // 毫秒级容差
    const val TIME_ANNOUNCE_TOLERANCE_MS: Long = TIME_ANNOUNCE_TOLERANCE_SECONDS * 1000L
    const val DEFAULT_ANNOUNCE_VOLUME: Int = 85     // 默认语音音量
    // 自动计时（时间播报）同步错峰调度：分桶数量与延迟上传的范围（分钟）
    const val AUTO_TIMER_SYNC_BUCKET_COUNT: Int = 3
    /**
     * With the maximum below, this bounds the delay range in minutes, 1 to 20; keep the minimum at
     * or below the maximum.
     */
    const val AUTO_TIMER_SYNC_MIN_DELAY_MINUTES: Int = 1
    const val AUTO_TIMER_SYNC_MAX_DELAY_MINUTES: Int = 20

    // ------------------------------------------------------------
    // 时间播报抖动保护：相邻两次播报的最小间隔（毫秒）
    // ------------------------------------------------------------
    const val TIME_ANNOUNCE_MIN_INTERVAL_MS: Long = 5000L

    // 报时语音中时间与电量两段之间的停顿（毫秒）
    const val TTS_TIME_BATTERY_PAUSE_MS: Long = 1000L
    // 语音分段之间的间隔（毫秒）
    const val VOICE_INTER_SEGMENT_DELAY_MS: Long = 80L

    // ------------------------------------------------------------
    // 闹钟调度节流（ALARM_SCHEDULE_THROTTLE_MS）
    // 两次调度之间至少间隔该常量（毫秒）。
    // ------------------------------------------------------------
    const val ALARM_SCHEDULE_THROTTLE_MS: Long = 5000L

    // ------------------------------------------------------------
    // 闹钟广播防抖（ALARM_BROADCAST_THROTTLE_MS）
    // 时间窗口内重复到达的广播只处理一次（毫秒）。
    // ------------------------------------------------------------
    const val ALARM_BROADCAST_THROTTLE_MS: Long = 5000L

    // 是否显示“助赞用户名单”入口按钮（用户菜单内的 btnSponsorThanks）。
    const val SHOW_SPONSOR_THANKS_LIST_BUTTON: Boolean = false
    // 是否显示“开启付费版观看视频”入口按钮（用户菜单内的 btnVideoIntro）。
    const val SHOW_VIDEO_INTRO_BUTTON: Boolean = false
    // 是否显示“点击此处联系在线客服”提示文字。
    const val SHOW_FEEDBACK_CUSTOMER_SERVICE_HINT: Boolean = true
    // 每台设备可提交反馈的最大次数
    const val FEEDBACK_MAX_PER_DEVICE: Int = 3
    // 是否启用点击悬浮入口按钮后自动弹出支付确认框。
    const val ENABLE_AUTO_PAYMENT_DIALOG: Boolean = false

    // ListenModeForegroundService 的空闲自动退出开关：
    // - true：无交互超过阈值时服务可自动退出；
    // - false：服务保持常驻不自动退出。
    const val ENABLE_SERVICE_IDLE_EXIT: Boolean = false
    // 空闲自动退出阈值（毫秒），15 分钟
    const val SERVICE_IDLE_EXIT_THRESHOLD_MS: Long = 900_000L

    // ------------------------------------------------------------
    // WorkManager 保活开关
    // ------------------------------------------------------------
    const val ENABLE_WORKER_KEEP_ALIVE: Boolean = false

    // ------------------------------------------------------------
    // 预热期间是否持有 WakeLock 的开关
    // ------------------------------------------------------------
    // true：启用；false：关闭。
    const val ENABLE_WAKE_LOCK_DURING_WARMUP: Boolean = true

    // 精准定时：WakeLock 提前量与持有上限（毫秒）。
    const val WAKE_LOCK_LEAD_MS_PRECISE: Long = (1000L * 60 * 20)                              // 20min（提前量）
    /**
     * 1000L * 60 * 20 = 1,200,000 ms; the L suffix makes the product Long from the first factor.
     * The hold cap equals the lead time, both 20 minutes.
     */
    const val WAKE_LOCK_MAX_HOLD_MS: Long = (1000L * 60 * 20)                              // 20min（持锁最长时长）

    // ------------------------------------------------------------
    // 欢迎区滚动的展示时长（毫秒）
    // 默认 5000ms = 5 秒。
    // ------------------------------------------------------------
    const val USER_INFO_MARQUEE_SWITCH_INTERVAL_MS: Long = 5000L

    // ------------------------------------------------------------
    // 应用启动阶段“延迟后台任务”时长（毫秒）
    // ------------------------------------------------------------
    // 版本检测延迟，默认 4000ms = 4 秒。
    const val APP_DELAY_VERSION_CHECK_MS: Long = 4000L

    // 待推送用户数据的延迟（默认30秒）
    const val APP_DELAY_DEFERRED_USER_DATA_PUSH_MS: Long = 30_000L
    // 邮件同步延迟（默认5秒）
    const val APP_DELAY_EMAIL_SYNC_MS: Long = 5000L

    // 保活任务调用时机（毫秒）
    const val APP_DELAY_KEEPALIVE_WORK_MS: Long = 6000L

    // 首帧之后执行非关键任务前的延时（毫秒）
    const val FIRST_FRAME_DEFER_MS: Long = 1200L

    // personal_info 同步的各类最小间隔（毫秒）
    const val PERSONAL_INFO_EMAIL_SYNC_MIN_INTERVAL_MS: Long = 2000L
    /**
     * All the personal_info intervals here share 2000 ms but are separate constants, so each can
     * be tuned alone.
     */
    const val PERSONAL_INFO_GLOBAL_MIN_INTERVAL_MS: Long = 2000L
    const val PERSONAL_INFO_LOCAL_SYNC_MIN_INTERVAL_MS: Long = 2000L
    const val PERSONAL_INFO_ROUTINE_MIN_INTERVAL_MS: Long = 2000L
    const val PERSONAL_INFO_SESSION_DEBOUNCE_MS: Long = 2000L

    // ------------------------------------------------------------
    // 激活用户优惠配置
    // ------------------------------------------------------------
    // 活跃用户窗口时间（秒）：7 天（168 小时）
    const val ACTIVATION_ACTIVE_USER_WINDOW_SECONDS: Int = 7 * 24 * 3600  // 7天
    /**
     * Integer division gives 604,800 / 3600 = 168 exactly, because the seconds value is a whole
     * number of hours; a value that isn't a whole number of hours would be truncated.
     */
    const val ACTIVATION_ACTIVE_USER_WINDOW_HOURS: Int = ACTIVATION_ACTIVE_USER_WINDOW_SECONDS / 3600  // 168小时

    // 优惠窗口时间（秒）：2 天（48 小时）
    const val ACTIVATION_DISCOUNT_WINDOW_SECONDS: Int = 2 * 24 * 3600  // 2天
    /**
     * 172,800 / 3600 = 48, exact for the same reason.
     */
    const val ACTIVATION_DISCOUNT_WINDOW_HOURS: Int = ACTIVATION_DISCOUNT_WINDOW_SECONDS / 3600  // 48小时

    // ------------------------------------------------------------
    // 试用次数配置
    // ------------------------------------------------------------
    // 默认试用签到次数
    const val FREE_TRIAL_LOGIN_COUNT: Int = 18
    // 默认试用自动计时次数
    const val FREE_TRIAL_AUTO_TIMER_COUNT: Int = 9
    // 重置后的试用次数
    const val RESET_TRIAL_LOGIN_COUNT: Int = 18
    /**
     * The reset counts match the defaults (18 and 9) but are separate values, so a reset can grant
     * a different allowance.
     */
    const val RESET_TRIAL_AUTO_TIMER_COUNT: Int = 9

    // ------------------------------------------------------------

    // 震动时长（秒）
    const val MIN_VIBRATION_DURATION: Int = 1
    /**
     * The 3-second defaults lie inside this 1 to 20 second range; keep them there if either bound
     * moves.
     */
    const val MAX_VIBRATION_DURATION: Int = 20
    const val DEFAULT_VOICE_VIBRATE_DURATION: Int = 3
    const val DEFAULT_VIBRATE_ONLY_DURATION: Int = 3
    /**
     * Alias of the voice-plus-vibrate default, so it follows any change to that constant.
     */
    const val DEFAULT_VIBRATION_DURATION: Int = DEFAULT_VOICE_VIBRATE_DURATION

    // ------------------------------------------------------------
    // 订阅 / 计费（价格统一收口）
    // ------------------------------------------------------------

    // 基础订阅商品。
    const val PRODUCT_ID_FULL_VERSION: String = "com.renvoro.timer.full_version"
    const val PRODUCT_NAME: String = "浅夏报时软件激活"
    const val PRODUCT_DESCRIPTION: String = "激活浅夏报时软件"

    // 原价
    const val PRICE_ORIGINAL_NEW_USER: Double = 40.0
    /**
     * Within each tier the new, active and existing user prices step up by 5.0; binding an email
     * takes 2.0 off each original price, and binding a device takes 5.0.
     */
    const val PRICE_ORIGINAL_ACTIVE_USER: Double = 45.0
    const val PRICE_ORIGINAL_EXISTING_USER: Double = 50.0
    // 绑定邮箱激活价
    const val PRICE_BIND_EMAIL_NEW_USER: Double = 38.0
    const val PRICE_BIND_EMAIL_ACTIVE_USER: Double = 43.0
    const val PRICE_BIND_EMAIL_EXISTING_USER: Double = 48.0
    // 绑定设备激活价
    const val PRICE_BIND_DEVICE_NEW_USER: Double = 35.0
    const val PRICE_BIND_DEVICE_ACTIVE_USER: Double = 40.0
    const val PRICE_BIND_DEVICE_EXISTING_USER: Double = 45.0

    // 红包金额（元）。
    const val RED_PACKET_AMOUNT_NEW_USER: Double = 5.0
    /**
     * General red-packet amount, kept apart from the 5.0 given to new and active users.
     */
    const val RED_PACKET_AMOUNT: Double = 8.0
    const val RED_PACKET_AMOUNT_ACTIVE_USER: Double = 5.0

    // 赞助激活总金额（元）。
    const val SPONSOR_ACTIVATION_TOTAL_YUAN: Double = 35.0

    // 资源常量
    const val PREFS_NAME = "com.renvoro.timer_preferences"
    const val KEY_ALARM_ALGORITHM = "alarm_algorithm"
    /**
     * The three mode codes 0, 1 and 2 must stay distinct; DEFAULT_ALARM_MODE refers to the
     * voice-only code by name, so renumbering it changes the default as well.
     */
    const val ALARM_MODE_VOICE_ONLY = 0
    const val ALARM_MODE_VOICE_AND_VIBRATE = 1
    const val ALARM_MODE_VIBRATE_ONLY = 2
    // DEFAULT_ALARM_MODE is 0.
    const val DEFAULT_ALARM_MODE = ALARM_MODE_VOICE_ONLY

    // SplashActivity 启动背景显示时长（毫秒）
    const val SPLASH_DELAY_MS = 2000L

    const val FILE_LOG_DIR_NAME = "timer"
    const val FILE_LOG_NAME_PREFIX = "timer-"
    const val FILE_LOG_NAME_SUFFIX = ".ls"
    /**
     * Matches names made of lowercase letters, a hyphen, exactly eight digits and .ls; the doubled
     * backslash yields an escaped dot. The prefix and suffix above fit this pattern only while the
     * prefix stays lowercase letters ending in a hyphen and the suffix stays .ls.
     */
    const val FILE_LOG_NAME_REGEX = "^[a-z]+-[0-9]{8}\\.ls$"
    const val FILE_LOG_KEEP_DAYS = 3

    // 调试日志与本地文件日志开关。
    const val ENABLE_DEBUG_LOGS: Boolean = false
    /**
     * The two switches are independent: file logging stays on while debug logs are off.
     */
    const val ENABLE_FILE_LOG: Boolean = true

    // 手机震动（Phone）参数：脉冲时长与暂停时长（毫秒）。
    const val PHONE_VIBRATION_PATTERN_DURATION: Long = 600L
    /**
     * Pulse and pause feed PHONE_VIBRATION_CYCLE_DURATION: 600 + 600 = 1200 ms per cycle.
     */
    const val PHONE_VIBRATION_PAUSE_DURATION: Long = 600L

    // 手机震动（Phone）单轮循环时长（毫秒）：震动0.6s -> 暂停0.6s（循环=1.2s）。
    const val PHONE_VIBRATION_CYCLE_DURATION: Long = PHONE_VIBRATION_PATTERN_DURATION + PHONE_VIBRATION_PAUSE_DURATION
}
