package com.renvoro.timer

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.hilt.work.HiltWorkerFactory
import androidx.work.Configuration
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.renvoro.timer.data.local.AlarmPreferences
import com.renvoro.timer.data.model.AlarmSettings
import com.renvoro.timer.service.ServiceStartWorker
import com.renvoro.timer.service.UnifiedTimerService
import com.renvoro.timer.utils.AppUpdateChecker
import com.renvoro.timer.utils.DeviceInfoManager
import com.renvoro.timer.utils.LogUtils
import com.renvoro.timer.utils.PaymentManager
import dagger.hilt.android.HiltAndroidApp
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 应用入口：隐私政策同意标记、同意后的初始化（生命周期、支付、管理员、版本检查、报时服务与 WorkManager）、
 * 前台 Activity 跟踪与延后显示的激活弹窗。
 */
@HiltAndroidApp(Application::class)
class RenvoRoTimerApp : Hilt_RenvoRoTimerApp(), Configuration.Provider {

    @Inject
    lateinit var alarmPreferences: AlarmPreferences

    @Inject
    lateinit var workerFactory: HiltWorkerFactory

    val paymentManager: PaymentManager by lazy { PaymentManager.getInstance(this) }

    private val applicationScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var initialized = false
    private var foregroundActivity: WeakReference<Activity>? = null
    private var startedActivities = 0

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().setWorkerFactory(workerFactory).build()

    override fun onCreate() {
        super.onCreate()
        privacyPolicyAgreed = readPrivacyPolicyAgreedFromStorage(this)
        LogUtils.applyFileLogSwitch(
            this,
            getSharedPreferences("app_update_prefs", Context.MODE_PRIVATE).getBoolean("file_log_switch", false)
        )
        registerActivityLifecycleCallbacks(ForegroundTracker())
        if (privacyPolicyAgreed) initializeApp()
    }

    /** 用户同意隐私政策后（或已同意时启动）执行一次。 */
    fun initializeApp() {
        if (initialized) return
        initialized = true
        applicationScope.launch { initAppLifecycleAfterDelay() }
        applicationScope.launch(Dispatchers.IO) { initAlipayAsync() }
        applicationScope.launch(Dispatchers.IO) { refreshAdminRoleAfterInit() }
        applicationScope.launch(Dispatchers.IO) { runActivationTransitionCheck() }
        applicationScope.launch(Dispatchers.IO) { DeviceInfoManager(this@RenvoRoTimerApp).run { recordFirstInstall(); recordLogin() } }
        paymentManager.syncEmailOnColdStart()
        AppUpdateChecker.checkNow(this, onResult = logAppUpdateCheckResult)
        // 在 IO 上读取设置（主线程可能正被 VoiceResourceManager 的同步读取占用），切回主线程应用
        applicationScope.launch(Dispatchers.IO) {
            alarmPreferences.alarmSettings.distinctUntilChanged().collect {
                withContext(Dispatchers.Main) { applyAlarmSettings(it) }
            }
        }
        applicationScope.launch(Dispatchers.IO) { checkAndShowPaymentDialogAsync() }
    }

    fun startUnifiedService() {
        try {
            startForegroundService(Intent(this, UnifiedTimerService::class.java))
        } catch (e: Exception) {
            LogUtils.e(TAG, "启动报时服务失败", e)
        }
    }

    /** 周期任务 "alarm_work"：在服务未运行时重新拉起（关闭报时时取消）。 */
    fun setupWorkManager(settings: AlarmSettings) {
        val request = PeriodicWorkRequestBuilder<ServiceStartWorker>(15, TimeUnit.MINUTES).build()
        WorkManager.getInstance(this)
            .enqueueUniquePeriodicWork("alarm_work", ExistingPeriodicWorkPolicy.KEEP, request)
        LogUtils.d(TAG, "已设置报时保活任务，类型: ${settings.alarmType}")
    }

    /** 激活状态与上次启动不同（激活/试用结束）时，按新状态重新计算报时。 */
    suspend fun handleActivationTransitionIfNeeded() {
        val pm = paymentManager
        val limited = !(pm.isPaid() || pm.isInFreeTrial() || pm.isTemporaryActivated())
        val prefs = getSharedPreferences(PREFS_APP, Context.MODE_PRIVATE)
        if (prefs.contains(KEY_LAST_LIMITED) && prefs.getBoolean(KEY_LAST_LIMITED, limited) != limited) {
            LogUtils.i(TAG, "激活状态变化（受限=$limited），重新计算报时")
            startService(Intent(this, UnifiedTimerService::class.java).setAction("ACTION_RECALCULATE_SCHEDULE"))
        }
        prefs.edit().putBoolean(KEY_LAST_LIMITED, limited).apply()
    }

    fun getCurrentForegroundActivity(): Activity? = foregroundActivity?.get()?.takeUnless { it.isFinishing }

    private inner class ForegroundTracker : ActivityLifecycleCallbacks {
        override fun onActivityStarted(activity: Activity) {
            startedActivities++
            isAppInForegroundPublic = true
        }

        override fun onActivityResumed(activity: Activity) {
            foregroundActivity = WeakReference(activity)
            if (shouldShowPaymentDialogOnNextActivity && privacyPolicyAgreed) showPaymentDialog(activity)
        }

        override fun onActivityStopped(activity: Activity) {
            startedActivities = (startedActivities - 1).coerceAtLeast(0)
            isAppInForegroundPublic = startedActivities > 0
        }

        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {
            if (foregroundActivity?.get() === activity) foregroundActivity = null
        }
    }

    companion object {
        private const val TAG = "RenvoRoTimerApp"
        private const val PREFS_APP = "app_settings"
        private const val KEY_PRIVACY_AGREED = "privacy_policy_agreed"
        private const val KEY_LAST_LIMITED = "last_activation_limited"

        private var privacyPolicyAgreed = false
        private val paymentStatusListeners = mutableSetOf<() -> Unit>()

        @JvmStatic
        var isAppInForegroundPublic = false

        @JvmField
        var shouldShowPaymentDialogOnNextActivity = false

        fun setShouldShowPaymentDialogOnNextActivity(show: Boolean) {
            shouldShowPaymentDialogOnNextActivity = show
        }

        /** 读取隐私政策同意标记（与 PrivacyPolicyDialog 写入的同一存储）。 */
        fun readPrivacyPolicyAgreedFromStorage(context: Context): Boolean =
            context.getSharedPreferences(PREFS_APP, Context.MODE_PRIVATE).getBoolean(KEY_PRIVACY_AGREED, false)

        fun isPrivacyPolicyAgreed(): Boolean = privacyPolicyAgreed

        fun setPrivacyPolicyAgreed(agreed: Boolean) {
            privacyPolicyAgreed = agreed
        }

        fun addPaymentStatusListener(listener: () -> Unit) {
            synchronized(paymentStatusListeners) { paymentStatusListeners.add(listener) }
        }

        fun removePaymentStatusListener(listener: () -> Unit) {
            synchronized(paymentStatusListeners) { paymentStatusListeners.remove(listener) }
        }

        fun notifyPaymentStatusChanged() {
            synchronized(paymentStatusListeners) { paymentStatusListeners.toList() }.forEach {
                try { it() } catch (e: Exception) { LogUtils.e(TAG, "支付状态监听回调失败", e) }
            }
        }
    }
}
