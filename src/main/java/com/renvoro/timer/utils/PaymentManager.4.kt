package com.renvoro.timer.utils

import android.content.Context
import android.content.SharedPreferences
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * 支付管理器
 */
class PaymentManager private constructor(private val context: Context) {

    private val TAG = "PaymentManager"

    // SharedPreferences键
    private val PREF_PAYMENT_STATUS = "payment_activated"

    private val PREF_REAL_PAID_SERVER = "real_paid_server"

    // 软件打开（登录）总次数
    private val PREF_LOGIN_COUNT = "app_open_count"

    // App首次安装时间
    private val PREF_FIRST_INSTALL_TIME = "first_install_time"

    private val PREF_SERVER_CREATE_TIME_MS = "server_create_time_ms"

    // 支付金额
    private val PREF_PAYMENT_AMOUNT = "payment_amount"

    // 本地支付订单ID
    private val PREF_ORDER_ID = "payment_order_id"

    // 最近一次支付时间（格式 yyyy-MM-dd HH:mm:ss）
    private val PREF_LAST_PAYMENT_TIME = "last_payment_time"

    // 标记：是否已处理过从服务器的同步
    private val PREF_HAS_SYNCED_FROM_REMOTE = "has_synced_from_remote"

    private val PREF_AUTO_TIMER_COUNT = "auto_timer_count"

    // 激活状态（有效取值0~2）
    private val PREF_ACTIVE_STATUS = "active_status"

    // 新版本重置试用期时增加的额度 - 从常量类获取
    private val RESET_TRIAL_LOGIN_COUNT = TrialConstants.RESET_TRIAL_LOGIN_COUNT
    private val RESET_TRIAL_AUTO_TIMER_COUNT = TrialConstants.RESET_TRIAL_AUTO_TIMER_COUNT

    // 试用期基准值（登录次数、自动报时次数）
    private val PREF_TRIAL_BASELINE_LOGIN_COUNT = TrialConstants.PREF_TRIAL_BASELINE_LOGIN_COUNT
    private val PREF_TRIAL_BASELINE_AUTO_COUNT = TrialConstants.PREF_TRIAL_BASELINE_AUTO_COUNT
    // 记录试用期基准值对应的版本号（用于判断是软件升级还是降级）
    private val PREF_TRIAL_VERSION = TrialConstants.PREF_TRIAL_VERSION
    // 标记试用期基准值是否已从服务器同步过
    private val PREF_TRIAL_BASELINE_SYNCED = TrialConstants.PREF_TRIAL_BASELINE_SYNCED
    @Volatile
    internal var autoTimerCount = TrialConstants.DEFAULT_AUTO_TIMER_COUNT
        private set


    private fun processUserDataResponse(connection: HttpURLConnection): Boolean {
        val response = StringBuilder()
        try {
            val reader = BufferedReader(InputStreamReader(connection.inputStream))
            var line: String?
            while (reader.readLine().also { line = it } != null) {
                response.append(line)
            }
            reader.close()
            
            // 打印服务器返回的原始内容（用于调试）
            LogUtils.d(TAG, "获取用户数据响应内容: $response")
        } catch (e: Exception) {
            LogUtils.e(TAG, "读取响应失败: ${e.message}", e)
            return false
        }

        // 尝试解析JSON响应
        try {
            // 提取JSON内容（处理可能包含非JSON内容的情况）
            val jsonString = extractJsonFromResponse(response.toString())
            val jsonResponse = JSONObject(jsonString)
            val success = jsonResponse.optBoolean("success", false)

            if (!success) {
                // 服务器返回"设备不存在"时视为首次使用
                val serverMessage = jsonResponse.optString("message", "未知错误")
                if (serverMessage.contains("设备不存在")) {
                    LogUtils.d(TAG, "服务器无此设备，视为首次使用：跳过再次拉取，并标记已处理首启同步")
                    try {
                        getSharedPreferences().edit().putBoolean(PREF_HAS_SYNCED_FROM_REMOTE, true).apply()
                    } catch (_: Exception) {}
                    return false
                }
                LogUtils.e(TAG, "获取用户数据失败: $serverMessage")
                return false
            }

            val data = jsonResponse.optJSONObject("data")
            if (data == null) {
                LogUtils.d(TAG, "从服务器同步数据成功，但无用户数据")
                return false
            }

            // 判断服务器是否有数据
            // 如果服务器返回 data 对象且包含至少一个关键字段，则认为服务器有数据
            // 关键字段：loginCount、autoTimerCount、usageTime
            val hasServerData = data.has("loginCount") || 
                               data.has("autoTimerCount") || 
                               data.has("usageTime")
            
            LogUtils.d(TAG, "服务器是否有数据: $hasServerData")

            // 读取本地的登录次数，用于对比
            val localLoginCount = getSharedPreferences().getInt(PREF_LOGIN_COUNT, 0)
            // 记录是否需要将本地更大值回推到服务器
            var needPushToServer = false

            val dataObj = data
            val prefs = getSharedPreferences().edit()

            // 先保存支付状态到临时变量
            val serverIsPaid = dataObj.optBoolean("isPaid", false)
            
            // 记录同步开始时的状态
            val currentLocalIsPaid = isPaid()
            val currentLocalRealPaid = isRealPaidOnly()
            val currentTemporaryActivated = isTemporaryActivated()
            
            // 检查本地是否有订单ID记录
            val localOrderId = getSharedPreferences().getString(PREF_ORDER_ID, null)
            val hasRecentOrderId = !localOrderId.isNullOrEmpty()
            
            // 检查最近一次支付时间（30秒内）
            val lastPaymentTimeStr = getSharedPreferences().getString(PREF_LAST_PAYMENT_TIME, null)
            var hasRecentPayment = false
            if (!lastPaymentTimeStr.isNullOrEmpty()) {
                try {
                    val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                    val paymentTime = sdf.parse(lastPaymentTimeStr)
                    val now = System.currentTimeMillis()
                    val paymentTimestamp = paymentTime?.time ?: 0L
                    val timeDiff = now - paymentTimestamp
                    // 30秒内的支付记录，可能是新的支付，保护本地状态
                    hasRecentPayment = timeDiff > 0 && timeDiff < 30_000
                } catch (e: Exception) {
                    hasRecentPayment = false
                }
            }
            
            // 如果本地已付费但服务器返回未付费，且有订单ID且30秒内刚支付，可能是旧的同步响应，保持本地状态
            val shouldProtectLocalPaidStatus = currentLocalIsPaid && !serverIsPaid && hasRecentOrderId && hasRecentPayment
            
            val finalIsPaid = if (shouldProtectLocalPaidStatus) {
                LogUtils.w(TAG, "检测到支付状态不一致：本地isPaid=true，服务器isPaid=false，但有订单ID且支付时间在30秒内，可能是旧的同步响应，保持本地付费状态")
                true // 保持本地付费状态
            } else {
                serverIsPaid // 使用服务器状态
            }
            
            prefs.putBoolean(PREF_PAYMENT_STATUS, finalIsPaid)
            prefs.putBoolean(PREF_REAL_PAID_SERVER, finalIsPaid)

            // 处理activeStatus字段（有效取值0~2）
            // 如果需要保护本地付费状态，但服务器返回activeStatus=0（未激活），也保持本地激活状态
            val remoteActiveStatus = try {
                dataObj.optInt("activeStatus", -1)
            } catch (_: Exception) { -1 }
            
            val finalActiveStatus = if (shouldProtectLocalPaidStatus && remoteActiveStatus == 0) {
                LogUtils.w(TAG, "检测到激活状态不一致：本地已付费，但服务器activeStatus=0，但有订单ID且支付时间在30秒内，可能是旧的同步响应，保持本地激活状态=1")
                1 // 保持本地激活状态
            } else if (remoteActiveStatus in 0..2) {
                remoteActiveStatus // 使用服务器状态
            } else {
                getActiveStatus() // 保持本地状态
            }
            prefs.putInt(PREF_ACTIVE_STATUS, finalActiveStatus)
            prefs.apply()
            
            // 记录同步后的状态，检测是否有变化
            val newTemporaryActivated = isTemporaryActivated()
            val paymentStatusChanged = finalIsPaid != currentLocalIsPaid || finalIsPaid != currentLocalRealPaid
            val temporaryActivatedChanged = newTemporaryActivated != currentTemporaryActivated
            
            if (paymentStatusChanged || temporaryActivatedChanged) {
                LogUtils.d(TAG, "从服务器同步后检测到状态变化: isPaid=$currentLocalIsPaid->$finalIsPaid, realPaid=$currentLocalRealPaid->$finalIsPaid, temporaryActivated=$currentTemporaryActivated->$newTemporaryActivated")
                try { broadcastPaymentStatusChanged(finalIsPaid) } catch (_: Exception) {}
            }

            // 顺带同步服务器上的注册邮箱到本地
            // 服务器 data.email 可能是字符串或 null
            try {
                val remoteEmailRaw = dataObj.optString("email", "")
                val remoteEmail = remoteEmailRaw.trim()
                val emailPrefs = context.getSharedPreferences("email_registration", Context.MODE_PRIVATE)
                val emailEd = emailPrefs.edit()
                if (remoteEmail.isNotEmpty() && !remoteEmail.equals("null", ignoreCase = true)) {
                    emailEd.putBoolean("email_registered", true)
                    emailEd.putString("registered_email", remoteEmail)
                } else {
                    emailEd.putBoolean("email_registered", false)
                    emailEd.remove("registered_email")
                }
                emailEd.apply()
                LogUtils.d(TAG, "已从服务器同步邮箱: ${if (remoteEmail.isNotEmpty()) remoteEmail else "未绑定邮箱"}")
                
                // 获取邮箱后，重新检查管理员身份
                if (remoteEmail.isNotEmpty()) {
                    try {
                        LogUtils.d(TAG, "邮箱同步成功，检查管理员身份: $remoteEmail")
                        CoroutineScope(Dispatchers.IO).launch {
                            try {
                                val isAdmin = com.renvoro.timer.utils.AdminRoleManager.forceRefresh(context, remoteEmail)
                                LogUtils.d(TAG, "管理员身份检查结果: ${if (isAdmin) "管理员身份" else "非管理员身份"}")
                            } catch (e: Exception) {
                                LogUtils.e(TAG, "邮箱同步后检查管理员身份失败: ${e.message}", e)
                            }
                        }
                    } catch (e: Exception) {
                        LogUtils.e(TAG, "启动管理员身份检查协程失败: ${e.message}", e)
                    }
                }
            } catch (e: Exception) {
                LogUtils.e(TAG, "同步邮箱到本地时异常: ${e.message}", e)
            }

            // 1) 同步登录总次数：取 max(远程, 本地) 作为最终值
            val remoteLoginCount = dataObj.optInt("loginCount", 0)
            // 优先保留本地更大值，仅当两者都<=0时才初始化为1
            val finalLoginCount = when {
                remoteLoginCount < localLoginCount -> { needPushToServer = true; localLoginCount }
                remoteLoginCount <= 0 && localLoginCount <= 0 -> 1 // 首次
                else -> remoteLoginCount
            }
            prefs.putInt(PREF_LOGIN_COUNT, finalLoginCount)
            LogUtils.d(TAG, "软件打开次数同步: 远程=$remoteLoginCount, 本地=$localLoginCount, 采用=$finalLoginCount, needPush=$needPushToServer")

            // 同步自动报时次数：取 max(远程, 本地) 作为最终值
            val remoteAuto = try { dataObj.optInt("autoTimerCount", 0) } catch (_: Exception) { 0 }
            val localAuto = getAutoTimerCount()
            val finalAuto = if (remoteAuto < localAuto) { needPushToServer = true; localAuto } else remoteAuto
            getSharedPreferences().edit().putInt(PREF_AUTO_TIMER_COUNT, finalAuto).apply()
            autoTimerCount = finalAuto
            LogUtils.d(TAG, "自动报时次数同步: 远程=$remoteAuto, 本地=$localAuto, 采用=$finalAuto, needPush=$needPushToServer")

            // 3) 同步试用期基准值
            try {
                val remoteBaselineLogin = dataObj.optInt("trial_baseline_login_count", -1)
                val remoteBaselineAuto = dataObj.optInt("trial_baseline_auto_count", -1)
                val remoteTrialVersion = if (dataObj.has("trial_version")) {
                    if (dataObj.isNull("trial_version")) null else dataObj.optString("trial_version", "")
                } else {
                    null
                }
                
                if (remoteBaselineLogin >= 0 && remoteBaselineAuto >= 0 && !remoteTrialVersion.isNullOrEmpty()) {
                    val sp = getSharedPreferences()
                    val localBaselineLogin = sp.getInt(PREF_TRIAL_BASELINE_LOGIN_COUNT, -1)
                    val localBaselineAuto = sp.getInt(PREF_TRIAL_BASELINE_AUTO_COUNT, -1)
                    val localTrialVersion = sp.getString(PREF_TRIAL_VERSION, null)
                    
                    // 获取当前软件版本号
                    val currentVersion = try {
                        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                        packageInfo.versionName
                    } catch (e: Exception) {
                        null
                    }
                    
                    // 确定最终使用的基准值
                    var finalLoginBaseline = remoteBaselineLogin  // 默认使用服务器返回的值
                    var finalAutoBaseline = remoteBaselineAuto
                    var finalTrialVersion = remoteTrialVersion
                    
                    // 服务器版本号与当前版本不同且为版本升级：用当前值作为新基准值，并上传给服务器
                    if (currentVersion != null && remoteTrialVersion != currentVersion && isVersionUpgrade(remoteTrialVersion, currentVersion)) {
                        finalLoginBaseline = finalLoginCount
                        finalAutoBaseline = finalAuto
                        finalTrialVersion = currentVersion  // 更新为当前版本
                        needPushToServer = true  // 需要上传给服务器
                        
                        // 计算新版本的试用期限制（当前值 + 增量值）
                        val newVersionLoginLimit = RESET_TRIAL_LOGIN_COUNT + finalLoginCount
                        val newVersionAutoLimit = RESET_TRIAL_AUTO_TIMER_COUNT + finalAuto
                        LogUtils.i(TAG, "\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550")
                        LogUtils.i(TAG, "【版本升级重置试用期】检测到版本升级: $remoteTrialVersion -> $currentVersion")
                        LogUtils.i(TAG, "已将当前值作为新版本基准值: 登录次数=$finalLoginCount, 自动报时=$finalAuto")
                        LogUtils.i(TAG, "新版本试用期限制（额外增加${RESET_TRIAL_LOGIN_COUNT}次）: 登录次数≤$newVersionLoginLimit (相对值≤$RESET_TRIAL_LOGIN_COUNT), 自动报时≤$newVersionAutoLimit (相对值≤$RESET_TRIAL_AUTO_TIMER_COUNT)")
                        LogUtils.i(TAG, "\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550")
                    } else if (localBaselineLogin >= 0 && localBaselineAuto >= 0 && localTrialVersion != null) {
                        // 本地有基准值
                        if (localTrialVersion == remoteTrialVersion) {
                            // 版本号相同，比较基准值
                            if (localBaselineLogin > remoteBaselineLogin || localBaselineAuto > remoteBaselineAuto) {
                                // 本地基准值更大，使用本地基准值，并需要上传给服务器
                                finalLoginBaseline = localBaselineLogin
                                finalAutoBaseline = localBaselineAuto
                                finalTrialVersion = localTrialVersion
                                needPushToServer = true
                                LogUtils.d(TAG, "本地基准值更大，使用本地值并推送到服务器: 登录次数=${localBaselineLogin}(服务器=${remoteBaselineLogin}), 自动报时=${localBaselineAuto}(服务器=${remoteBaselineAuto})")
                            } else {
                                // 服务器基准值更大或相等，使用服务器基准值（已在上面设置）
                                LogUtils.d(TAG, "服务器基准值更大或相等，使用服务器值: 登录次数=${remoteBaselineLogin}(本地=${localBaselineLogin}), 自动报时=${remoteBaselineAuto}(本地=${localBaselineAuto})")
                            }
                        } else if (currentVersion != null && localTrialVersion != currentVersion && isVersionUpgrade(localTrialVersion, currentVersion)) {
                            // 本地版本升级：用当前值作为新基准值
                            finalLoginBaseline = finalLoginCount
                            finalAutoBaseline = finalAuto
                            finalTrialVersion = currentVersion  // 更新为当前版本
                            needPushToServer = true  // 需要上传给服务器
                            // 计算新版本的试用期限制（当前值 + 增量值）
                            val newVersionLoginLimit = RESET_TRIAL_LOGIN_COUNT + finalLoginCount
                            val newVersionAutoLimit = RESET_TRIAL_AUTO_TIMER_COUNT + finalAuto
                            LogUtils.i(TAG, "\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550")
                            LogUtils.i(TAG, "【版本升级重置试用期】检测到本地版本升级: $localTrialVersion -> $currentVersion")
                            LogUtils.i(TAG, "已将当前值作为新版本基准值: 登录次数=$finalLoginCount, 自动报时=$finalAuto")
                            LogUtils.i(TAG, "新版本试用期限制（额外增加${RESET_TRIAL_LOGIN_COUNT}次）: 登录次数≤$newVersionLoginLimit (相对值≤$RESET_TRIAL_LOGIN_COUNT), 自动报时≤$newVersionAutoLimit (相对值≤$RESET_TRIAL_AUTO_TIMER_COUNT)")
                            LogUtils.i(TAG, "\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550")
                        } else {
                            // 版本号不同且不是本地版本升级：
                            // 降级时保持本地基准值不变，否则使用服务器基准值
                            if (currentVersion != null) {
                                if (isVersionUpgrade(currentVersion, localTrialVersion)) {
                                    // 当前版本低于本地记录版本：保持本地基准值不变
                                    finalLoginBaseline = localBaselineLogin
                                    finalAutoBaseline = localBaselineAuto
                                    finalTrialVersion = currentVersion  // 更新为当前版本
                                    needPushToServer = true  // 更新版本号需要推送到服务器
                                    LogUtils.d(TAG, "检测到版本降级: $localTrialVersion -> $currentVersion，保持本地基准值不变: 登录次数=${localBaselineLogin}(服务器=${remoteBaselineLogin}), 自动报时=${localBaselineAuto}(服务器=${remoteBaselineAuto})")
                                } else if (isVersionUpgrade(currentVersion, remoteTrialVersion)) {
                                    // 当前版本低于服务器记录版本，也是降级
                                    finalLoginBaseline = localBaselineLogin
                                    finalAutoBaseline = localBaselineAuto
                                    finalTrialVersion = currentVersion  // 更新为当前版本
                                    needPushToServer = true
                                    LogUtils.d(TAG, "检测到版本降级（服务器版本不同）: 本地版本=$localTrialVersion, 服务器版本=$remoteTrialVersion, 当前版本=$currentVersion，保持本地基准值不变: 登录次数=${localBaselineLogin}(服务器=${remoteBaselineLogin}), 自动报时=${localBaselineAuto}(服务器=${remoteBaselineAuto})")
                                } else if (isVersionUpgrade(currentVersion, localTrialVersion) || isVersionUpgrade(currentVersion, remoteTrialVersion)) {
                                    // 记录的版本高于当前版本：保持本地基准值不变
                                    finalLoginBaseline = localBaselineLogin
                                    finalAutoBaseline = localBaselineAuto
                                    finalTrialVersion = currentVersion
                                    needPushToServer = true
                                    LogUtils.d(TAG, "检测到降级（trial_version > app_version）: 本地版本=$localTrialVersion, 服务器版本=$remoteTrialVersion, 当前版本=$currentVersion，保持本地基准值不变: 登录次数=${localBaselineLogin}(服务器=${remoteBaselineLogin}), 自动报时=${localBaselineAuto}(服务器=${remoteBaselineAuto})")
                                } else {
                                    // 版本号不同且不是升级/降级，使用服务器基准值（已在上面设置）
                                    LogUtils.d(TAG, "版本号不同且不是升级，使用服务器基准值: 服务器版本=$remoteTrialVersion(本地=$localTrialVersion), 登录次数=${remoteBaselineLogin}(本地=${localBaselineLogin}), 自动报时=${remoteBaselineAuto}(本地=${localBaselineAuto})")
                                }
                            } else {
                                // 无法获取当前版本：使用服务器基准值（已在上面设置）
                                LogUtils.d(TAG, "版本号信息不完整，使用服务器基准值: 服务器版本=$remoteTrialVersion(本地=$localTrialVersion), 登录次数=${remoteBaselineLogin}(本地=${localBaselineLogin}), 自动报时=${remoteBaselineAuto}(本地=${localBaselineAuto})")
                            }
                        }
                    } else {
                        // 本地没有基准值，判断是否为首次安装
                        val isFirstInstall = if (remoteBaselineLogin == 0 && remoteBaselineAuto == 0) {
                            // 服务器基准值也是初始值（0, 0）
                            true
                        } else if (remoteBaselineLogin <= 1 && remoteBaselineAuto <= 1) {
                            // 服务器基准值接近初始值（≤1）：服务器版本号为空或与当前版本相同时视为首次安装
                            if (remoteTrialVersion.isEmpty()) {
                                true
                            } else if (currentVersion != null && remoteTrialVersion == currentVersion) {
                                true
                            } else {
                                false
                            }
                        } else {
                            // 服务器基准值大于初始值但本地没有基准值，使用服务器基准值
                            false
                        }
                        
                        if (isFirstInstall) {
                            // 首次安装：基准值初始化为 0, 0
                            finalLoginBaseline = 0
                            finalAutoBaseline = 0
                            finalTrialVersion = currentVersion ?: remoteTrialVersion  // 使用当前版本或服务器版本
                            needPushToServer = true  // 需要上传给服务器
                            LogUtils.i(TAG, "【首次安装】服务器基准值也为初始值且版本匹配，初始化基准值: 登录次数=0, 自动报时=0, 版本=${finalTrialVersion}")
                        } else {
                            // 不是首次安装：使用服务器基准值
                            LogUtils.d(TAG, "本地没有基准值，使用服务器基准值: 登录次数=${remoteBaselineLogin}, 自动报时=${remoteBaselineAuto}, 版本=${remoteTrialVersion}")
                        }
                    }
                    
                    // 检查是否需要更新基准值和版本号
                    val needUpdateBaseline = (finalLoginBaseline != localBaselineLogin) || 
                                            (finalAutoBaseline != localBaselineAuto) ||
                                            (finalTrialVersion != localTrialVersion)
                    
                    if (!needUpdateBaseline) {
                        // 本地基准值已经是最新值，只需要标记已同步过（如果还没标记）
                        if (!sp.getBoolean(PREF_TRIAL_BASELINE_SYNCED, false)) {
                            prefs.putBoolean(PREF_TRIAL_BASELINE_SYNCED, true)
                            prefs.commit()
                            LogUtils.d(TAG, "标记试用期基准值已从服务器同步")
                        }
                    } else {
                        // 需要同步更新基准值和版本号
                        prefs.putInt(PREF_TRIAL_BASELINE_LOGIN_COUNT, finalLoginBaseline)
                        prefs.putInt(PREF_TRIAL_BASELINE_AUTO_COUNT, finalAutoBaseline)
                        prefs.putString(PREF_TRIAL_VERSION, finalTrialVersion)
                        prefs.putBoolean(PREF_TRIAL_BASELINE_SYNCED, true)
                        prefs.commit()
                        LogUtils.d(TAG, "试用期基准值同步: 登录次数=$finalLoginBaseline(远程=$remoteBaselineLogin, 本地=$localBaselineLogin), 自动报时=$finalAutoBaseline(远程=$remoteBaselineAuto, 本地=$localBaselineAuto), 版本=$finalTrialVersion(远程=$remoteTrialVersion, 本地=$localTrialVersion), needPush=$needPushToServer")
                    }
                } else {
                    // 服务器未返回基准值数据
                    val sp = getSharedPreferences()
                    val wasSynced = sp.getBoolean(PREF_TRIAL_BASELINE_SYNCED, false)
                    
                    if (!wasSynced) {
                        // 服务器未返回基准值，标记已同步过
                        val editor = sp.edit()
                        editor.putBoolean(PREF_TRIAL_BASELINE_SYNCED, true)
                        editor.apply()
                        LogUtils.d(TAG, "服务器未返回基准值数据，标记已同步过（服务器确实没有数据）")
                    }
                }
            } catch (e: Exception) {
                LogUtils.e(TAG, "同步试用期基准值失败", e)
            }

            
            // 同步 firstInstallTime 取最早值
            val remoteFirstInstallTimeStr = dataObj.optString("firstInstallTime", "")
            val remoteCreateTimeStr = dataObj.optString("createTime", "")
            
            // firstInstallTime 早于本地时才保存，createTime 单独保存为毫秒值
            try {
                val formats = listOf(
                    "yyyy-MM-dd HH:mm:ss",
                    "yyyy-MM-dd HH:mm:ss.SSS",
                    "yyyy-MM-dd'T'HH:mm:ss'Z'",
                    "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                    "yyyy-MM-dd'T'HH:mm:ssXXX",
                    "yyyy-MM-dd'T'HH:mm:ss.SSSXXX"
                )
                fun parseMs(s: String): Long? {
                    for (f in formats) {
                        try {
                            val sdf = SimpleDateFormat(f, Locale.getDefault())
                            return sdf.parse(s)?.time
                        } catch (_: Exception) { /* 尝试下一个格式 */ }
                    }
                    return null
                }
                val sp = getSharedPreferences()
                val localStr = sp.getString(PREF_FIRST_INSTALL_TIME, null)
                val localMs = localStr?.let { parseMs(it) }
                
                val systemMs = try {
                    context.packageManager.getPackageInfo(context.packageName, 0).firstInstallTime
                } catch (_: Exception) { null }
                
                // 本地已知的最早值
                val earliest = listOfNotNull(localMs, systemMs).minOrNull()
                val remoteWindowMs = parseMs(remoteFirstInstallTimeStr)
                val remoteCreateTimeMs = parseMs(remoteCreateTimeStr)
                
                if (remoteWindowMs != null && (earliest == null || remoteWindowMs < earliest)) {
                    prefs.putString(PREF_FIRST_INSTALL_TIME, remoteFirstInstallTimeStr)
                }
                if (remoteCreateTimeMs != null && remoteCreateTimeMs > 0) {
                    prefs.putLong(PREF_SERVER_CREATE_TIME_MS, remoteCreateTimeMs)
                }
            } catch (_: Exception) {}
            
            // 保存支付订单号+金额（若服务器返回）
            val serverOrderId = dataObj.optString("orderId", "")
            if (serverOrderId.isNotEmpty()) prefs.putString(PREF_ORDER_ID, serverOrderId)
            val serverAmount = dataObj.optDouble("amount", 0.0)
            if (serverAmount > 0) {
                prefs.putFloat(PREF_PAYMENT_AMOUNT, serverAmount.toFloat())
            }

            prefs.apply()

            // 通知 UI 同步完成，驱动校验刷新
            try { broadcastSyncUserStatus("remote_sync_complete", true) } catch (_: Exception) {}

            // 本地更大的数据回推到服务器
            if (needPushToServer) {
                LogUtils.d(TAG, "本地数据大于服务器，触发同步回推服务器以覆盖较小值")
                try {
                    syncLocalDataToRemote()
                } catch (e: Exception) {
                    // 回推失败不影响本地结果
                }
            }

            // 读取最新（已合并后）的数值用于日志输出
            val newLocalLoginCount = getSharedPreferences().getInt(PREF_LOGIN_COUNT, 0)
            LogUtils.d(TAG, "远程数据同步到本地成功: 软件打开次数=$newLocalLoginCount, 是否付费=$serverIsPaid")
            return true
        } catch (e: Exception) {
            LogUtils.e(TAG, "解析响应JSON失败: ${e.message}", e)
        }

        return false
    }

}
