/*
 * Starts a separate logcat process whose filter spec silences each tag in FILTERED_TAGS and keeps
 * all other tags at verbose, then logs whether launching it succeeded.
 */
package com.renvoro.timer.util

import android.util.Log

object LogcatFilter {
    private const val TAG = "LogcatFilter"
    
    // 要过滤掉的标签列表
    private val FILTERED_TAGS = setOf(
        "VFUtils"
    )

    fun init() {
        try {
            // 构建过滤命令
            val filters = FILTERED_TAGS.joinToString(" ") { "$it:S" }
            val command = "logcat -v thread -f /dev/null $filters *:V"
            
            // 执行logcat命令
            Runtime.getRuntime().exec(command)
            
            Log.d(TAG, "已设置日志过滤规则，过滤掉以下标签: ${FILTERED_TAGS.joinToString(", ")}")
        } catch (e: Exception) {
            // Exceptions from building or starting the command are logged here, not rethrown.
            Log.e(TAG, "设置日志过滤规则失败", e)
        }
    }
}
