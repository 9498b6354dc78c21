/*
 * Keeps the card visibility flags in the ComponentVisibilityPrefs store in step with one-time
 * migrations and with limited mode. runIfNeeded runs flag-guarded migrations.
 * applyLimitedStateComponentVisibility backs up the current flags into backup_timer_* keys and
 * forces the limited layout, and restoreComponentVisibilityFromBackup copies the backups back.
 * applySpecialCardsDefaultsFinalized sets the music and barrage cards once and then leaves them
 * alone after markSpecialCardsUserModified. Every public method catches its exceptions, and
 * runIfNeeded and applySpecialCardsDefaultsFinalized send ACTION_USER_STATUS_CHANGED after writing
 * so listeners can reload.
 */
package com.renvoro.timer.utils

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences

/**
 * 组件可见性配置迁移类
 * 负责处理组件可见性的版本迁移和状态应用
 */
object ComponentVisibilityMigration {
    
    private const val PREFS = "ComponentVisibilityPrefs"
    /**
     * Guards the first migration in runIfNeeded. Once it is true, SHOW_KEYS are never rewritten by
     * that block, so giving it a new name re-runs the block for every user.
     */
    private const val KEY_DONE = "component_mgmt_defaults_all_visible_v1"
    
    // 需要设置为显示的组件键
    private val SHOW_KEYS = listOf(
        "show_poetry_component",           // 诗词组件
        "show_huawei_battery_card",        // 华为省电策略卡片
        "show_oppo_battery_card",          // OPPO省电策略卡片
        "show_vivo_battery_card",          // VIVO省电策略卡片
        "show_xiaomi_battery_card",        // 小米/红米省电策略卡片
        "show_other_brand_battery_card",   // 其他品牌省电策略卡片
        "show_app_info_card",              // 应用信息卡片
        "show_software_notice_info",       // 软件须知信息
        "show_timer_card"                  // 计时器卡片（闹钟时间卡片）
    )
    
    // 临时激活用户需要设置为隐藏的组件键
    private val HIDDEN_KEYS_FOR_TEMP_USERS = listOf(
        "show_music_player_card",          // 音乐播放器卡片
        "show_barrage_card"                // 弹幕卡片
    )
    
    // 计时器卡片版本迁移标记
    private const val KEY_TIMER_CARD_DEFAULT_ON = "timer_card_default_on_v2"
    
    // 音乐播放器卡片和弹幕卡片默认显示状态迁移标记
    // v3：已完成一次性 finalization 的用户，后续不再覆盖其显式设置
    private const val KEY_SPECIAL_CARDS_DEFAULT_RULE_APPLIED = "special_cards_default_rule_applied_v3"
    /**
     * Set by applySpecialCardsDefaultsFinalized after its first full write. Together with
     * special_cards_user_modified_v3 it decides whether later calls may overwrite the music and
     * barrage cards.
     */
    private const val KEY_SPECIAL_CARDS_DEFAULTS_FINALIZED = "special_cards_defaults_finalized_v3"
    
    /**
     * 检查用户是否处于临时激活状态
     * @param context 上下文
     * @return 是否临时激活
     */
    private fun isTemporaryActivated(context: Context): Boolean {
        // Returns the negation of the cached payment-required flag, the same test
        // ButtonClickChecker uses for global free. If an exception is thrown it returns false, so
        // runIfNeeded leaves the hidden-card keys unwritten.
        return try {
            // 检查是否处于临时激活状态（通过全员免费配置判断）
            !AppUpdateChecker.isPaymentRequiredCached(context)
        } catch (e: Exception) {
            false
        }
    }

    /**
     * 组件可见性版本迁移
     * 如果未来需要重新运行此迁移逻辑，可以将版本号增加，例如：
     * private const val KEY_DONE = "component_mgmt_defaults_all_visible_v2"
     * 然后更新 SHOW_KEYS 和 HIDDEN_KEYS_FOR_TEMP_USERS，确保迁移逻辑可以区分不同版本
     * @param context 上下文
     */
    fun runIfNeeded(context: Context) {
        try {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // This return leaves runIfNeeded entirely, not just this try block. On every call
            // after KEY_DONE is set, the timer-card and special-card blocks below are skipped as
            // well.
            if (prefs.getBoolean(KEY_DONE, false)) return

            // KEY_DONE goes into the same edit batch as the visibility values, so the flag and the
            // values are committed together.
            val ed = prefs.edit()
                .putBoolean(KEY_DONE, true)
                // 关闭 pure_ui_mode_enabled
                .putBoolean("pure_ui_mode_enabled", false)
            // 设置所有显示组件为显示状态
            SHOW_KEYS.forEach { key -> ed.putBoolean(key, true) }
            // 临时激活用户：设置某些组件为隐藏状态
            if (isTemporaryActivated(context)) HIDDEN_KEYS_FOR_TEMP_USERS.forEach { key -> ed.putBoolean(key, false) }
            // apply() updates the in-memory prefs at once and writes to disk in the background.
            // The later blocks fetch the same prefs instance, so they already see these values.
            ed.apply()

            // 发出组件可见性变化广播
            val intent = android.content.Intent(BroadcastConstants.ACTION_USER_STATUS_CHANGED)
            // On a first run, this broadcast and the one in the timer-card block are both sent,
            // because the timer-card flag is still unset at that point.
            context.sendBroadcast(intent)
        } catch (_: Exception) {
            // 忽略异常，不影响应用正常运行
        }

        // 计时器卡片版本迁移：将计时器卡片默认设置为开启
        // 这是独立的版本迁移，每个用户只执行一次，可以在未来增加新的迁移版本号
        try {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // When this runs in the same call as the first block, show_timer_card is already true
            // from SHOW_KEYS, so the write here mostly records the version flag.
            if (!prefs.getBoolean(KEY_TIMER_CARD_DEFAULT_ON, false)) {
                // 将计时器卡片默认设置为开启
                prefs.edit()
                    .putBoolean("show_timer_card", true)
                    .putBoolean(KEY_TIMER_CARD_DEFAULT_ON, true)
                    .apply()
                
                // 发出组件可见性变化广播
                val intent = android.content.Intent(BroadcastConstants.ACTION_USER_STATUS_CHANGED)
                context.sendBroadcast(intent)
            }
        } catch (_: Exception) {
            // 忽略异常，不影响应用正常运行
        }

        // 特殊卡片默认规则：仅记录规则已应用的标记，不修改卡片可见性
        try {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // Only the marker is written. The music and barrage card values are left to
            // applySpecialCardsDefaultsFinalized.
            if (!prefs.getBoolean(KEY_SPECIAL_CARDS_DEFAULT_RULE_APPLIED, false)) {
                prefs.edit()
                    .putBoolean(KEY_SPECIAL_CARDS_DEFAULT_RULE_APPLIED, true)
                    .apply()
            }
        } catch (_: Exception) {
            // 忽略异常
        }
    }

    /**
     * 应用限制状态下的组件可见性
     * @param context 上下文
     * @param shouldBackup 是否需要备份当前设置
     * @return 是否成功应用状态
     */
    fun applyLimitedStateComponentVisibility(context: Context, shouldBackup: Boolean): Boolean {
        return try {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // Any one flag outside the limited layout forces a rewrite, and the defaults matter. A
            // missing show_barrage_card counts as hidden and the other missing keys count as
            // shown, so a store with none of these keys and shouldBackup false returns false
            // without writing. Battery cards are not checked here.
            val needsUpdate = shouldBackup || 
                prefs.getBoolean("show_barrage_card", false) ||
                !prefs.getBoolean("show_music_player_card", true) ||
                !prefs.getBoolean("show_timer_card", true) ||
                !prefs.getBoolean("show_voice_settings_card", true) ||
                !prefs.getBoolean("show_usage_card", true) ||
                !prefs.getBoolean("show_poetry_component", true) ||
                !prefs.getBoolean("show_app_info_card", true) ||
                !prefs.getBoolean("show_software_notice_info", true)
            
            if (!needsUpdate) {
                return false
            }
            
            // 备份当前设置
            if (shouldBackup) {
                // The backup must run before the editor below is filled, so that it captures the
                // user's layout rather than the limited one.
                backupComponentVisibilityPrefs(prefs)
            }
            
            // 构建新的SharedPreferences
            val editor = prefs.edit()
            
            // 限制模式应用规则：
            // - 显示：诗词、关于、软件须知、闹钟时间设置、播报设置、闹钟日志区块、音乐播放器
            // - 隐藏：弹幕
            // 明确隐藏：弹幕
            editor.putBoolean("show_barrage_card", false)
            
            // 音乐播放器卡片：限制模式必须显示（Limited Music）
            editor.putBoolean("show_music_player_card", true)
            
            // 计时器卡片：必须显示（时间设置入口）
            editor.putBoolean("show_timer_card", true)
            
            // 明确显示：语音播报卡片
            editor.putBoolean("show_voice_settings_card", true)
            
            // 明确显示：闹钟日志区块
            editor.putBoolean("show_usage_card", true)

            // 明确显示：诗词组件
            editor.putBoolean("show_poetry_component", true)
            
            // 明确显示：关于卡片
            editor.putBoolean("show_app_info_card", true)
            
            // 明确显示：软件须知信息
            editor.putBoolean("show_software_notice_info", true)
            
            // 按当前设备品牌显示对应的电池白名单卡片
            if (OemSettingsHelper.isHuaweiOrHonorDevice()) {
                // Brand cards are only switched on here, never off. On a device matching none of
                // the four brands, no battery card key is touched.
                editor.putBoolean("show_huawei_battery_card", true)
            }
            if (OemSettingsHelper.isOppoDevice()) {
                editor.putBoolean("show_oppo_battery_card", true)
            }
            if (OemSettingsHelper.isVivoDevice()) {
                editor.putBoolean("show_vivo_battery_card", true)
            }
            if (OemSettingsHelper.isXiaomiDevice()) {
                editor.putBoolean("show_xiaomi_battery_card", true)
            }
            
            // True means the limited layout was written. False means it was already in place or an
            // exception was caught.
            editor.apply()
            true
        } catch (e: Exception) {
            false
        }
    }
    
    /**
     * 备份组件可见性设置
     * @param prefs SharedPreferences实例
     */
    private fun backupComponentVisibilityPrefs(prefs: SharedPreferences) {
        // 读取当前设置值（使用合理的默认值）
        val curShowTimer = prefs.getBoolean("show_timer_card", true)
        // A missing music key is backed up as false, whereas the needsUpdate check in
        // applyLimitedStateComponentVisibility treats a missing one as shown.
        val curShowMusic = prefs.getBoolean("show_music_player_card", false)
        val curShowBarrage = prefs.getBoolean("show_barrage_card", false)
        val curShowVoice = prefs.getBoolean("show_voice_settings_card", true)
        val curShowUsage = prefs.getBoolean("show_usage_card", true)
        val curShowHuawei = prefs.getBoolean("show_huawei_battery_card", true)
        val curShowOppo = prefs.getBoolean("show_oppo_battery_card", true)
        val curShowVivo = prefs.getBoolean("show_vivo_battery_card", true)
        val curShowXiaomi = prefs.getBoolean("show_xiaomi_battery_card", true)
        val curShowPoetry = prefs.getBoolean("show_poetry_component", true)
        val curShowAppInfoCard = prefs.getBoolean("show_app_info_card", true)
        val curShowSoftwareNoticeInfo = prefs.getBoolean("show_software_notice_info", true)
        
        // Only backup_timer_* keys are written here. The older backup_* keys are read as fallbacks
        // during restore but are never produced by this method.
        prefs.edit()
            // 写入 backup_timer_* 备份键
            .putBoolean("backup_timer_show_timer_card", curShowTimer)
            .putBoolean("backup_timer_show_music_player_card", curShowMusic)
            .putBoolean("backup_timer_show_barrage_card", curShowBarrage)
            .putBoolean("backup_timer_show_voice_settings_card", curShowVoice)
            .putBoolean("backup_timer_show_usage_card", curShowUsage)
            .putBoolean("backup_timer_show_huawei_battery_card", curShowHuawei)
            .putBoolean("backup_timer_show_oppo_battery_card", curShowOppo)
            .putBoolean("backup_timer_show_vivo_battery_card", curShowVivo)
            .putBoolean("backup_timer_show_xiaomi_battery_card", curShowXiaomi)
            .putBoolean("backup_timer_show_poetry_component", curShowPoetry)
            .putBoolean("backup_timer_show_app_info_card", curShowAppInfoCard)
            .putBoolean("backup_timer_show_software_notice_info", curShowSoftwareNoticeInfo)
            .apply()
    }
    
    /**
     * 从备份恢复组件可见性设置
     * @param context 上下文
     * @return 是否成功恢复
     */
    fun restoreComponentVisibilityFromBackup(context: Context): Boolean {
        return try {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // 若从未进入限制模式（无任何备份），则不覆盖用户当前设置
            val hasAnyBackup =
                prefs.contains("backup_timer_show_timer_card") ||
                prefs.contains("backup_show_timer_card") ||
                prefs.contains("backup_timer_show_music_player_card") ||
                prefs.contains("backup_show_music_player_card") ||
                prefs.contains("backup_timer_show_barrage_card") ||
                prefs.getBoolean("last_is_limited_timer", false)
            // Example: if the only backup key present is backup_show_barrage_card and
            // last_is_limited_timer is unset, none of the checks above match. The method then
            // returns false and restores nothing.
            if (!hasAnyBackup) return false
            // 恢复时兼容 backup_* 与 backup_timer_* 两种键
            val restoreTimer = prefs.getBoolean("backup_timer_show_timer_card", prefs.getBoolean("backup_show_timer_card", true))
            val restoreMusic = prefs.getBoolean("backup_timer_show_music_player_card", prefs.getBoolean("backup_show_music_player_card", false))
            val restoreBarrage = prefs.getBoolean("backup_timer_show_barrage_card", prefs.getBoolean("backup_show_barrage_card", false))
            val restoreVoice = prefs.getBoolean("backup_timer_show_voice_settings_card", prefs.getBoolean("backup_show_voice_settings_card", true))
            val restoreUsage = prefs.getBoolean("backup_timer_show_usage_card", prefs.getBoolean("backup_show_usage_card", true))
            val restoreHuawei = prefs.getBoolean("backup_timer_show_huawei_battery_card", prefs.getBoolean("backup_show_huawei_battery_card", true))
            val restoreOppo = prefs.getBoolean("backup_timer_show_oppo_battery_card", prefs.getBoolean("backup_show_oppo_battery_card", true))
            val restoreVivo = prefs.getBoolean("backup_timer_show_vivo_battery_card", prefs.getBoolean("backup_show_vivo_battery_card", true))
            val restoreXiaomi = prefs.getBoolean("backup_timer_show_xiaomi_battery_card", prefs.getBoolean("backup_show_xiaomi_battery_card", true))
            val restorePoetry = prefs.getBoolean("backup_timer_show_poetry_component", prefs.getBoolean("backup_show_poetry_component", true))
            val restoreAppInfoCard = prefs.getBoolean("backup_timer_show_app_info_card", prefs.getBoolean("backup_show_app_info_card", true))
            val restoreSoftwareNoticeInfo = prefs.getBoolean("backup_timer_show_software_notice_info", prefs.getBoolean("backup_show_software_notice_info", true))
            // The backup keys are not removed afterwards, so a later call restores the same values
            // again.
            prefs.edit()
                .putBoolean("show_timer_card", restoreTimer)
                .putBoolean("show_music_player_card", restoreMusic)
                .putBoolean("show_barrage_card", restoreBarrage)
                .putBoolean("show_voice_settings_card", restoreVoice)
                .putBoolean("show_usage_card", restoreUsage)
                .putBoolean("show_huawei_battery_card", restoreHuawei)
                .putBoolean("show_oppo_battery_card", restoreOppo)
                .putBoolean("show_vivo_battery_card", restoreVivo)
                .putBoolean("show_xiaomi_battery_card", restoreXiaomi)
                .putBoolean("show_poetry_component", restorePoetry)
                .putBoolean("show_app_info_card", restoreAppInfoCard)
                .putBoolean("show_software_notice_info", restoreSoftwareNoticeInfo)
                .apply()
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * 标记“用户已手动修改过特殊卡片设置”
     */
    fun markSpecialCardsUserModified(context: Context) {
        try {
            // Only sets the flag. It takes effect after the special cards have been finalized,
            // from which point applySpecialCardsDefaultsFinalized stops writing the card values.
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putBoolean("special_cards_user_modified_v3", true)
                .apply()
        } catch (_: Exception) {
            // 忽略
        }
    }

    /**
     * 对“音乐播放器/弹幕”卡片进行一次性 finalization：
     * - 非临时激活用户：显示音乐播放器卡片
     * - 临时激活用户：隐藏音乐播放器卡片
     * - 弹幕卡片始终隐藏
     *
     * 说明：
     * - 用户手动修改过且已 finalization 时，只同步 shouldShowByDefault 记录，不覆盖用户选择。
     * - 该方法是幂等的：同一 shouldShowByDefault 值不会反复覆盖。
     */
    fun applySpecialCardsDefaultsFinalized(context: Context, shouldShowByDefault: Boolean, isTemporaryActivated: Boolean = false) {
        try {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val isAlreadyApplied = prefs.getBoolean(KEY_SPECIAL_CARDS_DEFAULTS_FINALIZED, false)
            val hasLastApplied = prefs.contains("last_applied_show_by_default_v3")
            val lastApplied = prefs.getBoolean("last_applied_show_by_default_v3", false)

            // 幂等：同一默认值已应用过，直接返回
            if (isAlreadyApplied && hasLastApplied && lastApplied == shouldShowByDefault) {
                // Example: after a successful first call, a second call with the same
                // shouldShowByDefault finds finalized true and lastApplied equal. It returns here
                // without writing or broadcasting.
                return
            }

            // 已应用过且用户手动改过，则不覆盖用户选择；仅同步 lastApplied 记录
            val hasUserModified = prefs.getBoolean("special_cards_user_modified_v3", false)
            // The user-modified flag is honoured only after the first finalization. Before that,
            // the defaults below are written even if the user has already changed the cards.
            if (hasUserModified && isAlreadyApplied) {
                if (!hasLastApplied || lastApplied != shouldShowByDefault) {
                    prefs.edit()
                        .putBoolean("last_applied_show_by_default_v3", shouldShowByDefault)
                        .apply()
                }
                return
            }

            // - 非临时激活用户：默认显示音乐播放器卡片
            // - 临时激活用户：默认隐藏音乐播放器卡片
            // - 弹幕卡片默认隐藏
            val defaultsMusic = !isTemporaryActivated
            val defaultsBarrage = false
            prefs.edit()
                .putBoolean("show_music_player_card", defaultsMusic)
                .putBoolean("show_barrage_card", defaultsBarrage)
                .putBoolean(KEY_SPECIAL_CARDS_DEFAULTS_FINALIZED, true)
                .putBoolean("last_applied_show_by_default_v3", shouldShowByDefault)
                .apply()

            // 发出用户状态变化广播（与 runIfNeeded 保持一致）
            val intent = android.content.Intent(BroadcastConstants.ACTION_USER_STATUS_CHANGED)
            // Sent only on the path that rewrote the cards. The early returns above send nothing.
            context.sendBroadcast(intent)
        } catch (_: Exception) {
            // 忽略
        }
    }
}
