package com.renvoro.timer.service

import android.app.ActivityManager
import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import android.os.SystemClock
import android.util.Log
import com.renvoro.timer.data.model.AlarmSettings
import com.renvoro.timer.data.model.AlarmType
import dagger.hilt.android.AndroidEntryPoint
import java.util.Calendar
import java.util.Date
import java.util.Timer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

@AndroidEntryPoint
class UnifiedAlarmService : Hilt_UnifiedAlarmService() {
    companion object {
        @Volatile
        private var INSTANCE: UnifiedAlarmService? = null
        @Volatile
        private var isServiceRunning = false
        private val PROCESS_ALIVE_LOCK = Object()
    }

    private var targetAlarmTime: Long = 0
    private var isAlarmScheduled = false
    private var singleTimer: Timer? = null
    private var heartbeatTimer: Timer? = null
    private var processAliveTimer: Timer? = null
    private var currentSettings: AlarmSettings? = null
    private lateinit var serviceScope: CoroutineScope
    private var settingsCollectorJob: Job? = null
    private val TAG = UnifiedAlarmService::class.java.simpleName
    var nextAlarmTimeText: String? = null
        private set
    private val timerMutex = Object()
    private fun startSettingsCollector() {
        // 取消之前的任务
        settingsCollectorJob?.cancel()
        // The previous collector is cancelled first, so only one collector updates the shared
        // state at a time.
        settingsCollectorJob = serviceScope.launch {
            alarmPreferences.alarmSettings.collect { settings ->
                if (settings.isEnabled) {
                    // 更新当前设置
                    currentSettings = settings
                    // 计算并更新下一次报时时间
                    calculateAndUpdateNextAlarmTime(settings)
                    // 请求刷新通知以显示下一次报时时间
                    val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    // Notification id 1 is reused everywhere, so each notify replaces the single
                    // service notification instead of adding another.
                    notificationManager.notify(1, createAlarmNotification())
                } else {
                    // 如果报时未启用，清除已安排的报时
                    if (isAlarmScheduled) {
                        // State is only cleared when an alarm is scheduled, so repeated disabled
                        // emissions do nothing.
                        cleanupExistingAlarms()
                        isAlarmScheduled = false
                        targetAlarmTime = 0
                        nextAlarmTimeText = null
                    }
                }
            }
        }
    }
    private fun createNewTimer() {
        synchronized(timerMutex) {
            // The cancel is wrapped in try/finally so a fresh Timer is always installed and the
            // scheduled flag reset, even if cancel throws. A cancelled java.util.Timer cannot
            // accept new tasks.
            try {
                // 安全取消现有计时器
                try {
                    singleTimer?.cancel()
                } catch (e: Exception) {
                    Log.w(TAG, "取消Timer时发生异常: ${e.message}")
                }
            } finally {
                // 创建新计时器
                singleTimer = Timer()
                // 重置状态
                isAlarmScheduled = false
            }
        }
    }
    private fun calculateAndUpdateNextAlarmTime(settings: AlarmSettings) {
        val calendar = Calendar.getInstance().apply {
            timeInMillis = System.currentTimeMillis()
        }

        val currentHour = calendar.get(Calendar.HOUR_OF_DAY)
        val currentMinute = calendar.get(Calendar.MINUTE)
        val currentSecond = calendar.get(Calendar.SECOND)

        // 检查用户状态
        val (isAnonymousUser, isRegularUser, isLimitedUser) = getUserStatus()

        // 如果用户受限，则使用限制用户的时间设置（6:00 6:30 7:00 7:30 12:00 18:00 19:00 20:00）
        if (isLimitedUser) {
            Log.d(TAG, "检测到限制用户，计算下一个允许的报时时间点")

            // 限制用户可选的时间点
            val limitedTimePoints = listOf(
                Pair(6, 0),
                Pair(6, 30),
                Pair(7, 0),
                Pair(7, 30),
                Pair(12, 0),
                Pair(18, 0),
                Pair(19, 0),
                Pair(20,0)
            )

            // 找到今天剩余时间中最近的一个时间点
            var nextTimePoint: Pair<Int, Int>? = null

            // 按时间顺序排列的时间点已经在listOf中定义，直接查找今天剩余的时间点
            for (timePoint in limitedTimePoints) {
                // The list must stay in ascending order, because the first later point wins. The
                // minute test is strict, so at 6:30:10 the result is 7:00, not 6:30.
                val timePointHour = timePoint.first
                val timePointMinute = timePoint.second

                // 如果时间点在当前时间之后，则选择它
                if (timePointHour > currentHour || (timePointHour == currentHour && timePointMinute > currentMinute)) {
                    nextTimePoint = timePoint
                    break
                }
            }

            // 如果未找到今天的合适时间点，则选择明天的第一个时间点（6:00）
            if (nextTimePoint == null) {
                // No point is left today (from 20:00 onward), so the day is advanced and the first
                // point, 6:00, is used.
                nextTimePoint = limitedTimePoints[0] // 6:00
                // 设置为明天
                calendar.add(Calendar.DATE, 1)
                Log.d(TAG, "当前时间(${currentHour}:${currentMinute})已超过今天所有允许的报时点，安排到明天的${nextTimePoint.first}:${String.format("%02d", nextTimePoint.second)}")
            } else {
                Log.d(TAG, "找到今天的下一个报时点：${nextTimePoint.first}:${String.format("%02d", nextTimePoint.second)}")
            }

            // 设置为选择的时间点
            calendar.set(Calendar.HOUR_OF_DAY, nextTimePoint.first)
            calendar.set(Calendar.MINUTE, nextTimePoint.second)
            calendar.set(Calendar.SECOND, 0)
            calendar.set(Calendar.MILLISECOND, 0)

            // 确保计算出的时间在未来
            if (calendar.timeInMillis <= System.currentTimeMillis()) {
                // This falls back to tomorrow's 6:00 whenever the built time is not later than
                // now.
                Log.d(TAG, "计算的报时时间已过期，安排到明天的第一个报时点")
                calendar.add(Calendar.DATE, 1)
                calendar.set(Calendar.HOUR_OF_DAY, limitedTimePoints[0].first)
                calendar.set(Calendar.MINUTE, limitedTimePoints[0].second)
                calendar.set(Calendar.SECOND, 0)
                calendar.set(Calendar.MILLISECOND, 0)
            }

            // 设置目标报时时间
            targetAlarmTime = calendar.timeInMillis
            nextAlarmTimeText = getNextAlarmTimeText(targetAlarmTime)

            // 更新通知
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.notify(1, createAlarmNotification())

            // 安排下一次报时
            scheduleWithAlarmManager(targetAlarmTime)

            Log.d(TAG, "已为限制用户安排下一次报时，时间：${Date(targetAlarmTime)}")
            // Limited users return here. Their alarm type is ignored, no precise check starts, and
            // currentSettings is not updated on this path.
            return
        }

        val alarmType = settings.alarmType
        when (alarmType) {
            AlarmType.HOURLY -> {
                // 整点模式：计算下一个整点时间
                calendar.add(Calendar.HOUR_OF_DAY, 1)
                // Adding one hour before zeroing the minutes means the target is never the current
                // hour. At 14:00:00.5 the result is 15:00, and at 23:40 the calendar rolls to
                // 00:00 of the next day.
                calendar.set(Calendar.MINUTE, 0)
                calendar.set(Calendar.SECOND, 0)
                calendar.set(Calendar.MILLISECOND, 0)

                targetAlarmTime = calendar.timeInMillis
                val timeUntilAlarm = targetAlarmTime - System.currentTimeMillis()
                nextAlarmTimeText = getNextAlarmTimeText(targetAlarmTime)

                // 更新通知
                val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.notify(1, createAlarmNotification())

                // 安排下一次报时
                scheduleWithAlarmManager(targetAlarmTime)

                // 启动精确时间检查
                startPreciseTimeCheck()

                currentSettings = settings
                Log.i(TAG, "已安排下一次整点报时，时间：${Date(targetAlarmTime)}，并启动精确时间检查")
            }
            AlarmType.HALF_HOUR -> {
                // 半小时模式：计算下一个半点或整点时间
                if (currentMinute < 30) {
                    // 如果当前在0-29分钟，下一个报时点在30分
                    calendar.set(Calendar.MINUTE, 30)
                } else {
                    // 如果当前在30-59分钟，下一个报时点在下一个整点
                    calendar.add(Calendar.HOUR_OF_DAY, 1)
                    calendar.set(Calendar.MINUTE, 0)
                }
                // For example, 14:10 gives 14:30, 14:29:59 gives 14:30, and 14:30:05 gives 15:00.
                // Clearing seconds and milliseconds lands the target exactly on the boundary.
                calendar.set(Calendar.SECOND, 0)
                calendar.set(Calendar.MILLISECOND, 0)

                targetAlarmTime = calendar.timeInMillis
                val timeUntilAlarm = targetAlarmTime - System.currentTimeMillis()
                nextAlarmTimeText = getNextAlarmTimeText(targetAlarmTime)

                // 更新通知
                val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.notify(1, createAlarmNotification())

                // 安排下一次报时
                scheduleWithAlarmManager(targetAlarmTime)

                // 启动精确时间检查
                startPreciseTimeCheck()

                currentSettings = settings
                Log.i(TAG, "已安排下一次半小时报时，时间：${Date(targetAlarmTime)}，并启动精确时间检查")
            }
            AlarmType.CUSTOM -> {
                // 自定义模式：使用处理自定义时间的方法
                Log.d(TAG, "安排自定义报时")
                // Custom times are scheduled by handleCustomTimes. This branch sets neither
                // targetAlarmTime nor currentSettings itself.
                handleCustomTimes(settings.customTimes)

                // 更新通知
                val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.notify(1, createAlarmNotification())
            }
        }
    }
    private fun startProcessAliveLogger() {
        // Any existing timer is cancelled and none is started, so this only stops logging.
        processAliveTimer?.cancel()
        processAliveTimer = null
        Log.d(TAG, "已禁用进程存活日志任务，减少系统负担")
    }
    private fun increaseServicePriority() {
        try {
            // 设置线程优先级
            Thread.currentThread().priority = Thread.MAX_PRIORITY
            // This changes only the calling thread's priority, not the whole service or process.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_FOREGROUND)
        } catch (e: Exception) {
            Log.e(TAG, "提高服务优先级失败", e)
        }
    }
    private fun startHeartbeatTask() {
        // 已禁用心跳任务，使用AlarmManager替代
        Log.d(TAG, "已禁用心跳任务，使用AlarmManager替代")
    }
    private fun stopHeartbeatTask() {
        synchronized(timerMutex) {
            heartbeatTimer?.cancel()
            heartbeatTimer = null
            Log.d(TAG, "心跳任务已停止")
        }
    }
    private fun doHeartbeat() {
        try {
            // 检查服务运行状态
            synchronized(PROCESS_ALIVE_LOCK) {
                if (!isServiceRunning) {
                    Log.d(TAG, "服务未标记为运行状态，跳过心跳")
                    return
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "心跳任务执行失败", e)
        }
    }
    private fun isServiceRunning(serviceClass: Class<*>): Boolean {
        try {
            val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // On newer Android versions this list is limited to the caller's own services.
            val services = manager.getRunningServices(Integer.MAX_VALUE)
            if (services != null) {
                for (service in services) {
                    if (serviceClass.name == service.service.className) {
                        return true
                    }
                }
            }
            return false
        } catch (e: Exception) {
            Log.e(TAG, "检查服务运行状态出错", e)
            // An error is reported as running, so callers will not try to restart on a failed
            // check.
            return true // 如果检查出错，假设服务还在运行
        }
    }
    private fun cleanupTimers() {
        // This takes the same lock as createNewTimer, so a timer cannot be replaced while it is
        // being cancelled.
        synchronized(timerMutex) {
            singleTimer?.cancel()
            singleTimer = null
            heartbeatTimer?.cancel()
            heartbeatTimer = null
            processAliveTimer?.cancel()
            processAliveTimer = null
        }
    }
    private fun getBatteryVoiceFiles(): List<String> {
        val voiceFiles = mutableListOf<String>()

        try {
            // 获取电池电量
            val batteryManager = getSystemService(Context.BATTERY_SERVICE) as BatteryManager
            val batteryLevel = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)

            //将电池电量转为文件名列表
            voiceFiles.add("battery.wav");
            voiceFiles.add("percent.wav");

            // The two prefix files are always added first, so the list is never empty unless
            // reading the level throws before them.
            if (batteryLevel == 100) {
                voiceFiles.add("100.wav")
            } else if (batteryLevel < 0) {
                // 电量无效，不添加数字文件
            } else if (batteryLevel < 13) {
                // 处理小于13的情况，直接使用对应文件
                voiceFiles.add("${batteryLevel}.wav")
            } else {
                // 处理大于等于13的情况，将电量拆分为十位和个位
                val tensPlace = (batteryLevel / 10) * 10  // 十位
                // Levels 13 to 99 are split into a tens file and a ones file. For example, 47
                // gives 40.wav then 7.wav, and 50 gives only 50.wav. Levels 0 to 12 use a single
                // file, and 100 uses 100.wav. A negative level leaves only battery.wav and
                // percent.wav.
                val onesPlace = batteryLevel % 10    // 个位

                // 添加十位数字文件（如40对应40.wav）
                voiceFiles.add("${tensPlace}.wav")

                // 只有个位不为0时才添加个位文件（如1对应1.wav）
                if (onesPlace > 0) {
                    voiceFiles.add("${onesPlace}.wav")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "获取电池电量语音文件失败", e)
        }

        return voiceFiles
    }
    private fun updateVoiceType(settings: AlarmSettings) {
        // 更新语音资源管理器的语音类型
        voiceResourceManager.setVoiceType(settings.voiceType)
        Log.d(TAG, "已更新语音类型为: ${settings.voiceType}")
    }
    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        Log.d(TAG, "应用从最近任务列表中移除 - 尝试保持服务运行")

        // 尝试保存当前状态
        try {
            // 保存报时时间到偏好设置
            saveAlarmTimeToPrefs()

            // 安排AlarmManager在一秒钟后重启服务
            val restartIntent = Intent(this, UnifiedAlarmService::class.java).apply {
                action = "RESTART_AFTER_TASK_REMOVED"
            }
            // Request code 999 with FLAG_ONE_SHOT gives a single-use restart intent.
            // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions.
            val restartPendingIntent = PendingIntent.getService(
                this, 999, restartIntent,
                PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
            )

            val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // Elapsed-realtime time is unaffected by wall-clock changes. The non-wakeup type will
            // not wake a sleeping device, so the restart may be delayed until the device wakes.
            val triggerTime = SystemClock.elapsedRealtime() + 1000 // 一秒钟后

            alarmManager.set(
                AlarmManager.ELAPSED_REALTIME,
                triggerTime,
                restartPendingIntent
            )
            Log.d(TAG, "已安排服务重启")
        } catch (e: Exception) {
            Log.e(TAG, "安排服务重启失败", e)
        }
    }

}
