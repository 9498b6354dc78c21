package com.renvoro.timer.utils

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.ContextWrapper
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.Window
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.button.MaterialButton
import com.renvoro.timer.R
import com.renvoro.timer.ui.common.OtherSettingsComponent
import com.renvoro.timer.util.ChineseScriptUtil
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 设备绑定对话框管理类
 * 负责显示和管理设备绑定对话框
 */
class DeviceBindDialog(internal val context: Context) {

    internal val TAG = "DeviceBindDialog"
    private val deviceInfoManager = DeviceInfoManager(context)
    private var dialog: Dialog? = null
    internal var noteHandler: Handler? = null
    private var noteRunnable: Runnable? = null
    
    companion object {
        // 用于跟踪是否有对话框正在显示
        private var isShowingDialog = false
    }

    /** 转换文本以适配当前Activity的中文文字的样式 */
    internal fun cs(text: String): String {
        return ChineseScriptUtil.convertText(context, text)
    }

    /** 获取安装起始时间毫秒时间戳，优先使用服务端创建时间，缺失则用首次安装时间或系统安装时间 */
    private fun getInstallStartTimeMsForUi(): Long {
        try {
            val pm = PaymentManager.getInstance(context)
            val prefs = pm.sharedPreferences
            val serverMs = try { prefs.getLong("server_create_time_ms", 0L) } catch (e: Exception) { 0L }
            if (serverMs > 0L) return serverMs
            val readable = prefs.getString("first_install_time", null)
            if (!readable.isNullOrEmpty()) {
                val patterns = listOf("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm:ss.SSS")
                for (p in patterns) {
                    try {
                        val d = SimpleDateFormat(p, Locale.getDefault()).parse(readable)
                        if (d != null) return d.time
                    } catch (_: Exception) {}
                }
            }
            val pi = context.packageManager.getPackageInfo(context.packageName, 0)
            return pi.firstInstallTime
        } catch (e: Exception) { return 0L }
    }

    /**
     * 将毫秒转换为“X天X小时X分X秒”，0值也显示
     */
    internal fun formatElapsed(elapsedMs: Long): String {
        if (elapsedMs <= 0) return cs("0秒")
        var remain = elapsedMs / 1000
        val days = remain / 86400
        remain %= 86400
        val hours = remain / 3600
        remain %= 3600
        val minutes = remain / 60
        val seconds = remain % 60
        val sb = StringBuilder()
        if (days > 0) sb.append(cs("$days" + "天"))
        if (hours > 0 || days > 0) sb.append(cs("$hours" + "小时"))
        if (minutes > 0 || hours > 0 || days > 0) sb.append(cs("$minutes" + "分"))
        sb.append(cs("$seconds" + "秒"))
        return sb.toString()
    }

    /**
     * 显示设备绑定对话框
     * @param callback 绑定结果回调
     */
    fun show(callback: (success: Boolean) -> Unit) {
        // 检查是否已经在显示对话框
        if (isShowingDialog) {
            LogUtils.d(TAG, "已有对话框正在显示，不再创建新对话框")
            return
        }
        
        // 如果对话框已经存在且正在显示，也不再创建新对话框
        if (dialog?.isShowing == true) {
            LogUtils.d(TAG, "对话框实例已在显示中，不再创建新对话框")
            return
        }
        
        try {
            LogUtils.d(TAG, "开始创建设备绑定对话框")
            
            // 设置标志，表示对话框正在显示
            isShowingDialog = true
            
            // 设置支付流程活跃标志
            try {
                PaymentManager.getInstance(context).setPaymentProcessActive(true)
            } catch (_: Exception) {}
            // 创建对话框
            val bindDialog = Dialog(context, R.style.DialogTheme).apply {
                requestWindowFeature(Window.FEATURE_NO_TITLE)
                setContentView(R.layout.dialog_device_bind)

                // 应用保存的繁简体设置到对话框
                setOnShowListener {
                    try {
                        ChineseScriptUtil.applySavedStyleToVisibleText(this.window?.decorView, this.context)
                    } catch (e: Exception) {
                        // 静默忽略
                    }
                }
                
                // 设置对话框属性
                setCancelable(false)
                setCanceledOnTouchOutside(false)
                
                // 获取窗口并设置属性
                window?.apply {
                    setGravity(Gravity.CENTER)
                    // 设置对话框大小：左右各15dp的间距
                    val params = WindowManager.LayoutParams()
                    params.copyFrom(attributes)
                    
                    // 获取屏幕宽度和密度
                    val displayMetrics = context.resources.displayMetrics
                    val screenWidth = displayMetrics.widthPixels
                    val density = displayMetrics.density
                    
                    // 计算对话框宽度：屏幕宽度减去左右各15dp的间距
                    val margin = 15 * density // 左右各15dp（总共30dp）
                    val dialogWidth = (screenWidth - margin * 2).toInt()
                    
                    params.width = dialogWidth
                    params.height = WindowManager.LayoutParams.WRAP_CONTENT
                    attributes = params
                    
                    // 设置透明背景，让自定义背景生效
                    this.setBackgroundDrawableResource(android.R.color.transparent)
                }
            }

            // 获取控制元素并设置事件监听器
            val btnConfirm = bindDialog.findViewById<MaterialButton>(R.id.btnConfirm)
            val btnCancel = bindDialog.findViewById<MaterialButton>(R.id.btnCancel)
            val etDeviceId = bindDialog.findViewById<EditText>(R.id.etDeviceId)
            
            // 原价套餐价格
            bindDialog.findViewById<TextView>(R.id.tv_price_original_within_bind_dialog)?.text = String.format("¥%.2f", 40.0)
            bindDialog.findViewById<TextView>(R.id.tv_price_original_active_bind_dialog)?.text = String.format("¥%.2f", 45.0)
            bindDialog.findViewById<TextView>(R.id.tv_price_original_after_bind_dialog)?.text = String.format("¥%.2f", 50.0)
            
            // 设备绑定套餐价格
            bindDialog.findViewById<TextView>(R.id.tv_price_bind_device_within_bind_dialog)?.text = String.format("¥%.2f", 35.0)
            bindDialog.findViewById<TextView>(R.id.tv_price_bind_device_active_bind_dialog)?.text = String.format("¥%.2f", 40.0)
            bindDialog.findViewById<TextView>(R.id.tv_price_bind_device_after_bind_dialog)?.text = String.format("¥%.2f", 45.0)
            
            // 付费绑定邮箱套餐价格
            bindDialog.findViewById<TextView>(R.id.tv_price_email_within_bind_dialog)?.text = String.format("¥%.2f", 38.0)
            bindDialog.findViewById<TextView>(R.id.tv_price_email_active_bind_dialog)?.text = String.format("¥%.2f", 43.0)
            bindDialog.findViewById<TextView>(R.id.tv_price_email_after_bind_dialog)?.text = String.format("¥%.2f", 48.0)
            // 注释文本，附带距安装起始时间的时长并定时刷新
            bindDialog.findViewById<TextView>(R.id.tvNote)?.apply {
                val base = cs("注：新用户是指本软件在用户设备上记录的首次安装时间起2天以内的用户；活跃用户是指首次安装时间起2天-7天内的用户；正常用户是指首次安装时间起7天以上的用户。")
                // 每次进入先取消旧任务，避免重复回调
                try { noteRunnable?.let { noteHandler?.removeCallbacks(it) } } catch (_: Exception) {}
                noteHandler = Handler(Looper.getMainLooper())
                val startRealtime = getInstallStartTimeMsForUi()
                noteRunnable = object : Runnable {
                    override fun run() {
                        val now = System.currentTimeMillis()
                        val elapsed = now - startRealtime
                        val durationStr = formatElapsed(elapsed)
                        text = base + "\n" + durationStr
                        // 对话框显示期间每秒刷新
                        if (bindDialog.isShowing) {
                            noteHandler?.postDelayed(this, 1000)
                        }
                    }
                }
                noteHandler?.post(noteRunnable!!)
            }
            
            // 设置提交按钮点击事件
            btnConfirm?.setOnClickListener {
                val inputDeviceId = etDeviceId.text.toString().trim()
                if (inputDeviceId.isEmpty()) {
                    Toast.makeText(bindDialog.context, cs("请输入受邀人设备号"), Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }

                val localDeviceId = deviceInfoManager.getDeviceId()
                // 检查回复设备号是否与本机设备号相同
                if (inputDeviceId == localDeviceId) {
                    Toast.makeText(bindDialog.context, cs("不能绑定自己的设备号"), Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                
                // 调用API后端进行设备号绑定
                bindDeviceId(inputDeviceId) { success ->
                    if (success) {
                        // 绑定成功后关闭对话框并回调
                        bindDialog.dismiss()
                        callback(true)
                    } else {
                        // 不自动关闭对话框，让用户看到错误信息
                        callback(false)
                    }
                }
            }

            // 设置取消按钮点击事件
            btnCancel?.setOnClickListener {
                bindDialog.dismiss()
                callback(false)
            }

            // 加载并应用动画
            val contentView = bindDialog.findViewById<ConstraintLayout>(R.id.dialogContainer)
            try {
                val fadeIn = AnimationUtils.loadAnimation(bindDialog.context, android.R.anim.fade_in)
                contentView.startAnimation(fadeIn)
            } catch (e: Exception) {
                LogUtils.e(TAG, "加载动画失败: ${e.message}")
            }

            dialog = bindDialog

            // 在显示前注册关闭监听器
            dialog?.setOnDismissListener {
                LogUtils.d(TAG, "设备绑定对话框被关闭")
                // 重置对话框显示标志
                isShowingDialog = false
                // 重置支付流程活跃标志
                try {
                    PaymentManager.getInstance(context).setPaymentProcessActive(false)
                } catch (_: Exception) {}
            }

            // 显示对话框
            dialog?.show()
            LogUtils.d(TAG, "设备绑定对话框已显示")
        } catch (e: Exception) {
            LogUtils.e(TAG, "创建设备绑定对话框时出错: ${e.message}", e)
            
            // 发生错误时重置对话框显示标志
            isShowingDialog = false
            
            // 重置支付流程活跃标志
            try {
                PaymentManager.getInstance(context).setPaymentProcessActive(false)
            } catch (_: Exception) {}
        }
    }

    /**
     * 关闭对话框
     */
    fun dismiss() {
        try {
            LogUtils.d(TAG, "关闭设备绑定对话框")
            
        // 清理注释实时刷新的Handler回调，避免内存泄漏
        try {
            noteRunnable?.let { noteHandler?.removeCallbacks(it) }
        } catch (_: Exception) {}
        noteRunnable = null
        noteHandler = null

        dialog?.dismiss()
        dialog = null
        } catch (e: Exception) {
            LogUtils.e(TAG, "关闭对话框时出错: ${e.message}", e)
        }
    }

    /**
     * 绑定设备号到API后端
     * 先检查被邀请人设备号是否可以被绑定
     * @param replyDeviceId 回复的设备号
     * @param callback 绑定结果回调
     */
    private fun bindDeviceId(replyDeviceId: String, callback: (success: Boolean) -> Unit) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val deviceId = deviceInfoManager.getDeviceId()
                
                // 首先检查被邀请人设备号是否可以被绑定
                val canBind = checkDeviceBindable(replyDeviceId)
                if (!canBind) {
                    withContext(Dispatchers.Main) {
                        LogUtils.e(TAG, "设备号已被绑定，无法继续绑定")
                        callback(false)
                    }
                    return@launch
                }
                
                // 使用配置的主接口
                val apiUrl = ApiConfig.API_UPDATE_DEVICE_BIND
                LogUtils.d(TAG, "开始绑定受邀人设备号: $deviceId 与 $replyDeviceId")
                
                // 使用封装的HTTPS URL处理方法确保URL使用HTTPS
                val httpsUrl = NetworkHelper.ensureHttpsUrl(apiUrl)
                val connection = try {
                    // 优先尝试HTTPS
                    openPostConnection(httpsUrl).also {
                        LogUtils.d(TAG, "使用 HTTPS 请求: $httpsUrl")
                    }
                } catch (e: Exception) {
                    // 连接失败时回退到原始URL
                    if (httpsUrl != apiUrl && apiUrl.startsWith("http://", ignoreCase = true)) {
                        LogUtils.d(TAG, "HTTPS 连接失败，回退到 HTTP: ${e.message}")
                        openPostConnection(apiUrl).also {
                            LogUtils.d(TAG, "使用 HTTP 回退: $apiUrl")
                        }
                    } else throw e
                }
                
                // 构建请求体
                val requestBody = JSONObject()
                requestBody.put("device_id", deviceId)
                // 使用回复者的设备号
                val bindDeviceId = replyDeviceId
                requestBody.put("reply_device_id", bindDeviceId)
                
                try {
                    // 发送请求
                    writeBody(connection, requestBody)
                    
                    // 检查是否需要重定向
                    val responseCode = connection.responseCode
                    LogUtils.d(TAG, "API响应码: $responseCode")
                    
                    when (responseCode) {
                        HttpURLConnection.HTTP_OK -> {
                            // 直接成功
                            val response = readResponse(connection)
                            LogUtils.d(TAG, "服务器响应: $response")
                            
                            withContext(Dispatchers.Main) {
                                LogUtils.d(TAG, "设备号绑定成功")
                                
                                // 更新 SharedPreferences 绑定状态
                                updateDeviceBindPrefsLocal(hasBind = true, replyDeviceId = replyDeviceId)
                                
                                // 刷新主界面付费详情折叠面板
                                updateOtherSettingsComponentDisplay()
                                
                                // 先关闭对话框，再回调
                                dialog?.dismiss()
                                dialog = null
                                callback(true)
                            }
                        }
                        HttpURLConnection.HTTP_MOVED_PERM, 
                        HttpURLConnection.HTTP_MOVED_TEMP, 
                        HttpURLConnection.HTTP_SEE_OTHER -> {
                            // 处理重定向
                            val originalRedirectUrl = connection.getHeaderField("Location")
                            LogUtils.d(TAG, "检测到重定向，原始URL: $originalRedirectUrl")
                            
                            if (originalRedirectUrl != null) {
                                // HTTP重定向URL优先改用HTTPS
                                var redirectUrl = originalRedirectUrl
                                if (redirectUrl.startsWith("http://", ignoreCase = true)) {
                                    // 如果重定向URL是HTTP，记录并准备备用方案
                                    val httpsRedirectUrl = redirectUrl.replace("http://", "https://", ignoreCase = true)
                                    LogUtils.d(TAG, "重定向URL为HTTP，优先尝试HTTPS: $httpsRedirectUrl")
                                    redirectUrl = httpsRedirectUrl
                                }
                                
                                var targetUrl = redirectUrl
                                
                                connection.disconnect()
                                
                                // 创建新连接进行最终请求
                                val newConnection = try {
                                    openPostConnection(targetUrl).also {
                                        LogUtils.d(TAG, "使用 HTTPS 重定向: $targetUrl")
                                    }
                                } catch (e: Exception) {
                                    // 如果HTTPS重定向失败，尝试使用原始URL（可能是HTTP）
                                    if (targetUrl != originalRedirectUrl && originalRedirectUrl.startsWith("http://", ignoreCase = true)) {
                                        LogUtils.d(TAG, "HTTPS 重定向失败，回退到 HTTP: ${e.message}")
                                        openPostConnection(originalRedirectUrl).also {
                                            LogUtils.d(TAG, "使用 HTTP 重定向回退: $originalRedirectUrl")
                                        }
                                    } else throw e
                                }
                                
                                // 发送重定向后的请求
                                writeBody(newConnection, requestBody)
                                
                                // 读取重定向响应
                                val response = readResponse(newConnection)
                                LogUtils.d(TAG, "重定向后响应: $response")
                                
                                withContext(Dispatchers.Main) {
                                    LogUtils.d(TAG, "设备号绑定成功")
                                    
                                    // 更新 SharedPreferences 绑定状态
                                    updateDeviceBindPrefsLocal(hasBind = true, replyDeviceId = replyDeviceId)
                                    
                                    // 刷新主界面付费详情折叠面板
                                    updateOtherSettingsComponentDisplay()
                                    
                                    // 先关闭对话框，再回调
                                    dialog?.dismiss()
                                    dialog = null
                                    callback(true)
                                }
                            }
                        }
                        else -> {
                            withContext(Dispatchers.Main) {
                                LogUtils.e(TAG, "绑定设备号失败")
                                callback(false)
                            }
                        }
                    }
                } catch (e: Exception) {
                    LogUtils.e(TAG, "绑定请求失败: ${e.message}")
                    withContext(Dispatchers.Main) {
                        callback(false)
                    }
                } finally {
                    try { connection.disconnect() } catch (_: Exception) {}
                }
            } catch (e: Exception) {
                LogUtils.e(TAG, "绑定设备号失败: ${e.message}")
                withContext(Dispatchers.Main) {
                    callback(false)
                }
            }
        }
    }

    internal fun updateDeviceBindPrefsLocal(hasBind: Boolean, replyDeviceId: String?) {
        try {
            val prefs = context.getSharedPreferences("device_bind_prefs", Context.MODE_PRIVATE)
            val editor = prefs.edit()
            editor.putBoolean("has_bind_device", hasBind)
            if (!replyDeviceId.isNullOrEmpty()) {
                editor.putString("bind_device_id", replyDeviceId)
            } else if (!hasBind) {
                editor.putString("bind_device_id", "")
            }
            editor.putLong("last_check_time", System.currentTimeMillis())
            editor.apply()
        } catch (_: Exception) { }
    }

    /**
     * 检查被邀请人设备号是否可以被绑定
     * @param replyDeviceId 被邀请人设备号
     * @return true-可以绑定，false-不能绑定
     */
    private suspend fun checkDeviceBindable(replyDeviceId: String): Boolean {
        var connection: HttpURLConnection? = null
        return try {
            // 使用配置的主接口
            val apiUrl = ApiConfig.API_CHECK_DEVICE_BINDABLE
            LogUtils.d(TAG, "检查设备号是否可绑定: $replyDeviceId")
            
            // 使用封装的HTTPS URL处理方法确保URL使用HTTPS
            val httpsUrl = NetworkHelper.ensureHttpsUrl(apiUrl)
            connection = try {
                // 优先尝试HTTPS
                openPostConnection(httpsUrl).also {
                    LogUtils.d(TAG, "使用 HTTPS 请求: $httpsUrl")
                }
            } catch (e: Exception) {
                // 连接失败时回退到原始URL
                if (httpsUrl != apiUrl && apiUrl.startsWith("http://", ignoreCase = true)) {
                    LogUtils.d(TAG, "HTTPS 连接失败，回退到 HTTP: ${e.message}")
                    openPostConnection(apiUrl).also {
                        LogUtils.d(TAG, "使用 HTTP 回退: $apiUrl")
                    }
                } else throw e
            }
            
            // 构建请求体
            val requestBody = JSONObject()
            // 使用reply_device_id参数表示被邀请人
            requestBody.put("reply_device_id", replyDeviceId)
            
            // 发送请求
            try {
                writeBody(connection, requestBody)
                
                val responseCode = connection.responseCode
                LogUtils.d(TAG, "API响应码: $responseCode")
                
                when (responseCode) {
                    HttpURLConnection.HTTP_OK -> {
                        val response = readResponse(connection)
                        LogUtils.d(TAG, "API响应: $response")
                        
                        val jsonResponse = JSONObject(extractJsonFromResponse(response))
                        val bindable = jsonResponse.optBoolean("bindable", false)
                        
                        if (!bindable) {
                            val message = jsonResponse.optString("message", cs("绑定失败，请重试"))
                            withContext(Dispatchers.Main) {
                                Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                            }
                        }
                        bindable
                    }
                    HttpURLConnection.HTTP_MOVED_PERM, 
                    HttpURLConnection.HTTP_MOVED_TEMP, 
                    HttpURLConnection.HTTP_SEE_OTHER -> {
                        // 处理重定向
                        val originalRedirectUrl = connection.getHeaderField("Location")
                        LogUtils.d(TAG, "检测到重定向，原始URL: $originalRedirectUrl")
                        
                        if (originalRedirectUrl != null) {
                            // HTTP重定向URL优先改用HTTPS
                            var redirectUrl = originalRedirectUrl
                            if (redirectUrl.startsWith("http://", ignoreCase = true)) {
                                // 如果重定向URL是HTTP，记录并准备备用方案
                                val httpsRedirectUrl = redirectUrl.replace("http://", "https://", ignoreCase = true)
                                LogUtils.d(TAG, "重定向URL为HTTP，优先尝试HTTPS: $httpsRedirectUrl")
                                redirectUrl = httpsRedirectUrl
                            }
                            
                            var targetUrl = redirectUrl
                            connection.disconnect()
                            
                            val newConnection = try {
                                openPostConnection(targetUrl).also {
                                    LogUtils.d(TAG, "使用 HTTPS 重定向: $targetUrl")
                                }
                            } catch (e: Exception) {
                                // 如果HTTPS重定向失败，尝试使用原始URL（可能是HTTP）
                                if (targetUrl != originalRedirectUrl && originalRedirectUrl.startsWith("http://", ignoreCase = true)) {
                                    LogUtils.d(TAG, "HTTPS 重定向失败，回退到 HTTP: ${e.message}")
                                    openPostConnection(originalRedirectUrl).also {
                                        LogUtils.d(TAG, "使用 HTTP 重定向回退: $originalRedirectUrl")
                                    }
                                } else throw e
                            }
                            
                            // 发送重定向后的请求
                            writeBody(newConnection, requestBody)
                            
                            val finalResponseCode = newConnection.responseCode
                            LogUtils.d(TAG, "重定向后响应码: $finalResponseCode")
                            
                            if (finalResponseCode == HttpURLConnection.HTTP_OK) {
                                val response = readResponse(newConnection)
                                LogUtils.d(TAG, "重定向后API响应: $response")
                                
                                val jsonResponse = JSONObject(extractJsonFromResponse(response))
                                val bindable = jsonResponse.optBoolean("bindable", false)
                                
                                if (!bindable) {
                                    val message = jsonResponse.optString("message", cs("绑定失败，请重试"))
                                    withContext(Dispatchers.Main) {
                                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                                    }
                                }
                                
                                newConnection.disconnect()
                                bindable
                            } else {
                                LogUtils.e(TAG, "重定向后检查设备号是否可绑定失败，响应码: $finalResponseCode")
                                newConnection.disconnect()
                                true // 默认可以绑定
                            }
                        } else {
                            LogUtils.e(TAG, "检查设备号是否可绑定失败，响应码: $responseCode")
                            true // 默认可以绑定
                        }
                    }
                    else -> {
                        LogUtils.e(TAG, "检查设备号是否可绑定失败，响应码: $responseCode")
                        true // 默认可以绑定
                    }
                }
            } catch (e: Exception) {
                LogUtils.e(TAG, "网络请求过程中发生异常: ${e.message}", e)
                true // 默认可以绑定
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "检查设备号是否可绑定时发生异常: ${e.message}", e)
            true // 默认可以绑定
        } finally {
            try {
                connection?.disconnect()
            } catch (e: Exception) {
                LogUtils.e(TAG, "关闭连接时发生异常: ${e.message}")
            }
        }
    }
    
    private fun openPostConnection(url: String): HttpURLConnection {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.instanceFollowRedirects = true
        conn.requestMethod = "POST"
        conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
        conn.setRequestProperty("Accept", "application/json")
        conn.doOutput = true
        conn.doInput = true
        conn.connectTimeout = 30000
        conn.readTimeout = 30000
        conn.connect()
        return conn
    }
    
    private fun writeBody(conn: HttpURLConnection, body: JSONObject) {
        val writer = OutputStreamWriter(conn.outputStream)
        writer.write(body.toString())
        writer.flush()
        writer.close()
    }
    
    private fun readResponse(conn: HttpURLConnection): String {
        val reader = BufferedReader(InputStreamReader(conn.inputStream))
        val response = StringBuilder()
        var line: String?
        while (reader.readLine().also { line = it } != null) {
            response.append(line)
        }
        reader.close()
        return response.toString()
    }
    
    /**
     * 更新OtherSettingsComponent的显示
     * 当设备绑定状态更新时，调用此方法来更新付费详情折叠面板的显示
     */
    internal fun updateOtherSettingsComponentDisplay() {
        try {
            // 获取Activity实例
            val activity = getActivity(context) ?: return
            
            // 查找OtherSettingsComponent实例
            val otherSettingsComponent = activity.findViewById<OtherSettingsComponent>(R.id.other_settings_component)
            if (otherSettingsComponent != null) {
                LogUtils.d(TAG, "找到OtherSettingsComponent实例，开始更新显示")
                otherSettingsComponent.updateBindDeviceDisplay()
            } else {
                LogUtils.d(TAG, "未找到OtherSettingsComponent实例，可能未在当前页面")
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "查找和更新OtherSettingsComponent时出错: ${e.message}", e)
        }
    }

    /**
     * 获取Activity实例
     */
    private fun getActivity(context: Context): Activity? {
        return when (context) {
            is Activity -> context
            is ContextWrapper -> getActivity(context.baseContext)
            else -> null
        }
    }
    
    /**
     * 从响应字符串中提取JSON
     * 处理响应中JSON前可能带有其他输出的情况
     * 
     * @param response 完整响应字符串
     * @return 清理后的纯JSON字符串
     */
    private fun extractJsonFromResponse(response: String): String {
        // 如果响应已经是纯JSON（以{或[开头），直接返回
        if (response.trim().startsWith("{") || response.trim().startsWith("[")) {
            return response.trim()
        }
        
        // 查找JSON的开始位置（第一个{或[，前面可能是警告信息）
        val jsonStart = response.indexOfFirst { it == '{' || it == '[' }
        
        // 如果找到了JSON开始位置，提取从该位置到末尾的内容
        if (jsonStart >= 0) {
            return response.substring(jsonStart)
        }
        
        // 如果找不到JSON格式，返回原始响应（让后续解析报错）
        return response
    }
}
