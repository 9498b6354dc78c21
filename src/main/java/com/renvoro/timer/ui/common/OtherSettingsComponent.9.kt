package com.renvoro.timer.ui.common

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.util.AttributeSet
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import com.renvoro.timer.ui.dialog.UUIDListDialog
import com.renvoro.timer.utils.DeviceBindApi
import com.renvoro.timer.utils.DeviceInfoManager
import com.renvoro.timer.utils.EmailRegisterDialog
import com.renvoro.timer.utils.EmailRegistrationCallback
import com.renvoro.timer.utils.LogUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class OtherSettingsComponent @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    companion object {
        // 本次会话是否已在后台同步过绑定状态
        private var hasSyncedThisSession = false

        /**
         * 将第一个与最后一个'-'之间的内容替换为掩码
         */
        private fun maskCore(raw: String): String {
            if (raw.isBlank()) {
                return raw
            }
            val firstDash = raw.indexOf('-')
            val lastDash = raw.lastIndexOf('-')
            // A single dash or none leaves the value unchanged, so only text with at least two
            // dashes gets masked. For example, "ab-cd-ef" becomes "ab-******-ef", and "a-b-c-d"
            // becomes "a-******-d".
            if (firstDash >= 0 && firstDash < lastDash) {
                return raw.substring(0, firstDash + 1) + "******" + raw.substring(lastDash)
            }
            return raw
        }
    }

    // UI组件
    private lateinit var tvActivationTransferMore: TextView
    private lateinit var tvBindEmail: TextView
    // 激活转移"更多"标签动画
    private var activationMoreBadgeScaleXAnimator: ObjectAnimator? = null
    private var activationMoreBadgeScaleYAnimator: ObjectAnimator? = null
    private var activationMoreBadgeAlphaAnimator: ObjectAnimator? = null

    // 设备信息管理器（本组件内部使用）
    private var deviceInfoManager: DeviceInfoManager? = null

    /**
     * 后台同步设备绑定状态，不显示UI提示
     */
    private fun maybeSyncBindStatusFromServer() {
        try {
            if (deviceInfoManager == null) {
                deviceInfoManager = DeviceInfoManager(context)
            }
            val deviceId = deviceInfoManager!!.deviceId

            // 检查是否需要执行后台请求
            val prefs = context.getSharedPreferences("device_bind_prefs", Context.MODE_PRIVATE)
            val lastCheckTime = prefs.getLong("last_check_time", 0)
            val now = System.currentTimeMillis()
            val cachedBindDeviceId = prefs.getString("bind_device_id", "") ?: ""
            val cachedHasBindDevice = prefs.getBoolean("has_bind_device", false)
            // The skip applies only when the cache says a device is bound. With an unbound cache,
            // a request is made on every first call of a session. The window is 3,600,000 ms, and
            // a clock moved backwards gives a negative difference that still counts as inside the
            // hour.
            val shouldSkipBackground = cachedHasBindDevice && 
                                      cachedBindDeviceId.isNotEmpty() && 
                                      (now - lastCheckTime < 60 * 60 * 1000L) // 1小时内不再请求

            if (shouldSkipBackground || hasSyncedThisSession) {
                return
            }

            // 标记本次会话已同步
            hasSyncedThisSession = true
            
            // 后台同步绑定状态
            checkDeviceBindStatusForced(deviceId)
            
        } catch (e: Exception) {
            LogUtils.e("OtherSettingsComponent", "后台同步绑定状态失败: ${e.message}", e)
        }
    }

    /**
     * 强制检查设备绑定状态（后台同步使用）
     */
    private fun checkDeviceBindStatusForced(deviceId: String, forceUserAction: Boolean = false) {
        // This scope is not tied to the view, so the request and applyBindResult can still run
        // after the view is detached.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val result = DeviceBindApi.checkDeviceBind(context, deviceId, forceUserAction)
                // A null result writes nothing, so last_check_time keeps its old value.
                if (result != null) {
                    // 保存绑定状态到缓存
                    val prefs = context.getSharedPreferences("device_bind_prefs", Context.MODE_PRIVATE)
                    val editor = prefs.edit()
                    editor.putBoolean("has_bind_device", result.hasBindDevice)
                    if (result.hasBindDevice) {
                        editor.putString("bind_device_id", result.bindDeviceId)
                    } else {
                        // The id is cleared when unbound so the skip check in
                        // maybeSyncBindStatusFromServer fails next time.
                        editor.putString("bind_device_id", "")
                    }
                    editor.putLong("last_check_time", System.currentTimeMillis())
                    editor.apply()
                    
                    // 切换到主线程应用绑定结果
                    withContext(Dispatchers.Main) {
                        applyBindResult(result, this@OtherSettingsComponent)
                    }
                }
            } catch (e: Exception) {
                LogUtils.e("OtherSettingsComponent", "检查绑定设备失败: ${e.message}", e)
            }
        }
    }


    /**
     * 创建黄金设备ID文本（带样式）
     */
    fun createGoldenDeviceIdText(prefix: String, deviceId: String): SpannableString {
        val fullText = prefix + deviceId
        return SpannableString(fullText).apply {
            // indexOf finds the first match, which lands inside the prefix if the prefix contains
            // deviceId. An empty deviceId gives index 0 and zero-length spans. With prefix "ID: "
            // and deviceId "abc", the spans cover 4 to 7.
            val deviceIdStart = fullText.indexOf(deviceId)
            if (deviceIdStart != -1) {
                // 设置颜色
                setSpan(
                    ForegroundColorSpan(Color.parseColor("#F44482")),
                    deviceIdStart,
                    deviceIdStart + deviceId.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                
                // 设置斜体
                setSpan(
                    StyleSpan(Typeface.ITALIC),
                    deviceIdStart,
                    deviceIdStart + deviceId.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        }
    }

    /**
     * 更新绑定邮箱显示
     */
    fun updateBindEmailDisplay() {
        try {
            val prefs = context.getSharedPreferences("email_registration", Context.MODE_PRIVATE)
            val isRegistered = prefs.getBoolean("email_registered", false)
            val registeredEmail = prefs.getString("registered_email", "") ?: ""
            
            // Both the flag and a non-empty address are required. Either one alone shows the
            // unbound text.
            if (isRegistered && registeredEmail.isNotEmpty()) {
                // 显示已绑定的邮箱，使用蓝色加下划线
                setBindEmailStyledText(registeredEmail)
            } else {
                // 显示未绑定状态
                setBindEmailStyledText(cs("未绑定"))
            }
        } catch (e: Exception) {
            LogUtils.e("OtherSettingsComponent", "更新绑定邮箱显示失败: ${e.message}", e)
            setBindEmailStyledText(cs("未绑定"))
        }
    }



    /**
     * 启动激活转移more标签闪烁+缩放动画
     */
    private fun startActivationMoreBadgeAnimation() {
        try {
            // 如果已经有动画在运行，先停止
            stopActivationMoreBadgeAnimation()
            
            // 创建缩放动画
            activationMoreBadgeScaleXAnimator = ObjectAnimator.ofFloat(
                tvActivationTransferMore, 
                "scaleX", 
                1.0f, 1.15f, 1.0f
            ).apply {
                duration = 800 // 动画持续800ms
                repeatCount = ObjectAnimator.INFINITE // 无限重复
                repeatMode = ObjectAnimator.RESTART // 重新开始
                interpolator = AccelerateDecelerateInterpolator() // 使用加速减速插值器
            }

            activationMoreBadgeScaleYAnimator = ObjectAnimator.ofFloat(
                tvActivationTransferMore, 
                "scaleY", 
                1.0f, 1.15f, 1.0f
            ).apply {
                duration = 800 // 动画持续800ms
                repeatCount = ObjectAnimator.INFINITE // 无限重复
                repeatMode = ObjectAnimator.RESTART // 重新开始
                interpolator = AccelerateDecelerateInterpolator() // 使用加速减速插值器
            }

            // 创建闪烁动画（alpha变化）
            activationMoreBadgeAlphaAnimator = ObjectAnimator.ofFloat(
                tvActivationTransferMore, 
                "alpha", 
                1.0f, 0.7f, 1.0f
            ).apply {
                duration = 800 // 动画持续800ms
                repeatCount = ObjectAnimator.INFINITE // 无限重复
                repeatMode = ObjectAnimator.RESTART // 重新开始
                interpolator = AccelerateDecelerateInterpolator() // 使用加速减速插值器
            }
            
            // 启动所有动画
            activationMoreBadgeScaleXAnimator?.start()
            activationMoreBadgeScaleYAnimator?.start()
            activationMoreBadgeAlphaAnimator?.start()
            
        } catch (e: Exception) {
            LogUtils.e("OtherSettingsComponent", "启动激活转移more标签动画失败: ${e.message}")
        }
    }

    /**
     * 停止激活转移more标签闪烁+缩放动画
     */
    private fun stopActivationMoreBadgeAnimation() {
        try {
            // 停止缩放动画
            activationMoreBadgeScaleXAnimator?.cancel()
            activationMoreBadgeScaleXAnimator = null
            
            activationMoreBadgeScaleYAnimator?.cancel()
            activationMoreBadgeScaleYAnimator = null
            
            // 停止闪烁动画
            activationMoreBadgeAlphaAnimator?.cancel()
            activationMoreBadgeAlphaAnimator = null
        } catch (e: Exception) {
            LogUtils.e("OtherSettingsComponent", "停止激活转移more标签动画失败: ${e.message}")
        }
    }

    /**
     * 设置绑定邮箱StyledText，翻译前缀走脚本，值保留原文
     */
    private fun setBindEmailStyledText(rawValue: String) {
        val prefix = cs("绑定邮箱: ")
        val fullText = prefix + rawValue
        val spannable = SpannableString(fullText)
        val valueStart = prefix.length
        val valueEnd = fullText.length
        // This check skips styling only when rawValue is empty. The translated unbound text is a
        // value here, so it is coloured and underlined too.
        if (valueStart < valueEnd) {
            spannable.setSpan(
                ForegroundColorSpan(Color.parseColor("#1565C0")),
                valueStart,
                valueEnd,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            spannable.setSpan(
                UnderlineSpan(),
                valueStart,
                valueEnd,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        tvBindEmail.text = spannable
    }

    /**
     * 高亮文本中的关键字
     */
    private fun highlightKeywords(text: String, keywords: List<String>): SpannableString {
        val spannableString = SpannableString(text)
        val highlightColor = Color.parseColor("#9C27B0") // 紫色
        
        keywords.forEach { keyword ->
            if (keyword.isNotBlank()) {
                var startIndex = text.indexOf(keyword)
                while (startIndex >= 0) {
                    val endIndex = startIndex + keyword.length
                    
                    // 设置颜色
                    spannableString.setSpan(
                        ForegroundColorSpan(highlightColor),
                        startIndex,
                        endIndex,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    
                    // 设置粗体
                    spannableString.setSpan(
                        StyleSpan(android.graphics.Typeface.BOLD),
                        startIndex,
                        endIndex,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    
                    // 查找下一个匹配
                    startIndex = text.indexOf(keyword, endIndex)
                }
            }
        }
        
        return spannableString
    }

    /**
     * 打开邮箱注册弹窗
     */
    private fun openEmailRegisterDialog() {
        try {
            EmailRegisterDialog.show(context, object : EmailRegistrationCallback {
                override fun onRegistrationSuccess(email: String) {
                    // The display is re-read from preferences, not built from the email argument,
                    // so it shows only what the dialog saved.
                    updateBindEmailDisplay()
                    Toast.makeText(context, cs("邮箱绑定成功"), Toast.LENGTH_SHORT).show()
                }
                
                override fun onRegistrationCancelled() {
                    // 用户取消，不需要特殊处理
                }
                
                override fun onRegistrationError(error: String) {
                    // The error text is shown as given, without translation through cs.
                    Toast.makeText(context, error, Toast.LENGTH_SHORT).show()
                }
            })
        } catch (e: Exception) {
            LogUtils.e("OtherSettingsComponent", "打开绑定邮箱弹窗失败: ${e.message}", e)
            Toast.makeText(context, cs("打开绑定邮箱弹窗失败"), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * 打开已绑定设备列表弹窗（UUIDListDialog）
     */
    private fun openUUIDListDialog() {
        try {
            // 检查是否已注册邮箱
            val prefs = context.getSharedPreferences("email_registration", Context.MODE_PRIVATE)
            val registeredEmail = prefs.getString("registered_email", "") ?: ""
            
            // Only the address is checked here, not the email_registered flag that
            // updateBindEmailDisplay also requires.
            if (registeredEmail.isEmpty()) {
                Toast.makeText(context, cs("请先绑定邮箱"), Toast.LENGTH_SHORT).show()
                return
            }
            
            // 尝试从 context 获取 Activity
            val activity = getActivity(context)
            if (activity != null) {
                // 直接显示 UUIDListDialog，传入邮箱参数
                val dialog = UUIDListDialog(activity, registeredEmail)
                dialog.show()
            } else {
                Toast.makeText(context, cs("无法打开设备列表"), Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            LogUtils.e("OtherSettingsComponent", "打开UUID列表弹窗失败: ${e.message}", e)
            Toast.makeText(context, cs("打开设备列表失败"), Toast.LENGTH_SHORT).show()
        }
    }
}
