package com.renvoro.timer.ui.common

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import com.renvoro.timer.data.FeedbackRepository
import com.renvoro.timer.util.ChineseScriptUtil
import com.renvoro.timer.utils.LogUtils
import kotlinx.coroutines.CoroutineScope

class OtherSettingsComponent @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {
    
    // UI组件
    private lateinit var tvDeviceId: TextView
    internal lateinit var tvBindDeviceId: TextView
    private lateinit var tvBindEmail: TextView
    private lateinit var tvUsageCount: TextView
    private lateinit var tvUsageTime: TextView
    private lateinit var tvActivationStatus: TextView
    internal lateinit var tvActivationMethod: TextView
    internal lateinit var tvActivationTime: TextView
    private lateinit var tvOrderNo: TextView
    private lateinit var tvActivationNote: TextView
    private lateinit var tvFirstInstallTime: TextView
    private lateinit var feedbackContainer: FrameLayout
    
    // 反馈组件
    private var feedbackComponent: FeedbackComponent? = null
    private var feedbackRepository: FeedbackRepository? = null

    
    // 存储原始设备号和订单号（用于复制功能）
    private var rawDeviceId: String = ""
    /**
     * Empty means no raw value is stored, and the copy falls back to the view text.
     */
    private var rawOrderId: String = ""
    
    /**
     * 复制应用信息到剪贴板
     */
    private fun copyAppInfoToClipboard() {
        try {
            // A failed cast or service lookup throws here and is handled by the catch below.
            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            
            // 构建完整的应用信息文本
            // 从TextView中提取值（去掉前缀标签）
            val sb = StringBuilder()
            
            // 应用信息
            sb.append("===== 应用信息 =====\n\n")
            
            // 本机设备号 - 优先使用原始设备号
            val deviceIdValue = rawDeviceId.ifBlank {
                // A blank rawDeviceId falls back to the displayed text, which carries no label to
                // strip.
                tvDeviceId.text.toString().trim()
            }
            sb.append("本机设备号: $deviceIdValue\n")
            
            // 受邀人设备号 - 从TextView中提取值（去掉前缀标签）
            val bindDeviceIdValue = tvBindDeviceId.text.toString()
                .replace("受邀人设备号: \n", "")
                .replace("受邀人设备号: ", "")
                .trim()
            // Both label forms are removed because the bound-ID display puts a line break after
            // the label. trim clears any leftover newline.
            sb.append("受邀人设备号: $bindDeviceIdValue\n")
            
            // 绑定邮箱 - 从TextView中提取值（去掉前缀标签）
            val bindEmailValue = tvBindEmail.text.toString()
                .replace("绑定邮箱: ", "")
                .trim()
            sb.append("绑定邮箱: $bindEmailValue\n")
            
            // 软件打开次数 - 从TextView中提取值（去掉前缀标签）
            val usageCountValue = tvUsageCount.text.toString()
                .replace("软件打开次数: ", "")
                .trim()
            sb.append("软件打开次数: $usageCountValue\n")
            
            // 自动报时次数 - 从TextView中提取值（去掉前缀标签）
            val usageTimeValue = tvUsageTime.text.toString()
                .replace("自动报时次数: ", "")
                .trim()
            sb.append("自动报时次数: $usageTimeValue\n")
            
            // 激活状态 - 从TextView中提取值（去掉前缀标签）
            val activationStatusValue = tvActivationStatus.text.toString()
                .replace("激活状态: ", "")
                .trim()
            sb.append("激活状态: $activationStatusValue\n")

            // 其他激活信息（仅在可见时复制）
            if (tvActivationMethod.visibility == View.VISIBLE) {
                val activationMethodValue = tvActivationMethod.text.toString()
                    .replace("激活方式: ", "")
                    .trim()
                sb.append("激活方式: $activationMethodValue\n")
            }
            if (tvActivationTime.visibility == View.VISIBLE) {
                val activationTimeValue = tvActivationTime.text.toString()
                    .replace("激活时间: ", "")
                    .trim()
                sb.append("激活时间: $activationTimeValue\n")
            }
            if (tvOrderNo.visibility == View.VISIBLE) {
                // 如果存在原始订单号，使用原始值
                val orderNoValue = if (rawOrderId.isNotBlank()) {
                    // A non-blank rawOrderId is used over the displayed order number. The view
                    // text is only a fallback.
                    rawOrderId
                } else {
                    // 从TextView中提取值（去掉前缀标签和可能的空格）
                    tvOrderNo.text.toString()
                        .replace("订单号: ", "")
                        .trim()
                }
                sb.append("订单号: $orderNoValue\n")
            }
            if (tvActivationNote.visibility == View.VISIBLE) {
                val activationNoteValue = tvActivationNote.text.toString()
                    .replace("备注: ", "")
                    .trim()
                sb.append("备注: $activationNoteValue\n")
            }
            
            // 首次安装时间 - 从TextView中提取值（去掉前缀标签）
            val firstInstallTimeValue = tvFirstInstallTime.text.toString()
                .replace("首次安装时间: ", "")
                .trim()
            sb.append("首次安装时间: $firstInstallTimeValue\n")

            // 如果已经激活，追加温馨提示
            if (activationStatusValue.contains("已激活")) {
                // The tip is appended only when the status text contains "已激活". Any status wording
                // that includes it, however worded, triggers the tip.
                sb.append("\n")
                sb.append(cs("温馨提示:请务必保存好本机设备号和订单号,以便更换手机后可以免费进行激活转移."))
                sb.append("\n")
            }
            
            // 创建ClipData并复制
            val clipData = ClipData.newPlainText(cs("应用信息"), cs(sb.toString()))
            clipboard.setPrimaryClip(clipData)
            
            // 显示成功提示
            Toast.makeText(context, cs("应用信息已复制到剪贴板"), Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            // Any failure while reading views or setting the clip ends here. Nothing is copied and
            // the user is asked to retry.
            LogUtils.e("OtherSettingsComponent", "复制应用信息失败", e)
            Toast.makeText(context, cs("复制失败，请重试"), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * 更新绑定设备号显示（公开方法，供外部调用）
     */
    fun updateBindDeviceDisplay() {
        try {
            val prefs = context.getSharedPreferences("device_bind_prefs", Context.MODE_PRIVATE)
            val hasBindDevice = prefs.getBoolean("has_bind_device", false)
            val bindDeviceId = prefs.getString("bind_device_id", "") ?: ""
            
            // Both the flag and a non-empty ID are required. A true flag with an empty ID still
            // shows "无".
            if (hasBindDevice && bindDeviceId.isNotEmpty()) {
                // 使用金色显示绑定设备号
                val deviceIdText = createGoldenDeviceIdText("受邀人设备号: \n", bindDeviceId)
                tvBindDeviceId.text = deviceIdText
            } else {
                ChineseScriptUtil.setStyledText(tvBindDeviceId, context, "受邀人设备号: 无")
            }
        } catch (e: Exception) {
            // Errors reading prefs show the same "无" text as having no binding.
            ChineseScriptUtil.setStyledText(tvBindDeviceId, context, "受邀人设备号: 无")
        }
    }

    fun initializeFeedbackComponent(repository: FeedbackRepository, coroutineScope: CoroutineScope) {
        feedbackRepository = repository
        // The child component is created and added to the container only once. Later calls replace
        // feedbackRepository, but the component keeps the repository and scope from the first
        // call.
        if (feedbackComponent == null) {
            feedbackComponent = FeedbackComponent(context).also { component ->
                feedbackContainer.addView(component)
                component.initialize(repository, coroutineScope)
            }
        }
    }
    
}
