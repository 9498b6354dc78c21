/*
 * Saves alarm settings from MyFragment in a suspending call. Outside the restricted payment state
 * it first backs up the settings currently in DataStore, then saves through the view model. Next
 * it broadcasts a user-status change, shows a toast and sends the settings to the service. Backup
 * and broadcast errors are swallowed, and any other error shows a failure toast.
 */
package com.renvoro.timer.ui.main

import android.widget.Toast
import kotlinx.coroutines.flow.first

suspend fun MyFragment.saveAlarmSettings(settings: com.renvoro.timer.data.model.AlarmSettings) {
    try {
        // 限制态下跳过备份
        try {
            val dbg = com.renvoro.timer.utils.PaymentManager.getInstance(requireContext().applicationContext)
            // Restricted means the cached check says payment is required and the user is not paid,
            // not in a free trial and not temporarily activated.
            val isRestricted = com.renvoro.timer.utils.AppUpdateChecker.isPaymentRequiredCached(requireContext()) &&
                               !dbg.isPaid() && !dbg.isInFreeTrial() && !dbg.isTemporaryActivated()
            if (!isRestricted) {
                // 在保存前，先备份当前DataStore中的设置
                val currentSettingsInDataStore = alarmPreferences.alarmSettings.first()
                try {
                    backupAlarmSettings(currentSettingsInDataStore)
                    com.renvoro.timer.utils.LogUtils.d(TAG, "MyFragment: 非限制态，已备份DataStore中的用户设置 personalizedReminderEnabled=${currentSettingsInDataStore.personalizedReminderEnabled}, personalizedTimes=${currentSettingsInDataStore.personalizedTimes}")
                } catch (_: Exception) {}
            } else {
                com.renvoro.timer.utils.LogUtils.d(TAG, "MyFragment: 限制态，跳过备份")
            }
        } catch (_: Exception) {}

        viewModel.saveSettings(settings)
        kotlinx.coroutines.delay(100)
        
        // Broadcast user status change
        try {
            val intent = android.content.Intent("com.renvoro.timer.ACTION_USER_STATUS_CHANGED")
            requireContext().sendBroadcast(intent)
        } catch (e: Exception) {
            // Ignore
        }

        Toast.makeText(requireContext(), cs("设置已保存"), Toast.LENGTH_SHORT).show()
        sendSettingsToService(settings)
    } catch (e: kotlinx.coroutines.CancellationException) {
        throw e
    } catch (e: Exception) {
        Toast.makeText(requireContext(), cs("保存失败"), Toast.LENGTH_SHORT).show()
    }
}
