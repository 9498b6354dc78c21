/*
 * Receives timer broadcasts and hands each one to UnifiedTimerService, keyed on the intent action.
 * Keep-alive, precise-check, precise-window, TTS, notification and admin-payment actions each
 * return from their own branch. Several of those branches call the running service instance
 * directly when it exists, and otherwise start the service with an intent. Every other action
 * falls through to the alarm path, which applies an in-progress flag, a 2-second debounce on
 * elapsed time and a privacy-consent check. It then tags an ALARM_TRIGGERED intent with a
 * precision level and either calls the service directly or starts it, falling back to JobScheduler
 * on failure. The companion state is shared by all receiver instances, and the in-progress flag is
 * cleared 3 seconds after each alarm-path start.
 */
package com.renvoro.timer.service

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import com.renvoro.timer.utils.LogUtils
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

/**
 * AlarmReceiver - 闹钟定时广播接收器
 *
 * 接收系统定时广播 → 唤醒或直接调用 UnifiedTimerService
 *
 * === 核心机制 ===
 * - 防抖机制（2秒内不重复启动）
 * - 启动服务失败时改用 JobScheduler 安排启动
 * - 保活检查（KEEPALIVE_CHECK）
 */
class AlarmReceiver : BroadcastReceiver() {
    /**
     * Kept in the companion because a manifest receiver gets a new instance per broadcast, so only
     * companion state survives from one broadcast to the next.
     */
    companion object {
        private const val TAG = "AlarmReceiver"
        /**
         * Fixed id for the fallback job; scheduling again with the same id replaces a pending job
         * rather than adding a second one.
         */
        private const val JOB_ID = 1002
        /**
         * Example: a non-alarm broadcast 1500 ms after the last start is dropped, unless either
         * exact-time-point test holds.
         */
        private const val MIN_RESTART_INTERVAL = 2000L // 最小重启间隔(毫秒)，使用SystemClock.elapsedRealtime()计时
        /**
         * Starts at 0, so the first broadcast's difference equals the full uptime and always
         * passes the debounce; it is written only after the privacy check succeeds.
         */
        private var lastStartElapsed = 0L // 上次启动服务时的系统运行时间(毫秒)
        /**
         * Set just before the alarm path starts the service and cleared 3 s later through
         * mainHandler. While it is set, non-alarm broadcasts return early, and alarm broadcasts
         * continue only at an exact time point.
         */
        private val isStartingService = AtomicBoolean(false) // 服务启动中标记
    }
    
    /**
     * Used only to post the delayed reset of isStartingService.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    
    /**
     * Each special action below returns from its own branch, so those actions never touch the
     * in-progress flag, the debounce timestamp or the privacy-consent check.
     */
    override fun onReceive(context: Context, intent: Intent) {
        LogUtils.d(TAG, "收到广播: ${intent.action}")
        
        // 记录广播Intent的详细信息，便于调试
        val intentAction = intent.action
        val extras = intent.extras
        // Null when the intent has no extras; the log then shows "null".
        val extraKeys = extras?.keySet()?.joinToString()
        LogUtils.d(TAG, "广播Intent详情: action=$intentAction, extras=$extraKeys, flags=${intent.flags}")
        
        // Only this action skips the debounce and may interrupt an in-progress start; any other
        // unhandled action is treated as a compensation broadcast.
        val isAlarmBroadcast = intent.action == "com.renvoro.timer.ALARM_TIME"
        
        // 处理保活检查广播（直接调用恢复入口）
        if (intent.action == "com.renvoro.timer.KEEPALIVE_CHECK") {
            // A missing extra gives 0, which formats as the epoch in local time; the value is only
            // logged.
            val scheduledTime = intent.getLongExtra("scheduled_time", 0)
            val sdf = Calendar.getInstance()
            sdf.timeInMillis = scheduledTime
            val timeStr = String.format("%02d:%02d:%02d", 
                sdf.get(Calendar.HOUR_OF_DAY), 
                sdf.get(Calendar.MINUTE), 
                sdf.get(Calendar.SECOND))
            
            LogUtils.d(TAG, "收到保活检查广播, 预定时间: $timeStr")
            
            try {
                // 直接创建UnifiedTimerService的恢复意图并启动
                val mainServiceIntent = Intent(context, com.renvoro.timer.service.UnifiedTimerService::class.java).apply {
                    action = "RECOVER_INSTANCE"
                    putExtra("source", "KeepAliveCheck")
                }
                // The helper rethrows on failure; here the exception is only logged, with no
                // JobScheduler fallback.
                startServiceBasedOnAndroidVersion(context, mainServiceIntent)
                
                LogUtils.d(TAG, "保活检查完成，已确保服务运行")
            } catch (e: Exception) {
                LogUtils.e(TAG, "保活检查处理失败", e)
            }
            return
        }
        
        // 处理精确时间检查广播
        if (intent.action == "com.renvoro.timer.PRECISE_TIME_CHECK") {
            // All three values are copied unchanged into the service intent; missing extras become
            // 0.
            val checkTime = intent.getLongExtra("CHECK_TIME", 0L)
            val timeDiff = intent.getLongExtra("TIME_DIFF", 0L)
            val targetAlarmTime = intent.getLongExtra("TARGET_ALARM_TIME", 0L)
            // Integer division truncates, e.g. TIME_DIFF 4500 logs as 4 seconds.
            LogUtils.d(TAG, "收到精确时间检查广播：距离目标${timeDiff/1000}秒，检查时间=${Date(checkTime)}")
            try {
                // 直接使用startForegroundService启动UnifiedTimerService
                val mainServiceIntent = Intent(context, UnifiedTimerService::class.java).apply {
                    action = "com.renvoro.timer.PRECISE_TIME_CHECK"
                    putExtra("CHECK_TIME", checkTime)
                    putExtra("TIME_DIFF", timeDiff)
                    putExtra("TARGET_ALARM_TIME", targetAlarmTime)
                }
                startServiceBasedOnAndroidVersion(context, mainServiceIntent)
                LogUtils.d(TAG, "已触发 UnifiedTimerService 执行精确时间检查")
            } catch (e: Exception) {
                LogUtils.e(TAG, "精确时间检查处理失败", e)
            }
            return
        }
        
        // 处理预热窗口广播
        if (intent.action == "com.renvoro.timer.PRECISE_WINDOW_START") {
            val scheduledAt = intent.getLongExtra("SCHEDULED_AT", 0L)
            LogUtils.d(TAG, "收到预热窗口广播：scheduledAt=${Date(scheduledAt)}")
            try {
                // [直接触发防卡] 先查静态 instance，服务在就直接调用，跳过 startForegroundService
                val serviceInstance = UnifiedTimerService.instance
                // Both the static instance and isRunning must hold; the call then runs
                // synchronously on the receiver's thread inside onReceive.
                if (serviceInstance != null && UnifiedTimerService.isRunning) {
                    LogUtils.d(TAG, "[直接触发] 服务实例已存在，直接调用 triggerPreciseWindowFromReceiver，跳过 startForegroundService")
                    serviceInstance.triggerPreciseWindowFromReceiver(scheduledAt)
                } else {
                    // 兜底：实例不存在，走 startForegroundService + Intent action 路由
                    val mainServiceIntent = Intent(context, UnifiedTimerService::class.java).apply {
                        action = "com.renvoro.timer.PRECISE_WINDOW_START"
                        putExtra("SCHEDULED_AT", scheduledAt)
                    }
                    startServiceBasedOnAndroidVersion(context, mainServiceIntent)
                    LogUtils.d(TAG, "已触发 UnifiedTimerService 进入精确检查窗口")
                }
            } catch (e: Exception) {
                LogUtils.e(TAG, "预热窗口处理失败", e)
            }
            return
        }
        
        // 处理自定义TTS循环重播广播
        if (intent.action == "com.renvoro.timer.ACTION_TTS_REPEAT") {
            LogUtils.d(TAG, "收到自定义TTS循环重播广播")
            try {
                // [直接触发防卡] 先查静态 instance，服务在就直接调用
                val serviceInstance = UnifiedTimerService.instance
                if (serviceInstance != null && UnifiedTimerService.isRunning) {
                    LogUtils.d(TAG, "[直接触发] 服务实例已存在，直接调用 handleTtsRepeat，跳过 startForegroundService")
                    serviceInstance.handleTtsRepeat(intent)
                } else {
                    // 兜底：实例不存在，走 startForegroundService
                    val serviceIntent = Intent(context, UnifiedTimerService::class.java).apply {
                        action = "com.renvoro.timer.ACTION_TTS_REPEAT"
                        intent.extras?.let { putExtras(it) }
                    }
                    startServiceBasedOnAndroidVersion(context, serviceIntent)
                    LogUtils.d(TAG, "已触发 UnifiedTimerService 执行TTS循环重播")
                }
            } catch (e: Exception) {
                LogUtils.e(TAG, "TTS循环重播处理失败", e)
            }
            return
        }
        
        // 处理 TTS 超时兜底广播（独立）
        if (intent.action == "com.renvoro.timer.ACTION_TTS_TIMEOUT") {
            LogUtils.d(TAG, "收到TTS超时兜底广播")
            try {
                // [直接触发防卡] 先查静态 instance，服务在就直接调用，跳过 startForegroundService
                val serviceInstance = UnifiedTimerService.instance
                // Same direct-call-first pattern; with no live instance the service receives the
                // timeout through its intent action instead.
                if (serviceInstance != null && UnifiedTimerService.isRunning) {
                    LogUtils.d(TAG, "[直接触发] 服务实例已存在，直接调用 forceResetTtsSpeakingForTimeout，跳过 startForegroundService")
                    serviceInstance.forceResetTtsSpeakingForTimeout()
                } else {
                    // 兜底：实例不存在，走 startForegroundService + Intent action 路由
                    val serviceIntent = Intent(context, UnifiedTimerService::class.java).apply {
                        action = "com.renvoro.timer.ACTION_TTS_TIMEOUT"
                    }
                    startServiceBasedOnAndroidVersion(context, serviceIntent)
                    LogUtils.d(TAG, "已触发 UnifiedTimerService 执行TTS超时复位")
                }
            } catch (e: Exception) {
                LogUtils.e(TAG, "TTS超时复位处理失败", e)
            }
            return
        }
        
        // 处理通知栏内容刷新广播
        if (intent.action == "com.renvoro.timer.ACTION_NOTIFICATION_CONTENT_UPDATE") {
            LogUtils.d(TAG, "收到通知栏刷新广播")
            try {
                // [直接触发防卡] 先查静态 instance，服务在就直接通知通知栏更新，跳过 startForegroundService
                val serviceInstance = UnifiedTimerService.instance
                if (serviceInstance != null && UnifiedTimerService.isRunning) {
                    LogUtils.d(TAG, "[直接触发] 服务实例已存在，直接更新通知内容，跳过 startForegroundService")
                    serviceInstance.performNotificationContentUpdateDirectly()
                } else {
                    // 兜底：服务不存在时正常启动，让服务自身决定是否需要运行
                    val serviceIntent = Intent(context, UnifiedTimerService::class.java).apply {
                        // This action string differs from the broadcast action, and it is the one
                        // the service receives.
                        action = "ACTION_UPDATE_NOTIFICATION_CONTENT"
                    }
                    startServiceBasedOnAndroidVersion(context, serviceIntent)
                }
            } catch (e: Exception) {
                LogUtils.e(TAG, "通知栏刷新处理失败", e)
            }
            return
        }
        
        // 处理管理员收款检查广播（转交 UnifiedTimerService）
        if (intent.action == "com.renvoro.timer.ACTION_ADMIN_PAYMENT_CHECK") {
            // Reads the lowercase "scheduled_time" key, which is separate from the SCHEDULED_TIME
            // key read by the alarm path below.
            val triggerTime = intent.getLongExtra("scheduled_time", 0)
            LogUtils.d(TAG, "收到管理员收款检查广播: scheduled_time=$triggerTime")
            try {
                // 通过 UnifiedTimerService 执行检查
                val mainServiceIntent = Intent(context, UnifiedTimerService::class.java).apply {
                    action = "ACTION_CHECK_ADMIN_SUMMARY"
                    putExtra("scheduled_time", triggerTime)
                }
                startServiceBasedOnAndroidVersion(context, mainServiceIntent)
                LogUtils.d(TAG, "已触发 UnifiedTimerService 执行管理员收款检查")
            } catch (e: Exception) {
                LogUtils.e(TAG, "管理员收款检查处理失败", e)
            }
            return
        }
        
        // From here on only ALARM_TIME and unmatched actions remain. Every time value below is
        // read from this single Calendar snapshot.
        val calendar = Calendar.getInstance()
        val currentMinute = calendar.get(Calendar.MINUTE)
        val currentSecond = calendar.get(Calendar.SECOND)
        // May read the service's cached settings or the backup preferences, so this can cost a
        // SharedPreferences read.
        val isCustomExactPointNow = isExactTimePointIncludingCustom(context, calendar)
        // Calendar.SECOND lies in 0..59, so the second test holds for the whole of minute 0 or 30.
        // For example, 14:30:45 counts, while 14:31:00 counts only if it is a custom point.
        val isExactTimePointNow =
            ((currentMinute == 0 || currentMinute == 30) && currentSecond <= 300) || isCustomExactPointNow
        // 检查当前时间是否在可容错的精确报时窗口内（基于AlarmManager计划时间而非系统实时时间）
        val scheduledTimeMs = intent.getLongExtra("SCHEDULED_TIME", 0L)
        // Worked example for a schedule of 10:00:00. At 09:59:55 the offset is -5000 and inside
        // the window; at 10:02:00 it is 120000 and inside; at 10:05:01 it is 301000 and outside. A
        // missing or zero extra gives false.
        val isExactTimePointByScheduledTime = if (scheduledTimeMs > 0) {
            // 计划时间在过去（允许10秒预热）到过去5分钟内，视为在可容错窗口
            val scheduledOffset = System.currentTimeMillis() - scheduledTimeMs
            scheduledOffset in -10_000L until 300_001L  // -10秒(预热) 到 5分钟
        } else false
        
        // 如果已经有服务启动操作在进行中，不应重复启动
        // 例外：当当前时间是精确时间点时，即使有服务正在启动，也要允许处理AlarmManager的精确闹钟
        if (isStartingService.get()) {
            // && binds tighter than ||. So any non-alarm broadcast returns while a start is in
            // progress, and an alarm broadcast returns unless one of the exact-time tests holds.
            if (!isExactTimePointNow && !isExactTimePointByScheduledTime || !isAlarmBroadcast) {
                LogUtils.d(TAG, "已有正在进行的服务启动流程，跳过")
                return
            }
            LogUtils.d(TAG, "检测到精确时间点广播（${currentMinute}分${currentSecond}秒，或由SCHEDULED_TIME容错判定），即使已有服务启动流程也允许处理")
        }
        
        // 检查是否距离上次启动时间太短（防抖）——使用 elapsedRealtime 避免系统时间跳变导致diff为负
        val currentTimeMillis = SystemClock.elapsedRealtime()
        val timeSinceLastStart = currentTimeMillis - lastStartElapsed
        
        // 防抖检查：排除AlarmManager精确闹钟和当前即为精确时间点的情况
        if (!isAlarmBroadcast) {
            // 非定时广播补偿机制，需要防抖检查
            // 但如果 timeSinceLastStart < 0（单调时钟负间隔，异常），也放行
            if (timeSinceLastStart < 0L) {
                // Normally impossible with a monotonic clock; the broadcast is let through rather
                // than blocked.
                LogUtils.w(TAG, "检测到单调时钟负间隔(diff=${timeSinceLastStart}ms)，可能是系统异常，放行防抖")
            } else if (timeSinceLastStart < MIN_RESTART_INTERVAL) {
            // Inside the 2-second window, a broadcast survives only at an exact time point, by
            // wall clock, custom settings or the scheduled-time tolerance.
            if (!isExactTimePointNow && !isExactTimePointByScheduledTime) {
                LogUtils.d(TAG, "距离上次启动服务间隔太短(${timeSinceLastStart}ms)，跳过")
                return  
            } else {
                LogUtils.d(TAG, "检测到精确时间点（${currentMinute}分${currentSecond}秒，或由SCHEDULED_TIME容错判定），即使间隔很短也允许处理")
            }
            }
        } else {
            // 如果是AlarmManager精确闹钟，不执行防抖检查
            // 但是记录日志以便诊断
            val alarmType = intent.getStringExtra("ALARM_TYPE")
            // Same value as scheduledTimeMs above; a missing extra gives 0, which disables the
            // duplicate check.
            val scheduledTime = intent.getLongExtra("SCHEDULED_TIME", 0)
            
            // 检查是否是同一闹钟的重复触发（scheduledTime有效且时间间隔很短）
            if (scheduledTime > 0 && timeSinceLastStart < 500) {
                // 这是同一闹钟的重复触发，直接忽略
                LogUtils.d(TAG, "检测到同一闹钟的重复触发(${alarmType}, 间隔${timeSinceLastStart}ms)，跳过防抖检查")
                return
            }
            LogUtils.d(TAG, "收到精确定时广播($alarmType)，跳过防抖检查")
        }
        
        // 更新最后启动时间前检查隐私政策是否已同意
        if (!com.renvoro.timer.RenvoRoTimerApp.readPrivacyPolicyAgreedFromStorage(context)) {
            LogUtils.d(TAG, "用户未同意隐私政策，不启动报时服务")
            return
        }

        // 设置标记，表示正在启动服务
        isStartingService.set(true)
        
        // 更新最后启动时间
        lastStartElapsed = currentTimeMillis
        
        try {
            // 获取当前的时间
            val currentSecond = calendar.get(Calendar.SECOND)
            val currentMillisecond = calendar.get(Calendar.MILLISECOND)
        
        // 创建Intent，将来源标记为广播接收器
        val mainServiceIntent = Intent(context, UnifiedTimerService::class.java).apply {
                action = "ALARM_TRIGGERED"
                
                // 如果是AlarmManager精确闹钟触发的广播，提取预定时间并标记来源（用于调试/日志）
                if (intent.action == "com.renvoro.timer.ALARM_TIME") {
                    val scheduledTime = intent.getLongExtra("SCHEDULED_TIME", 0L)
                    val alarmType = intent.getStringExtra("ALARM_TYPE")
                    val timeFormat = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
                    val scheduledTimeStr = if (scheduledTime > 0) timeFormat.format(Date(scheduledTime)) else "未知"
                    LogUtils.d(TAG, "识别到来自AlarmManager的定时广播，预定时间：$scheduledTimeStr，类型：$alarmType")
                    // Alarm extras are forwarded only when a scheduled time exists.
                    if (scheduledTime > 0) {
                        putExtra("SCHEDULED_TIME", scheduledTime)
                        putExtra("ALARM_TYPE", alarmType)
                        putExtra("FROM_ALARM_MANAGER", true)
                    }
                }
                // Example: 09:30:00.320 is HIGH, while 09:30:00.700 misses this test and falls to
                // MEDIUM.
                val isPreciseTimePoint = (currentMinute == 0 || currentMinute == 30) && 
                                       currentSecond == 0 && 
                                       currentMillisecond < 500
                val isNearTimePoint = ((currentMinute == 0 || currentMinute == 30) && currentSecond <= 300)
                
                // The first matching branch wins, in this order: HIGH, MEDIUM, CUSTOM, LOW, then
                // SCHEDULED_TOLERANCE. Example: at 10:01:30 for an alarm scheduled at 10:00, with
                // no custom match, the offset is 90000 and the level is SCHEDULED_TOLERANCE.
                if (isPreciseTimePoint) {
                    putExtra("EXACT_TIME_POINT", true)
                    putExtra("PRECISION_LEVEL", "HIGH")  // 高精度时间点
                    val timePointName = if (currentMinute == 0) "整点" else "半点"
                    LogUtils.d(TAG, "当前时间是精确${timePointName}(${currentSecond}秒${currentMillisecond}毫秒)，标记为高精度时间点")
                } else if (isNearTimePoint) {
                    putExtra("EXACT_TIME_POINT", true)
                    putExtra("PRECISION_LEVEL", "MEDIUM")  // 中等精度时间点
                    val timePointName = if (currentMinute == 0) "整点" else "半点"
                    LogUtils.d(TAG, "当前时间接近${timePointName}(${currentSecond}秒)，标记为中等精度时间点")
                } else if (isCustomExactPointNow) {
                    putExtra("EXACT_TIME_POINT", true)
                    putExtra("PRECISION_LEVEL", "CUSTOM")
                    LogUtils.d(TAG, "当前命中自定义报时点(${currentMinute}分${currentSecond}秒)，标记为自定义精确时间点")
                } else if (!isExactTimePointByScheduledTime) {
                    // 非精确时间点
                    putExtra("EXACT_TIME_POINT", false)
                    putExtra("PRECISION_LEVEL", "LOW")  // 低精度
                    LogUtils.d(TAG, "当前时间非精确报时点(${currentMinute}分${currentSecond}秒)，使用备用检查机制")
                } else {
                    // SCHEDULED_TIME在容错窗口内，视为精确时间点（补报模式）
                    putExtra("EXACT_TIME_POINT", true)
                    putExtra("PRECISION_LEVEL", "SCHEDULED_TOLERANCE")
                    val scheduledDate = Date(scheduledTimeMs)
                    LogUtils.d(TAG, "SCHEDULED_TIME(${scheduledDate})在容错窗口内（延迟${System.currentTimeMillis() - scheduledTimeMs}ms），标记为容错精确点补报")
                }
            }
            
            // 检查是否是AlarmManager精确触发的广播
            var directInvoked = false
        if (intent.action == "com.renvoro.timer.ALARM_TIME") {
                val scheduledTime = intent.getLongExtra("SCHEDULED_TIME", 0L)
                val alarmType = intent.getStringExtra("ALARM_TYPE")
                
                // 闹钟到时间点，直接检查静态 instance，存在就直接调用，跳过 startForegroundService
                val serviceInstance = UnifiedTimerService.instance
                // A missing scheduled time forces the intent path even when the service is
                // running.
                if (serviceInstance != null && UnifiedTimerService.isRunning && scheduledTime > 0) {
                    LogUtils.i(TAG, "[直接触发] 服务实例已存在，直接调用 triggerAlarmFromReceiver，跳过 startForegroundService")
                    serviceInstance.triggerAlarmFromReceiver(scheduledTime, alarmType)
                    directInvoked = true
                }
            }
            
            if (!directInvoked) {
                startServiceBasedOnAndroidVersion(context, mainServiceIntent)
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "处理闹钟广播时出错", e)
            startJobScheduler(context)
        } finally {
            // 延迟清除标记，防止回调执行太快导致其他启动流程在错误时机尝试
            mainHandler.postDelayed({
                isStartingService.set(false)  // 重置标记，允许下次启动
            }, 3000)
        }
    }
    
    /**
     * Returns true at quarter-hour marks for QUARTER_HOUR settings, and otherwise on a match with
     * CUSTOM times, enabled personalized times or enabled TTS announcements at the current minute.
     */
    private fun isExactTimePointIncludingCustom(context: Context, cal: Calendar): Boolean {
        val minute = cal.get(Calendar.MINUTE)
        val second = cal.get(Calendar.SECOND)
        if (second > 300) return false

        // 复用 UnifiedTimerService 中已有的 currentSettings 内存缓存
        val settings = try {
            com.renvoro.timer.service.UnifiedTimerService.instance?.currentSettings
        } catch (_: Exception) { null }
            ?: readSettingsFromBackup(context)  // 服务实例或 settings 不可用时读取备份
        
        // 优先判断 15 分制刻点
        if ((minute == 0 || minute == 15 || minute == 30 || minute == 45) && settings.alarmType == com.renvoro.timer.data.model.AlarmType.QUARTER_HOUR) {
            LogUtils.d(TAG, "isExactTimePointIncludingCustom: 命中刻点(${minute}分)")
            return true
        }

        val hh = cal.get(Calendar.HOUR_OF_DAY)
        // The result is zero-padded "HH:mm", e.g. 7:05 becomes "07:05". Personalized and TTS times
        // match only in this exact form; custom times ("7:00") are compared as minutes of the day.
        val hhmm = String.format("%02d:%02d", hh, minute)
        // Checked only for the CUSTOM alarm type. Example: 07:05 is compared as 7*60+5 = 425.
        if (settings.alarmType == com.renvoro.timer.data.model.AlarmType.CUSTOM && UnifiedTimerService.customTimeMinutes(settings.customTimes).contains(hh * 60 + minute)) {
            LogUtils.d(TAG, "isExactTimePointIncludingCustom: 命中定制报时点($hhmm)")
            return true
        }
        // Personalized times count only while the feature flag is on.
        if (settings.personalizedReminderEnabled && settings.personalizedTimes.contains(hhmm)) {
            LogUtils.d(TAG, "isExactTimePointIncludingCustom: 命中个性化提醒($hhmm)")
            return true
        }
        // Disabled announcements never count, even when their time matches.
        if (settings.ttsCustomAnnouncements.any { it.enabled && it.time == hhmm }) {
            LogUtils.d(TAG, "isExactTimePointIncludingCustom: 命中自定义文案($hhmm)")
            return true
        }
        return false
    }

    /**
     * Rebuilds five settings fields from backup preferences; all other fields keep the
     * AlarmSettings defaults. Any exception yields a fully default AlarmSettings.
     */
    private fun readSettingsFromBackup(context: Context): com.renvoro.timer.data.model.AlarmSettings {
        return try {
            val sp = context.getSharedPreferences("AlarmSettingsBackupPrefs", Context.MODE_PRIVATE)
            // Set order is not preserved by SharedPreferences, which is harmless because callers
            // use only contains().
            val customTimes = sp.getStringSet("backup_custom_times", emptySet())?.toList() ?: emptyList()
            val personalizedEnabled = sp.getBoolean("backup_personalized_enabled", false)
            val personalizedTimes = sp.getStringSet("backup_personalized_times", emptySet())?.toList() ?: emptyList()
            val alarmTypeStr = sp.getString("backup_alarm_type", com.renvoro.timer.data.model.AlarmType.HALF_HOUR.name)
                ?: com.renvoro.timer.data.model.AlarmType.HALF_HOUR.name
            // A missing or unrecognised type name falls back to HALF_HOUR.
            val alarmType = try { com.renvoro.timer.data.model.AlarmType.valueOf(alarmTypeStr) } catch (e: Exception) { com.renvoro.timer.data.model.AlarmType.HALF_HOUR }
            // 读取自定义文案备份（含降级读取）
            val ttsAnnouncementsRaw = sp.getString("backup_tts_custom_announcements", null)
                ?: context.getSharedPreferences("com.renvoro.timer_preferences", Context.MODE_PRIVATE)
                    .getString("backup_tts_custom_announcements", "")
                ?: ""
            val ttsAnnouncements = decodeTtsCustomAnnouncementsFromBackup(ttsAnnouncementsRaw)

            com.renvoro.timer.data.model.AlarmSettings(
                customTimes = customTimes,
                personalizedReminderEnabled = personalizedEnabled,
                personalizedTimes = personalizedTimes,
                alarmType = alarmType,
                ttsCustomAnnouncements = ttsAnnouncements
            )
        } catch (e: Exception) {
            LogUtils.e(TAG, "readSettingsFromBackup 失败，使用默认设置", e)
            com.renvoro.timer.data.model.AlarmSettings()
        }
    }

    private fun decodeTtsCustomAnnouncementsFromBackup(raw: String): List<com.renvoro.timer.data.model.TtsCustomAnnouncement> {
        // Empty input yields no announcements.
        if (raw.isEmpty()) return emptyList()
        // Records are split on "|" and fields on "::". The fields are time, enabled ("1" means
        // on), Base64 text, rate, pitch, repeat count, repeat interval, type and recording
        // duration. Example: "07:30::1::<text>::1.2::1.0::3::4" gives rate 1.2, repeat 3, interval
        // 4, type TEXT and duration 0.
        return raw.split("|").mapNotNull { item ->
            val parts = item.split("::", limit = 9)
            // Records with fewer than three fields are dropped.
            if (parts.size < 3) return@mapNotNull null
            val time = parts[0]
            val enabled = parts[1] == "1"
            val textB64 = parts[2]
            val text = try {
                // Invalid Base64 throws, and the raw field is then kept as the text.
                String(Base64.decode(textB64, Base64.NO_WRAP), Charsets.UTF_8)
            } catch (e: Exception) {
                textB64 // 兼容：如果解码失败，使用原始值
            }
            // Time is checked after decoding; an empty time drops the record.
            if (time.isEmpty()) return@mapNotNull null
            val speechRate = parts.getOrNull(3)?.toFloatOrNull() ?: 1.0f
            val pitch = parts.getOrNull(4)?.toFloatOrNull() ?: 1.0f
            // Example: repeat count 0 becomes 1; interval 10 becomes 5 and 1 becomes 2; unparsable
            // values use 1 and 2.
            val repeatCount = parts.getOrNull(5)?.toIntOrNull()?.coerceAtLeast(1) ?: 1
            val repeatIntervalSeconds = parts.getOrNull(6)?.toIntOrNull()?.coerceIn(2, 5) ?: 2
            // 兼容旧备份（7段），announcementType 为第8段（0=TEXT,1=RECORDING）
            val type = if (parts.getOrNull(7) == "1") com.renvoro.timer.data.model.AnnouncementType.RECORDING else com.renvoro.timer.data.model.AnnouncementType.TEXT
            // recordingDurationMs 为第9段，默认0
            val recordingDurationMs = parts.getOrNull(8)?.toLongOrNull()?.coerceAtLeast(0L) ?: 0L
            // A RECORDING entry may have empty text and is still kept.
            if (type == com.renvoro.timer.data.model.AnnouncementType.TEXT && text.isEmpty()) return@mapNotNull null // TEXT 类型文本为空时跳过；RECORDING 类型无文本不算异常
            com.renvoro.timer.data.model.TtsCustomAnnouncement(
                time = time,
                text = text,
                enabled = enabled,
                speechRate = speechRate,
                pitch = pitch,
                repeatCount = repeatCount,
                repeatInterval = repeatIntervalSeconds,
                type = type,
                recordingDurationMs = recordingDurationMs
            )
        }
    }
    
    /**
     * 使用startForegroundService启动主服务，失败时记录日志并重新抛出异常
     */
    private fun startServiceBasedOnAndroidVersion(context: Context, intent: Intent) {
        // startForegroundService requires the started service to call startForeground promptly.
        // Rethrowing lets each caller decide; only the alarm path falls back to JobScheduler.
        try {
            LogUtils.d(TAG, "使用startForegroundService启动主服务")
            context.startForegroundService(intent)
        } catch (e: Exception) {
            LogUtils.e(TAG, "启动主服务失败: ${e.message}")
            throw e
        }
    }
    
    /**
     * 使用JobScheduler在系统级别安排服务启动
     */
    private fun startJobScheduler(context: Context) {
        try {
            // Reached only from the alarm path's catch block.
            val jobScheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            
            val componentName = ComponentName(context, AlarmJobService::class.java)
            
            // The job runs between 1 and 3 seconds after scheduling, with no network requirement.
            val jobInfo = JobInfo.Builder(JOB_ID, componentName)
                .setMinimumLatency(1000)  // 1秒后执行
                .setOverrideDeadline(3000)  // 最迟3秒内执行
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE)
                .setPersisted(true)  // persisted flag有效性取决于是否有RECEIVE_BOOT_COMPLETED权限
                .build()
            
            // A failed result is only logged; nothing retries the schedule.
            val result = jobScheduler.schedule(jobInfo)
            if (result == JobScheduler.RESULT_SUCCESS) {
                LogUtils.d(TAG, "成功安排JobService")
            } else {
                LogUtils.e(TAG, "安排JobService失败: $result")
            }
        } catch (e: Exception) {
            // Exceptions here are swallowed, so onReceive still reaches its finally block and
            // schedules the flag reset.
            LogUtils.e(TAG, "安排JobService时出错", e)
        }
    }
}
