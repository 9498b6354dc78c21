package com.renvoro.timer.ui.common

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.button.MaterialButton
import com.renvoro.timer.R
import com.renvoro.timer.util.ChineseScriptUtil
import com.renvoro.timer.utils.AppUpdateChecker
import com.renvoro.timer.utils.DeviceInfoManager
import com.renvoro.timer.utils.LogUtils
import com.renvoro.timer.utils.PaymentManager

/**
 * Every lateinit view must be bound before initializeAppInfo runs. The outer catch block writes to
 * those same views, so an unbound view would throw again from inside the catch.
 */
class OtherSettingsComponent @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : ConstraintLayout(context, attrs) {
    
    // Device/App info views
    private var deviceInfoManager: DeviceInfoManager? = null
    private var paymentManager: PaymentManager? = null
    private var rawDeviceId: String = ""
    /**
     * Expanded by default.
     */
    private var isAppInfoExpanded: Boolean = true
    private lateinit var appInfoItem: LinearLayout
    private lateinit var appInfoContainer: LinearLayout
    private lateinit var tvDeviceIdLabel: TextView
    private lateinit var tvDeviceId: TextView
    private lateinit var btnToggleDeviceId: ImageView
    private lateinit var tvBindDeviceId: TextView
    private lateinit var tvFirstInstallTime: TextView
    private lateinit var tvUsageCount: TextView
    private lateinit var tvUsageTime: TextView
    private lateinit var tvActivationStatus: TextView
    private lateinit var tvActivationMethod: TextView
    private lateinit var tvActivationTime: TextView
    private lateinit var tvOrderNo: TextView
    private lateinit var tvActivationNote: TextView
    private lateinit var tvActivationTransferMore: TextView
    private lateinit var tvActivationTransferTip: TextView
    private lateinit var btnBuyFullVersion: MaterialButton
    private lateinit var btnPlayVideo: TextView
    private lateinit var feedbackItem: LinearLayout
    
    /**
     * forceRefreshPayment only reaches loadPaymentInfoAsync, which is called only for a paid
     * activation that is neither sponsor nor special-group. Every other state ignores it.
     */
    fun initializeAppInfo(forceRefreshPayment: Boolean) {
        try {
            // 初始化管理器
            deviceInfoManager = DeviceInfoManager(context)
            paymentManager = PaymentManager.getInstance(context)

            // 获取设备信息
            val deviceId = deviceInfoManager?.getDeviceId() ?: "未知"
            
            // 更新设备号标签
            ChineseScriptUtil.setStyledText(tvDeviceIdLabel, context, "本机设备号:")
            // 获取到有效设备号时，记住并显示；否则使用占位文本
            val validDeviceId = deviceId.takeIf { it.isNotBlank() && it != "未知" }
            // rawDeviceId is empty whenever no usable id exists. The "未知" placeholder and blank
            // ids both count as unusable.
            rawDeviceId = validDeviceId ?: ""
            if (validDeviceId != null) {
                renderDeviceId()
            } else {
                // Without a real id there is nothing to mask or reveal, so the toggle is hidden
                // and the placeholder text is shown directly.
                btnToggleDeviceId.visibility = View.GONE
                tvDeviceId.text = deviceId
            }
            
            // 加载引导绑定信息（本机作为受邀人）
            val bindPrefs = context.getSharedPreferences("device_bind_prefs", Context.MODE_PRIVATE)
            val inviterDeviceId = bindPrefs.getBoolean("has_bind_device", false) to bindPrefs.getString("bind_device_id", "")
            // Both the bound flag and a non-empty stored id are required. A flag left true with an
            // empty id still shows "无".
            if (inviterDeviceId.first && !inviterDeviceId.second.isNullOrEmpty()) {
                val prefix = "受邀人设备号: \n"
                tvBindDeviceId.text = createGoldenDeviceIdText(prefix, inviterDeviceId.second!!)
            } else {
                ChineseScriptUtil.setStyledText(tvBindDeviceId, context, "受邀人设备号: 无")
            }
            
            // 加载引导用户信息（本机作为邀请人）
            updateBindEmailDisplay()
            
            // 加载首次安装时间（优先使用服务器创建日期，其次缓存，最后回退到系统记录的首次安装时间）
            runCatching {
                val paymentPrefs = (paymentManager ?: PaymentManager.getInstance(context)).getSharedPreferences()
                // getLong throws ClassCastException if this key was stored with another type.
                // Falling back to 0 treats that case as "no server time", so the cached string and
                // then PackageManager are tried next.
                val serverCreateMs = try { paymentPrefs.getLong("server_create_time_ms", 0L) } catch (_: Exception) { 0L }
                val firstInstallTime = paymentPrefs.getString("first_install_time", null)
                // Precedence is server creation time, then the cached install string, then
                // PackageManager's firstInstallTime. A server time of 0 or less counts as absent.
                val displayFirstInstall = if (serverCreateMs > 0L) {
                    // Formatted with the default locale and the device's current time zone.
                    java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault()).format(java.util.Date(serverCreateMs))
                } else if (!firstInstallTime.isNullOrEmpty()) {
                    firstInstallTime
                } else {
                    // 最终回退：从PackageManager获取首次安装时间
                    try {
                        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                        java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault()).format(
                            java.util.Date(packageInfo.firstInstallTime)
                        )
                    } catch (_: Exception) {
                        "未知"
                    }
                }
                ChineseScriptUtil.setStyledText(tvFirstInstallTime, context, "首次安装时间: $displayFirstInstall")
            }.onFailure {
                ChineseScriptUtil.setStyledText(tvFirstInstallTime, context, "首次安装时间: 加载失败")
            }
            
            // 显示软件打开次数（自动计数）
            val loginCount = paymentManager?.getLoginCount() ?: 0
            ChineseScriptUtil.setStyledText(tvUsageCount, context, "软件打开次数: ${loginCount}次")

            // 显示自动报时次数
            updateAutoTimerCountDisplay()
            
            // 显示激活状态
            val isActivated = paymentManager?.isPaid() ?: false
            val isTemporaryActivated = paymentManager?.isTemporaryActivated() ?: false
            val isSpecialGroupDevice = paymentManager?.isSpecialGroupDevice() ?: false
            
            // 显示"激活转移"菜单标签：非临时激活且非赞助打赏激活时显示
            try {
                val isSponsor = paymentManager?.isSponsorRewardActivation() == true
                // The condition only excludes temporary and sponsor activations, so the label also
                // shows on devices that are not activated.
                tvActivationTransferMore.visibility = if (!isTemporaryActivated && !isSponsor) View.VISIBLE else View.GONE
                if (tvActivationTransferMore.visibility == View.VISIBLE) startActivationMoreBadgeAnimation() else stopActivationMoreBadgeAnimation()
            } catch (_: Exception) {
                tvActivationTransferMore.visibility = View.GONE
                stopActivationMoreBadgeAnimation()
            }

            // Temporary is checked before paid, so a device reporting both flags is shown as
            // temporary.
            val status = if (isTemporaryActivated) "已激活(临时)" else if (isActivated) "已激活(永久)" else "未激活"
            ChineseScriptUtil.setStyledText(tvActivationStatus, context, "激活状态: $status")
            
            // 根据激活状态和特殊群体设备显示相应信息
            if (isSpecialGroupDevice && isActivated) {
                // 特殊群体永久免费设备，显示备注信息
                ChineseScriptUtil.setStyledText(tvActivationNote, context, "备注: 本软件对特殊人群永久免费")
                tvActivationNote.visibility = View.VISIBLE
                tvActivationMethod.visibility = View.GONE
                tvActivationTime.visibility = View.GONE
                tvOrderNo.visibility = View.GONE
            } else if (isActivated && paymentManager?.isSponsorRewardActivation() == true) {
                // 赞助打赏激活：显示激活方式，隐藏激活时间与订单号
                tvActivationNote.visibility = View.GONE
                tvActivationMethod.visibility = View.VISIBLE
                tvActivationTime.visibility = View.GONE
                tvOrderNo.visibility = View.GONE
                // Falls back to the default label when no method is stored or it is blank after
                // trimming.
                val method = paymentManager?.let { pm ->
                    pm.getSharedPreferences()?.getString("activation_method", null)?.trim()?.takeIf { it.isNotEmpty() }
                } ?: "赞助打赏激活"
                ChineseScriptUtil.setStyledText(tvActivationMethod, context, "激活方式: $method")
            } else if (isActivated) {
                // 已付费激活设备，显示详细信息
                tvActivationNote.visibility = View.GONE
                tvActivationMethod.visibility = View.VISIBLE
                tvActivationTime.visibility = View.VISIBLE
                tvOrderNo.visibility = View.VISIBLE

                // 预填充缓存信息
                run {
                    val prefs = paymentManager?.getSharedPreferences()
                    val cachedMethod = prefs?.getString("activation_method", null)
                    val cachedPayWay = prefs?.getString("cached_pay_way", null)
                    val cachedTime = prefs?.getString("cached_payment_time", null)
                        ?: prefs?.getString("last_payment_time", null)
                    val cachedOrderId = prefs?.getString("cached_order_id", null)
                        ?: prefs?.getString("order_id", null)

                    // An admin pay way overrides any cached activation method. The comparison
                    // trims, so surrounding spaces don't matter.
                    if (cachedPayWay?.isNotBlank() == true && cachedPayWay.trim() == "管理员激活") {
                        ChineseScriptUtil.setStyledText(tvActivationMethod, context, "激活方式: 免付费特权激活")
                    } else {
                        if (cachedMethod != null) ChineseScriptUtil.setStyledText(tvActivationMethod, context, "激活方式: $cachedMethod")
                        else ChineseScriptUtil.setStyledText(tvActivationMethod, context, "激活方式: 加载中...")
                    }

                    // "未知" is treated as missing, the same as null or empty.
                    if (!cachedTime.isNullOrEmpty() && cachedTime != "未知") ChineseScriptUtil.setStyledText(tvActivationTime, context, "激活时间: $cachedTime")
                    else ChineseScriptUtil.setStyledText(tvActivationTime, context, "激活时间: 加载中...")

                    // "无" is treated as missing, the same as null or empty.
                    if (!cachedOrderId.isNullOrEmpty() && cachedOrderId != "无") updateOrderNoDisplay(cachedOrderId)
                    else updateOrderNoDisplay("加载中...")
                }

                // 异步加载支付信息
                if (!isSpecialGroupDevice) {
                    loadPaymentInfoAsync(forceRefreshPayment)
                }
            } else {
                // 未激活设备，隐藏所有额外信息
                tvActivationNote.visibility = View.GONE
                tvActivationMethod.visibility = View.GONE
                tvActivationTime.visibility = View.GONE
                tvOrderNo.visibility = View.GONE
            }

            // 显示温馨提示（激活转移）：仅在"已付费激活且非赞助打赏激活"时显示
            try {
                // Shown only for permanent paid activations that are neither special-group nor
                // sponsor.
                if (isActivated && !isTemporaryActivated && !isSpecialGroupDevice && paymentManager?.isSponsorRewardActivation() != true) {
                    val tipText = cs("温馨提示:请务必保存好本机设备号和订单号,以便更换手机后可以免费进行激活转移.")
                    tvActivationTransferTip.text = highlightKeywords(tipText, listOf(
                        cs("温馨提示"),
                        cs("本机设备号"),
                        cs("订单号"),
                        cs("免费"),
                        cs("激活转移")
                    ))
                    tvActivationTransferTip.visibility = View.VISIBLE
                } else {
                    tvActivationTransferTip.visibility = View.GONE
                }
            } catch (_: Exception) {
                tvActivationTransferTip.visibility = View.GONE
            }

            // 控制购买按钮显隐：若全局免费开关开启，则强制隐藏购买按钮
            val isPaymentRequired = AppUpdateChecker.isPaymentRequiredCached(context)
            // Only read in the unactivated branch below. There it hides the buy button when the
            // cached payment-required flag is off.
            val shouldShowBuy = when {
                isActivated -> false
                isTemporaryActivated -> false
                !isPaymentRequired -> false // 全局免费开关开启时隐藏
                else -> true
            }

            // 读取问题反馈显隐
            val fbStateGlobal = context.getSharedPreferences("feedback_state", Context.MODE_PRIVATE)
            val fbReachedLimit = fbStateGlobal.getBoolean("feedback_limit_reached", false)
            
            // 根据激活状态调整界面布局（已激活隐藏购买，未激活按条件显示购买）
            if (isActivated) {
                // 已激活用户：显示激活信息，隐藏购买按钮
                
                // 根据不同的激活类型设置标签的显示/隐藏状态
                if (isSpecialGroupDevice) {
                    // 特殊群体：只显示激活备注
                    tvActivationNote.visibility = View.VISIBLE
                    // Repeats visibility already set in the first activation block for the same
                    // cases. Because these writes come later, they are the ones that stand if the
                    // two blocks ever differ.
                    tvActivationMethod.visibility = View.GONE
                    tvActivationTime.visibility = View.GONE
                    tvOrderNo.visibility = View.GONE
                } else if (paymentManager?.isSponsorRewardActivation() == true) {
                    // 赞助打赏激活：显示激活方式，隐藏其他标签
                    tvActivationNote.visibility = View.GONE
                    tvActivationMethod.visibility = View.VISIBLE
                    tvActivationTime.visibility = View.GONE
                    tvOrderNo.visibility = View.GONE
                } else {
                    // 普通激活：显示激活方式、时间和订单号，隐藏激活备注
                    tvActivationNote.visibility = View.GONE
                    tvActivationMethod.visibility = View.VISIBLE
                    tvActivationTime.visibility = View.VISIBLE
                    tvOrderNo.visibility = View.VISIBLE
                }
                
                // 购买功能移至"激活转移"
                btnBuyFullVersion.visibility = View.GONE
                // 观看视频按钮始终隐藏
                run {
                    val prefs0 = context.getSharedPreferences("ComponentVisibilityPrefs", Context.MODE_PRIVATE)
                    prefs0.getBoolean("show_software_notice_info", true)
                    btnPlayVideo.visibility = View.GONE
                }
                
                // 应用信息为可折叠卡片：仅根据前缀键控制
                run {
                    val prefs0 = context.getSharedPreferences("ComponentVisibilityPrefs", Context.MODE_PRIVATE)
                    val showCard = prefs0.getBoolean("show_app_info_card", true)
                    appInfoItem.visibility = if (showCard) View.VISIBLE else View.GONE
                    // The container shows only when the card itself is visible and expanded.
                    // isAppInfoExpanded starts true, so it is open until collapsed.
                    appInfoContainer.visibility = if (appInfoItem.visibility == View.VISIBLE && isAppInfoExpanded) View.VISIBLE else View.GONE
                }
                // 问题反馈：达到上限后隐藏
                feedbackItem.visibility = if (fbReachedLimit) View.GONE else View.VISIBLE
                // 设置激活用户的背景样式
                appInfoContainer.setBackgroundResource(R.drawable.app_info_container_background)
            } else if (isTemporaryActivated) {
                // 限时激活用户：隐藏激活详情与购买
                tvActivationNote.visibility = View.GONE
                tvActivationMethod.visibility = View.GONE
                tvActivationTime.visibility = View.GONE
                tvOrderNo.visibility = View.GONE
                btnBuyFullVersion.visibility = View.GONE
                btnPlayVideo.visibility = View.GONE
                // 限时激活用户隐藏应用信息
                appInfoItem.visibility = View.GONE
                appInfoContainer.visibility = View.GONE
                // 问题反馈：达到上限后隐藏
                feedbackItem.visibility = if (fbReachedLimit) View.GONE else View.VISIBLE
                // 设置非激活用户的背景样式
                appInfoContainer.setBackgroundResource(R.drawable.app_info_container_background_inactive)
            } else {
                // 未激活用户：隐藏激活相关信息，显示购买按钮（若全局免费开关已开启，则强制隐藏购买）
                tvActivationNote.visibility = View.GONE
                tvActivationMethod.visibility = View.GONE
                tvActivationTime.visibility = View.GONE
                tvOrderNo.visibility = View.GONE
                btnBuyFullVersion.visibility = if (shouldShowBuy) View.VISIBLE else View.GONE
                // 观看视频按钮始终隐藏
                run {
                    val prefs0 = context.getSharedPreferences("ComponentVisibilityPrefs", Context.MODE_PRIVATE)
                    prefs0.getBoolean("show_software_notice_info", true)
                    btnPlayVideo.visibility = View.GONE
                }
                
                // 应用信息为可折叠卡片：未激活用户仅根据前缀键控制
                run {
                    val prefs0 = context.getSharedPreferences("ComponentVisibilityPrefs", Context.MODE_PRIVATE)
                    val showCard = prefs0.getBoolean("show_app_info_card", true)
                    appInfoItem.visibility = if (showCard) View.VISIBLE else View.GONE
                    appInfoContainer.visibility = if (appInfoItem.visibility == View.VISIBLE && isAppInfoExpanded) View.VISIBLE else View.GONE
                }
                // 问题反馈：达到上限后隐藏
                feedbackItem.visibility = if (fbReachedLimit) View.GONE else View.VISIBLE
                // 设置非激活用户的背景样式
                appInfoContainer.setBackgroundResource(R.drawable.app_info_container_background_inactive)
            }

            // 根据前缀偏好隐藏特定组件（不改变其他显隐逻辑）
            try { applyComponentVisibilityFromPrefs() } catch (_: Exception) {}
        } catch (e: Exception) {
            // Any failure above lands here. rawDeviceId is cleared so no earlier id stays behind
            // the toggle, and the buy button is shown whatever the real activation state is.
            LogUtils.e("OtherSettingsComponent", "初始化应用信息失败", e)
            ChineseScriptUtil.setStyledText(tvDeviceIdLabel, context, "本机设备号:")
            rawDeviceId = ""
            btnToggleDeviceId.visibility = View.GONE
            tvDeviceId.text = "加载失败"
            ChineseScriptUtil.setStyledText(tvFirstInstallTime, context, "首次安装时间: 加载失败")
            ChineseScriptUtil.setStyledText(tvUsageCount, context, "软件打开次数: 加载失败")
            ChineseScriptUtil.setStyledText(tvUsageTime, context, "自动报时次数: 加载失败")
            ChineseScriptUtil.setStyledText(tvActivationStatus, context, "激活状态: 加载失败")
            ChineseScriptUtil.setStyledText(tvActivationMethod, context, "激活方式: 加载失败")
            ChineseScriptUtil.setStyledText(tvActivationTime, context, "激活时间: 加载失败")
            updateOrderNoDisplay("加载失败")
            ChineseScriptUtil.setStyledText(tvActivationNote, context, "备注: 加载失败")
            // UI更新失败，确保购买按钮显示
            btnBuyFullVersion.visibility = View.VISIBLE
            // 异常情况下使用默认背景（未激活用户样式）
            appInfoContainer.setBackgroundResource(R.drawable.app_info_container_background_inactive)
        }

        // 尝试与服务器同步绑定状态
        try {
            // Runs outside the main try, so a bind-status sync is attempted even when
            // initialisation failed. Its exceptions are dropped.
            maybeSyncBindStatusFromServer()
        } catch (_: Exception) {}
        // Last step, reached on both success and failure, after every text above has been set.
        applyScript()
    }

    companion object {
        /**
         * Keeps the text up to and including the first '-' and from the last '-' on, and puts six
         * asterisks in between. For example, "AB-1234-5678-CD" has first=2 and last=12, giving
         * "AB-******-CD". With no dash, or only one (first == last), the input comes back
         * unchanged. Blank input is returned as is.
         */
        private fun maskCore(raw: String): String {
            if (raw.isBlank()) return raw
            val first = raw.indexOf('-')
            val last = raw.lastIndexOf('-')
            return if (first < 0 || first >= last) raw else raw.substring(0, first + 1) + "******" + raw.substring(last)
        }
    }

}
