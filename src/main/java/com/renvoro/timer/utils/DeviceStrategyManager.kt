/*
 * Always reports a single dynamic keep-alive strategy and builds text describing it for debugging
 * and logs. getDeviceInfoSummary calls getStrategy and embeds its enum name. No state is kept, so
 * these calls can happen in any order.
 */
package com.renvoro.timer.utils

import kotlin.text.trimIndent

/**
 * 设备策略管理器
 * 
 * 提供统一的保活策略，所有设备型号使用相同的动态保活策略
 */
object DeviceStrategyManager {
    
    private const val TAG = "DeviceStrategyManager"
    
    /**
     * 保活策略枚举
     */
    enum class KeepAliveStrategy {
        DYNAMIC    // 动态保活策略
    }
    
    /**
     * 获取保活策略
     * 
     * @return 保活策略（始终返回 DYNAMIC）
     */
    fun getStrategy(): KeepAliveStrategy {
        // 所有设备统一使用动态保活策略
        return KeepAliveStrategy.DYNAMIC
    }
    
    /**
     * 获取策略描述信息
     */
    fun getStrategyDescription(): String {
        // trimIndent strips the shared indent and drops the trailing blank line, so the appended
        // "\n" puts one final newline back.
        return """
            动态保活策略
            - 后台立即启动2分钟保护期（确保服务稳定启动）
            - 保护期后：停止媒体保活（报时由 AlarmManager 负责，不依赖进程存活）
            - 进程保活：由 AlarmKeepAliveWorker 负责（每18分钟短周期和30分钟长周期唤醒）
            - 音乐播放时：使用真实音乐作为保活，停止无声媒体
        """.trimIndent() + "\n"
    }
    
    /**
     * 获取当前静默播放间隔（毫秒）
     * 
     * 注意：现在不再使用间隔播放，统一采用整点和半点前30秒持续播放模式
     * 
     * @return 静默播放间隔（固定返回29分钟）
     */
    @Deprecated("不再使用间隔播放，统一采用整点和半点前30秒持续播放模式")
    fun getCurrentSilentMediaPlayInterval(): Long {
        // 29 × 60 × 1000 = 1,740,000 milliseconds.
        return 29 * 60 * 1000L // 29分钟
    }
    
    /**
     * 获取设备信息摘要（用于调试和日志）
     * 
     * @return 设备信息摘要
     */
    fun getDeviceInfoSummary(): String {
        return """
            保活策略: ${getStrategy()}
            说明: 所有设备统一使用动态保活策略
        """.trimIndent()
    }
}
