/*
 * Detects the device vendor from Build.BRAND and Build.MANUFACTURER and opens vendor battery,
 * startup or background-management screens for this app's package. Each open method checks its
 * vendor predicate first and returns false at once on a mismatch. Otherwise it builds a fresh,
 * priority-ordered list of explicit-component or action intents and launches the first one that
 * resolveActivity can match. Most of these methods then fall back to a generic system settings or
 * app-details screen, and the two Huawei/Honor methods try the main Settings screen before their
 * lists. A true result only means some activity was started without an exception, and the object
 * keeps no state beyond its log tag, so calls can come in any order.
 */
package com.renvoro.timer.utils

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import java.util.Locale

/**
 * OEM 厂商相关设置辅助：
 * - 厂商识别（华为/荣耀、OPPO、Vivo、小米、一加）
 * - 跳转厂商电池/后台设置页面，失败时回退到系统页面
 */
object OemSettingsHelper {
    /**
     * Log tag shared by every LogUtils call in this object, so all vendor attempts can be filtered
     * together in the log.
     */
    private const val TAG = "OemSettingsHelper"

    /**
     * 检查小米/Redmi/黑鲨设备
     */
    private fun isXiaomi(): Boolean {
        // Both fields are null-guarded with an empty-string default and lowercased with
        // Locale.ROOT, so the substring tests below do not depend on the user's locale case rules.
        val brand = (Build.BRAND ?: "").lowercase(Locale.ROOT)
        val manufacturer = (Build.MANUFACTURER ?: "").lowercase(Locale.ROOT)
        // Matching is by substring on either field, except the last test, which looks only at the
        // brand; for example, brand "Redmi" lowercases to "redmi" and returns true at the third
        // test even if the manufacturer is blank.
        return brand.contains("xiaomi") ||
            manufacturer.contains("xiaomi") ||
            brand.contains("redmi") ||
            manufacturer.contains("redmi") ||
            brand.contains("blackshark") ||
            manufacturer.contains("blackshark") ||
            brand.contains("mi")
    }

    /**
     * 检查 OPPO/Realme/OnePlus 设备
     */
    private fun isOppo(): Boolean {
        val brand = (Build.BRAND ?: "").lowercase(Locale.ROOT)
        val manufacturer = (Build.MANUFACTURER ?: "").lowercase(Locale.ROOT)
        // "oneplus" is accepted here too, so every device for which isOnePlusDevice returns true
        // also passes isOppo and gets the OPPO intent lists.
        return brand.contains("oppo") ||
            manufacturer.contains("oppo") ||
            brand.contains("realme") ||
            manufacturer.contains("realme") ||
            brand.contains("oneplus") ||
            manufacturer.contains("oneplus")
    }
    
    /**
     * 检查 Vivo/iQOO 设备
     */
    private fun isVivo(): Boolean {
        val brand = (Build.BRAND ?: "").lowercase(Locale.ROOT)
        val manufacturer = (Build.MANUFACTURER ?: "").lowercase(Locale.ROOT)
        // Same pattern as the other predicates: a hit on any of the four brand or manufacturer
        // substrings is enough, and an empty Build value simply matches nothing.
        return brand.contains("vivo") || 
               manufacturer.contains("vivo") ||
               brand.contains("iqoo") ||
               manufacturer.contains("iqoo")
    }

    /**
     * 检查华为/荣耀设备
     */
    private fun isHuaweiOrHonor(): Boolean {
        val brand = (Build.BRAND ?: "").lowercase(Locale.ROOT)
        val manufacturer = (Build.MANUFACTURER ?: "").lowercase(Locale.ROOT)
        // Either vendor name in either field counts, so a device reporting "HONOR" as brand and a
        // different manufacturer still returns true after lowercasing.
        return brand.contains("huawei") ||
            brand.contains("honor") ||
            manufacturer.contains("huawei") ||
            manufacturer.contains("honor")
    }

    // 对外公开的厂商判断方法
    fun isHuaweiOrHonorDevice(): Boolean = isHuaweiOrHonor()

    fun isOppoDevice(): Boolean = isOppo()

    fun isVivoDevice(): Boolean = isVivo()

    fun isXiaomiDevice(): Boolean = isXiaomi()

    /**
     * Narrower than isOppoDevice: only the "oneplus" substring is checked, so a brand "OPPO"
     * device returns false here but true from isOppoDevice.
     */
    fun isOnePlusDevice(): Boolean {
        val brand = (Build.BRAND ?: "").lowercase(Locale.ROOT)
        val manufacturer = (Build.MANUFACTURER ?: "").lowercase(Locale.ROOT)
        return brand.contains("oneplus") || manufacturer.contains("oneplus")
    }
    
    /**
     * 小米、华为/荣耀设备默认不使用精准闹钟算法，其余设备默认使用
     */
    fun defaultAlarmAlgorithmPrecise(): Boolean {
        // Returns false when either isXiaomi or isHuaweiOrHonor matches, and true otherwise; for
        // example, brand "Redmi" gives !true && ... = false, while a brand matching none of the
        // vendor substrings gives true.
        return !isXiaomi() && !isHuaweiOrHonor()
    }

    fun openHuaweiBatteryDetailIfPossible(context: Context): Boolean {
        // Pure delegation: both spellings run the same code, so behaviour changes belong in the
        // lowercase-named method below.
        return openhuaweibatteryDetailIfPossible(context)
    }

    /**
     * 华为/荣耀：优先打开系统设置页面，失败后依次尝试 OEM 电池/启动管理页面，最后回退到系统设置主页
     */
    fun openhuaweibatteryDetailIfPossible(context: Context): Boolean {
        val brandRaw = (Build.BRAND ?: "")
        val manufacturerRaw = (Build.MANUFACTURER ?: "")
        // A false return here means no activity was started at all; only the raw, non-lowercased
        // Build values are logged.
        if (!isHuaweiOrHonor()) {
            LogUtils.d(TAG, "Not Huawei/Honor: brand=$brandRaw, manufacturer=$manufacturerRaw")
            return false
        }
        val pkg = context.packageName
        LogUtils.d(TAG, "Huawei/Honor detected. brand=$brandRaw, manufacturer=$manufacturerRaw, pkg=$pkg")
        // The generic Settings screen is tried first, and the vendor list below is reached only if
        // this startActivity throws; a normal launch returns true immediately.
        try {
            val signal = Intent()
            signal.action = android.provider.Settings.ACTION_SETTINGS
            signal.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(signal)
            LogUtils.i(TAG, "Huawei/Honor: opened system settings (preferred)")
            return true
        } catch (e: Exception) {
            LogUtils.w(TAG, "Huawei/Honor: preferred system settings failed, try OEM intents: ${e.message}")
        }
        // OEM 候选意图列表
        val intents = listOf(
            // 华为/荣耀候选组件
            Intent().setComponent(ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity")),
            Intent().setComponent(ComponentName("com.hihonor.systemmanager", "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity")),
            Intent().setComponent(ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupAppListActivity")),
            Intent().setComponent(ComponentName("com.hihonor.systemmanager", "com.hihonor.systemmanager.startupmgr.ui.StartupAppListActivity")),
            Intent().setComponent(ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity")).apply {
                // The data URI has the form "package:" plus this app's package name, e.g.
                // "package:a.b" for a package named a.b.
                data = Uri.parse("package:" + pkg)
            },
            Intent().setComponent(ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.appcontrol.activity.StartupAppControlAuthorityActivity")).apply {
                data = Uri.parse("package:" + pkg)
            },
            Intent().setComponent(ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.power.ui.HwPowerManagerActivity")),
            Intent().setComponent(ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.power.ui.PowerConsumptionAdvancedActivity")),
            Intent().setComponent(ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.power.ui.PowerConsumptionActivity")),
            Intent().setComponent(ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.power.ui.PowerConsumptionDetailActivity")).apply {
                data = Uri.parse("package:" + pkg)
            },
            Intent().setComponent(ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.battery.ui.BatteryManagerActivity")),
            Intent().setComponent(ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.battery.ui.BatteryAppInfoActivity")).apply {
                data = Uri.parse("package:" + pkg)
            },
            Intent().setComponent(ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.battery.ui.BatteryAppDetailActivity")).apply {
                data = Uri.parse("package:" + pkg)
            },
            Intent().setComponent(ComponentName("com.hihonor.systemmanager", "com.hihonor.systemmanager.appcontrol.activity.StartupAppControlActivity")).apply {
                data = Uri.parse("package:" + pkg)
            },
            Intent().setComponent(ComponentName("com.hihonor.systemmanager", "com.hihonor.systemmanager.power.ui.HwPowerManagerActivity")),
            Intent().setComponent(ComponentName("com.hihonor.systemmanager", "com.hihonor.systemmanager.power.ui.PowerConsumptionAdvancedActivity")),
            Intent().setComponent(ComponentName("com.hihonor.systemmanager", "com.hihonor.systemmanager.power.ui.PowerConsumptionActivity")),
            Intent().setComponent(ComponentName("com.hihonor.systemmanager", "com.hihonor.systemmanager.power.ui.PowerConsumptionDetailActivity")).apply {
                data = Uri.parse("package:" + pkg)
            },
            // Action-based fallbacks
            Intent("huawei.intent.action.POWER_MANAGER"),
            Intent("huawei.intent.action.HSM_BATTERY_MANAGER"),
            Intent("com.huawei.systemmanager.action.HSM_BATTERY_MANAGER"),
            Intent("com.huawei.systemmanager.action.BATTERY_MANAGER")
        )

        val pm = context.packageManager
        // withIndex supplies a zero-based index used only in the log lines, so "Try[0]" is the
        // first component in the list.
        for ((idx, i) in intents.withIndex()) {
            try {
                // addFlags ORs bits into the existing set, so adding NEW_TASK again to an intent
                // that already has it changes nothing; NEW_TASK is needed because the context
                // passed in may not be an Activity.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                i.addCategory(Intent.CATEGORY_DEFAULT)
                // The same package name is attached under six different extra keys, so it is
                // present under whichever of these keys a target screen reads.
                i.putExtra("packageName", pkg)
                i.putExtra("pkgName", pkg)
                i.putExtra("package", pkg)
                i.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, pkg)
                i.putExtra(Intent.EXTRA_PACKAGE_NAME, pkg)
                i.putExtra("com.android.settings.extra.package_name", pkg)
                val action = i.action
                val comp = i.component?.flattenToShortString()
                // resolveActivity returns null when no installed activity matches the component or
                // action, so absent vendor pages are skipped without attempting a launch.
                val resolved = i.resolveActivity(pm)
                LogUtils.d(TAG, "Try[$idx]: action=${action ?: "-"}, component=${comp ?: "-"}, resolved=${resolved?.flattenToShortString() ?: "null"}")
                if (resolved != null) {
                    LogUtils.i(TAG, "Launching resolved: ${resolved.flattenToShortString()} for pkg=$pkg")
                    // startActivity can still throw after a successful resolve, for example a
                    // SecurityException for a non-exported activity; the catch below logs it and
                    // the loop moves on to the next candidate.
                    context.startActivity(i)
                    return true
                }
            } catch (e: Exception) {
                // The exception class name is included because e.message may be null, which would
                // otherwise leave an empty reason in the log.
                val reason = e::class.java.simpleName + ": " + e.message
                LogUtils.w(TAG, "Try[$idx] failed: action=${i.action ?: "-"}, component=${i.component?.flattenToShortString() ?: "-"}, reason=$reason")
            }
        }

        // 回退：打开系统设置主页
        try {
            // Reached only when the preferred Settings launch threw and no candidate both resolved
            // and started; it retries the same ACTION_SETTINGS intent that failed first.
            LogUtils.w(TAG, "Huawei/Honor: OEM intents exhausted, final fallback to system settings for pkg=$pkg")
            val intent = Intent(android.provider.Settings.ACTION_SETTINGS)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            LogUtils.i(TAG, "Opened system settings page (fallback)")
            return true
        } catch (e: Exception) {
            val reason = e::class.java.simpleName + ": " + e.message
            LogUtils.e(TAG, "Failed to open system settings, reason=$reason")
            // The only path that returns false after the vendor check passed: the final Settings
            // launch also threw.
            return false
        }
    }

    /**
     * OPPO/Realme/OnePlus：尝试打开电池详情或自启动管理页面，失败回退到应用详情
     */
    fun openOppoBatteryDetailIfPossible(context: Context): Boolean {
        // The list follows the same order-as-priority rule; only the first entry has a per-app
        // data URI, and the last is an action intent carrying EXTRA_APP_PACKAGE.
        if (!isOppo()) return false
        val pkg = context.packageName
        val intents = listOf(
            Intent().setComponent(ComponentName("com.coloros.oppoguardelf", "com.coloros.oppoguardelf.ui.detail.DetailActivity")).apply { data = Uri.parse("package:" + pkg) },
            Intent().setComponent(ComponentName("com.coloros.oppoguardelf", "com.coloros.powermanager.fuelgaue.PowerConsumptionActivity")),
            Intent().setComponent(ComponentName("com.coloros.oppoguardelf", "com.coloros.powermanager.fuelgaue.PowerUsageModelActivity")),
            Intent().setComponent(ComponentName("com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity")),
            Intent().setComponent(ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity")),
            Intent().setComponent(ComponentName("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity")),
            Intent("android.settings.APP_BATTERY_SETTINGS").apply { putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, pkg) }
        )
        val pm = context.packageManager
        // Unlike the Huawei loop, this loop adds no category and logs only failures, so a
        // candidate that fails to resolve leaves no log entry.
        for (i in intents) {
            try {
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                i.putExtra("packageName", pkg)
                i.putExtra("pkgName", pkg)
                i.putExtra("package", pkg)
                val resolved = i.resolveActivity(pm)
                if (resolved != null) {
                    context.startActivity(i)
                    return true
                }
            } catch (e: Exception) {
                LogUtils.w(TAG, "oppo intent failed: ${e.message}")
            }
        }
        // Fallback to the platform's per-app details screen, addressed by the package: URI; false
        // is returned only if this launch throws as well.
        return try {
            val intent = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            intent.data = Uri.parse("package:${pkg}")
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            true
        } catch (e: Exception) {
            LogUtils.e(TAG, "oppo fallback failed: ${e.message}")
            false
        }
    }

    /**
     * Vivo/iQOO：尝试打开电池/耗电管理页面，失败回退到忽略电池优化页面或应用详情
     */
    fun openVivoBatteryDetailIfPossible(context: Context): Boolean {
        // Only isVivo gates this method, and pkg comes from the calling context, so the pages
        // opened always concern the app that owns that context.
        if (!isVivo()) return false
        val pkg = context.packageName
        
        // 按优先级列出所有可能的意图：目标应用 -> 电源管理相关
        val intents = listOf(
            // 1. 直接打开目标应用详情
            Intent().setComponent(ComponentName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.PowerConsumptionManager")).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                putExtra("packageName", pkg)
                putExtra("pkgName", pkg)
            },
            Intent().setComponent(ComponentName("com.vivo.abe", "com.vivo.abe.ui.ExcessivePowerManagerActivity")).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                putExtra("packageName", pkg)
                putExtra("pkgName", pkg)
            },
            // 2. 系统电源管理相关页面
            Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            },
            Intent("android.settings.APP_BATTERY_SETTINGS").apply {
                putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, pkg)
                putExtra("packageName", pkg)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            },
            Intent().setComponent(ComponentName("com.vivo.abe", "com.vivo.applicationbehaviorengine.ui.BatteryManagerActivity")).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            },
            Intent().setComponent(ComponentName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.PowerManager")).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            },
            Intent().setComponent(ComponentName("com.vivo.abe", "com.vivo.applicationbehaviorengine.ui.PowerManagerActivity")).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            },
            Intent().setComponent(ComponentName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BatteryOptimizeActivity")).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        )
        
        val pm = context.packageManager
        // 尝试每个意图，使用 try-catch 确保异常时继续尝试下一个
        for ((index, i) in intents.withIndex()) {
            try {
                // Flags were already added inside each apply block; OR-ing NEW_TASK again is
                // harmless and keeps the loop uniform across entries.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                
                // 获取意图的组件名或 action（用于日志）
                val comp = i.component?.flattenToShortString() ?: i.action ?: "unknown"
                
                // 先检查是否可解析
                val resolved = i.resolveActivity(pm)
                LogUtils.d(TAG, "Try[$index] vivo intent: $comp, resolved=${resolved?.flattenToShortString() ?: "null"}")
                
                // The else branch only logs; control continues to the next index, and an
                // unresolved entry never throws here.
                if (resolved != null) {
                    // 意图可以解析，立即启动并返回成功
                    LogUtils.i(TAG, "Launching vivo intent[$index]: $comp")
                    context.startActivity(i)
                    return true
                } else {
                    // 意图无法解析，继续尝试下一个
                    LogUtils.w(TAG, "Intent[$index] $comp cannot be resolved, trying next...")
                }
            } catch (e: Exception) {
                // 捕获所有异常，继续尝试下一个意图
                val comp = i.component?.flattenToShortString() ?: i.action ?: "unknown"
                LogUtils.w(TAG, "vivo intent[$index] $comp failed: ${e::class.java.simpleName}: ${e.message}")
            }
        }
        
        // fallback：尝试打开通用的忽略电池优化设置
        return try {
            val intent = Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            true
        } catch (e: Exception) {
            // 最终 fallback：打开应用详情页面
            try {
                val fallbackIntent = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                fallbackIntent.data = Uri.parse("package:${pkg}")
                fallbackIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(fallbackIntent)
                true
            } catch (e2: Exception) {
                // Reached only when both fallback launches threw; e2 is passed to the logger, so
                // the stack trace of the second failure is kept.
                LogUtils.e(TAG, "无法打开任何电池设置页面", e2)
                false
            }
        }
    }
    
    /**
     * 打开 VIVO 电池设置页面
     * 直接打开系统设置页面，不尝试特定的应用意图
     */
    fun openVivoBatterySettingsIfPossible(context: Context): Boolean {
        // Unlike openVivoBatteryDetailIfPossible, no vendor component is tried; on a matching
        // device the result depends solely on whether the main Settings screen starts.
        if (!isVivo()) return false
        return try {
            val intent = Intent(android.provider.Settings.ACTION_SETTINGS)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            LogUtils.d(TAG, "Opened system settings page for VIVO battery settings")
            true
        } catch (e: Exception) {
            LogUtils.e(TAG, "Failed to open system settings: ${e.message}")
            false
        }
    }
    
    /**
     * 打开 VIVO 后台设置页面
     * 尝试进入应用的后台管理设置页面，失败回退到应用详情
     */
    fun openVivoBackgroundSettingsIfPossible(context: Context): Boolean {
        if (!isVivo()) return false
        val pkg = context.packageName
        
        // 按优先级列出可能的后台管理意图
        val intents = listOf(
            // 1. 电源管理
            Intent().setComponent(ComponentName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.PowerConsumptionManager")),
            Intent().setComponent(ComponentName("com.vivo.abe", "com.vivo.applicationbehaviorengine.ui.ExcessivePowerManagerActivity")),
            // 2. 应用电池设置页面
            Intent("android.settings.APP_BATTERY_SETTINGS").apply {
                putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, pkg)
            },
            // 3. 电源管理主页
            Intent().setComponent(ComponentName("com.vivo.abe", "com.vivo.applicationbehaviorengine.ui.BatteryManagerActivity")),
            Intent().setComponent(ComponentName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.PowerManager")),
            // 4. 后台管理相关
            Intent().setComponent(ComponentName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager")),
            Intent().setComponent(ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity")),
            Intent().setComponent(ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.PurviewTabActivity"))
        )
        
        val pm = context.packageManager
        // The first entry that resolves and starts without an exception ends the method with true;
        // exceptions are logged and the loop continues.
        for (i in intents) {
            try {
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                val resolved = i.resolveActivity(pm)
                if (resolved != null) {
                    context.startActivity(i)
                    return true
                }
            } catch (e: Exception) {
                LogUtils.w(TAG, "vivo intent failed: ${e.message}")
            }
        }
        
        // fallback：打开应用详情页面
        return try {
            // App-details fallback, identical in form to the OPPO and Xiaomi fallbacks.
            val intent = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            intent.data = Uri.parse("package:${pkg}")
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            true
        } catch (e: Exception) {
            LogUtils.e(TAG, "vivo fallback failed: ${e.message}")
            false
        }
    }


    /**
     * 小米：尝试打开电池/省电策略相关页面，失败回退到应用详情
     */
    fun openXiaomiBatteryDetailIfPossible(context: Context): Boolean {
        // The extras in this list use the key "package_name", which differs from the
        // "packageName"/"pkgName" keys used for the other vendors.
        if (!isXiaomi()) return false
        val pkg = context.packageName
        
        // 按优先级列出所有可能的意图：目标应用 -> 电源管理相关
        val intents = listOf(
            // 1. 直接打开目标应用电池详情页
            Intent("miui.intent.action.POWER_HIDE_MODE_APP_LIST").apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                putExtra("package_name", pkg)
            },
            Intent().setComponent(ComponentName("com.miui.powerkeeper", "com.miui.powerkeeper.ui.HiddenAppsConfigActivity")).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                putExtra("package_name", pkg)
            },
            // 2. 系统电池设置相关页面
            Intent("android.settings.APP_BATTERY_SETTINGS").apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, pkg)
            },
            Intent().setComponent(ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            },
            Intent().setComponent(ComponentName("com.miui.powerkeeper", "com.miui.powerkeeper.ui.PowerMainActivity")).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        )
        // The flow mirrors the Vivo battery method: resolve, log the result with the index, and
        // start the first match.
        val pm = context.packageManager
        
        // 尝试每个意图，使用 try-catch 确保异常时继续尝试下一个
        for ((index, i) in intents.withIndex()) {
            try {
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                
                // 获取意图的组件名或 action（用于日志）
                val comp = i.component?.flattenToShortString() ?: i.action ?: "unknown"
                
                // 先检查是否可解析
                val resolved = i.resolveActivity(pm)
                LogUtils.d(TAG, "Try[$index] xiaomi intent: $comp, resolved=${resolved?.flattenToShortString() ?: "null"}")
                
                if (resolved != null) {
                    // 意图可以解析，立即启动并返回成功
                    LogUtils.i(TAG, "Launching xiaomi intent[$index]: $comp")
                    context.startActivity(i)
                    return true
                }
            } catch (e: Exception) {
                // 捕获所有异常，继续尝试下一个意图
                val comp = i.component?.flattenToShortString() ?: i.action ?: "unknown"
                LogUtils.w(TAG, "xiaomi intent[$index] $comp failed: ${e::class.java.simpleName}: ${e.message}")
            }
        }
        
        // 所有意图都失败后，打开应用详情页面
        return try {
            // Reached when no candidate resolved or every resolved start threw; false comes back
            // only if this launch throws too.
            val intent = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            intent.data = Uri.parse("package:${pkg}")
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            true
        } catch (e: Exception) {
            LogUtils.e(TAG, "xiaomi fallback failed: ${e.message}")
            false
        }
    }

    /**
     * 小米后台设置入口：进入“自启动/后台管理”页面
     * 适配多个 MIUI/自启动管理入口，失败回退到应用详情
     */
    fun openXiaomiBackgroundSettingsIfPossible(context: Context): Boolean {
        // The startup-management page is tried first and is the only candidate given the package
        // name as an extra; the other two are general management screens.
        if (!isXiaomi()) return false
        val pkg = context.packageName
        val intents = listOf(
            // 优先尝试后台/自启动相关入口
            Intent().setComponent(
                ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")
            ).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                putExtra("package_name", pkg)
            },
            Intent().setComponent(
                ComponentName("com.miui.securitycenter", "com.miui.appmanager.AppManagerMainActivity")
            ).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            },
            Intent().setComponent(
                ComponentName("com.miui.securitycenter", "com.miui.permcenter.MainAcitivty")
            ).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        )
        val pm = context.packageManager
        // Failures are logged without an index, so the log does not say which of the three
        // candidates threw.
        for (i in intents) {
            try {
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                val resolved = i.resolveActivity(pm)
                if (resolved != null) {
                    context.startActivity(i)
                    return true
                }
            } catch (e: Exception) {
                LogUtils.w(TAG, "xiaomi background intent failed: ${e.message}")
            }
        }
        // fallback：应用详情
        return try {
            // Same app-details fallback as the battery variant, differing only in its log message.
            val intent = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            intent.data = Uri.parse("package:${pkg}")
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            true
        } catch (e: Exception) {
            LogUtils.e(TAG, "xiaomi background fallback failed: ${e.message}")
            false
        }
    }

    /**
     * 华为/荣耀后台设置入口：优先打开系统设置页面，
     * 失败后尝试“自启动管理”页面，最后回退到应用详情
     */
    fun openHuaweiBackgroundSettingsIfPossible(context: Context): Boolean {
        // Like the Huawei battery method, ACTION_SETTINGS is tried first, and the startup-manager
        // list below runs only if that start throws.
        if (!isHuaweiOrHonor()) return false
        val pkg = context.packageName
        try {
            val intent = Intent(android.provider.Settings.ACTION_SETTINGS)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            LogUtils.i(TAG, "Huawei/Honor background: opened system settings (preferred)")
            return true
        } catch (e: Exception) {
            LogUtils.w(TAG, "Huawei/Honor background: system settings failed: ${e.message}")
        }
        // 优先 StartupNormalAppListActivity（自启动管理），其次 StartupAppListActivity
        val intents = listOf(
            Intent().setComponent(
                ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity")
            ).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) },
            Intent().setComponent(
                ComponentName("com.hihonor.systemmanager", "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity")
            ).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) },
            Intent().setComponent(
                ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupAppListActivity")
            ).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) },
            Intent().setComponent(
                ComponentName("com.hihonor.systemmanager", "com.hihonor.systemmanager.startupmgr.ui.StartupAppListActivity")
            ).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
        )
        val pm = context.packageManager
        // The first resolvable entry that starts wins; on its failure path this method ends with
        // the app-details page instead of the Settings screen the battery variant uses.
        for (i in intents) {
            try {
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                val resolved = i.resolveActivity(pm)
                if (resolved != null) {
                    context.startActivity(i)
                    return true
                }
            } catch (e: Exception) {
                LogUtils.w(TAG, "huawei background intent failed: ${e.message}")
            }
        }
        // fallback：应用详情
        return try {
            val intent = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            intent.data = Uri.parse("package:${pkg}")
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            true
        } catch (e: Exception) {
            LogUtils.e(TAG, "huawei background fallback failed: ${e.message}")
            false
        }
    }

    /**
     * OPPO 后台设置入口：进入“应用管理”页面（AppManagerActivity），
     * 依次尝试其他应用列表页面，最后尝试系统应用设置页面
     */
    fun openOppoBackgroundSettingsIfPossible(context: Context): Boolean {
        // This method has no separate fallback after the loop: the generic
        // ACTION_APPLICATION_SETTINGS entry is the last candidate and, like the others, is started
        // only if it resolves.
        if (!isOppo()) return false
        val intents = listOf(
            // 优先尝试 AppManagerActivity（应用管理）
            Intent().setComponent(ComponentName("com.coloros.settings", "com.coloros.settings.appmanager.AppManagerActivity")),
            // 其次尝试 AppsActivity
            Intent().setComponent(ComponentName("com.coloros.settings", "com.coloros.settings.apps.AppsActivity")),
            // 再尝试 oppo.settings 包名
            Intent().setComponent(ComponentName("com.oppo.settings", "com.oppo.settings.apps.AppsActivity")),
            // 最后fallback到系统应用设置页面
            Intent(android.provider.Settings.ACTION_APPLICATION_SETTINGS)
        )
        val pm = context.packageManager
        // Log indices are shown as index + 1, so the first candidate appears as "Try[1]" here,
        // while the other loops start at zero.
        for ((index, i) in intents.withIndex()) {
            try {
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                
                // The label is computed before resolving so that both the debug line and the
                // success line can use it.
                val comp = i.component?.flattenToShortString() ?: i.action ?: "unknown"
                val resolved = i.resolveActivity(pm)
                LogUtils.d(TAG, "Try[${index + 1}] OPPO apps page intent: $comp, resolved=${resolved?.flattenToShortString() ?: "null"}")
                
                if (resolved != null) {
                    // Intent 可以解析，尝试打开
                    LogUtils.i(TAG, "Successfully opened OPPO apps page: $comp")
                    context.startActivity(i)
                    return true
                }
            } catch (e: Exception) {
                val comp = i.component?.flattenToShortString() ?: i.action ?: "unknown"
                LogUtils.w(TAG, "OPPO apps page intent[${index + 1}] $comp failed: ${e::class.java.simpleName}: ${e.message}")
            }
        }
        LogUtils.e(TAG, "All OPPO apps page intents failed")
        // false here means every candidate either failed to resolve or threw on start, and no
        // activity was launched.
        return false
    }
}
