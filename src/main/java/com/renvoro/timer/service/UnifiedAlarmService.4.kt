package com.renvoro.timer.service

import android.content.Context
import android.content.Intent
import android.util.Log
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * This foreground service handles every alarm and time-speaking command through onStartCommand,
 * dispatching on the intent action.
 */
@AndroidEntryPoint
class UnifiedAlarmService : Hilt_UnifiedAlarmService() {
    
    companion object {
        @Volatile
        private var isServiceRunning: Boolean = false
        @Volatile
        private var instance: UnifiedAlarmService? = null
        private val instanceLock = Any()

        const val ACTION_UPDATE_SETTINGS = "ACTION_UPDATE_SETTINGS"
        const val ACTION_RECALCULATE_SCHEDULE = "ACTION_RECALCULATE_SCHEDULE"
        const val ACTION_RECOVER_INSTANCE = "RECOVER_INSTANCE"
        const val ACTION_START_FROM_KEEP_ALIVE = "START_FROM_KEEP_ALIVE"
        const val ACTION_RESTART_FROM_KEEP_ALIVE = "RESTART_FROM_KEEP_ALIVE"
        const val ALARM_TRIGGERED = "ALARM_TRIGGERED"
        const val ACTION_SPEAK_TIME = "SPEAK_TIME"

        /**
         * startForeground requires a non-zero notification id. The same id is reused so that later
         * calls replace the same notification.
         */
        private const val NOTIFICATION_ID = 1
    }
    
    private lateinit var TAG: String
    private lateinit var serviceScope: CoroutineScope
    /**
     * 0 means no alarm time has been set yet.
     */
    private var targetAlarmTime: Long = 0
    private var isAlarmScheduled: Boolean = false

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action
        logWithRateLimit(TAG, "服务启动命令: action=$action, startId=$startId", "start_command")
        
        // 检查是否存在多个服务实例
        synchronized(instanceLock) {
            // Only one instance may stay registered. A second instance that finds another one
            // registered stops itself and returns START_NOT_STICKY, so the system does not restart
            // it.
            if (instance == null || instance != this) {
                // 记录新的实例
                if (instance != null && instance != this) {
                    logImportant(TAG, "检测到多个服务实例，停止当前实例")
                    stopSelf()
                    return START_NOT_STICKY
                } else {
                    instance = this
                    logImportant(TAG, "服务实例引用已恢复")
                }
            }
        }
        
        // 检查服务状态
        if (!isServiceRunning) {
            logImportant(TAG, "服务未初始化，执行初始化")
            synchronized(instanceLock) {
                // This is checked again under the lock so that two concurrent starts do not both
                // enter. The flag is static, so this path calls startForeground only once per
                // process.
                if (!isServiceRunning) {
                    isServiceRunning = true
                    startForeground(NOTIFICATION_ID, createAlarmNotification())
                }
            }
        }
        
        when (action) {
            // 处理启动和重启请求
            ACTION_START_FROM_KEEP_ALIVE,
            ACTION_RESTART_FROM_KEEP_ALIVE -> {
                // 检查服务状态，确保必要时重新初始化
                logImportant(TAG, "从守护服务启动，检查服务状态")
                // A targetAlarmTime of 0, or any time that has already passed, counts as stale and
                // forces a reschedule, just like having no alarm scheduled.
                if (!isAlarmScheduled || targetAlarmTime <= System.currentTimeMillis()) {
                    // 重新计算报时调度
                    serviceScope.launch {
                        try {
                            val settings = alarmPreferences.alarmSettings.first()
                            // The flag is cleared only after the settings have been read, so a
                            // failed read leaves it unchanged.
                            isAlarmScheduled = false
                            recalculateNextAlarmTimeImmediately(settings)
                        } catch (e: Exception) {
                            logError(TAG, "重新计算报时时间失败", e)
                        }
                    }
                }

                // 保持前台服务
                startForeground(NOTIFICATION_ID, createAlarmNotification())
                return START_STICKY
            }
            
            // 处理精确的报时触发（由AlarmManager触发）
            ALARM_TRIGGERED -> {
                // The action only matches when intent is non-null, because action was read with
                // intent?.action, so this !! cannot throw.
                val isExactTimePoint = intent!!.getBooleanExtra("EXACT_TIME_POINT", false)
                // A missing precision extra is treated as "LOW".
                val precisionLevel = intent.getStringExtra("PRECISION_LEVEL") ?: "LOW"
                
                Log.d(TAG, "收到报时触发请求: isExactTimePoint=$isExactTimePoint, precisionLevel=$precisionLevel")
                
                // Exact triggers speak using the current time once checkAlarmCondition passes.
                // Other triggers go through the time check instead.
                if (isExactTimePoint) {
                    // 这是精确的时间点触发，直接处理
                    Log.d(TAG, "收到精确时间点报时请求，精确度: $precisionLevel")
                    
                    serviceScope.launch {
                        if (checkAlarmCondition()) {
                            handleAlarmRequest(System.currentTimeMillis(), "AlarmManager精确触发")
                        }
                    }
                } else {
                    // 普通触发，检查时间条件
                    Log.d(TAG, "收到普通报时触发，将检查时间精确度")
                    checkAndSpeakIfNeeded()
                }
                return START_STICKY
            }
            
            // 处理设置更新请求
            ACTION_UPDATE_SETTINGS -> {
                Log.d(TAG, "收到ACTION_UPDATE_SETTINGS请求，准备更新设置")
                // This branch and the ones after it fall through to the final return START_STICKY.
                serviceScope.launch {
                    updateSettings(intent, this@UnifiedAlarmService)
                }
            }
            
            // 处理重新计算报时时间请求
            ACTION_RECALCULATE_SCHEDULE -> {
                serviceScope.launch {
                    try {
                        val settings = alarmPreferences.alarmSettings.first()
                        isAlarmScheduled = false
                        recalculateNextAlarmTimeImmediately(settings)
                    } catch (e: Exception) {
                        logError(TAG, "重新计算报时时间失败", e)
                    }
                }
            }
            
            // 处理实例恢复请求
            ACTION_RECOVER_INSTANCE -> {
                logImportant(TAG, "收到实例恢复请求，确保静态引用正确")
                synchronized(instanceLock) {
                    if (instance == null) {
                        instance = this
                        logImportant(TAG, "已恢复服务实例引用")
                        
                        // 更新SharedPreferences以记录状态
                        val prefs = getSharedPreferences("com.renvoro.timer_preferences", Context.MODE_PRIVATE)
                        // apply() writes in the background. It records the process id and time of
                        // this recovery.
                        prefs.edit()
                            .putInt("service_process_id", android.os.Process.myPid())
                            .putLong("service_last_recover_time", System.currentTimeMillis())
                            .apply()
                            
                        // 如果服务状态异常，可能需要重新计算
                        if (!isAlarmScheduled || targetAlarmTime <= System.currentTimeMillis()) {
                            serviceScope.launch {
                                try {
                                    val settings = alarmPreferences.alarmSettings.first()
                                    isAlarmScheduled = false
                                    recalculateNextAlarmTimeImmediately(settings)
                                } catch (e: Exception) {
                                    logError(TAG, "实例恢复后重新计算报时时间失败", e)
                                }
                            }
                        }
                    } else {
                        logImportant(TAG, "服务实例引用已存在，无需恢复")
                    }
                }
                
                // 确保前台服务正常
                startForeground(NOTIFICATION_ID, createAlarmNotification())
            }

            // 处理报时请求（包括试听）
            ACTION_SPEAK_TIME -> {
                Log.d(TAG, "收到ACTION_SPEAK_TIME请求，准备处理试听或报时")
                
                // 检查intent是否为null
                if (intent != null) {
                    handleSpeakTimeIntent(intent)
                } else {
                    Log.e(TAG, "收到ACTION_SPEAK_TIME请求，但intent为null")
                    // 直接报当前时间
                    serviceScope.launch {
                        speakCurrentTime()
                    }
                }
            }

            // 其他或无动作：必要时重新计算报时调度
            else -> {
                // This branch also covers the null intent that Android delivers when it restarts a
                // START_STICKY service after killing it.
                if (!isAlarmScheduled || targetAlarmTime <= System.currentTimeMillis()) {
                    serviceScope.launch {
                        try {
                            val settings = alarmPreferences.alarmSettings.first()
                            isAlarmScheduled = false
                            recalculateNextAlarmTimeImmediately(settings)
                        } catch (e: Exception) {
                            logError(TAG, "重新计算报时时间失败", e)
                        }
                    }
                }
            }
        }
        
        // 返回START_STICKY确保服务被系统杀死后会自动重启
        return START_STICKY
    }


}
