package com.renvoro.timer.service

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.renvoro.timer.data.local.AlarmPreferences
import com.renvoro.timer.util.VoiceResourceManager
import com.renvoro.timer.utils.PaymentManager
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

@AndroidEntryPoint
class UnifiedAlarmService : Service() {
    
    private val TAG = "UnifiedAlarmService"
    
    @Inject
    lateinit var alarmPreferences: AlarmPreferences
    
    @Inject
    lateinit var voiceResourceManager: VoiceResourceManager
    
    private lateinit var serviceScope: CoroutineScope
    
    private val handler = Handler(Looper.getMainLooper())
    
    private val userStatusReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            Log.d(TAG, "收到用户状态广播: ${intent?.action}")
        }
    }
    
    // 通知控制
    private var lastAnnouncedMinute = -1
    private var lastAnnouncedTime: Long = 0L
    
    // 服务状态管理
    val isInitialized: StateFlow<Boolean> = kotlinx.coroutines.flow.MutableStateFlow(false)
    
    // 升级系统
    private lateinit var paymentManager: com.renvoro.timer.utils.PaymentManager

    // 日志限流Map
    private var lastLogTimes: MutableMap<String, Long> = mutableMapOf()

    // 统一的日志方法 - 带限流功能
    private fun logWithRateLimit(tag: String, message: String, key: String, rateLimit: Long = 60000L) {
        val currentTime = System.currentTimeMillis()
        val lastLogTime = lastLogTimes[key] ?: 0L
        // A key with no entry counts as last logged at 0, so its first message always prints.
        // After that it prints at most once per rateLimit ms, for example once every 60 s by
        // default. If the wall clock moves backwards, the key stays silent until the clock catches
        // up.
        if (currentTime - lastLogTime > rateLimit) {
            lastLogTimes[key] = currentTime
            Log.d(tag, message)
        }
    }
    
    // 重要日志 - 直接输出
    private fun logImportant(tag: String, message: String) {
        Log.d(tag, message)
    }
    
    // 错误日志 - 始终输出
    private fun logError(tag: String, message: String, e: Exception? = null) {
        if (e != null) {
            Log.e(tag, message, e)
        } else {
            Log.e(tag, message)
        }
    }
    
    override fun onCreate() {
        // Hilt injects the @Inject fields during super.onCreate(), so they must not be read before
        // this call.
        super.onCreate()
        
        // 测试SharedPreferences中的值
        testSharedPrefsValues()
        
        // 设置服务实例
        Companion.setInstance(this)
        
        // 设置线程优先级
        Thread.currentThread().priority = Thread.MAX_PRIORITY
        
        // 清除SharedPreferences中可能存在的报时记录
        lastAnnouncedMinute = -1
        lastAnnouncedTime = 0L
        
        // A failure to clear the saved announcement keys is only logged, and start-up continues.
        try {
            val prefs = getSharedPreferences("com.renvoro.timer_preferences", MODE_PRIVATE)
            
            // apply() writes to disk in the background, so later reads in this process already see
            // the keys removed.
            prefs.edit()
                .remove("last_announced_minute")
                .remove("last_announced_time")
                .apply()
                
            Log.d(TAG, "已清除SharedPreferences中的报时记录")
        } catch (e: Exception) {
            Log.e(TAG, "清除SharedPreferences中的报时记录失败", e)
        }
        
        // 检查是否已经在运行，避免重复初始化
        synchronized(INSTANCE_LOCK) {
            // The running flag and the instance are checked and set under the same lock. If
            // another live instance is found, this one stops before any receiver, scope or
            // foreground notification is set up.
            if (Companion.isServiceRunning && Companion.INSTANCE != null && Companion.INSTANCE != this) {
                logImportant(TAG, "服务已经在运行，避免重复初始化")
                stopSelf()
                // Returning here skips the rest of onCreate, so serviceScope stays uninitialized
                // in this instance.
                return
            }
            
            Companion.isServiceRunning = true
            Companion.INSTANCE = this
            
            // 保存服务进程信息到SharedPreferences
            try {
                val sharedPrefs = getSharedPreferences("com.renvoro.timer_preferences", MODE_PRIVATE)
                sharedPrefs.edit()
                    .putInt("service_process_id", android.os.Process.myPid())
                    .putLong("service_start_time", System.currentTimeMillis())
                    .apply()
            } catch (e: Exception) {
                logError(TAG, "保存服务进程信息失败", e)
            }
        }
        
        logImportant(TAG, "服务创建 - 开始初始化")
        
        // 使用SupervisorJob防止单个任务失败影响整个服务
        serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
        
        alarmPreferences = AlarmPreferences(applicationContext)
        
        createNotificationChannels()
        
        // 初始化升级系统
        paymentManager = PaymentManager.getInstance(applicationContext)
        
        // 注册用户状态广播接收器
        val intentFilter = IntentFilter().apply {
            addAction("com.renvoro.timer.ACTION_PAYMENT_STATUS_CHANGED")
            addAction("com.renvoro.timer.ACTION_SYNC_USER_STATUS")
        }
        // RECEIVER_NOT_EXPORTED keeps other apps from delivering these app-specific actions.
        registerReceiver(userStatusReceiver, intentFilter, RECEIVER_NOT_EXPORTED)
        
        // 立即启动前台服务
        startForeground(1, createAlarmNotification())
        
        // 初始化TTS引擎
        initTTSEngine()
        
        // 提高服务优先级
        increaseServicePriority()
        
        // 启动精确时间检查机制
        startPreciseTimeCheck()
        
        // 启动通知更新定时器
        startNotificationUpdateTimer()
        
        // 延迟初始化非关键组件
        handler.postDelayed({
            // 延迟注册广播接收器
            registerTimeChangedReceiver()
            
            // 延迟启动设置收集器
            startSettingsCollector()
            
            // 延迟同步目标报时时间
            syncTargetAlarmTimeOnStartup()
            
            // 延迟启动服务状态检查
            handler.postDelayed({
                // Nested delays count from the outer 3 s delay, so this runs about 8 s after
                // onCreate.
                startServiceStateCheck()
            }, 5000)
            
            // 延迟启动进程存活检查
            handler.postDelayed({
                // Runs about 6 s after onCreate.
                startProcessAliveTimer()
            }, 3000)
            
            // 延迟启动定期心跳机制
            handler.postDelayed({
                // Runs about 18 s after onCreate.
                startHeartbeatTimer()
            }, 15000)
                        
            // 启动后台协程任务
            serviceScope.launch {
                delay(3000)
            }
        }, 3000) // 延迟3秒执行非关键初始化
        
        logImportant(TAG, "服务初始化完成")
    }
    

    
    // 服务实例状态
    companion object {
        private val INSTANCE_LOCK = Any()
        @Volatile
        private var isServiceRunning = false
        @Volatile
        private var INSTANCE: UnifiedAlarmService? = null
    }
    
}
