/*
 * Shows a dialog that cannot be cancelled from outside, asks the server for a payment code URL,
 * draws it as a QR image and polls the server for the order's status until it is paid, closed or
 * timed out. Control starts in onCreate, which runs generateQRCode on an IO coroutine. On success
 * it switches to the main thread, schedules a 60-second refresh and starts a 3-second polling loop
 * driven by a main-looper Handler. Each refresh clears both loops and creates a new order, so
 * orderId and the poll counter follow the newest code. A single 2-minute timer, started once,
 * closes the dialog with onPaymentCancelled unless the close button or a SUCCESS status (reported
 * through onPaymentSuccess) ends it first, and dismiss tears down every pending task.
 */
package com.renvoro.timer.payment

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager

import com.renvoro.timer.databinding.DialogQrPaymentBinding
import com.renvoro.timer.util.ChineseScriptUtil
import com.renvoro.timer.utils.ApiConfig
import com.renvoro.timer.utils.DeviceInfoManager
import com.renvoro.timer.utils.LogUtils
import com.renvoro.timer.utils.NetworkHelper
import com.renvoro.timer.utils.PaymentManager
import com.renvoro.timer.utils.QRCodeGenerator

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 二维码支付弹窗对话框
 *
 * 功能：
 * 1. 根据服务器返回的code_url生成并显示二维码
 * 2. 每分钟自动刷新二维码
 * 3. 每3秒查询一次服务器确认支付状态
 * 4. 最多查询45次，超过后停止查询
 * 5. 2分钟后自动关闭弹窗；用户也可点击X关闭
 */
class QRPaymentDialog(
    context: Context,
    private val price: String,
    private val productName: String,
    private val callback: PaymentCallback,
    private val isSponsorFlow: Boolean = false
) : Dialog(context) {

    /**
     * Log tag passed to every LogUtils call in this class.
     */
    private val TAG = "QRPaymentDialog"

    private lateinit var binding: DialogQrPaymentBinding
    /**
     * Assigned from the IO coroutine in generateQRCode each time a code is created; while it is
     * still empty, queryPaymentStatus returns without sending a request.
     */
    private var orderId: String = ""
    private var codeUrl: String = ""
    /**
     * Gate for the polling Runnable: startPaymentQuery sets it true, stopPaymentQuery sets it
     * false, and the Runnable reschedules itself only while it is true.
     */
    private val isCheckingPayment = AtomicBoolean(false)
    private var queryRunnable: Runnable? = null
    /**
     * Every delayed task posts to the main looper, so the callbacks can touch the views directly.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Holds only the coroutine of the most recent status request; each poll overwrites it.
     */
    private var queryJob: Job? = null
    
    // 支付状态查询间隔（毫秒）
    private val QUERY_INTERVAL = 3000L  // 3秒
    
    // 二维码刷新任务和自动关闭超时任务
    private var qrCodeRefreshTask: Runnable? = null
    /**
     * In the normal cycle this refresh restarts polling after about 20 queries, well before the
     * 45-query cap is reached.
     */
    private val QR_CODE_EXPIRY_TIME = 60 * 1000L  // 60秒（二维码刷新间隔）
    private var autoCloseTask: Runnable? = null
    /**
     * Measured from onCreate and never restarted by refreshes, so the user gets two minutes in
     * total, which covers about two QR codes.
     */
    private val DIALOG_AUTO_CLOSE_TIME = 2 * 60 * 1000L  // 120秒（2分钟后自动关闭）
    
    // 最大查询次数
    private val MAX_QUERY_COUNT = 45  // 每3秒查询一次，45次 = 2分15秒
    /**
     * Reset by startPaymentQuery, so the cap counts polls for the current code only.
     */
    private var queryCount = 0  // 记录查询次数

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // requestWindowFeature has to run before setContentView, which is why it comes before the
        // binding is attached.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        binding = DialogQrPaymentBinding.inflate(layoutInflater)
        setContentView(binding.root)
        
        // 设置弹窗属性
        window?.apply {
            setGravity(Gravity.CENTER)
            // Copies the window's current attributes first, so only the width and height change.
            val layoutParams = WindowManager.LayoutParams().apply {
                copyFrom(attributes)
                // Leaves 30 dp of total margin: on a 1080-pixel-wide screen at density 3.0, width
                // = 1080 − 30 × 3 = 990 pixels.
                width = (context.resources.displayMetrics.widthPixels -
                        30 * context.resources.displayMetrics.density).toInt()
                height = ViewGroup.LayoutParams.WRAP_CONTENT
            }
            attributes = layoutParams
            // The transparent window background lets the layout's own background give the dialog
            // its shape.
            setBackgroundDrawableResource(android.R.color.transparent)
        }
        
        // 设置点击外部区域不可关闭（只能通过X按钮关闭）
        setCancelable(false)
        
        initView()
        initListeners()
        // Starts the first network request as soon as the views exist; the polling loop begins
        // only once this request succeeds.
        generateQRCode()
        
        // 启动自动关闭超时任务（2分钟后自动关闭）
        startAutoCloseTimer()
    }
    
    override fun show() {
        super.show()
        // 弹窗显示时对内部可见文本再应用一次缓存的中文字形
        try {
            // Reapplies the saved script style over the whole decor view after it becomes visible;
            // an Exception here is ignored so the dialog still shows.
            ChineseScriptUtil.applySavedStyleToVisibleText(window?.decorView, context)
        } catch (_: Exception) {}
    }

    private fun initView() {
        binding.tvProductName.text = productName
    }

    private fun initListeners() {
        // Cancels all timers before notifying the callback, then dismisses, and dismiss clears the
        // same tasks again.
        binding.imgClose.setOnClickListener {
            // 手动关闭：停止查询和刷新，取消自动关闭任务，然后关闭对话框
            stopPaymentQuery()
            cancelQRCodeRefresh()
            cancelAutoCloseTimer()
            callback.onPaymentCancelled()
            dismiss()
        }
    }

    /**
     * 刷新支付二维码（重新生成订单和二维码）
     */
    private fun refreshQRCode() {
        // Puts the view back into its loading state while a new order is fetched, clearing the
        // image so an expired code is not shown.
        binding.progressBar.visibility = View.VISIBLE
        binding.tvError.visibility = View.GONE
        binding.imgQRCode.setImageBitmap(null)
        binding.tvInstructions.text = convertChineseScript("请使用微信扫一扫\n扫描上方二维码完成支付")
        
        // 停止之前的查询和刷新任务
        stopPaymentQuery()
        // Both loops stop before the new order exists, because polling reads orderId;
        // generateQRCode restarts them only after it succeeds.
        cancelQRCodeRefresh()
        
        // 重新生成二维码
        generateQRCode()
    }

    private fun generateQRCode() {
        // 在后台线程调用API获取二维码链接
        CoroutineScope(Dispatchers.IO).launch {
            // Any exception inside falls to the catch below, which shows the error text and
            // retries just like the empty-URL case.
            try {
                // 1. 生成订单ID：时间戳加4位随机数
                val sdf = java.text.SimpleDateFormat("yyyyMMddHHmmss", java.util.Locale.getDefault())
                val timestamp = sdf.format(java.util.Date())
                val random = (0..9999).random()
                val randomStr = String.format(java.util.Locale.US, "%04d", random)
                
                // The timestamp has one-second precision, so two orders made in the same second
                // differ only in the random part, for example 7 formatted as "0007".
                orderId = "LST-T${timestamp}-R${randomStr}"
                LogUtils.d(TAG, "生成订单ID: $orderId")

                // 2. 调用API获取二维码链接
                val qrCodeUrl = getQRCodeUrl(orderId, price, productName)
                
                // getQRCodeUrl returns an empty string for every kind of failure: network, HTTP
                // status or JSON content.
                if (qrCodeUrl.isNotEmpty()) {
                    codeUrl = qrCodeUrl
                    
                    // 在后台线程生成二维码图片
                    val qrBitmap = QRCodeGenerator.generateQRCode(qrCodeUrl)
                    
                    // 在主线程隐藏进度条并显示二维码
                    withContext(Dispatchers.Main) {
                        // A null bitmap from QRCodeGenerator is handled the same way as a failed
                        // request.
                        if (qrBitmap != null) {
                            binding.imgQRCode.setImageBitmap(qrBitmap)
                            binding.progressBar.visibility = View.GONE
                            binding.tvError.visibility = View.GONE
                            
                            // 启动二维码自动刷新（每1分钟刷新一次）
                            scheduleQRCodeRefresh()
                            
                            // 开始轮询支付状态（每3秒查询一次，最多45次）
                            startPaymentQuery()
                            
                            binding.tvInstructions.text = convertChineseScript("请使用微信扫一扫\n扫描上方二维码完成支付")
                        } else {
                            binding.progressBar.visibility = View.GONE
                            // The retry posts refreshQRCode after 3 seconds as an anonymous
                            // Runnable; cancelQRCodeRefresh and dismiss remove only the tracked
                            // tasks, not this one.
                            binding.tvError.visibility = View.VISIBLE
                            // 3秒后重试
                            handler.postDelayed({ refreshQRCode() }, 3000)
                        }
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        binding.progressBar.visibility = View.GONE
                        binding.tvError.visibility = View.VISIBLE
                        // 3秒后重试
                        handler.postDelayed({ refreshQRCode() }, 3000)
                    }
                }
            } catch (e: Exception) {
                LogUtils.e(TAG, "生成二维码时出错: ${e.message}", e)
                withContext(Dispatchers.Main) {
                    binding.progressBar.visibility = View.GONE
                    binding.tvError.visibility = View.VISIBLE
                    // 3秒后重试
                    handler.postDelayed({ refreshQRCode() }, 3000)
                }
            }
        }
    }
    
    /**
     * 安排二维码自动刷新（每1分钟刷新一次）
     */
    private fun scheduleQRCodeRefresh() {
        // 取消之前的刷新任务（如果存在）
        cancelQRCodeRefresh()
        
        // 创建新的刷新任务
        qrCodeRefreshTask = Runnable {
            // 二维码每1分钟自动刷新一次（刷新后会自动启动新的支付状态查询）
            LogUtils.d(TAG, "二维码已过期，自动刷新")
            // Refreshing creates a new order and, on success, calls scheduleQRCodeRefresh again,
            // so this one-shot task repeats every minute.
            refreshQRCode()
        }
        
        // 1分钟后执行刷新任务
        handler.postDelayed(qrCodeRefreshTask!!, QR_CODE_EXPIRY_TIME)
    }
    
    /**
     * 取消二维码自动刷新任务
     */
    private fun cancelQRCodeRefresh() {
        qrCodeRefreshTask?.let {
            // removeCallbacks drops the task only if it has not run yet; clearing the field means
            // a repeated call does nothing.
            handler.removeCallbacks(it)
        }
        qrCodeRefreshTask = null
    }
    
    /**
     * 启动自动关闭超时任务（2分钟后自动关闭）
     */
    private fun startAutoCloseTimer() {
        // 取消之前的超时任务（如果存在）
        cancelAutoCloseTimer()
        
        // 创建新的超时任务
        autoCloseTask = Runnable {
            LogUtils.d(TAG, "二维码支付弹窗已超过2分钟，自动关闭")
            // Same teardown as the close button, except that this timer has already fired, so it
            // does not need to be removed.
            stopPaymentQuery()  // 停止支付状态查询
            cancelQRCodeRefresh()  // 停止二维码刷新
            callback.onPaymentCancelled()  // 通知支付取消
            dismiss()  // 关闭对话框
        }
        
        // 2分钟后执行超时任务
        handler.postDelayed(autoCloseTask!!, DIALOG_AUTO_CLOSE_TIME)
    }
    
    /**
     * 取消自动关闭超时任务
     */
    private fun cancelAutoCloseTimer() {
        autoCloseTask?.let {
            handler.removeCallbacks(it)
        }
        autoCloseTask = null
    }

    /**
     * 调用API获取二维码链接（NATIVE API）
     */
    private suspend fun getQRCodeUrl(orderId: String, price: String, productName: String): String {
        try {
            // The device ID and app version go into the query string; a failed package lookup
            // gives "unknown" instead of stopping the request.
            val deviceInfoManager = DeviceInfoManager(context)
            val deviceId = deviceInfoManager.getDeviceId()
            LogUtils.d(TAG, "当前设备号: $deviceId")
            val appVersion = try {
                val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                packageInfo.versionName
            } catch (e: Exception) {
                "unknown"
            }

            // Every parameter is URL-encoded as UTF-8, so Chinese product names are sent as
            // percent escapes; productId is the same for every purchase.
            val urlBuilder = StringBuilder(ApiConfig.API_WECHAT_NATIVE_PAY_V3)
            urlBuilder.append("?orderId=").append(java.net.URLEncoder.encode(orderId, "UTF-8"))
            urlBuilder.append("&productId=").append(java.net.URLEncoder.encode("com.renvoro.timer.full_version", "UTF-8"))
            urlBuilder.append("&price=").append(java.net.URLEncoder.encode(price, "UTF-8"))
            urlBuilder.append("&productName=").append(java.net.URLEncoder.encode(productName, "UTF-8"))
            urlBuilder.append("&deviceId=").append(java.net.URLEncoder.encode(deviceId, "UTF-8"))
            urlBuilder.append("&appVersion=").append(java.net.URLEncoder.encode(appVersion, "UTF-8"))
            // sponsor=1 is added only in the sponsor flow, which also skips recordPaymentToServer
            // after a success.
            if (isSponsorFlow) {
                urlBuilder.append("&sponsor=1")
            }

            // apiUrl keeps its original scheme so the fallback below can retry it if the https
            // form fails.
            val apiUrl = urlBuilder.toString()
            // 将 http 升级为 https
            val finalUrl = NetworkHelper.ensureHttpsUrl(apiUrl)
            LogUtils.d(TAG, "请求二维码链接，URL: $apiUrl")
            
            // 创建OkHttpClient，支持重定向
            val client = OkHttpClient.Builder()
                .followRedirects(true)
                .followSslRedirects(true)
                .connectTimeout(15, java.util.concurrent.TimeUnit.SECONDS)
                .readTimeout(15, java.util.concurrent.TimeUnit.SECONDS)
                .writeTimeout(15, java.util.concurrent.TimeUnit.SECONDS)
                .build()
            
            val request = Request.Builder()
                .url(finalUrl)
                .get()
                .build()

            var response: okhttp3.Response? = null
            try {
                // 第一次尝试：若被升级为 https 后连接失败，则在异常时回退到 http
                response = client.newCall(request).execute()
            } catch (e: Exception) {
                // 仅当原始请求是 http 且我们升级为了 https 时，才进行一次 http 回退
                if (finalUrl != apiUrl && apiUrl.startsWith("http://", ignoreCase = true)) {
                    LogUtils.d(TAG, "HTTPS 连接失败，回退到 HTTP: ${e.message}")
                    val fallbackRequest = Request.Builder()
                        .url(apiUrl)
                        .get()
                        .build()
                    response = client.newCall(fallbackRequest).execute()
                    LogUtils.d(TAG, "使用 HTTP 回退: $apiUrl")
                } else {
                    throw e
                }
            }

            if (response == null) {
                LogUtils.e(TAG, "请求失败，response 为 null")
                return ""
            }

            val responseCode = response.code
            // string() reads the whole body once; a missing body becomes "", which then fails JSON
            // parsing and ends in the "" result.
            val responseBody = response.body?.string() ?: ""
            LogUtils.d(TAG, "API响应码: $responseCode")
            LogUtils.d(TAG, "API响应体: $responseBody")

            if (responseCode == 200) {
                // 解析JSON响应，提取code_url
                try {
                    val jsonPart = extractJsonFromResponse(responseBody)
                    LogUtils.d(TAG, "提取的JSON部分: $jsonPart")
                    val jsonResponse = org.json.JSONObject(jsonPart)
                    // Success needs HTTP 200, a JSON "code" of 200 and a data.code_url:
                    // {"code":200,"data":{"code_url":"u"}} returns u, while
                    // {"code":500,"message":"x"} logs x and falls through to "".
                    if (jsonResponse.optInt("code", -1) == 200) {
                        val wechatData = jsonResponse.optJSONObject("data")
                        if (wechatData != null && wechatData.has("code_url")) {
                            val codeUrl = wechatData.getString("code_url")
                            LogUtils.d(TAG, "成功获取二维码链接: $codeUrl")
                            return codeUrl
                        }
                    } else {
                        val errorMsg = jsonResponse.optString("message", "未知错误")
                        LogUtils.e(TAG, "获取二维码链接失败: $errorMsg")
                    }
                } catch (e: Exception) {
                    LogUtils.e(TAG, "解析JSON响应时出错: ${e.message}", e)
                }
            } else {
                LogUtils.e(TAG, "API请求失败，响应码: $responseCode")
            }

        } catch (e: Exception) {
            LogUtils.e(TAG, "获取二维码链接时出错: ${e.message}", e)
        }
        // Every failure path ends here, so callers check isNotEmpty instead of catching
        // exceptions.
        return ""
    }

    /**
     * 开始轮询支付状态（每3秒查询一次，最多45次）
     */
    private fun startPaymentQuery() {
        // Resetting the counter here gives each new code a full 45 polls.
        queryCount = 0  // 重置查询次数
        stopPaymentQuery()
        isCheckingPayment.set(true)

        queryRunnable = object : Runnable {
            override fun run() {
                // Each run sends one request and reschedules itself; the 45th runs at 132 seconds,
                // and the run at 135 seconds sees the cap and stops the loop.
                if (isCheckingPayment.get() && queryCount < MAX_QUERY_COUNT) {
                    queryCount++
                    queryPaymentStatus()
                    // Requests are not awaited, so a slow response can overlap the next poll.
                    handler.postDelayed(this, QUERY_INTERVAL)
                } else if (queryCount >= MAX_QUERY_COUNT) {
                    // 超过最大查询次数，停止查询
                    stopPaymentQuery()
                }
            }
        }
        // post rather than postDelayed, so the first query runs right after the code appears.
        handler.post(queryRunnable!!)
    }

    /**
     * 停止轮询支付状态
     */
    private fun stopPaymentQuery() {
        isCheckingPayment.set(false)
        queryRunnable?.let {
            handler.removeCallbacks(it)
        }
        queryRunnable = null
        queryJob?.cancel()
        queryJob = null
    }

    /**
     * 查询支付状态
     */
    private fun queryPaymentStatus() {
        // Skips polling until the first order ID has been assigned.
        if (orderId.isEmpty()) return

        queryJob = CoroutineScope(Dispatchers.IO).launch {
            try {
                val urlBuilder = StringBuilder(ApiConfig.API_CHECK_PAYMENT)
                urlBuilder.append("?order_id=").append(java.net.URLEncoder.encode(orderId, "UTF-8"))
                val apiUrl = urlBuilder.toString()
                val finalUrl = NetworkHelper.ensureHttpsUrl(apiUrl)
                LogUtils.d(TAG, "查询支付状态URL: $apiUrl")

                val client = OkHttpClient.Builder()
                    .followRedirects(true)
                    .followSslRedirects(true)
                    .connectTimeout(15, java.util.concurrent.TimeUnit.SECONDS)
                    .readTimeout(15, java.util.concurrent.TimeUnit.SECONDS)
                    .writeTimeout(15, java.util.concurrent.TimeUnit.SECONDS)
                    .build()

                val request = Request.Builder()
                    .url(finalUrl)
                    .get()
                    .build()

                var response: okhttp3.Response? = null
                try {
                    response = client.newCall(request).execute()
                } catch (e: Exception) {
                    // The same single http retry as in getQRCodeUrl.
                    if (finalUrl != apiUrl && apiUrl.startsWith("http://", ignoreCase = true)) {
                        LogUtils.d(TAG, "HTTPS 连接失败，回退到 HTTP: ${e.message}")
                        val fallbackRequest = Request.Builder()
                            .url(apiUrl)
                            .get()
                            .build()
                        response = client.newCall(fallbackRequest).execute()
                        LogUtils.d(TAG, "使用 HTTP 回退: $apiUrl")
                    } else {
                        throw e
                    }
                }

                if (response == null) {
                    LogUtils.e(TAG, "请求失败，response 为 null")
                    return@launch
                }

                val responseCode = response.code
                val responseBody = response.body?.string() ?: ""
                LogUtils.d(TAG, "查询支付结果API响应码: $responseCode")

                // Responses other than 200 are dropped without action; the loop simply asks again
                // 3 seconds later.
                if (responseCode == 200) {
                    // 提取JSON部分，处理响应中可能包含的额外输出
                    val jsonPart = extractJsonFromResponse(responseBody)
                    LogUtils.d(TAG, "查询支付结果API响应: $jsonPart")
                    try {
                        val jsonResponse = org.json.JSONObject(jsonPart)
                        val code = jsonResponse.optInt("code", -1)
                        if (code == 200) {
                            val data = jsonResponse.optJSONObject("data")
                            if (data != null) {
                                val status = data.optString("status", "")
                                // Status handling runs on Main because it touches views, timers
                                // and the callback.
                                withContext(Dispatchers.Main) {
                                    when (status) {
                                        "SUCCESS" -> {
                                            // 支付成功，立即关闭对话框
                                            LogUtils.d(TAG, "检测到支付成功，立即关闭对话框")
                                            // Stops everything first, so no later poll or refresh
                                            // acts on a dialog that is closing.
                                            stopPaymentQuery()
                                            cancelQRCodeRefresh()
                                            cancelAutoCloseTimer()  // 取消自动关闭任务
                                            
                                            // 记录支付结果（使用真实支付金额），赞助流程不记录
                                            var realAmount = 0.0
                                            try {
                                                // 从data中获取真实金额（服务器未返回amount字段时为0）
                                                val detailedData = org.json.JSONObject(jsonPart)
                                                val dataObj = detailedData.optJSONObject("data")
                                                realAmount = if (dataObj != null) {
                                                    dataObj.optDouble("amount", 0.0)
                                                } else {
                                                    0.0
                                                }
                                                
                                                if (!isSponsorFlow) {
                                                    val pm = PaymentManager.getInstance(context)
                                                    // The amount narrows from Double to Float for the
                                                    // record call; a failure here is only logged, and
                                                    // the success callback still runs.
                                                    pm.recordPaymentToServer(orderId, realAmount.toFloat())
                                                }
                                            } catch (e: Exception) {
                                                LogUtils.e(TAG, "保存支付结果到本地失败: ${e.message}")
                                            }
                                            callback.onPaymentSuccess(orderId, realAmount)
                                            dismiss()
                                        }
                                        "NOTPAY", "USERPAYING" -> {
                                            // 未支付或支付中，继续等待
                                            LogUtils.d(TAG, "支付状态: $status，继续等待")
                                        }
                                        "PAYERROR", "REVOKED", "CLOSED" -> {
                                            // 支付失败或关闭，刷新二维码
                                            binding.tvInstructions.text = convertChineseScript("支付已取消或失败，正在刷新二维码...")
                                            // The new polling loop starts later on the main
                                            // thread, after the new order is fetched, so the stop
                                            // that follows does not cancel it.
                                            refreshQRCode()
                                            stopPaymentQuery()
                                        }
                                        else -> {
                                            // Unknown statuses, like NOTPAY and USERPAYING, leave
                                            // polling running.
                                            LogUtils.d(TAG, "未知支付状态: $status")
                                        }
                                    }
                                }
                            }
                        }
                    } catch (e: Exception) {
                        LogUtils.e(TAG, "解析查询结果JSON时出错: ${e.message}", e)
                    }
                }
            } catch (e: Exception) {
                LogUtils.e(TAG, "查询支付结果时出错: ${e.message}", e)
            }
        }
    }

    /**
     * Handles the window being torn down without dismiss, stopping timers that would otherwise
     * touch a detached view.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        stopPaymentQuery()
        cancelQRCodeRefresh()
        cancelAutoCloseTimer()  // 取消自动关闭任务
    }

    /**
     * Each close path ends here, so all three tasks are cleared before the window goes away; each
     * cancel acts only if its field is still set.
     */
    override fun dismiss() {
        stopPaymentQuery()
        cancelQRCodeRefresh()
        cancelAutoCloseTimer()  // 取消自动关闭任务
        super.dismiss()
    }
    
    /**
     * 从API响应中提取JSON部分，处理可能包含额外输出的情况
     * 
     * @param response API返回的原始响应字符串
     * @return 提取出的JSON字符串
     */
    private fun extractJsonFromResponse(response: String): String {
        // 如果响应已经是JSON格式（以{或[开头），直接返回
        if (response.trim().startsWith("{") || response.trim().startsWith("[")) {
            // Trimmed text that starts with { or [ is returned as it is.
            return response.trim()
        }
        
        // 尝试从响应中提取JSON部分
        // 查找最后一个{或[的位置，因为JSON通常在最后
        val lastBraceIndex = response.lastIndexOf('{')
        // For "Deprecated: x\n{"code":200}" no '[' appears, so the result starts at the '{'.
        val lastBracketIndex = response.lastIndexOf('[')
        
        // 确定JSON的起始位置
        val jsonStartIndex = when {
            // Two different characters never share an index, so the indices tie only when neither
            // appears and both are -1.
            lastBraceIndex > lastBracketIndex -> lastBraceIndex
            lastBracketIndex > lastBraceIndex -> lastBracketIndex
            lastBraceIndex >= 0 -> lastBraceIndex
            lastBracketIndex >= 0 -> lastBracketIndex
            else -> -1
        }
        
        // 如果找到了JSON起始位置，提取到字符串末尾
        return if (jsonStartIndex >= 0) {
            // Keeps everything from that character to the end, including any trailing text.
            response.substring(jsonStartIndex)
        } else {
            // 如果找不到JSON标记，返回原始响应（让JSONObject解析器处理）
            response
        }
    }

    /**
     * 转换中文字形显示
     */
    private fun convertChineseScript(text: String): String {
        // Both instruction texts go through this, so they match the script style that show applies
        // to the visible views.
        return ChineseScriptUtil.convertText(context, text)
    }
}
