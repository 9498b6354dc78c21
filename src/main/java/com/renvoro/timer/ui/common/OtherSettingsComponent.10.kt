package com.renvoro.timer.ui.common

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.LifecycleOwner
import com.renvoro.timer.R
import com.renvoro.timer.utils.AdminRoleManager
import com.renvoro.timer.utils.AppUpdateChecker
import com.renvoro.timer.utils.LogUtils
import com.renvoro.timer.utils.PaymentManager
import com.renvoro.timer.utils.SponsorDialog
import java.util.Locale

class OtherSettingsComponent @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    private var paymentManager: PaymentManager? = null

    private fun openAppStoreForRating() {
        val packageName = context.packageName
        var marketPackage: String? = null
        // Lowercasing with Locale.ROOT keeps brand matching independent of the device language.
        val brand = android.os.Build.BRAND?.lowercase(Locale.ROOT).orEmpty()
        var marketUri = ""

        when (brand) {
            "huawei", "honor" -> {
                // 特殊处理华为市场
                if (openHuaweiMarket(packageName)) {
                    return
                }
                marketUri = "appmarket://details?id="
                marketPackage = "com.huawei.appmarket"
            }
            
            "xiaomi", "redmi" -> {
                marketUri = "mimarket://details?id="
                marketPackage = "com.xiaomi.market"
            }
            
            "oppo", "realme", "oneplus" -> {
                marketUri = "oppomarket://details?packagename="
                // 针对新型号OPPO系统
                marketPackage = if (android.os.Build.VERSION.SDK_INT >= 29) {
                    "com.heytap.market"
                } else {
                    "com.oppo.market"
                }
            }
            
            "vivo", "iqoo" -> {
                marketUri = "vivoMarket://details?id="
                marketPackage = "com.bbk.appstore"
            }
        }

        // 如果无法确定品牌，使用通用方式
        if (TextUtils.isEmpty(marketUri)) {
            marketUri = "market://details?id="
        }

        // 尝试直接打开品牌应用商店
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(marketUri + packageName))
        // The context may not be an Activity, so starting an activity from it needs a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Pinning the package makes the launch fail if that store is missing, which sends control
        // to the fallbacks below.
        marketPackage?.let { intent.setPackage(it) }

        try {
            context.startActivity(intent)
        } catch (e: Exception) {
            LogUtils.e("OtherSettingsComponent", "品牌市场打开失败，尝试通用市场", e)
            // 回退方案一：通用应用商店
            try {
                // The first fallback has no package, so any app handling market URIs may take it.
                val fallbackIntent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=$packageName")
                )
                fallbackIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(fallbackIntent)
            } catch (e2: Exception) {
                // 回退方案二：Google Play
                try {
                    // The second fallback uses a web URL that a browser can open when no store app
                    // is installed.
                    val googlePlayIntent = Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
                    )
                    googlePlayIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(googlePlayIntent)
                } catch (e3: Exception) {
                    // 最终回退方案：显示提示信息
                    Toast.makeText(
                        context, 
                        cs("无法打开应用市场，请手动搜索${context.getString(R.string.app_name)}进行评价"), 
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
    }

    /**
     * 华为市场特殊处理
     */
    private fun openHuaweiMarket(packageName: String): Boolean {
        return try {
            val intent = Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse("appmarket://details?id=$packageName")
                setPackage("com.huawei.appmarket")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
            true
        } catch (e: Exception) {
            LogUtils.e("OtherSettingsComponent", "打开华为应用市场失败: ${e.message}")
            false
        }
    }

    /**
     * Returns the text from the later of the last '{' or '[' to the end, or the input unchanged if
     * it has neither; for example, "ok: {"a":1}" yields "{"a":1}".
     */
    private fun extractJsonFromResponse(response: String): String {
        // 已经以JSON开头时直接返回去除空白后的内容
        if (response.trim().startsWith("{") || response.trim().startsWith("[")) {
            return response.trim()
        }

        // 找到最后一个{或[的位置
        val jsonStart = response.lastIndexOf('{')
        val arrayStart = response.lastIndexOf('[')

        val startIndex = when {
            jsonStart > arrayStart -> jsonStart
            arrayStart > jsonStart -> arrayStart
            jsonStart >= 0 -> jsonStart
            arrayStart >= 0 -> arrayStart
            else -> -1
        }

        return if (startIndex >= 0) {
            response.substring(startIndex)
        } else {
            response
        }
    }
    
    /**
     * 显示赞助打赏对话框
     */
    private fun showSponsorDialog() {
        val paymentManager = PaymentManager.getInstance(context)
        // Temporary activation is checked first, so it blocks the dialog even for admins.
        if (paymentManager.isTemporaryActivated()) {
            // 临时激活状态下不显示赞助打赏
            LogUtils.d("OtherSettingsComponent", "临时激活状态下，不显示赞助打赏")
            Toast.makeText(
                context,
                cs("临时激活期内暂不开放赞助功能"),
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        // 服务器开关关闭时仅管理员可用
        val serverEnabled = AppUpdateChecker.isSponsorEnabledCached(context)
        val isAdmin = AdminRoleManager.isAdminCached(context.applicationContext)
        // These checks match the rules in updateSponsorItemVisibility, so a hidden item also
        // refuses to open.
        if (!serverEnabled && !isAdmin) {
            LogUtils.d("OtherSettingsComponent", "服务器配置关闭赞助打赏功能")
            Toast.makeText(
                context,
                cs("赞助功能暂未开放"),
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        val activity = getActivity(context)

        if (activity != null) {
            val callback = object : SponsorDialog.SponsorCallback {
                override fun onWeChatPaySelected(amount: Double) {
                    // 微信支付处理逻辑
                    handleSponsorPayment("wechat", amount)
                }

                override fun onAlipaySelected(amount: Double) {
                    // 支付宝支付处理逻辑
                    handleSponsorPayment("alipay", amount)
                }

                override fun onCancel() {
                    LogUtils.d("OtherSettingsComponent", "用户取消赞助")
                }
            }

            // The activity must also implement LifecycleOwner for this cast to succeed.
            SponsorDialog(context, activity as LifecycleOwner, callback).show()
        } else {
            Toast.makeText(context, cs("当前页面不支持赞助，请返回主界面重试"), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * 掩码核心码，仅保留首段与末段
     */
    companion object {
        /**
         * Keeps the text up to the first '-' and from the last '-', so "AB-CD-EF" becomes
         * "AB-******-EF"; blank input, or input with fewer than two dashes, is returned as is.
         */
        private fun maskCore(raw: String): String {
            if (raw.isBlank()) return raw
            val startIdx = raw.indexOf('-')
            val endIdx = raw.lastIndexOf('-')
            return if (startIdx in 0 until endIdx) {
                raw.substring(0, startIdx + 1) + "******" + raw.substring(endIdx)
            } else raw
        }
    }
    
    /**
     * 处理赞助支付
     */
    private fun handleSponsorPayment(paymentMethod: String, amount: Double) {
        LogUtils.d("OtherSettingsComponent", "赞助支付处理: $paymentMethod, 金额: $amount")
    }
    
    /**
     * 更新赞助打赏项的可见性
     *
     * 显示逻辑：
     * 1. 临时激活状态下：始终隐藏
     * 2. 服务器配置关闭：隐藏（Admin例外）
     * 3. 其他情况：显示
     */
    private fun updateSponsorItemVisibility() {
        try {
            val paymentManager = PaymentManager.getInstance(context)
            val isTemporaryActivated = paymentManager.isTemporaryActivated()
            val serverEnabled = AppUpdateChecker.isSponsorEnabledCached(context)
            val isAdmin = AdminRoleManager.isAdminCached(context.applicationContext)

            // 临时激活状态下不显示赞助打赏
            val shouldShow = !isTemporaryActivated && (serverEnabled || isAdmin)

            // The safe call below leaves nothing changed when this layout has no sponsor_item.
            val sponsorItem = findViewById<LinearLayout>(R.id.sponsor_item)

            sponsorItem?.visibility = if (shouldShow) VISIBLE else GONE

            LogUtils.d(
                "OtherSettingsComponent",
                "赞助打赏项可见性更新: 临时激活=$isTemporaryActivated, 服务器配置=$serverEnabled, 最终显示=$shouldShow"
            )

        } catch (e: Exception) {
            LogUtils.e("OtherSettingsComponent", "更新赞助打赏项可见性失败: ${e.message}", e)
            // 出错时不影响其他功能正常显示
        }
    }

}
