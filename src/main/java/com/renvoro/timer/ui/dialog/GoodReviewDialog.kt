/*
 * Builds a promotional dialog entirely in code: a title row with an animated icon, a bordered and
 * scrollable box of offer text that copies a support ID to the clipboard when tapped, a countdown
 * line and a close button. Three text views each get a sliding multi-colour shader, driven by its
 * own endless ValueAnimator. Those gradients need a laid-out width, so each start function posts
 * its work to its view. A main-looper Handler reruns a Runnable every second to recompute the time
 * left in a 48-hour window, and dismisses the dialog once none is left. show() and dismiss() set
 * and clear the payment manager's process flag, and dismiss() also cancels every animator and the
 * pending tick.
 */
package com.renvoro.timer.ui.dialog

import android.animation.ValueAnimator
import android.app.Dialog
import android.content.Context
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Shader
import android.os.Bundle
import android.view.Gravity
import android.view.WindowManager
import android.view.animation.LinearInterpolator
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.renvoro.timer.R
import com.renvoro.timer.utils.PaymentManager

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Every view is created in onCreate, so the view, shader and animator fields below stay null until
 * then.
 */
class GoodReviewDialog(context: Context) : Dialog(context, R.style.DialogTheme) {
    
    /**
     * Fetched once at construction and used by show, dismiss and the dismiss listener to toggle
     * the payment-process flag; getNewUserRemainText asks getInstance again rather than reading
     * this field.
     */
    private val paymentManager = PaymentManager.getInstance(context)
    
    // 渐变字体效果相关变量
    private var hintTextView: TextView? = null
    private var wechatTextView: TextView? = null
    /**
     * Each animated text view owns a shader, a matrix whose translation shifts that shader, and
     * the animator that drives the translation; the stop functions null all three so a later start
     * builds fresh ones.
     */
    private var hintGradient: LinearGradient? = null
    private var wechatGradient: LinearGradient? = null
    private var hintGradientMatrix: Matrix? = null
    private var wechatGradientMatrix: Matrix? = null
    private var hintGradientAnimator: ValueAnimator? = null
    private var wechatGradientAnimator: ValueAnimator? = null
    
    // 添加倒计时相关变量
    private var countdownTextView: TextView? = null
    /**
     * Bound to the main looper, so the countdown Runnable runs on the UI thread and may set text
     * and call dismiss directly.
     */
    private val countdownHandler = android.os.Handler(android.os.Looper.getMainLooper())
    /**
     * Kept so stopCountdown can remove exactly this pending callback from the handler.
     */
    private var countdownRunnable: Runnable? = null
    private var countdownGradient: LinearGradient? = null
    private var countdownGradientMatrix: Matrix? = null
    /**
     * A null value here means no countdown gradient exists yet; each countdown tick checks it to
     * decide whether to try building one again.
     */
    private var countdownGradientAnimator: ValueAnimator? = null
    
    // 防止重复点击
    private var lastClickTime = 0L
    /**
     * A tap at 1000 ms records the time, a tap at 2500 ms is ignored (1500 < 2000), and a tap at
     * 3100 ms copies again; the first tap always passes because lastClickTime starts at 0.
     */
    private val CLICK_DEBOUNCE_MS = 2000L // 2秒内不允许重复点击
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 设置对话框属性
        window?.setBackgroundDrawableResource(android.R.color.transparent)
        
        // 创建主容器
        val mainLayout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // Converts 24dp to pixels; at density 2.0 this is 48px.
            val padding = (24 * context.resources.displayMetrics.density).toInt()
            setPadding(padding, padding, padding, padding)
            // The window background was made transparent above, so only this drawable's shape
            // shows around the content.
            background = ContextCompat.getDrawable(context, R.drawable.payment_dialog_background)
        }
        
        // 创建标题栏
        val titleLayout = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            setPadding(0, 0, 0, 0)
            gravity = Gravity.CENTER_VERTICAL
        }
        
        // 添加小羊图标
        val iconView = android.widget.ImageView(context).apply {
            val size = (40 * context.resources.displayMetrics.density).toInt()
            layoutParams = LinearLayout.LayoutParams(size, size)
            // Loads the icon as an animated GIF; if this call throws, the static fallback image is
            // set instead.
            try {
                com.bumptech.glide.Glide.with(context)
                    .asGif()
                    .load(R.drawable.ic_sheep)
                    .dontTransform()
                    .into(this)
            } catch (e: Exception) {
                setImageResource(R.drawable.ic_history)
            }
        }
        titleLayout.addView(iconView)
        
        // 添加标题文本
        val titleTextView = TextView(context).apply {
            text = "好评福利"
            setTextColor(android.graphics.Color.parseColor("#000000"))
            textSize = 20f
            // Left padding only, separating the title from the icon.
            setPadding(getDp(8), 0, 0, 0)
        }
        titleLayout.addView(titleTextView)
        mainLayout.addView(titleLayout)
        
        // 创建可滚动的内容区域
        val scrollView = object : ScrollView(context) {
            // Whatever height the parent offers is replaced by AT_MOST 300dp, so the scroll view
            // wraps short content and scrolls once content is taller; at density 3.0 the cap is
            // 900px.
            override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
                // 限制ScrollView的最大高度，确保内容超出时可以滚动
                val maxHeight = (300 * context.resources.displayMetrics.density).toInt()
                val heightSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST)
                super.onMeasure(widthMeasureSpec, heightSpec)
            }
        }.apply {
            val scrollParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = getDp(20)
            }
            layoutParams = scrollParams
        }
        
        // 创建提示按钮样式的容器
        val hintContainer = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            
            background = android.graphics.drawable.GradientDrawable().apply {
                shape = android.graphics.drawable.GradientDrawable.RECTANGLE
                // The 1.5dp stroke is truncated to whole pixels, so at density 1.0 it becomes 1px.
                setStroke((1.5f * context.resources.displayMetrics.density).toInt(), android.graphics.Color.parseColor("#f2720e"))
                cornerRadius = getDp(8).toFloat()
                setColor(android.graphics.Color.TRANSPARENT)
            }
            
            val padding = (16 * context.resources.displayMetrics.density).toInt()
            setPadding(padding, padding, padding, padding)
            
            // 创建提示文字视图，支持渐变效果
            hintTextView = TextView(context).apply {
                text = "在应用商店对本软件进行五星评价\n并将评价截图提供给客服\n不花一分钱也可永久激活本软件"
                textSize = 14f
                gravity = Gravity.CENTER
                // Adds a fixed 8dp between lines while keeping the multiplier at 1.
                setLineSpacing(getDp(8).toFloat(), 1.0f) // 增加行间距 8dp
            }
            addView(hintTextView)
            
            // 添加微信号（带渐变效果，可点击复制），整体居中，底边对齐
            val wechatContainer = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                // Centres the ID text and its small hint as a group and aligns both on their
                // bottom edge.
                gravity = Gravity.BOTTOM or Gravity.CENTER
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    topMargin = getDp(4)
                }
            }
            
            // This view gets its own gradient in startWechatGradient; its width is that of the
            // text, not of the box.
            wechatTextView = TextView(context).apply {
                text = "客服微信号:Example-Support"
                textSize = 14f
                gravity = Gravity.CENTER
            }
            wechatContainer.addView(wechatTextView)
            
            // 添加小字体提示 (点击可复制)，底边对齐
            val hintSmallText = TextView(context).apply {
                text = "(点击可复制)"
                textSize = 10f
                setTextColor(android.graphics.Color.parseColor("#9C27B0"))
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    // Keeps the small hint almost touching the ID text.
                    marginStart = getDp(1)
                    gravity = Gravity.BOTTOM
                }
            }
            wechatContainer.addView(hintSmallText)
            
            addView(wechatContainer)
            
            // 创建倒计时文字视图
            countdownTextView = TextView(context).apply {
                textSize = 12f
                gravity = Gravity.CENTER
                // This colour shows only until a shader is set on the paint, because the shader
                // then supplies the glyph colour.
                setTextColor(android.graphics.Color.parseColor("#FF5252")) // 初始颜色，会被渐变覆盖
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    topMargin = getDp(8)
                }
            }
            addView(countdownTextView)
            
            // 点击复制功能（带防重复点击和Toast）
            setOnClickListener {
                // 防止重复点击（2秒内只允许点击一次）
                val currentTime = System.currentTimeMillis()
                // Ignores taps closer than CLICK_DEBOUNCE_MS to the last accepted one.
                if (currentTime - lastClickTime < CLICK_DEBOUNCE_MS) {
                    return@setOnClickListener
                }
                lastClickTime = currentTime
                
                try {
                    // Any failure from the clipboard service, the cast or setPrimaryClip lands in
                    // the catch, which shows the failure toast instead.
                    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
                    // The copied text is the bare ID, without the label prefix shown on screen.
                    val clip = android.content.ClipData.newPlainText("客服微信号", "Example-Support")
                    clipboard.setPrimaryClip(clip)
                    android.widget.Toast.makeText(context, "客服微信号已复制", android.widget.Toast.LENGTH_SHORT).show()
                } catch (e: Exception) {
                    // 复制失败提示
                    android.widget.Toast.makeText(context, "复制失败", android.widget.Toast.LENGTH_SHORT).show()
                }
            }
            
            // 确保可点击
            isClickable = true
            // Marks the container clickable and focusable so it receives the tap.
            isFocusable = true
            
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        }
        // The scroll view's single child is this container.
        scrollView.addView(hintContainer)
        
        // 启动提示文字的渐变效果
        startHintGradient()
        
        // 启动微信号的渐变效果
        startWechatGradient()
        
        // 启动新用户倒计时
        startCountdown()
        
        // 启动倒计时的渐变效果
        startCountdownGradient()
        
        // The gradients and the countdown were started before setContentView; posting defers their
        // width reads until the views are attached, and a width still at 0 makes a start do
        // nothing. Only the countdown retries, on each tick.
        mainLayout.addView(scrollView)
        
        // 关闭按钮
        val closeButton = com.google.android.material.button.MaterialButton(context).apply {
            text = "关闭"
            setTextColor(android.graphics.Color.parseColor("#FFFFFF"))
            setBackgroundColor(android.graphics.Color.parseColor("#3F51B5"))
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = getDp(20)
            }
            setPadding(0, getDp(12), 0, getDp(12))
            // Goes through the overridden dismiss, so animators and ticks stop.
            setOnClickListener { dismiss() }
        }
        mainLayout.addView(closeButton)
        
        setContentView(mainLayout)
        
        // 设置窗口大小
        val layoutParams = WindowManager.LayoutParams()
        // Starts from the current window attributes so theme-set flags are kept, and changes only
        // size and placement.
        layoutParams.copyFrom(window?.attributes)
        // Ninety percent of the screen width; a 1080px screen gives 972px.
        layoutParams.width = (context.resources.displayMetrics.widthPixels * 0.9).toInt()
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
        layoutParams.gravity = Gravity.CENTER
        window?.attributes = layoutParams
        
        // 对话框关闭时解除支付流程标记
        setOnDismissListener {
            // Clears the flag again whenever the dismiss listener fires; unlike in dismiss(), an
            // exception from the manager is swallowed here.
            try { paymentManager.setPaymentProcessActive(false) } catch (_: Exception) {}
        }
    }
    
    /**
     * Truncates toward zero: 8dp at density 2.75 gives 22px, not 22.75.
     */
    private fun getDp(dp: Int): Int {
        return (dp * context.resources.displayMetrics.density).toInt()
    }
    
    // 启动提示文字的渐变效果
    private fun startHintGradient() {
        // Posting defers the width read; if it is still 0, no shader or animator is created and
        // nothing retries.
        hintTextView?.post {
            try {
                val width = hintTextView?.width ?: 0
                if (width > 0) {
                    // 渐变颜色数组
                    val colors = intArrayOf(
                        android.graphics.Color.parseColor("#FF5252"),  // 浅红色
                        android.graphics.Color.parseColor("#9C27B0"),  // 紫色
                        android.graphics.Color.parseColor("#2196F3"),  // 浅蓝色
                        android.graphics.Color.parseColor("#000000"),  // 黑色
                        android.graphics.Color.parseColor("#2196F3"),  // 浅蓝色
                        android.graphics.Color.parseColor("#9C27B0"),  // 紫色
                        android.graphics.Color.parseColor("#FF5252")   // 浅红色
                    )
                    
                    // The gradient spans x from 0 to the view width. Its seven colours are spread
                    // evenly because positions is null, and MIRROR reflects the pattern beyond
                    // both ends.
                    hintGradient = LinearGradient(
                        0f, 0f, width.toFloat(), 0f,
                        colors,  // 使用渐变颜色数组
                        null,
                        Shader.TileMode.MIRROR  // 使用MIRROR模式，确保平滑移动
                    )
                    hintGradientMatrix = Matrix()
                    // Putting the shader on the paint makes the glyphs draw with the gradient
                    // instead of the solid text colour.
                    hintTextView?.paint?.shader = hintGradient
                    
                    // 创建渐变动画（5000ms循环）
                    hintGradientAnimator?.cancel()
                    // Moves the pattern one view width every 5 s, so a 600px view shifts 120px/s.
                    // The colour list reads the same backwards, so with MIRROR a shift of exactly
                    // one width gives the same image, and each restart at 0 shows no jump.
                    hintGradientAnimator = ValueAnimator.ofFloat(0f, width.toFloat()).apply {
                        duration = 5000  // 5秒循环
                        repeatCount = ValueAnimator.INFINITE
                        interpolator = LinearInterpolator()  // 线性插值器，确保流动速度均匀稳定
                        repeatMode = ValueAnimator.RESTART  // 重新开始模式
                        addUpdateListener { animation ->
                            val translate = animation.animatedValue as Float
                            // setTranslate replaces the translation each frame instead of adding
                            // to it.
                            hintGradientMatrix?.setTranslate(translate, 0f)
                            // Re-applying the matrix and then invalidating redraws the text with
                            // the moved shader.
                            hintGradient?.setLocalMatrix(hintGradientMatrix)
                            hintTextView?.invalidate()
                        }
                        start()
                    }
                }
            } catch (_: Exception) { }
        }
    }
    
    /**
     * Removes the shader so the text draws in its plain colour again, and nulls the animator so a
     * later start creates a fresh one.
     */
    private fun stopHintGradient() {
        try {
            hintGradientAnimator?.cancel()
            hintGradientAnimator = null
            hintGradientMatrix = null
            hintGradient = null
            hintTextView?.paint?.shader = null
            hintTextView?.invalidate()
        } catch (_: Exception) { }
    }
    
    // 启动微信号的渐变效果
    private fun startWechatGradient() {
        // Same steps as startHintGradient, applied to the ID text; its narrower width means the
        // same 5 s cycle covers fewer pixels and moves more slowly.
        wechatTextView?.post {
            try {
                val width = wechatTextView?.width ?: 0
                if (width > 0) {
                    // 渐变颜色数组
                    val colors = intArrayOf(
                        android.graphics.Color.parseColor("#FF5252"),  // 浅红色
                        android.graphics.Color.parseColor("#9C27B0"),  // 紫色
                        android.graphics.Color.parseColor("#2196F3"),  // 浅蓝色
                        android.graphics.Color.parseColor("#000000"),  // 黑色
                        android.graphics.Color.parseColor("#2196F3"),  // 浅蓝色
                        android.graphics.Color.parseColor("#9C27B0"),  // 紫色
                        android.graphics.Color.parseColor("#FF5252")   // 浅红色
                    )
                    
                    wechatGradient = LinearGradient(
                        0f, 0f, width.toFloat(), 0f,
                        colors,  // 使用渐变颜色数组
                        null,
                        Shader.TileMode.MIRROR  // 使用MIRROR模式，确保平滑移动
                    )
                    wechatGradientMatrix = Matrix()
                    wechatTextView?.paint?.shader = wechatGradient
                    
                    // 创建渐变动画（5000ms循环）
                    wechatGradientAnimator?.cancel()
                    wechatGradientAnimator = ValueAnimator.ofFloat(0f, width.toFloat()).apply {
                        duration = 5000  // 5秒循环
                        repeatCount = ValueAnimator.INFINITE
                        interpolator = LinearInterpolator()  // 线性插值器，确保流动速度均匀稳定
                        repeatMode = ValueAnimator.RESTART  // 重新开始模式
                        addUpdateListener { animation ->
                            val translate = animation.animatedValue as Float
                            wechatGradientMatrix?.setTranslate(translate, 0f)
                            wechatGradient?.setLocalMatrix(wechatGradientMatrix)
                            wechatTextView?.invalidate()
                        }
                        start()
                    }
                }
            } catch (_: Exception) { }
        }
    }
    
    /**
     * Mirrors stopHintGradient for the ID text.
     */
    private fun stopWechatGradient() {
        try {
            wechatGradientAnimator?.cancel()
            wechatGradientAnimator = null
            wechatGradientMatrix = null
            wechatGradient = null
            wechatTextView?.paint?.shader = null
            wechatTextView?.invalidate()
        } catch (_: Exception) { }
    }
    
    // 计算新用户剩余时间
    private fun getNewUserRemainText(): String {
        // Returns the formatted time left, or blank when there is no base time, the window has
        // passed or anything throws; the countdown tick treats blank as expired.
        return try {
            val prefs = PaymentManager.getInstance(context).getSharedPreferences()
            
            // 标准记录创建时间（毫秒时间戳）
            val recordCreateMs = try { prefs.getLong("server_create_time_ms", 0L) } catch (_: Exception) { 0L }
            
            // 首次安装时间（字符串）
            val firstInstallStr = prefs.getString("first_install_time", null)
            
            // The base time is chosen in order: the stored millisecond value if positive, then the
            // parsed install string, then the package's first install time.
            var serverTime: Date? = null
            
            // 优先使用 server_create_time_ms（标准记录创建时间）
            if (recordCreateMs > 0) {
                serverTime = Date(recordCreateMs)
            } else if (!firstInstallStr.isNullOrEmpty()) {
                // 从 first_install_time 解析获取基础时间
                val patterns = listOf(
                    "yyyy-MM-dd HH:mm:ss",
                    "yyyy-MM-dd HH:mm:ss.SSS"
                )
                // parse(String) need not consume the whole text, so the first pattern also accepts
                // a value with a trailing fraction and drops the milliseconds; the second pattern
                // is tried only when the first throws.
                for (p in patterns) {
                    try {
                        serverTime = SimpleDateFormat(p, Locale.getDefault()).parse(firstInstallStr)
                        // Stops at the first pattern that yields a date.
                        if (serverTime != null) {
                            break
                        }
                    } catch (_: Exception) {}
                }
            }
            
            // 如果解析失败，使用 PackageManager 获取真实安装时间作为兜底
            if (serverTime == null) {
                try {
                    // Final fallback: the package manager's first install time, used when neither
                    // stored value gave a date.
                    val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                    val realInstallTime = packageInfo.firstInstallTime // 获取真实安装时间（毫秒时间戳）
                    serverTime = Date(realInstallTime)
                } catch (_: Exception) {}
            }
            
            // 仍无基础时间，返回空字符串
            if (serverTime == null) {
                // With no base time this returns blank, which makes the next tick dismiss the
                // dialog.
                return ""
            }
            
            // 计算新用户截止时间（服务器时间 + 48小时 = 2天）
            val deadlineTime = serverTime.time + (48 * 60 * 60 * 1000L) // 48小时 = 2天
            val currentTime = System.currentTimeMillis()
            
            // 当前时间不早于截止时间，已过期
            if (currentTime >= deadlineTime) {
                // At exactly the deadline the result is already blank.
                return ""
            } else {
                val remaining = deadlineTime - currentTime
                // For 90,061,000 ms remaining: 1 day (86,400,000 ms) leaves 3,661,000 ms, which
                // gives 1 hour, 1 minute and 1 second.
                val days = remaining / (24 * 60 * 60 * 1000)
                val hours = (remaining % (24 * 60 * 60 * 1000)) / (60 * 60 * 1000)
                val minutes = (remaining % (60 * 60 * 1000)) / (60 * 1000)
                val seconds = (remaining % (60 * 1000)) / 1000
                
                // 根据剩余时间长度，动态显示合适的单位
                return when {
                    // Shows the largest non-zero unit and every smaller one, so 3,600,500 ms
                    // prints hours with zero minutes and seconds. Under one second prints 0
                    // seconds rather than blank, so expiry waits for the deadline check.
                    days > 0 -> "${days}天${hours}小时${minutes}分${seconds}秒"
                    hours > 0 -> "${hours}小时${minutes}分${seconds}秒"
                    minutes > 0 -> "${minutes}分${seconds}秒"
                    else -> "${seconds}秒"
                }
            }
        } catch (_: Exception) {
            ""
        }
    }
    
    // 启动新用户倒计时
    private fun startCountdown() {
        // Clearing any earlier callback first keeps a second start from running two tick chains at
        // once.
        stopCountdown() // 先停止之前的倒计时
        
        // The Runnable reposts itself every 1000 ms. Each tick recomputes from the wall clock, so
        // late ticks do not make the countdown drift.
        countdownRunnable = object : Runnable {
            override fun run() {
                try {
                    // Recomputes the remaining time from stored values and the current clock on
                    // every tick.
                    val remainText = getNewUserRemainText()
                    if (remainText.isBlank()) {
                        // 已过期，关闭对话框
                        dismiss()
                        // Returning without reposting ends the tick chain.
                        return
                    }
                    
                    // 每秒更新倒计时内容
                    countdownTextView?.text = "福利倒计时:${remainText}"
                    
                    // 触发渐变更新，确保倒计时文字跟随更新渐变效果
                    countdownTextView?.post {
                        // The gradient is built once a running animator is missing; later ticks
                        // leave it running so the shift is not reset. While the width is still 0,
                        // this call does nothing and the next tick tries again.
                        if (countdownGradientAnimator == null) {
                            startCountdownGradient()
                        }
                    }
                    
                    // 继续下一次更新
                    countdownHandler.postDelayed(this, 1000)
                } catch (_: Exception) {
                    // 发生错误时关闭对话框
                    dismiss()
                }
            }
        }
        
        // 立即执行第一次
        countdownHandler.post(countdownRunnable!!)
    }
    
    /**
     * removeCallbacks drops any pending post of this Runnable, so no further tick runs.
     */
    private fun stopCountdown() {
        try {
            countdownRunnable?.let { countdownHandler.removeCallbacks(it) }
            countdownRunnable = null
        } catch (_: Exception) { }
    }
    
    // 启动倒计时的渐变效果
    private fun startCountdownGradient() {
        // Besides the call in onCreate, each countdown tick calls this while no animator exists,
        // until the view has a width.
        countdownTextView?.post {
            try {
                val width = countdownTextView?.width ?: 0
                if (width > 0) {
                    // 渐变颜色数组
                    val colors = intArrayOf(
                        android.graphics.Color.parseColor("#FF5252"),  // 浅红色
                        android.graphics.Color.parseColor("#9C27B0"),  // 紫色
                        android.graphics.Color.parseColor("#2196F3"),  // 浅蓝色
                        android.graphics.Color.parseColor("#000000"),  // 黑色
                        android.graphics.Color.parseColor("#2196F3"),  // 浅蓝色
                        android.graphics.Color.parseColor("#9C27B0"),  // 紫色
                        android.graphics.Color.parseColor("#FF5252")   // 浅红色
                    )
                    
                    countdownGradient = LinearGradient(
                        0f, 0f, width.toFloat(), 0f,
                        colors,  // 使用渐变颜色数组
                        null,
                        Shader.TileMode.MIRROR  // 使用MIRROR模式，确保平滑移动
                    )
                    countdownGradientMatrix = Matrix()
                    countdownTextView?.paint?.shader = countdownGradient
                    
                    // 创建渐变动画（5000ms循环）
                    countdownGradientAnimator?.cancel()
                    // The gradient keeps the width measured when it was built, even as later,
                    // shorter countdown text narrows the view.
                    countdownGradientAnimator = ValueAnimator.ofFloat(0f, width.toFloat()).apply {
                        duration = 5000  // 5秒循环
                        repeatCount = ValueAnimator.INFINITE
                        interpolator = LinearInterpolator()  // 线性插值器，确保流动速度均匀稳定
                        repeatMode = ValueAnimator.RESTART  // 重新开始模式
                        addUpdateListener { animation ->
                            val translate = animation.animatedValue as Float
                            countdownGradientMatrix?.setTranslate(translate, 0f)
                            countdownGradient?.setLocalMatrix(countdownGradientMatrix)
                            countdownTextView?.invalidate()
                        }
                        start()
                    }
                }
            } catch (_: Exception) { }
        }
    }
    
    private fun stopCountdownGradient() {
        try {
            countdownGradientAnimator?.cancel()
            countdownGradientAnimator = null
            countdownGradientMatrix = null
            countdownGradient = null
            countdownTextView?.paint?.shader = null
            countdownTextView?.invalidate()
        } catch (_: Exception) { }
    }
    
    /**
     * Sets the process flag before the window appears.
     */
    override fun show() {
        paymentManager.setPaymentProcessActive(true)
        super.show()
    }
    
    /**
     * Runs for the close button, for expiry or an error in the countdown tick, and for any other
     * dismiss call. Every stop function checks for null, so a repeat call only clears the same
     * state again.
     */
    override fun dismiss() {
        // 停止渐变动画
        stopHintGradient()
        stopWechatGradient()
        // 停止倒计时
        stopCountdown()
        stopCountdownGradient()
        // Clears the flag before the window is removed.
        paymentManager.setPaymentProcessActive(false)
        super.dismiss()
    }
}
