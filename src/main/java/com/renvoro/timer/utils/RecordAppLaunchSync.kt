/*
 * Runs once per launch to settle the stored open count. A server pull is needed when the count is
 * 0 or no remote sync has been recorded, and it goes ahead only if the launch slot from
 * PersonalInfoNetworkGuard is granted. A successful pull records the sync and adds the local
 * counts onto the server values. A failed pull, or a launch that needs no pull, adds one locally
 * and schedules a deferred push. Every path then refreshes the admin role and checks activation.
 */
package com.renvoro.timer.utils

/**
 * 记录应用启动：按需从服务器拉取并合并用户数据，同时增加本地打开次数
 */
internal suspend fun recordAppLaunchSync(
    manager: PaymentManager,
    currentOpenCount: Int,
    hasSyncedFromRemote: Boolean,
    isReinstallScenario: Boolean
) {
    // Any exception below is only logged, so if an earlier step throws, the admin role refresh and
    // activation check at the end are skipped for this launch.
    try {
        // 检查是否需要从服务器拉取数据
        val shouldPullFromServer = currentOpenCount == 0 || !hasSyncedFromRemote

        // Because of the short-circuit, the guard slot is requested only when a pull is actually
        // needed; a launch with no pull never touches it.
        val launchMergeUnlocked = !shouldPullFromServer ||
                PersonalInfoNetworkGuard.tryAcquireLaunchDataSync()

        // Reached only when a pull was needed but the slot was refused. For example, count 0
        // becomes 1 without any pull, and PREF_HAS_SYNCED_FROM_REMOTE is not written here.
        if (!launchMergeUnlocked) {
            LogUtils.d(manager.TAG, "启动合并拉取名额已占用，仅增加本地打开次数")
            val newOpenCount = currentOpenCount + 1
            manager.sharedPreferences.edit().putInt(manager.PREF_LOGIN_COUNT, newOpenCount).apply()
            manager.maybeNotifyTrialEndedDueToLogin(currentOpenCount, newOpenCount)
        } else if (shouldPullFromServer) {
            // 第一次使用或需要同步：从服务器拉取用户数据
            val deviceId = manager.deviceInfoManager.getDeviceId()
            LogUtils.d(manager.TAG, "启动合并拉取 get_user_data（含邮箱/激活/创建时间）")
            val syncSuccess = manager.syncRemoteDataToLocal(deviceId)
            // This is marked whether or not the sync succeeded, since the request was still sent.
            PersonalInfoNetworkGuard.markTransmitted(manager.context, "get_user_data_launch")
            
            if (syncSuccess) {
                // 同步成功：标记已从服务器同步
                manager.sharedPreferences.edit().putBoolean(manager.PREF_HAS_SYNCED_FROM_REMOTE, true).apply()
                
                // 如果本地已有打开次数，则与服务器值合并
                if (currentOpenCount > 0) {
                    // 获取服务器返回的值（syncRemoteDataToLocal已更新了本地值）
                    val serverOpenCount = manager.sharedPreferences.getInt(manager.PREF_LOGIN_COUNT, 0)
                    // 合并：本地原有值 + 服务器返回的值
                    val mergedOpenCount = currentOpenCount + serverOpenCount
                    // The pre-sync local value survives only in currentOpenCount, because the sync
                    // overwrote the pref. For example, local 3 and server 5 store 8.
                    manager.sharedPreferences.edit().putInt(manager.PREF_LOGIN_COUNT, mergedOpenCount).apply()

                    // 合并本地与服务器的自动定时器计数
                    val localAuto = manager.autoTimerCount
                    // The auto count merges only when the in-memory field is positive, reading the
                    // server value from the pref. The field is then updated as well, so memory and
                    // pref stay equal.
                    if (localAuto > 0) {
                        val serverAuto = manager.sharedPreferences.getInt(manager.PREF_AUTO_TIMER_COUNT, 0)
                        val mergedAuto = localAuto + serverAuto
                        manager.sharedPreferences.edit().putInt(manager.PREF_AUTO_TIMER_COUNT, mergedAuto).apply()
                        manager.autoTimerCount = mergedAuto
                    }
                }
                // 计数为0时置为1；重装场景下再递增一次本地值，不向服务器补发上报
                val afterMergeCount = manager.sharedPreferences.getInt(manager.PREF_LOGIN_COUNT, 0)
                // For example, a fresh install where the server also returned 0 stores 1, and a
                // reinstall with a merged value of 8 stores 9. Otherwise the merged value stands
                // and this launch adds nothing extra.
                val newOpenCount = if (afterMergeCount == 0) {
                    manager.sharedPreferences.edit().putInt(manager.PREF_LOGIN_COUNT, 1).apply()
                    1
                } else if (isReinstallScenario) {
                    manager.sharedPreferences.edit().putInt(manager.PREF_LOGIN_COUNT, afterMergeCount + 1).apply()
                    afterMergeCount + 1
                } else {
                    afterMergeCount
                }
                // The notification check compares the count before this launch with the final
                // stored count.
                manager.maybeNotifyTrialEndedDueToLogin(currentOpenCount, newOpenCount)
            } else {
                // 同步失败：增加本地打开次数并延迟上报服务器
                val newOpenCount = currentOpenCount + 1
                manager.sharedPreferences.edit().putInt(manager.PREF_LOGIN_COUNT, newOpenCount).apply()
                manager.maybeNotifyTrialEndedDueToLogin(currentOpenCount, newOpenCount)
                // The synced flag stays unwritten here, so a later launch will attempt the pull
                // again.
                manager.scheduleDeferredLocalDataPush()
            }
        } else {
            // 已经同步过：仅增加本地打开次数，延迟上报服务器
            val newOpenCount = currentOpenCount + 1
            manager.sharedPreferences.edit().putInt(manager.PREF_LOGIN_COUNT, newOpenCount).apply()
            LogUtils.d(manager.TAG, "已远程同步过，本地打开次数增至: $newOpenCount，延迟上报服务器")
            manager.maybeNotifyTrialEndedDueToLogin(currentOpenCount, newOpenCount)
            manager.scheduleDeferredLocalDataPush()
        }

        // 根据本地邮箱刷新管理员角色
        manager.refreshAdminRoleFromLocalEmail()

        // 验证激活状态
        manager.verifyActivationOnColdStart()
    } catch (e: Exception) {
        LogUtils.e(manager.TAG, "启动同步异常: ${e.message}", e)
    }
}
