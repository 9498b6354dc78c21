package com.renvoro.timer.utils

import android.content.Context
import android.content.Intent
import com.renvoro.timer.RenvoRoTimerApp
import com.renvoro.timer.data.local.AlarmPreferences
import com.renvoro.timer.data.model.AlarmSettings
import com.renvoro.timer.service.UnifiedTimerService
import com.renvoro.timer.util.DefaultVoiceTypeHelper
import com.renvoro.timer.util.NotificationSoundHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.first

/**
 * Process-wide singleton that keeps only the application context, so an Activity passed to
 * getInstance is never retained.
 */
class PaymentManager private constructor(private val context: Context) {

    private val TAG = "PaymentManager"
    private val PREF_PAYMENT_STATUS = "is_premium_user"
    private val PREF_REAL_PAID_SERVER = "real_paid_server"

    companion object {
        @Volatile
        private var instance: PaymentManager? = null

        fun getInstance(context: Context): PaymentManager {
            return instance ?: synchronized(this) {
                // Second null check inside the lock, together with @Volatile, ensures that racing
                // first calls build a single instance.
                instance ?: PaymentManager(context.applicationContext).also { instance = it }
            }
        }
    }

    // 用户类型：0 新用户期内，1 活跃用户，2 其他
    fun getUserType(): Int {
        // Type 2 is also returned when either check throws, because the exception is swallowed and
        // the default is kept.
        var userType = 2
        try {
            if (isWithinNewUserWindow()) {
                userType = 0
            } else if (isActiveUser()) {
                userType = 1
            }
        } catch (e: Exception) {}
        return userType
    }

    // 保存支付状态
    fun savePremiumStatus(isPaid: Boolean) {
        try {
            // Both keys always receive the same value. commit() writes synchronously; apply() is
            // used only if commit throws.
            getSharedPreferences().edit()
                .putBoolean(PREF_PAYMENT_STATUS, isPaid)
                .putBoolean(PREF_REAL_PAID_SERVER, isPaid)
                .commit()
        } catch (e: Exception) {
            getSharedPreferences().edit()
                .putBoolean(PREF_PAYMENT_STATUS, isPaid)
                .putBoolean(PREF_REAL_PAID_SERVER, isPaid)
                .apply()
        }
        LogUtils.d(TAG, "保存支付状态: isPaid=$isPaid")

        // 广播支付状态变化
        broadcastPaymentStatusChanged(isPaid)
        // Sync runs for both paid and unpaid changes, before any restore.
        syncLocalDataToRemote(true)
        if (isPaid) {
            try {
                restoreBackupAlarmSettingsIfAny()
            } catch (e: Exception) {
                LogUtils.e(TAG, "恢复备份报时设置失败: ${e.message}", e)
            }
            // The restore's DataStore write and service start run asynchronously, so they may
            // still be pending when the recalculation here runs.
            updateAlarmServiceAfterActivation()
        }
        // The app is notified after the restore has been launched, not after its coroutine
        // finishes.
        RenvoRoTimerApp.notifyPaymentStatusChanged()
    }

    // 若存在备份的报时设置，则在充值到账时恢复
    // 恢复后写入到DataStore，并通知Service应用
    private fun restoreBackupAlarmSettingsIfAny() {
        try {
            val backupPrefs = context.getSharedPreferences("AlarmSettingsBackupPrefs", Context.MODE_PRIVATE)
            // backup_alarm_type marks that a backup exists. It is cleared in step 7, so later
            // activations return here.
            if (!backupPrefs.contains("backup_alarm_type")) {
                LogUtils.d(TAG, "未发现报时设置备份，跳过恢复")
                return
            }

            // 兜底：若备份未包含自定义时间，则从DataStore读取一次
            val latestCustomFallback: List<String> = try {
                // runBlocking blocks the calling thread until DataStore emits. This read happens
                // even when the backup has its own custom times.
                val dataStore = AlarmPreferences(context.applicationContext)
                runBlocking { dataStore.alarmSettings.first().customTimes }
            } catch (_: Exception) { emptyList() }

            // 1) 读取备份并恢复自定义时间
            val backupCustomTimes = backupPrefs.getStringSet("backup_custom_times", null)?.toList()
            // Only a missing backup_custom_times key falls back to DataStore; a stored empty set
            // is kept as empty. Below, unknown or absent enum names fall back to defaults.
            // Weekdays are parsed, clamped to 1..7, deduplicated and sorted, e.g.
            // {"9","3","x","3"} -> [3, 7]. A set with no parsable entry uses
            // DEFAULT_ACTIVE_WEEKDAYS.
            val restoredCustomTimes: List<String> = when {
                backupCustomTimes != null -> backupCustomTimes
                else -> latestCustomFallback
            }

            // 2) 从备份重新构建一份AlarmSettings
            val newAlarmSettings = AlarmSettings(
                isEnabled = backupPrefs.getBoolean("backup_is_enabled", true),
                intervalMinutes = backupPrefs.getInt("backup_interval_minutes", 70),
                alarmType = try { com.renvoro.timer.data.model.AlarmType.valueOf(backupPrefs.getString("backup_alarm_type", com.renvoro.timer.data.model.AlarmType.HALF_HOUR.name)!!) } catch (_: Exception) { com.renvoro.timer.data.model.AlarmType.HALF_HOUR },
                notificationType = try { com.renvoro.timer.data.model.NotificationType.valueOf(backupPrefs.getString("backup_notification_type", com.renvoro.timer.data.model.NotificationType.RINGTONE.name)!!) } catch (_: Exception) { com.renvoro.timer.data.model.NotificationType.RINGTONE },
                timeFormat = try { com.renvoro.timer.data.model.TimeFormat.valueOf(backupPrefs.getString("backup_time_format", com.renvoro.timer.data.model.TimeFormat.TIME_ONLY.name)!!) } catch (_: Exception) { com.renvoro.timer.data.model.TimeFormat.TIME_ONLY },
                is24HourFormat = backupPrefs.getBoolean("backup_is_24_hour", false),
                customTimes = restoredCustomTimes,
                activeWeekdays = backupPrefs.getStringSet("backup_active_weekdays", null)
                    ?.mapNotNull { it.toIntOrNull() }
                    ?.map { it.coerceIn(1, 7) }
                    ?.distinct()
                    ?.sorted()
                    ?.ifEmpty { null }
                    ?: AlarmSettings.DEFAULT_ACTIVE_WEEKDAYS,
                announceBattery = backupPrefs.getBoolean("backup_announce_battery", true),
                simpleSpeechEnabled = backupPrefs.getBoolean("backup_simple_speech_enabled", false),
                notificationSoundEnabled = backupPrefs.getBoolean("backup_notification_sound_enabled", false),
                notificationSoundIndex = NotificationSoundHelper.normalizeIndex(
                    backupPrefs.getInt("backup_notification_sound_index", 1)
                ),
                notificationSoundOnlyEnabled = backupPrefs.getBoolean("backup_notification_sound_only_enabled", false),
                speakZhengOnHour = backupPrefs.getBoolean("backup_speak_zheng_on_hour", true),
                volume = backupPrefs.getInt("backup_volume", 85),
                dawnHalfHourEnabled = backupPrefs.getBoolean("backup_dawn_half_hour", false),
                amHalfHourEnabled = backupPrefs.getBoolean("backup_am_half_hour", false),
                pmHalfHourEnabled = backupPrefs.getBoolean("backup_pm_half_hour", false),
                nightHalfHourEnabled = backupPrefs.getBoolean("backup_night_half_hour", false),
                dawnBroadcastEnabled = backupPrefs.getBoolean("backup_dawn_enabled", true),
                amBroadcastEnabled = backupPrefs.getBoolean("backup_am_enabled", true),
                pmBroadcastEnabled = backupPrefs.getBoolean("backup_pm_enabled", true),
                nightBroadcastEnabled = backupPrefs.getBoolean("backup_night_enabled", true),
                voiceType = try { com.renvoro.timer.data.model.VoiceType.valueOf(
                        backupPrefs.getString("backup_voice_type", DefaultVoiceTypeHelper.STATIC_DEFAULT_VOICE_TYPE.name)!!
                    ) } catch (_: Exception) { DefaultVoiceTypeHelper.STATIC_DEFAULT_VOICE_TYPE },
                smartDenoiseEnabled = backupPrefs.getBoolean("backup_smart_denoise_enabled", false),
                alarmMode = backupPrefs.getInt("backup_alarm_mode", 0),
                voiceVibrateDuration = backupPrefs.getInt("backup_voice_vibrate_duration", 3),
                vibrateOnlyDuration = backupPrefs.getInt("backup_vibrate_only_duration", 3)
            )

            // 3) 写入DataStore
            CoroutineScope(Dispatchers.IO).launch {
                // This coroutine runs after the function returns and in parallel with steps 5 to
                // 7. Clearing the backup does not affect it, because newAlarmSettings is already
                // built.
                try {
                    val dataStore = AlarmPreferences(context.applicationContext)
                    dataStore.updateAlarmSettings(newAlarmSettings)
                } catch (e: Exception) {
                    LogUtils.e(TAG, "写入DataStore失败: ${e.message}")
                }

                // 4) 直接调用通知服务应用恢复的设置
                try {
                    val svc = Intent(context, UnifiedTimerService::class.java).apply {
                        action = "ACTION_UPDATE_SETTINGS"
                        putExtra("alarmType", newAlarmSettings.alarmType.toString())
                        // customTimes is attached only for CUSTOM with a non-empty list.
                        if (newAlarmSettings.alarmType == com.renvoro.timer.data.model.AlarmType.CUSTOM && newAlarmSettings.customTimes.isNotEmpty()) {
                            putExtra("customTimes", newAlarmSettings.customTimes.toTypedArray())
                        }
                        putExtra("timeFormat", newAlarmSettings.timeFormat.toString())
                        putExtra("is24HourFormat", newAlarmSettings.is24HourFormat)
                        putExtra("announceBattery", newAlarmSettings.announceBattery)
                        putExtra("simpleSpeechEnabled", newAlarmSettings.simpleSpeechEnabled)
                        putExtra("notificationSoundEnabled", newAlarmSettings.notificationSoundEnabled)
                        putExtra("notificationSoundIndex", newAlarmSettings.notificationSoundIndex)
                        putExtra("notificationSoundOnlyEnabled", newAlarmSettings.notificationSoundOnlyEnabled)
                        putExtra("speakZhengOnHour", newAlarmSettings.speakZhengOnHour)
                        putExtra("volume", newAlarmSettings.volume)
                        putExtra("expectedVoiceType", newAlarmSettings.voiceType.toString())
                        putExtra("smartDenoiseEnabled", newAlarmSettings.smartDenoiseEnabled)
                        // 时段半点提醒与星期激活
                        putExtra("dawnHalfHourEnabled", newAlarmSettings.dawnHalfHourEnabled)
                        putExtra("amHalfHourEnabled", newAlarmSettings.amHalfHourEnabled)
                        putExtra("pmHalfHourEnabled", newAlarmSettings.pmHalfHourEnabled)
                        putExtra("nightHalfHourEnabled", newAlarmSettings.nightHalfHourEnabled)
                        putExtra("activeWeekdays", newAlarmSettings.activeWeekdays.toIntArray())
                    }
                    // Android requires a service started this way to call startForeground soon
                    // after starting.
                    context.startForegroundService(svc)
                } catch (e: Exception) {
                    LogUtils.e(TAG, "通知服务应用恢复设置失败: ${e.message}")
                }
            }

            // 5) 从备份恢复组件可见性
            val componentsRestored = try {
                ComponentVisibilityMigration.restoreComponentVisibilityFromBackup(context)
            } catch (_: Exception) { false }
            // Listeners are told about a status change only when the visibility restore reports
            // true; a thrown restore counts as false.
            if (componentsRestored) {
                try {
                    context.sendBroadcast(Intent("com.renvoro.timer.ACTION_USER_STATUS_CHANGED"))
                } catch (_: Exception) {}
            }

            // 6) 重置受限模式状态缓存
            try {
                val prefs = context.getSharedPreferences("ComponentVisibilityPrefs", Context.MODE_PRIVATE)
                // The cached limited-mode flag is reset to false after restoring.
                prefs.edit().putBoolean("last_is_limited_timer", false).apply()
            } catch (_: Exception) {}

            // 7) 清除备份的报时设置，防止重复恢复
            try {
                // Clearing removes the marker key, so a repeated activation does not restore the
                // same backup twice.
                backupPrefs.edit().clear().apply()
                LogUtils.d(TAG, "已清除备份设置，防止重复恢复")
            } catch (_: Exception) {}

            LogUtils.d(TAG, "已恢复备份的报时设置并通知服务应用")
        } catch (e: Exception) {
            LogUtils.e(TAG, "恢复备份报时设置过程中异常: ${e.message}", e)
        }
    }

    // 激活支付后立即更新报时服务配置
    private fun updateAlarmServiceAfterActivation() {
        try {
            LogUtils.d(TAG, "用户已激活，立即更新报时服务配置")
            
            // 获取报时服务实例
            val alarmService = UnifiedTimerService.getInstance()
            // A live instance is updated directly on the IO dispatcher. Without one, the
            // recalculate Intent is the only path.
            if (alarmService != null) {
                // 在IO线程中执行服务配置更新
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        // 重新计算下一次报时
                        alarmService.recalculateNextTime()
                        
                        // 更新通知和UI
                        alarmService.updateNotificationAndUI()
                        
                        LogUtils.d(TAG, "报时服务配置更新完成")
                    } catch (e: Exception) {
                        LogUtils.e(TAG, "更新报时服务配置失败: ${e.message}", e)
                    }
                }
            } else {
                LogUtils.d(TAG, "无法获取服务实例，尝试发送重新计算Intent")
                // 如果服务实例不可用，尝试发送重新计算Intent
                sendRecalculateIntent()
            }
        } catch (e: Exception) {
            // Any failure while reaching the service also falls back to the Intent.
            LogUtils.e(TAG, "更新报时服务配置失败: ${e.message}", e)
            // 发生异常时，尝试发送重新计算Intent
            sendRecalculateIntent()
        }
    }

}
