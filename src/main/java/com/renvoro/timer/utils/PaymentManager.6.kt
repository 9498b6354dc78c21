package com.renvoro.timer.utils

import android.content.Context
import android.content.SharedPreferences

class PaymentManager(private val context: Context) {

    private val TAG = "PaymentManager"

    private val PREF_FIRST_INSTALL_TIME = "first_install_time"
    private val PREF_SERVER_CREATE_TIME_MS = "server_create_time_ms"
    private val PREF_TRIAL_BASELINE_LOGIN_COUNT = "trial_baseline_login_count"
    private val PREF_TRIAL_BASELINE_AUTO_COUNT = "trial_baseline_auto_count"
    private val PREF_TRIAL_VERSION = "trial_version"
    private val PREF_TRIAL_BASELINE_SYNCED = "trial_baseline_synced"

    // 免费试用期限制
    private val FREE_TRIAL_LOGIN_COUNT = 100
    private val FREE_TRIAL_AUTO_TIMER_COUNT = 100

    // 版本升级时，重置试用期需要额外增加的次数
    private val RESET_TRIAL_LOGIN_COUNT = 30  // 版本升级时额外增加的登录次数
    private val RESET_TRIAL_AUTO_TIMER_COUNT = 30  // 版本升级时额外增加的自动报时次数

    /**
     * 判断版本是否升级
     * @param oldVersion 旧版本号
     * @param newVersion 新版本号
     * @return true表示版本升级，false表示非升级或相同版本
     */
    private fun isVersionUpgrade(oldVersion: String?, newVersion: String?): Boolean {
        if (oldVersion == null || newVersion == null) return false
        if (oldVersion == newVersion) return false
        
        // 拆分版本号，只保留能转为整数的部分，逐段比较
        val oldParts = oldVersion.split(*charArrayOf()).mapNotNull { it.toIntOrNull() }
        val newParts = newVersion.split(*charArrayOf()).mapNotNull { it.toIntOrNull() }
        
        // 缺少的部分按0处理
        val maxLength = maxOf(oldParts.size, newParts.size)
        for (i in 0 until maxLength) {
            val oldPart = oldParts.getOrNull(i) ?: 0
            val newPart = newParts.getOrNull(i) ?: 0
            if (newPart > oldPart) return true  // 新版本更大，是升级
            if (newPart < oldPart) return false  // 新版本更小，是降级
            // 相等则继续比较下一部分
        }
        
        return false  // 版本相同或无法判断
    }
    
    /**
     * 获取当前应该使用的登录次数限制
     * 首次安装返回基础试用次数；版本升级或版本相同返回额外的登录次数；否则返回0
     * @return 登录次数限制
     */
    private fun getTrialLoginLimit(): Int {
        if (isFirstInstallForTrial()) {
            return FREE_TRIAL_LOGIN_COUNT
        }
        
        var currentVersion: String? = null
        try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            currentVersion = packageInfo.versionName
        } catch (e: Exception) {
        }
        
        val prefs = sharedPreferences
        val trialVersion = prefs.getString(PREF_TRIAL_VERSION, null)
        
        // 检测版本，如果检测到升级则返回额外限制
        if (currentVersion != null && trialVersion != null) {
            if (isVersionUpgrade(trialVersion, currentVersion)) {
                // 版本升级：返回额外的限制次数
                return RESET_TRIAL_LOGIN_COUNT
            }
            if (trialVersion == currentVersion) {
                // 版本相同，返回额外的限制次数
                return RESET_TRIAL_LOGIN_COUNT
            }
        }
        
        // 版本无法判断或trialVersion=null：返回0
        return 0
    }
    
    /**
     * 获取当前应该使用的自动报时次数限制
     * 首次安装返回基础试用次数；版本升级或版本相同返回额外的自动报时次数；否则返回0
     * @return 自动报时次数限制
     */
    private fun getTrialAutoLimit(): Int {
        if (isFirstInstallForTrial()) {
            return FREE_TRIAL_AUTO_TIMER_COUNT
        }
        
        var currentVersion: String? = null
        try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            currentVersion = packageInfo.versionName
        } catch (e: Exception) {
        }
        
        val prefs = sharedPreferences
        val trialVersion = prefs.getString(PREF_TRIAL_VERSION, null)
        
        // 检测版本，如果检测到升级则返回额外限制
        if (currentVersion != null && trialVersion != null) {
            if (isVersionUpgrade(trialVersion, currentVersion)) {
                // 版本升级：返回额外的限制次数
                return RESET_TRIAL_AUTO_TIMER_COUNT
            }
            if (trialVersion == currentVersion) {
                // 版本相同，返回额外的限制次数
                return RESET_TRIAL_AUTO_TIMER_COUNT
            }
        }
        
        // 版本无法判断或trialVersion=null：返回0
        return 0
    }
    
    /**
     * 检查用户当前是否处于免费试用期内
     * 已付费或无需付费时返回false；存在基准值时按相对于基准值的次数和版本相关限制判断，
     * 否则按总次数和基础限制判断
     *
     * @return true表示还在免费试用期内，false表示已超出限制
     */
    fun isInFreeTrial(): Boolean {
        if (isPaid) {
            return false
        }
        
        // 使用缓存值判断是否需要付费
        val isPaymentRequired = AppUpdateChecker.isPaymentRequiredCached(context)
        if (!isPaymentRequired) {
            return false
        }
        
        val totalLoginCount = loginCount
        val totalAutoTimerCount = autoTimerCount
        
        val prefs = sharedPreferences
        
        val baselineLoginCount = prefs.getInt(PREF_TRIAL_BASELINE_LOGIN_COUNT, -1)
        val baselineAutoCount = prefs.getInt(PREF_TRIAL_BASELINE_AUTO_COUNT, -1)
        
        if (baselineLoginCount >= 0 && baselineAutoCount >= 0) {
            // 相对于基准值的使用次数
            val relativeLoginCount = totalLoginCount - baselineLoginCount
            val relativeAutoCount = totalAutoTimerCount - baselineAutoCount
            
            // 使用版本相关的限制检查
            val loginLimit = getTrialLoginLimit()
            val autoLimit = getTrialAutoLimit()
            val isNotExceeded = relativeLoginCount < loginLimit && relativeAutoCount < autoLimit
            
            return isNotExceeded
        }
        
        // 没有基准值：当前值很小视为首次安装
        if (totalLoginCount <= 1 && totalAutoTimerCount <= 1) {
            return true
        }
        
        // 按基础限制判断
        return totalLoginCount < FREE_TRIAL_LOGIN_COUNT && totalAutoTimerCount < FREE_TRIAL_AUTO_TIMER_COUNT
    }
    
    /**
     * 根据版本变化调整试用期基准值
     *
     * 1. 版本升级：将当前值设置为新基准值，重新开始计算
     * 2. 版本降级：保持原基准值不变，只更新版本号
     * 3. 没有记录过版本（lastVersion=null）：已有基准值时只更新版本号；
     *    当前值很小（<=1）时初始化基准值为0；否则只设置版本号，等待服务器同步基准值
     * 4. 版本相同：不重置
     *
     * @param prefs SharedPreferences实例
     */
    private fun checkAndResetTrialBaselineIfVersionChanged(prefs: SharedPreferences) {
        try {
            // 获取当前版本号
            var currentVersion: String? = null
            try {
                val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                currentVersion = packageInfo.versionName
            } catch (e: Exception) {
                LogUtils.e(TAG, "获取应用版本号失败", e)
                return
            }
            
            // 获取上次使用的版本号
            val lastVersion = prefs.getString(PREF_TRIAL_VERSION, null)
            
            // 如果版本号变化，判断是版本升级还是降级
            if (lastVersion != null && lastVersion != currentVersion) {
                val existingBaselineLoginCount = prefs.getInt(PREF_TRIAL_BASELINE_LOGIN_COUNT, -1)
                val existingBaselineAutoCount = prefs.getInt(PREF_TRIAL_BASELINE_AUTO_COUNT, -1)
                
                // 只有版本升级才重置基准值
                if (isVersionUpgrade(lastVersion, currentVersion)) {
                    // 版本升级：将当前值作为新基准值，重新开始计数
                    val currentLoginCount = loginCount
                    val currentAutoCount = autoTimerCount
                    
                    prefs.edit()
                        .putInt(PREF_TRIAL_BASELINE_LOGIN_COUNT, currentLoginCount)
                        .putInt(PREF_TRIAL_BASELINE_AUTO_COUNT, currentAutoCount)
                        .putString(PREF_TRIAL_VERSION, currentVersion)
                        .apply()
                    
                    // 实际的试用期限制（当前值 + 额外限制）
                    val actualLoginLimit = currentLoginCount + RESET_TRIAL_LOGIN_COUNT
                    val actualAutoLimit = currentAutoCount + RESET_TRIAL_AUTO_TIMER_COUNT
                    
                    LogUtils.i(TAG, "\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550")
                    LogUtils.i(TAG, "【版本升级重置试用期】检测到版本升级: $lastVersion -> $currentVersion")
                    LogUtils.i(TAG, "已将当前值作为新版本基准值: 登录次数=$currentLoginCount$currentAutoCount")
                    LogUtils.i(TAG, "新版本试用期限制（额外增加${RESET_TRIAL_LOGIN_COUNT}${actualLoginLimit}${RESET_TRIAL_LOGIN_COUNT}${actualAutoLimit}${RESET_TRIAL_AUTO_TIMER_COUNT})")
                    LogUtils.i(TAG, "\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550")
                    
                    return
                } else {
                    if (existingBaselineLoginCount >= 0 && existingBaselineAutoCount >= 0) {
                        // 基准值已存在，需要更新版本号，但保持基准值不变
                        prefs.edit()
                            .putString(PREF_TRIAL_VERSION, currentVersion)
                            .apply()
                        LogUtils.d(TAG, "【版本降级】检测到版本降级: $lastVersion -> $currentVersion$existingBaselineLoginCount$existingBaselineAutoCount")
                        return
                    } else {
                        // 基准值不存在且版本降级：不重置，只更新版本号，等待服务器同步
                        prefs.edit()
                            .putString(PREF_TRIAL_VERSION, currentVersion)
                            .apply()
                        LogUtils.d(TAG, "【版本降级】检测到版本降级: $lastVersion -> $currentVersion，本地无基准值，仅更新版本号，等待服务器同步")
                        return
                    }
                }
            }
            
            // lastVersion=null：从未记录过版本号
            // 如果 lastVersion == currentVersion，说明版本没变，不进入此分支
            if (lastVersion == null) {
                val existingBaselineLoginCount = prefs.getInt(PREF_TRIAL_BASELINE_LOGIN_COUNT, -1)
                val existingBaselineAutoCount = prefs.getInt(PREF_TRIAL_BASELINE_AUTO_COUNT, -1)
                val hasSyncedFromServer = prefs.getBoolean(PREF_TRIAL_BASELINE_SYNCED, false)
                
                if (existingBaselineLoginCount >= 0 && existingBaselineAutoCount >= 0) {
                    // 基准值已存在，只更新版本号
                    prefs.edit()
                        .putString(PREF_TRIAL_VERSION, currentVersion)
                        .apply()
                    LogUtils.d(TAG, "$existingBaselineLoginCount$existingBaselineAutoCount$currentVersion")
                    return
                }
                
                // 已从服务器同步过基准值
                if (hasSyncedFromServer) {
                    val currentLoginCount = loginCount
                    val currentAutoCount = autoTimerCount
                    if (currentLoginCount <= 1 && currentAutoCount <= 1) {
                        // 当前值很小，初始化基准值为0
                        prefs.edit()
                            .putInt(PREF_TRIAL_BASELINE_LOGIN_COUNT, 0)
                            .putInt(PREF_TRIAL_BASELINE_AUTO_COUNT, 0)
                            .putString(PREF_TRIAL_VERSION, currentVersion)
                            .apply()
                        LogUtils.i(TAG, "【首次安装】已从服务器同步过但无数据，检测到首次安装，初始化基准值: 登录次数=0, 自动报时=0, 版本=$currentVersion")
                        return
                    } else {
                        // 当前值较大，保持基准值为-1，只更新版本号，等待服务器同步
                        prefs.edit()
                            .putString(PREF_TRIAL_VERSION, currentVersion)
                            .apply()
                        LogUtils.d(TAG, "【版本升级重置试用期】已同步过但当前值较大，仅设置版本号=$currentVersion，等待从服务器同步基准值")
                        return
                    }
                }
                
                // 未从服务器同步过，且基准值不存在，检查是否是首次安装
                val currentLoginCount = loginCount
                val currentAutoCount = autoTimerCount
                // 如果当前值很小（<=1），视为首次安装
                if (currentLoginCount <= 1 && currentAutoCount <= 1) {
                    // 首次安装，初始化为0
                    prefs.edit()
                        .putInt(PREF_TRIAL_BASELINE_LOGIN_COUNT, 0)
                        .putInt(PREF_TRIAL_BASELINE_AUTO_COUNT, 0)
                        .putString(PREF_TRIAL_VERSION, currentVersion)
                        .apply()
                    LogUtils.i(TAG, "【首次安装】lastVersion为null且当前值很小，立即初始化基准值: 登录次数=0, 自动报时=0, 版本=$currentVersion")
                    return
                } else {
                    // 当前值较大，但基准值不存在：不初始化基准值，只设置版本号
                    prefs.edit()
                        .putString(PREF_TRIAL_VERSION, currentVersion)
                        .apply()
                    LogUtils.d(TAG, "【版本升级重置试用期】lastVersion为null且本地无基准值，当前值较大，仅设置版本号=$currentVersion，等待从服务器同步基准值")
                    return
                }
            }
            
            // 版本号相同，不需要重置
            val baselineLoginCount = prefs.getInt(PREF_TRIAL_BASELINE_LOGIN_COUNT, 0)
            val baselineAutoCount = prefs.getInt(PREF_TRIAL_BASELINE_AUTO_COUNT, 0)
            LogUtils.d(TAG, "$currentVersion)，当前基准值: 登录次数=$baselineLoginCount$baselineAutoCount")
            
        } catch (e: Exception) {
            LogUtils.e(TAG, "", e)
        }
    }
    
    /**
     * 判断是否在开始时间后的2天内
     * 优先使用服务端返回的用户创建时间，如果不存在则使用首次安装时间
     * 
     * @return true表示在2天内，false表示已超过2天
     */
    fun isWithinNewUserWindow(): Boolean {
        return try {
            val prefs = sharedPreferences
            
            // 优先使用服务端返回的用户创建时间，如果不存在则使用首次安装时间
            val userCreateTimeMs = try {
                prefs.getLong(PREF_SERVER_CREATE_TIME_MS, 0L)
            } catch (e: Exception) {
                0L
            }
            
            val firstInstallTimeStr = prefs.getString(PREF_FIRST_INSTALL_TIME, null)
            
            val startTimeMs = if (userCreateTimeMs > 0L) {
                // 优先使用服务端返回的用户创建时间
                userCreateTimeMs
            } else if (firstInstallTimeStr != null && firstInstallTimeStr.isNotEmpty()) {
                // 如果服务端时间不存在，使用首次安装时间
                val sdf = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault())
                val firstInstallTime = try {
                    sdf.parse(firstInstallTimeStr)
                } catch (e: Exception) {
                    null
                } ?: try {
                    @Suppress("SimpleDateFormat")
                    val sdf2 = java.text.SimpleDateFormat("", java.util.Locale.getDefault())
                    sdf2.parse(firstInstallTimeStr)
                } catch (e: Exception) {
                    null
                }
                
                if (firstInstallTime != null) {
                    firstInstallTime.time
                } else {
                    val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                    packageInfo.firstInstallTime
                }
            } else {
                val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                packageInfo.firstInstallTime
            }
            
            val now = System.currentTimeMillis()
            
            // 判断是否在2天内
            val twoDaysMs = 2 * 24 * 60 * 60 * 1000L
            return now - startTimeMs <= twoDaysMs
        } catch (e: Exception) {
            // 异常时默认返回true
            true
        }
    }
    
    /**
     * 判断是否是活跃用户（开始时间后超过2天且不超过7天）
     * 注册时间优先于首次安装时间
     * 
     * @return true表示是活跃用户，false表示不是
     */
    fun isActiveUser(): Boolean {
        return try {
            val prefs = sharedPreferences
            
            // 注册时间优先于首次安装时间
            val userCreateTimeMs = try {
                prefs.getLong(PREF_SERVER_CREATE_TIME_MS, 0L)
            } catch (e: Exception) {
                0L
            }
            
            val firstInstallTimeStr = prefs.getString(PREF_FIRST_INSTALL_TIME, null)
            
            val startTimeMs = if (userCreateTimeMs > 0L) {
                // 注册时间优先于首次安装时间
                userCreateTimeMs
            } else if (firstInstallTimeStr != null && firstInstallTimeStr.isNotEmpty()) {
                // 如果注册时间不存在，使用首次安装时间
                val sdf = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault())
                val firstInstallTime = try {
                    sdf.parse(firstInstallTimeStr)
                } catch (e: Exception) {
                    null
                } ?: try {
                    @Suppress("SimpleDateFormat")
                    val sdf2 = java.text.SimpleDateFormat("", java.util.Locale.getDefault())
                    sdf2.parse(firstInstallTimeStr)
                } catch (e: Exception) {
                    null
                }
                
                if (firstInstallTime != null) {
                    firstInstallTime.time
                } else {
                    val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                    packageInfo.firstInstallTime
                }
            } else {
                // 如果都不存在，使用APK安装时间
                val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                packageInfo.firstInstallTime
            }
            
            val twoDaysMs = 2 * 24 * 60 * 60 * 1000L  // 第2天
            val sevenDaysMs = 7 * 24 * 60 * 60 * 1000L  // 第7天
            
            val now = System.currentTimeMillis()
            val diff = now - startTimeMs
            return diff > twoDaysMs && diff <= sevenDaysMs
        } catch (e: Exception) {
            // 异常时返回false
            false
        }
    }

}
