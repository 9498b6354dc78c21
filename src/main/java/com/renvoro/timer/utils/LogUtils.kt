package com.renvoro.timer.utils

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 日志工具：输出到 Logcat；文件日志开关打开后同时追加到 {外部files}/timer/timer-yyyyMMdd.ls（运行日志查看页读取）。
 */
object LogUtils {

    const val TAG_PAYMENT = "PaymentManager"

    @Volatile
    private var logDir: File? = null

    /** 打开或关闭文件日志（开关由版本检查下发并保存）。 */
    fun applyFileLogSwitch(context: Context, enabled: Boolean) {
        logDir = if (enabled) context.getExternalFilesDir("timer")?.apply { mkdirs() } else null
    }

    @JvmStatic
    @JvmOverloads
    fun d(tag: String, msg: String, t: Throwable? = null) = write(Log.DEBUG, "D", tag, msg, t)

    @JvmStatic
    @JvmOverloads
    fun i(tag: String, msg: String, t: Throwable? = null) = write(Log.INFO, "I", tag, msg, t)

    @JvmStatic
    @JvmOverloads
    fun w(tag: String, msg: String, t: Throwable? = null) = write(Log.WARN, "W", tag, msg, t)

    @JvmStatic
    @JvmOverloads
    fun e(tag: String, msg: String, t: Throwable? = null) = write(Log.ERROR, "E", tag, msg, t)

    private fun write(priority: Int, level: String, tag: String, msg: String, t: Throwable?) {
        Log.println(priority, tag, if (t == null) msg else msg + '\n' + Log.getStackTraceString(t))
        val dir = logDir ?: return
        try {
            val now = Date()
            val file = File(dir, "timer-" + SimpleDateFormat("yyyyMMdd", Locale.US).format(now) + ".ls")
            val time = SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(now)
            synchronized(this) {
                file.appendText("$time $level/$tag: $msg\n" + (t?.let { Log.getStackTraceString(it) + "\n" } ?: ""))
            }
        } catch (_: Exception) {
            // 写文件失败不影响 Logcat 输出
        }
    }
}
