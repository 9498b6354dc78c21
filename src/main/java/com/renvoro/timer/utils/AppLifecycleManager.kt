/*
 * Tracks whether the whole app process is in the foreground by observing ProcessLifecycleOwner.
 * init must run once before any callbacks arrive. Until then, isInForeground reports true and the
 * last background time stays 0. Start sets the flag, and stop clears it and records the wall-clock
 * time.
 */
package com.renvoro.timer.utils

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner

/**
 * 应用生命周期管理
 * 监听应用前后台切换
 */
object AppLifecycleManager : DefaultLifecycleObserver {

    private const val TAG = "AppLifecycleManager"

    // 应用是否在前台
    private var isAppInForeground = true

    // 上次进入后台的时间
    @Volatile
    private var lastBackgroundEnterTimeMs: Long = 0L

    /**
     * 应用是否在前台
     */
    val isInForeground: Boolean
        get() = isAppInForeground

    /**
     * 应用上次进入后台的时间
     */
    fun getLastBackgroundEnterTimeMs(): Long = lastBackgroundEnterTimeMs

    /**
     * 初始化生命周期监听
     */
    fun init() {
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
    }

    /**
     * 应用进入前台
     */
    override fun onStart(owner: LifecycleOwner) {
        super<DefaultLifecycleObserver>.onStart(owner)
        isAppInForeground = true
        LogUtils.d(TAG, "========== 应用进入前台 ==========")
    }

    /**
     * 应用进入后台或锁屏
     */
    override fun onStop(owner: LifecycleOwner) {
        super<DefaultLifecycleObserver>.onStop(owner)
        isAppInForeground = false
        // Wall-clock milliseconds of the most recent stop. It is marked volatile so reads from
        // other threads see the latest value.
        lastBackgroundEnterTimeMs = System.currentTimeMillis()
        LogUtils.d(TAG, "========== 应用进入后台/锁屏 ==========")
    }
}
