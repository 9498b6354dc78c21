/*
 * Reschedules the service's next alarm after the user's limited status changes. It waits briefly,
 * rereads the settings from the preference store, and may put back custom times from the service's
 * in-memory settings. It then either snaps to the next half-hour boundary or dispatches on the
 * alarm type, and finally reposts notification 1. It writes shared service state (currentSettings,
 * isAlarmScheduled, targetAlarmTime, nextAlarmTimeText) that the other scheduling helpers read.
 */
package com.renvoro.timer.service

import android.app.NotificationManager
import com.renvoro.timer.data.model.AlarmType
import com.renvoro.timer.utils.LogUtils
import java.util.Calendar
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first

/**
 * 检测到“用户状态变更”后的保守重算：
 * - 若变为“限制用户”：立即按半小时整重排
 * - 若解除限制：按当前 alarmType 重新安排（自定义但为空 -> 半小时整；自定义继续按自定义时间）
 * - 刷新通知文案
 */
internal suspend fun UnifiedTimerService.recalculateAfterUserStatusChange(isLimitedUser: Boolean) {
    try {
        // 给DataStore写入一点时间，确保后续读取拿到最新值
        delay(800)
        // 强制从DataStore拿最新设置
        var effectiveSettings = alarmPreferences.alarmSettings.first()
        val previous = currentSettings
        // 仅当非受限、报时类型为自定义、现有 customTimes 为空、之前内存有 customTimes 时，恢复 customTimes
        val previousCustom = previous?.customTimes ?: emptyList()
        if (!isLimitedUser && previousCustom.isNotEmpty()) {
            // 如果当前报时类型为自定义，且当前自定义时间为空，则恢复，反之则不做任何处理
            val needRestoreCustom = effectiveSettings.alarmType == AlarmType.CUSTOM && effectiveSettings.customTimes.isEmpty()
            if (needRestoreCustom) {
                // effectiveSettings is swapped only if the store write succeeds. On failure the
                // stored empty list stays in use, so a CUSTOM type falls through to the half-hour
                // fallback below.
                val restored = effectiveSettings.copy(customTimes = previousCustom)
                try {
                    alarmPreferences.updateAlarmSettings(restored)
                    effectiveSettings = restored
                    LogUtils.i(TAG, "检测到DataStore缺失自定义时间，已恢复为内存中的自定义设置: customTimes=$previousCustom")
                } catch (_: Exception) {
                    // 静默忽略，避免影响主流程
                }
            }
        }
        currentSettings = effectiveSettings
        val stableAlarmType = effectiveSettings.alarmType
        val stableCustomTimes = effectiveSettings.customTimes
        LogUtils.d(TAG, "6小时同步使用的设置: alarmType=$stableAlarmType, customTimes=$stableCustomTimes (来源: DataStore强制刷新)")
        // The flag is cleared before any scheduling path runs. It is cleared even when the alarm
        // type matches no branch and nothing gets rescheduled.
        isAlarmScheduled = false

        LogUtils.i(TAG, "因用户状态变化强制重新计算报时时间")

        if (isLimitedUser) {
            // 受限用户：按半小时整重排（优先 HH:30，否则下一小时 HH:00，秒与毫秒归零）
            LogUtils.i(TAG, "用户变为限制状态，立即按半小时规则重新安排报时")
            val now = Calendar.getInstance()
            val targetTime = Calendar.getInstance()
            // At 14:10 the target is 14:30:00.000. At exactly 14:30 or at 14:45 the hour is
            // advanced to 15, giving 15:00. At 23:50 the hour add rolls into the next day at
            // 00:00.
            if (now.get(Calendar.MINUTE) < 30) {
                targetTime.set(Calendar.MINUTE, 30)
            } else {
                targetTime.add(Calendar.HOUR_OF_DAY, 1)
                targetTime.set(Calendar.MINUTE, 0)
            }
            // 秒与毫秒归零
            targetTime.set(Calendar.SECOND, 0)
            targetTime.set(Calendar.MILLISECOND, 0)

            // targetAlarmTime is assigned first because the text, the saved preference and the
            // alarm registration all read it.
            targetAlarmTime = targetTime.timeInMillis
            nextAlarmTimeText = getNextAlarmTimeText(targetAlarmTime)
            saveAlarmTimeToPrefs()
            scheduleWithAlarmManager(targetAlarmTime)
            LogUtils.i(TAG, "限制用户报时时间已重新安排至: ${targetTime.time}")
        } else {
            // 非限制：严格按当前 effectiveSettings 的 alarmType 重新排程
            LogUtils.i(TAG, "用户状态解除限制，检查报时类型并重新计算")
            val cfg = effectiveSettings
            when (cfg.alarmType) {
                // 仅当用户配置为“自定义”且时间非空时，按自定义重排；否则再走默认回退
                com.renvoro.timer.data.model.AlarmType.CUSTOM -> {
                    // This is the only branch that uses custom times, and only when the list is
                    // non-empty.
                    if (cfg.customTimes.isNotEmpty()) {
                        LogUtils.i(TAG, "非限制用户且 alarmType=CUSTOM，按自定义时间重算")
                        handleCustomTimes(cfg.customTimes)
                    } else {
                        // 配置为自定义但为空，回退为半小时整
                        LogUtils.i(TAG, "非限制用户且 alarmType=CUSTOM 但自定义为空，按半小时规则回退")
                        val now = Calendar.getInstance()
                        val targetTime = Calendar.getInstance()
                        // This branch applies the same half-hour rule as the limited-user branch,
                        // e.g. 09:05 gives 09:30 and 09:31 gives 10:00.
                        if (now.get(Calendar.MINUTE) < 30) {
                            targetTime.set(Calendar.MINUTE, 30)
                        } else {
                            targetTime.add(Calendar.HOUR_OF_DAY, 1)
                            targetTime.set(Calendar.MINUTE, 0)
                        }
                        targetTime.set(Calendar.SECOND, 0)
                        targetTime.set(Calendar.MILLISECOND, 0)

                        targetAlarmTime = targetTime.timeInMillis
                        nextAlarmTimeText = getNextAlarmTimeText(targetAlarmTime)
                        saveAlarmTimeToPrefs()
                        scheduleWithAlarmManager(targetAlarmTime)
                        LogUtils.i(TAG, "非限制用户按半小时规则安排报时至: ${targetTime.time}")
                    }
                }

                // 半点/整点按同一路径重选最近目标点
                com.renvoro.timer.data.model.AlarmType.HALF_HOUR,
                com.renvoro.timer.data.model.AlarmType.HOURLY -> {
                    // The next time is computed from cfg first, so the scheduling call acts on the
                    // updated target.
                    calculateAndUpdateNextAlarmTime(cfg)
                    scheduleNextAlarm(cfg)
                }

                else -> {
                    // 其他类型不处理
                }
            }
        }

        // 更新通知
        val notificationManager =
            getSystemService(android.content.Context.NOTIFICATION_SERVICE) as NotificationManager
        // Reusing id 1 replaces the existing notification instead of adding a second one.
        notificationManager.notify(1, createAlarmNotification())

        LogUtils.i(TAG, "用户状态变化后的报时时间重新计算完成")
    } catch (e: Exception) {
        // Any failure is logged and swallowed. State already written earlier, such as
        // currentSettings and isAlarmScheduled = false, is not rolled back.
        LogUtils.e(TAG, "用户状态变化后重新计算报时时间失败", e)
    }
}
