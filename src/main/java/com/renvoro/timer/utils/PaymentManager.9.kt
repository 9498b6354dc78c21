package com.renvoro.timer.utils

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicBoolean

class PaymentManager private constructor(private val context: Context) {

    private val TAG = "PaymentManager"
    private val PREF_HAS_SYNCED_FROM_REMOTE = "has_synced_from_remote"

    private var deviceInfoManager = DeviceInfoManager(context)
    
    companion object {
        // 进程级标记：冷启动激活校验与邮箱刷新在每个进程内各只执行一次
        private val coldStartActivationVerified = AtomicBoolean(false)
        private val coldStartEmailSynced = AtomicBoolean(false)
    }

    /**
     * 冷启动立即校验服务端激活状态（绕过节流，每个进程仅执行一次）
     */
    fun verifyActivationOnColdStart() {
        // The flag is flipped before any work and is never reset, so only the first caller in the
        // process runs the check, even with concurrent calls, and a failed check is not retried
        // until the next process.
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
        // The flag is set before the first-launch and throttle checks, so skipping for either
        // reason still uses up this process's one attempt.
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
        // The throttle slot is taken here on the calling thread, before the coroutine starts, so a
        // failed pull still counts against the APP_LAUNCH tier.
        if (!PersonalInfoNetworkGuard.tryAcquire(
                "get_user_data_email_coldstart",
                PersonalInfoNetworkGuard.Tier.APP_LAUNCH)) {
            LogUtils.d(TAG, "冷启动邮箱刷新受节流限制，跳过本次")
            return
        }

        CoroutineScope(Dispatchers.IO).launch {
            try {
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
                        // The throttle slot is taken whether or not the sync succeeds, but only
                        // success is recorded as transmitted.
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
        // With force set, the `&&` short-circuits and tryAcquire is never called, so the forced
        // check uses no throttle slot.
        if (!force && !PersonalInfoNetworkGuard.tryAcquire(
                "check_payment",
                PersonalInfoNetworkGuard.Tier.APP_LAUNCH)) {
            LogUtils.d(TAG, "激活状态检查被节流，跳过")
            return
        }
        val deviceId = deviceInfoManager.getDeviceId()
        LogUtils.d(TAG, "检查设备激活状态: $deviceId")

        CoroutineScope(Dispatchers.IO).launch {
            checkActivationStatusCoroutine(deviceId, this@PaymentManager)
        }
    }
    
}
