package com.renvoro.timer.ui.dialog

import android.animation.ObjectAnimator
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.view.WindowManager
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.google.android.material.button.MaterialButton
import com.renvoro.timer.R
import com.renvoro.timer.ui.webview.WebViewActivity
import com.renvoro.timer.util.ChineseScriptUtil
import com.renvoro.timer.utils.ApiConfig
import com.renvoro.timer.utils.LogUtils
import com.renvoro.timer.utils.NetworkHelper
import com.renvoro.timer.utils.PaymentManager

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * UUID列表弹框
 * 用于查看已绑定的设备UUID列表
 */
class UUIDListDialog(
    context: Context,
    private val email: String
) : Dialog(context, R.style.DialogTheme) {

    private val TAG = "UUIDListDialog"
    /**
     * The flag is switched on in show() and off in dismiss().
     */
    private val paymentManager = PaymentManager.getInstance(context)
    
    // UUID列表数据
    private var uuidList: List<UUIDItem> = emptyList()
    /**
     * Written only on the main thread: in onCreate and in the two withContext(Dispatchers.Main)
     * blocks.
     */
    private var isLoading = false
    
    /**
     * 将文本转换为当前繁简体格式
     */
    private fun cs(text: String): String {
        return ChineseScriptUtil.convertText(context, text)
    }
    
    // 用于保存动画引用，便于停止动画
    private var hotBadgeScaleXAnimator: ObjectAnimator? = null
    private var hotBadgeScaleYAnimator: ObjectAnimator? = null
    private var hotBadgeAlphaAnimator: ObjectAnimator? = null
    
    /**
     * UUID项数据类
     */
    data class UUIDItem(
        val uuid: String,
        val createTime: String,
        val updateTime: String?,
        val activeStatus: Int?,
        val deviceNamePc: String?
    )
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 设置透明背景，实现无边框效果
        window?.setBackgroundDrawableResource(android.R.color.transparent)
        
        // 创建弹框视图
        val dialogView = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // dp values are truncated to whole px. For example, 24.dp at density 2.75 is 66px.
            setPadding(24.dp, 24.dp, 24.dp, 24.dp)
            background = ContextCompat.getDrawable(context, R.drawable.payment_dialog_background)
        }
        
        // 标题栏
        val titleLayout = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            setPadding(0, 0, 0, 0)
            gravity = android.view.Gravity.CENTER_VERTICAL
        }
        
        // 标题图标
        val titleIcon = ImageView(context).apply {
            layoutParams = LinearLayout.LayoutParams(24.dp, 24.dp)
            setImageResource(R.drawable.ic_uuid_list_title)
            // The color filter tints the icon black whatever colors the drawable has.
            setColorFilter(Color.parseColor("#000000"))
        }
        
        // 标题文字
        val titleText = TextView(context).apply {
            text = cs("设备UUID列表")
            setTextColor(Color.parseColor("#000000"))
            textSize = 20f
            setPadding(8.dp, 0, 0, 0)
        }
        
        titleLayout.addView(titleIcon)
        titleLayout.addView(titleText)
        dialogView.addView(titleLayout)
        
        // UUID列表容器（可滚动）
        val scrollView = object : ScrollView(context) {
            override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
                // 最大高度限制为300dp
                val maxHeight = (300 * context.resources.displayMetrics.density).toInt()
                
                // AT_MOST ignores the parent's height spec and caps the list at 300dp. Shorter
                // content still wraps to its own height. At density 3 the cap is 900px.
                val heightSpec = View.MeasureSpec.makeMeasureSpec(
                    maxHeight,
                    View.MeasureSpec.AT_MOST
                )
                super.onMeasure(widthMeasureSpec, heightSpec)
            }
        }.apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = 20.dp
            }
        }
        
        val uuidListContainer = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
        }
        
        // 显示加载中
        val loadingText = TextView(context).apply {
            text = cs("正在加载UUID列表...")
            textSize = 14f
            setTextColor(Color.parseColor("#333333"))
            gravity = android.view.Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        }
        uuidListContainer.addView(loadingText)
        /**
         * The loading text is the only child until the fetch finishes. Both result paths call
         * removeAllViews before adding their own content.
         */
        scrollView.addView(uuidListContainer)
        dialogView.addView(scrollView)
        
        val closeButton = MaterialButton(context).apply {
            text = cs("关闭")
            setTextColor(Color.parseColor("#FFFFFF"))
            setBackgroundColor(Color.parseColor("#3F51B5"))
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = 20.dp
            }
            setPadding(0, 12.dp, 0, 12.dp)
            setOnClickListener {
                dismiss()
            }
        }
        dialogView.addView(closeButton)
        
        setContentView(dialogView)
        
        // 设置弹框为屏幕宽度减去两边各15dp边距
        val displayMetrics = context.resources.displayMetrics
        val windowParams = WindowManager.LayoutParams()
        windowParams.copyFrom(window?.attributes)
        /**
         * The width is the screen width minus 15dp on each side. For example, 1080px at density 3
         * gives 1080 − 90 = 990px. The existing attributes are copied first, so only width, height
         * and gravity change.
         */
        windowParams.width = (displayMetrics.widthPixels - 30 * displayMetrics.density).toInt()
        windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT
        windowParams.gravity = android.view.Gravity.CENTER
        window?.attributes = windowParams
        
        // 加载UUID列表
        loadUUIDList(uuidListContainer)
    }
    
    /**
     * 加载UUID列表
     */
    private fun loadUUIDList(container: LinearLayout) {
        // A second call while a fetch is running returns at once. Both result paths clear the flag
        // on the main thread, so a later call can load again.
        if (isLoading) return
        isLoading = true
        
        // The fetch runs off the main thread. fetchUUIDListFromServer also switches to IO itself,
        // so it can be called from any dispatcher.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val result = fetchUUIDListFromServer(email)
                
                // Views and isLoading are touched only on the main thread.
                withContext(Dispatchers.Main) {
                    isLoading = false
                    container.removeAllViews()
                    
                    // fetchUUIDListFromServer throws on a non-200 HTTP status, a "code" other than
                    // 200 or any other failure, which shows the error text below. Only a reply with
                    // no devices, or with no "data" array, lands in this empty-state branch.
                    if (result.isEmpty()) {
                        // 显示空状态
                        container.addView(createEmptyContainer())
                    } else {
                        // 更新uuidList
                        uuidList = result
                        
                        // 显示邮箱信息行
                        val emailRow = createEmailInfoRow(email, result.size)
                        container.addView(emailRow)
                        
                        // 显示每个UUID设备组
                        result.forEachIndexed { index, item ->
                            val deviceGroup = createDeviceGroup(item, isNotFirst = true)
                            // createDeviceGroup is always called with isNotFirst = true, so every
                            // group gets the negative top margin, the first one included. Its top
                            // border then lies over the bottom border of the row above, including
                            // the email row, which has the same 1dp black stroke.
                            container.addView(deviceGroup)
                        }
                    }
                    
                    // 动态应用繁简体转换
                    try {
                        // The rows were added after show(), so the script conversion runs again
                        // over the replaced content. Any failure is ignored so it cannot block the
                        // list.
                        val decorView = window?.decorView
                        ChineseScriptUtil.applySavedStyleToVisibleText(decorView, context)
                    } catch (e: Exception) {
                        // 忽略
                    }
                }
            } catch (e: Exception) {
                LogUtils.e(TAG, "加载UUID列表失败: ${e.message}", e)
                withContext(Dispatchers.Main) {
                    isLoading = false
                    container.removeAllViews()
                    
                    val errorText = TextView(context).apply {
                        text = cs("加载失败，请稍后重试")
                        textSize = 14f
                        setTextColor(Color.parseColor("#F44336"))
                        gravity = android.view.Gravity.CENTER
                        layoutParams = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                        )
                    }
                    container.addView(errorText)
                    
                    // 动态应用繁简体转换
                    try {
                        val decorView = window?.decorView
                        ChineseScriptUtil.applySavedStyleToVisibleText(decorView, context)
                    } catch (e: Exception) {
                        // 忽略
                    }
                }
            }
        }
    }

    /**
     * 创建空状态提示容器
     */
    private fun createEmptyContainer(): LinearLayout {
        // 创建透明背景加橙色边框的容器
        val emptyContainer = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = android.view.Gravity.CENTER
            // 创建橙色圆角边框drawable
            val drawable = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                // The stroke is 1.5dp truncated to whole px. For example, at density 3 it is 4px
                // (4.5 → 4).
                setStroke((context.resources.displayMetrics.density * 1.5).toInt(), Color.parseColor("#f2720e"))
                cornerRadius = 8.dp.toFloat()
                setColor(Color.TRANSPARENT)
            }
            background = drawable
            setPadding(16.dp, 16.dp, 16.dp, 16.dp)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        }
        
        val emptyTitleText = TextView(context).apply {
            text = cs("当前还未使用过浅夏报时电脑版\n设备UUID记录为空")
            textSize = 14f
            setTextColor(Color.parseColor("#000000"))
            gravity = android.view.Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                bottomMargin = 8.dp
            }
        }
        
        val emptyTextHint = TextView(context).apply {
            text = cs("浅夏报时手机版和电脑版已实现数据互通\n一端付费激活，另一端免费使用")
            textSize = 12f
            setTextColor(Color.parseColor("#666666"))
            gravity = android.view.Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                bottomMargin = 8.dp
            }
        }
        
        // 创建横向布局，包含文字和热标
        val emptyTextContainer = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        }
        
        val emptyTextWeb = TextView(context).apply {
            textSize = 12f
            setTextColor(Color.parseColor("#666666"))
            gravity = android.view.Gravity.CENTER
            // The ClickableSpan receives taps only with LinkMovementMethod set.
            movementMethod = LinkMovementMethod.getInstance()
            highlightColor = Color.TRANSPARENT // 防止点击时的背景色
            
            // The full text and the link text pass through the same script conversion, so indexOf
            // searches converted text for converted text. If the link text is not found, no span
            // is set and the line shows as plain text.
            val fullText = cs("点击'浅夏报时电脑版'可在官网免费下载")
            val linkText = cs("浅夏报时电脑版")
            
            // 创建SpannableString
            val spannableString = SpannableString(fullText)
            
            // 查找链接文字的位置
            val startIndex = fullText.indexOf(linkText)
            // endIndex is computed even when startIndex is −1, but it is used only when startIndex
            // >= 0.
            val endIndex = startIndex + linkText.length
            
            if (startIndex >= 0) {
                // 设置点击事件
                spannableString.setSpan(
                    object : ClickableSpan() {
                        override fun onClick(widget: View) {
                            // A failure to start the web page is logged and swallowed, so a tap
                            // cannot crash the dialog.
                            try {
                                val intent = Intent(context, WebViewActivity::class.java)
                                intent.putExtra("title", ChineseScriptUtil.convertText(context, "浅夏报时电脑版"))
                                intent.putExtra("url", "https://www.timer-site.example/download/pc.html")
                                intent.putExtra("showCloseButton", true)
                                context.startActivity(intent)
                            } catch (e: Exception) {
                                LogUtils.e(TAG, "打开网页失败: ${e.message}", e)
                            }
                        }
                        
                        override fun updateDrawState(ds: TextPaint) {
                            // super runs first so the default link styling is applied before the
                            // color and underline are overridden.
                            super.updateDrawState(ds)
                            ds.color = Color.parseColor("#2196F3") // 蓝色
                            ds.isUnderlineText = true // 添加下划线
                        }
                    },
                    startIndex,
                    endIndex,
                    android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
            
            text = spannableString
            
            // 设置文字的布局参数
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        }
        
        // 创建热标（BadgeView样式 + 动画）
        val hotBadge = TextView(context).apply {
            text = "hot"
            textSize = 8f
            setTextColor(Color.parseColor("#FFFFFF")) // 白色文字
            setTypeface(null, android.graphics.Typeface.BOLD)
            gravity = android.view.Gravity.CENTER
            background = ContextCompat.getDrawable(context, R.drawable.badge_new)
            setPadding(4.dp, 1.dp, 4.dp, 1.dp)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                leftMargin = 2.dp
            }
        }
        
        emptyTextContainer.addView(emptyTextWeb)
        emptyTextContainer.addView(hotBadge)
        
        emptyContainer.addView(emptyTitleText)
        emptyContainer.addView(emptyTextHint)
        emptyContainer.addView(emptyTextContainer)
        
        // 启动热标动画
        startHotBadgeAnimation(hotBadge)
        
        return emptyContainer
    }

    /**
     * 创建邮箱信息行
     */
    private fun createEmailInfoRow(email: String, deviceCount: Int): LinearLayout {
        // 创建邮箱信息容器（带边框）
        val emailRow = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // 创建黑色边框drawable
            val drawable = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                setStroke((1 * context.resources.displayMetrics.density).toInt(), Color.parseColor("#000000"))
                setColor(Color.TRANSPARENT)
            }
            background = drawable
        }
        
        // 第一行：邮箱信息
        val emailInfoRow = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(8.dp, 2.dp, 8.dp, 2.dp)
        }
        
        val emailLabel = TextView(context).apply {
            text = cs("邮箱:")
            textSize = 14f
            setTextColor(Color.parseColor("#8d4bbb"))
        }
        emailInfoRow.addView(emailLabel)
        
        val emailValue = TextView(context).apply {
            text = email
            textSize = 14f
            setTextColor(Color.parseColor("#8d4bbb"))
        }
        emailInfoRow.addView(emailValue)
        
        emailRow.addView(emailInfoRow)
        
        // 第二行：已绑定电脑数量
        val countRow = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(8.dp, 2.dp, 8.dp, 2.dp)
        }
        
        val countText = TextView(context).apply {
            // The count is the number of rows returned. The limit of 5 exists only in this text.
            text = cs("已绑定${deviceCount}台电脑,最多可绑定5台")
            textSize = 12f
            setTextColor(Color.parseColor("#f44336"))
        }
        countRow.addView(countText)
        
        emailRow.addView(countRow)
        
        emailRow.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        
        return emailRow
    }
    
    /**
     * 创建设备组（已添加边框）
     */
    private fun createDeviceGroup(item: UUIDItem, isNotFirst: Boolean): LinearLayout {
        val deviceGroup = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // 创建黑色边框drawable
            val drawable = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                setStroke((1 * context.resources.displayMetrics.density).toInt(), Color.parseColor("#000000"))
                setColor(Color.TRANSPARENT)
            }
            background = drawable
        }
        
        // 设置布局参数，处理相邻边框
        val layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        
        // 如果不是第一个，需要调整顶部位置以叠加边框
        if (isNotFirst) {
            // The group moves up by exactly the stroke width, computed with the same expression,
            // so two adjacent borders draw as one line. At density 2.75 both the stroke and the
            // offset come to 2px.
            layoutParams.topMargin = -(1 * context.resources.displayMetrics.density).toInt()
        }
        
        deviceGroup.layoutParams = layoutParams
        
        // 第一行：UUID
        val uuidRow = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(8.dp, 2.dp, 8.dp, 2.dp)
        }
        
        val uuidLabel = TextView(context).apply {
            text = cs("UUID:")
            textSize = 12f
            setTextColor(Color.parseColor("#f44336"))
        }
        uuidRow.addView(uuidLabel)
        
        val uuidValue = TextView(context).apply {
            text = item.uuid
            textSize = 12f
            setTextColor(Color.parseColor("#f44336"))
            setPadding(0, 4.dp, 0, 0) // 在UUID和内容之间添加4dp间距
            setSingleLine(false) // 允许换行
        }
        uuidRow.addView(uuidValue)
        
        deviceGroup.addView(uuidRow)
        
        // 第二行：设备名称（如果有）
        if (!item.deviceNamePc.isNullOrEmpty()) {
            val deviceNameRow = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                setPadding(8.dp, 2.dp, 8.dp, 2.dp)
            }
            
            val deviceNameLabel = TextView(context).apply {
                text = cs("设备名称:")
                textSize = 12f
                setTextColor(Color.parseColor("#f44336"))
            }
            deviceNameRow.addView(deviceNameLabel)
            
            val deviceNameValue = TextView(context).apply {
                text = item.deviceNamePc
                textSize = 12f
                setTextColor(Color.parseColor("#f44336"))
            }
            deviceNameRow.addView(deviceNameValue)
            
            deviceGroup.addView(deviceNameRow)
        }
        
        // 第三行：添加时间
        val createTimeRow = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(8.dp, 2.dp, 8.dp, 2.dp)
        }
        
        val createTimeLabel = TextView(context).apply {
            text = cs("添加时间:")
            textSize = 12f
            setTextColor(Color.parseColor("#f44336"))
        }
        createTimeRow.addView(createTimeLabel)
        
        val createTimeValue = TextView(context).apply {
            text = item.createTime
            textSize = 12f
            setTextColor(Color.parseColor("#f44336"))
        }
        createTimeRow.addView(createTimeValue)
        
        deviceGroup.addView(createTimeRow)
        
        return deviceGroup
    }
    
    /**
     * 从服务器获取UUID列表
     */
    private suspend fun fetchUUIDListFromServer(email: String): List<UUIDItem> {
        return withContext(Dispatchers.IO) {
            try {
                val encodedEmail = URLEncoder.encode(email, "UTF-8")
                val baseUrl = ApiConfig.API_GET_UUID_LIST_BY_EMAIL
                val apiUrl = "$baseUrl?email=$encodedEmail"
                val httpsUrl = NetworkHelper.ensureHttpsUrl(apiUrl)
                
                var urlConnection: HttpURLConnection
                
                try {
                    val url = URL(httpsUrl)
                    urlConnection = url.openConnection() as HttpURLConnection
                    urlConnection.requestMethod = "GET"
                    urlConnection.setRequestProperty("Accept", "application/json")
                    urlConnection.doInput = true
                    urlConnection.connectTimeout = 10000
                    urlConnection.readTimeout = 10000
                    urlConnection.connect()
                    
                    LogUtils.d(TAG, "使用 HTTPS 请求: $httpsUrl")
                } catch (e: Exception) {
                    if (httpsUrl != apiUrl && apiUrl.startsWith("http://", ignoreCase = true)) {
                        LogUtils.d(TAG, "HTTPS 连接失败，回退到 HTTP: ${e.message}")
                        
                        val url = URL(apiUrl)
                        urlConnection = url.openConnection() as HttpURLConnection
                        urlConnection.requestMethod = "GET"
                        urlConnection.setRequestProperty("Accept", "application/json")
                        urlConnection.doInput = true
                        urlConnection.connectTimeout = 10000
                        urlConnection.readTimeout = 10000
                        
                        LogUtils.d(TAG, "使用 HTTP 回退: $apiUrl")
                    } else {
                        throw e
                    }
                }
                
                // Reading responseCode sends the request. Connect or read failures surface here as
                // exceptions and end in the outer catch. Each step waits at most 10 s, the connect
                // and read timeouts set above.
                val responseCode = urlConnection.responseCode
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    val reader = BufferedReader(InputStreamReader(urlConnection.inputStream))
                    val response = StringBuilder()
                    // Lines are concatenated without their line separators.
                    var line: String?
                    
                    while (reader.readLine().also { line = it } != null) {
                        response.append(line)
                    }
                    reader.close()
                    
                    val responseText = response.toString()
                    LogUtils.d(TAG, "获取UUID列表响应: $responseText")
                    
                    // 提取JSON部分（处理可能存在的前缀内容）
                    val jsonText = extractJsonFromResponse(responseText)
                    
                    // Any text before the JSON has been stripped by extractJsonFromResponse.
                    val jsonResponse = JSONObject(jsonText)
                    // A missing "code" defaults to −1 and counts as a failure.
                    val code = jsonResponse.optInt("code", -1)
                    
                    if (code == 200) {
                        val data = jsonResponse.optJSONArray("data")
                        // With code 200 but no "data" array, execution falls through to the empty
                        // list.
                        if (data != null) {
                            val list = mutableListOf<UUIDItem>()
                            for (i in 0 until data.length()) {
                                val item = data.getJSONObject(i)
                                // Missing uuid and create_time become "". update_time and
                                // device_name_pc become null when absent or empty. active_status
                                // becomes null when absent or negative, since the −1 default is
                                // dropped by takeIf.
                                val uuidItem = UUIDItem(
                                    uuid = item.optString("UUID", ""),
                                    createTime = item.optString("create_time", ""),
                                    updateTime = item.optString("update_time", "").takeIf { it.isNotEmpty() },
                                    activeStatus = item.optInt("active_status", -1).takeIf { it >= 0 },
                                    deviceNamePc = item.optString("device_name_pc", "").takeIf { it.isNotEmpty() }
                                )
                                list.add(uuidItem)
                            }
                            return@withContext list
                        }
                    } else {
                        val message = jsonResponse.optString("message", "获取UUID列表失败")
                        LogUtils.e(TAG, "获取UUID列表失败: $message")
                        throw IOException(message)
                    }
                } else {
                    LogUtils.e(TAG, "获取UUID列表失败，响应码: $responseCode")
                    throw IOException("响应码: $responseCode")
                }
                urlConnection.disconnect()
            } catch (e: Exception) {
                LogUtils.e(TAG, "获取UUID列表异常: ${e.message}", e)
                throw e
            }
            emptyList()
        }
    }
    
    
    /**
     * 启动hot标签动画（缩放脉动效果）
     */
    private fun startHotBadgeAnimation(hotBadge: TextView) {
        // Animators from an earlier badge are cancelled first, so only one set runs and the fields
        // always point at the current badge. dismiss() relies on these fields to stop them.
        try {
            // 停止之前的动画
            stopHotBadgeAnimation()
            
            // 创建缩放与透明度脉动动画（scaleX、scaleY和alpha同时变化）
            hotBadgeScaleXAnimator = ObjectAnimator.ofFloat(hotBadge, "scaleX", 1f, 1.15f, 1f)
            hotBadgeScaleYAnimator = ObjectAnimator.ofFloat(hotBadge, "scaleY", 1f, 1.15f, 1f)
            hotBadgeAlphaAnimator = ObjectAnimator.ofFloat(hotBadge, "alpha", 1f, 0.7f, 1f)
            
            // 设置动画参数
            val duration = 800L // 动画持续时间
            // Each animator goes 1 → peak → 1, so RESTART loops without a visible jump. All three
            // share the 800ms duration and the same interpolator, so they stay in step.
            val repeatCount = android.animation.ValueAnimator.INFINITE // 无限循环
            
            hotBadgeScaleXAnimator?.apply {
                this.duration = duration
                this.repeatCount = repeatCount
                this.repeatMode = android.animation.ValueAnimator.RESTART
                this.interpolator = AccelerateDecelerateInterpolator()
            }
            
            hotBadgeScaleYAnimator?.apply {
                this.duration = duration
                this.repeatCount = repeatCount
                this.repeatMode = android.animation.ValueAnimator.RESTART
                this.interpolator = AccelerateDecelerateInterpolator()
            }
            
            hotBadgeAlphaAnimator?.apply {
                this.duration = duration
                this.repeatCount = repeatCount
                this.repeatMode = android.animation.ValueAnimator.RESTART
                this.interpolator = AccelerateDecelerateInterpolator()
            }
            
            // 启动动画
            hotBadgeScaleXAnimator?.start()
            hotBadgeScaleYAnimator?.start()
            hotBadgeAlphaAnimator?.start()
            
        } catch (e: Exception) {
            LogUtils.e(TAG, "启动hot标签动画失败: ${e.message}", e)
        }
    }

    /**
     * 停止hot标签动画
     */
    private fun stopHotBadgeAnimation() {
        try {
            hotBadgeScaleXAnimator?.cancel()
            hotBadgeScaleXAnimator = null
            hotBadgeScaleYAnimator?.cancel()
            hotBadgeScaleYAnimator = null
            hotBadgeAlphaAnimator?.cancel()
            hotBadgeAlphaAnimator = null
        } catch (e: Exception) {
            LogUtils.e(TAG, "停止hot标签动画失败: ${e.message}")
        }
    }
    
    /**
     * dp转换为px
     */
    private val Int.dp: Int
        get() = (this * context.resources.displayMetrics.density).toInt()
    
    override fun show() {
        // The payment-process flag is set before showing and cleared in dismiss(), so every show()
        // is paired with a reset.
        paymentManager.setPaymentProcessActive(true)
        super.show()
        
        // 在弹框显示后应用繁简体转换
        try {
            // This runs after super.show(). On the first show, onCreate has then built the views.
            // Rows added later by loadUUIDList get the same pass there.
            val decorView = window?.decorView
            ChineseScriptUtil.applySavedStyleToVisibleText(decorView, context)
        } catch (e: Exception) {
            // 忽略
        }
    }
    
    /**
     * The infinite animators are cancelled before the window is dismissed, so they do not keep
     * running on a badge that is no longer shown.
     */
    override fun dismiss() {
        // 停止动画
        stopHotBadgeAnimation()
        paymentManager.setPaymentProcessActive(false)
        super.dismiss()
    }
    
    /**
     * 从响应文本中提取JSON部分
     * 处理可能存在的前缀内容
     */
    private fun extractJsonFromResponse(responseText: String): String {
        // 检查去除空白后是否以{或[开头
        val trimmed = responseText.trim()
        // A response that already starts with '{' or '[' after trimming is returned trimmed. Only
        // text with a leading prefix goes on to the search below.
        if (trimmed.startsWith("{") || trimmed.startsWith("[")) {
            // 如果已经以{或[开头，直接返回
            return trimmed
        }
        
        // 查找第一个{或[的位置（JSON的开始）
        // The result starts at the first '{' or '['. For example, "OK{\"code\":200}" yields
        // "{\"code\":200}". If neither character occurs, the text is returned unchanged and
        // JSONObject throws, which the caller's catch turns into an empty list.
        val startIndex = responseText.indexOfFirst { it == '{' || it == '[' }
        
        // 如果找到了JSON开始位置，提取从该位置到末尾的所有内容
        return if (startIndex >= 0) {
            responseText.substring(startIndex)
        } else {
            // 如果找不到JSON，返回原始响应
            responseText
        }
    }
}
