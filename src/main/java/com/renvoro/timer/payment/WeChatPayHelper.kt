/*
 * Gets a WeChat payment started from an Android screen and reports the outcome through a
 * PaymentCallback. doPay checks that the SDK is registered and WeChat is installed, stores the
 * callback, then starts a coroutine. On the IO dispatcher, getWeChatPayParamsV3 POSTs order,
 * device and version fields to the app's prepay endpoint, follows at most one 3xx by hand, and
 * parses the JSON reply into PrepayInfo. Back on Main, sendPayRequest hands a PayReq to the WeChat
 * app. The result comes back later through handlePayResult, which fires the stored callback once
 * and clears it, so init must run before doPay.
 */
package com.renvoro.timer.payment

import android.app.Activity
import android.content.Context
import android.widget.Toast
import com.renvoro.timer.util.ChineseScriptUtil
import com.renvoro.timer.utils.ApiConfig
import com.renvoro.timer.utils.AssetDecryptor
import com.renvoro.timer.utils.DeviceInfoManager
import com.renvoro.timer.utils.LogUtils
import com.renvoro.timer.utils.NetworkHelper
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Process-wide singleton reached through getInstance, so the registered IWXAPI and the pending
 * callback outlive any one Activity.
 */
class WeChatPayHelper private constructor() {
    
    /**
     * Set to true only after createWXAPI and registerApp both return without throwing; doPay
     * refuses to run while it is false.
     */
    private var isInitialized = false
    /**
     * Created once in init and reused by doPay for the install check and by sendPayRequest for
     * sendReq.
     */
    private var wxApi: IWXAPI? = null
    /**
     * Holds at most one pending payment's callback. doPay overwrites it, and handlePayResult reads
     * and then nulls it, so a second doPay before a result arrives sends that result to the newer
     * caller.
     */
    private var callback: PaymentCallback? = null

    companion object {
        private const val TAG = "WeChatPayHelper"
        
        /**
         * Volatile, so a thread that skips the synchronized block still sees a fully built
         * instance written by another thread.
         */
        @Volatile
        private var instance: WeChatPayHelper? = null
        
        /**
         * Double-checked locking: the first null test avoids taking the lock once the instance
         * exists, and the second, under the lock, stops two threads from both constructing one.
         */
        fun getInstance(): WeChatPayHelper {
            return instance ?: synchronized(this) {
                instance ?: WeChatPayHelper().also { instance = it }
            }
        }
    }

    /**
     * 按当前字形设置转换文本
     */
    private fun cs(context: Context, text: String): String {
        // Every user-facing Toast text goes through here so it matches the app's current Chinese
        // script setting.
        return ChineseScriptUtil.convertText(context, text)
    }
    
    /**
     * 初始化微信支付SDK
     */
    fun init(context: Context) {
        // Repeat calls return at once, so a later init with a different Context keeps the first
        // IWXAPI.
        if (isInitialized) {
            return
        }
        
        // If creation or registration throws, the flag stays false, so a later init can try again
        // and doPay meanwhile fails with code -1.
        try {
            wxApi = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID", true)
            wxApi?.registerApp("YOUR_WECHAT_APP_ID")
            isInitialized = true
            LogUtils.d(TAG, "微信支付初始化成功")
        } catch (e: Exception) {
            LogUtils.e(TAG, "微信支付初始化失败: ${e.message}")
        }
    }

    /**
     * Reads the whole decrypted asset into one array sized by available() and returns null after
     * logging if opening or reading throws.
     */
    private fun loadCertificate(context: Context, certPath: String): ByteArray? {
        try {
            val inputStream = AssetDecryptor.open(context, certPath)
            val size = inputStream.available()
            val buffer = ByteArray(size)
            inputStream.read(buffer)
            inputStream.close()
            return buffer
        } catch (e: Exception) {
            LogUtils.e(TAG, "加载证书文件失败: ${e.message}")
            return null
        }
    }
    
    /**
     * 发起微信支付
     * @param activity 当前Activity
     * @param orderId 订单ID
     * @param productId 商品ID
     * @param price 支付金额
     * @param productName 商品描述
     * @param callback 支付结果回调
     * @param isSponsorFlow 是否为赞助流程
     */
    fun doPay(
        activity: Activity, 
        orderId: String,
        productId: String,
        price: String,
        productName: String,
        callback: PaymentCallback,
        isSponsorFlow: Boolean = false
    ) {
        // Failure codes from this flow: -1 not initialized, -2 WeChat missing, -3 no prepay info,
        // -4 exception while fetching, -5 sendReq returned non-true, -6 sendReq threw. Code -2
        // here goes to onPaymentFailure, not onPaymentCancelled as in handlePayResult.
        if (!isInitialized || wxApi == null) {
            LogUtils.e(TAG, "微信支付尚未初始化")
            callback.onPaymentFailure(-1, "微信支付尚未初始化")
            return
        }
        
        // isWXAppInstalled is read through the non-null assertion, which the check just above
        // makes hold.
        if (!wxApi!!.isWXAppInstalled) {
            LogUtils.e(TAG, "微信未安装")
            callback.onPaymentFailure(-2, "请先安装微信应用")
            // The callback gets the raw message, while the Toast shows the script-converted text.
            Toast.makeText(activity, cs(activity, "请先安装微信应用"), Toast.LENGTH_SHORT).show()
            return
        }
        
        // Stored before the coroutine starts so that sendPayRequest and the later handlePayResult
        // can reach it; the early returns above never store it.
        this.callback = callback
        
        // 在协程中请求预支付信息
        CoroutineScope(Dispatchers.Main).launch {
            // The coroutine runs on Main in a new scope not tied to the Activity.
            // getWeChatPayParamsV3 switches to IO itself, so sendPayRequest and the -3/-4
            // callbacks run on the main thread. Those two use the parameter, not the field.
            try {
                // The activity serves as the Context for reading the device id and the package
                // version.
                val prepayInfo = getWeChatPayParamsV3(activity, orderId, productId, price, productName, isSponsorFlow)
                
                if (prepayInfo != null) {
                    sendPayRequest(prepayInfo)
                } else {
                    LogUtils.e(TAG, "获取预支付信息失败")
                    callback.onPaymentFailure(-3, "获取预支付信息失败")
                }
            } catch (e: Exception) {
                LogUtils.e(TAG, "请求支付参数异常: ${e.message}")
                callback.onPaymentFailure(-4, "请求支付参数异常: ${e.message}")
            }
        }
    }
    
    /**
     * 获取微信支付预支付信息
     * @param orderId 订单ID
     * @param productId 商品ID
     * @param price 支付金额
     * @param productName 商品描述
     * @param isSponsorFlow 是否为赞助流程
     * @return 预支付信息
     */
    private suspend fun getWeChatPayParams(
        orderId: String,
        productId: String,
        price: String,
        productName: String,
        isSponsorFlow: Boolean
    ): PrepayInfo? {
        // All network work runs on the IO dispatcher; every path inside yields PrepayInfo or null,
        // and nothing is thrown out to the caller.
        return withContext(Dispatchers.IO) {
            try {
                val apiUrl = ApiConfig.API_WECHAT_PREPAY
                // The fallback test below compares httpsUrl with apiUrl, so it only ever falls
                // back when the two differ.
                val httpsUrl = NetworkHelper.ensureHttpsUrl(apiUrl)
                
                LogUtils.d(TAG, "支付预下单请求URL: $apiUrl")
                
                // 首先尝试HTTPS
                var connection: HttpURLConnection
                // openConnection does not connect, so this catch sees only errors from building
                // the URL or connection object. Network errors surface later at outputStream or
                // responseCode and land in the outer catch.
                try {
                    val url = URL(httpsUrl)
                    connection = url.openConnection() as HttpURLConnection
                    connection.instanceFollowRedirects = true
                    connection.requestMethod = "POST"
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                    connection.doOutput = true
                    connection.doInput = true
                    connection.connectTimeout = 30000
                    connection.readTimeout = 30000
                    
                    LogUtils.d(TAG, "使用 HTTPS 请求: $httpsUrl")
                } catch (e: Exception) {
                    // 如果HTTPS失败，回退到HTTP
                    if (httpsUrl != apiUrl && apiUrl.startsWith("http://", true)) {
                        LogUtils.d(TAG, "HTTPS 连接失败，回退到 HTTP: ${e.message}")
                        val url = URL(apiUrl)
                        connection = url.openConnection() as HttpURLConnection
                        connection.instanceFollowRedirects = true
                        connection.requestMethod = "POST"
                        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                        connection.doOutput = true
                        connection.doInput = true
                        connection.connectTimeout = 30000
                        connection.readTimeout = 30000
                        
                        LogUtils.d(TAG, "使用 HTTP 回退: $apiUrl")
                    } else {
                        throw e
                    }
                }
                
                // 构建请求参数
                val postData = StringBuilder()
                // orderId, productId, price and productName are put into the form body exactly as
                // given, and the app and merchant ids are fixed literals.
                postData.append("orderId=$orderId")
                postData.append("&productId=$productId")
                postData.append("&price=$price")
                postData.append("&productName=$productName")
                postData.append("&appId=YOUR_WECHAT_APP_ID")
                postData.append("&mchId=YOUR_WECHAT_MCH_ID")
                // 添加赞助流程标识
                if (isSponsorFlow) {
                    // Adds sponsor=1 only for the sponsor flow; otherwise the field is absent
                    // rather than sent as 0.
                    postData.append("&sponsor=1")
                }
                
                // 发送请求
                val outputStream: OutputStream = connection.outputStream
                // Getting outputStream opens the connection, and writing sends the body bytes in
                // the platform default charset.
                outputStream.write(postData.toString().toByteArray())
                connection.outputStream.flush()
                
                // Reading responseCode finishes the request and blocks for up to the 30-second
                // read timeout.
                val responseCode = connection.responseCode
                LogUtils.d(TAG, "支付预下单响应码: $responseCode")
                
                // 处理HTTP 301/302/303重定向
                if (responseCode == 301 || responseCode == 302 || responseCode == 303) {
                    // HttpURLConnection does not follow redirects that change protocol even with
                    // instanceFollowRedirects set, so a 3xx can still reach this point and is
                    // handled by hand.
                    val originalRedirectUrl = connection.getHeaderField("Location")
                    LogUtils.d(TAG, "检测到重定向，原始URL: $originalRedirectUrl")
                    
                    if (originalRedirectUrl != null) {
                        // 优先使用HTTPS重定向URL
                        var redirectUrl = originalRedirectUrl
                        if (redirectUrl.startsWith("http://", true)) {
                            redirectUrl = redirectUrl.replace("http://", "https://", ignoreCase = true)
                            LogUtils.d(TAG, "重定向URL为HTTP，优先尝试HTTPS: $redirectUrl")
                        }
                        
                        // The first connection is closed before the redirect target is contacted,
                        // since its response is no longer read.
                        connection.disconnect()
                        
                        var newConnection: HttpURLConnection
                        try {
                            val url = URL(redirectUrl)
                            newConnection = url.openConnection() as HttpURLConnection
                            newConnection.instanceFollowRedirects = true
                            newConnection.requestMethod = "POST"
                            newConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                            newConnection.doOutput = true
                            newConnection.doInput = true
                            newConnection.connectTimeout = 30000
                            newConnection.readTimeout = 30000
                            
                            LogUtils.d(TAG, "使用 HTTPS 重定向: $redirectUrl")
                        } catch (e: Exception) {
                            // 如果HTTPS重定向失败，回退到HTTP
                            if (redirectUrl != originalRedirectUrl && originalRedirectUrl.startsWith("http://", true)) {
                                LogUtils.d(TAG, "HTTPS 重定向失败，回退到 HTTP: ${e.message}")
                                val url = URL(originalRedirectUrl)
                                newConnection = url.openConnection() as HttpURLConnection
                                newConnection.instanceFollowRedirects = true
                                newConnection.requestMethod = "POST"
                                newConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                                newConnection.doOutput = true
                                newConnection.doInput = true
                                newConnection.connectTimeout = 30000
                                newConnection.readTimeout = 30000
                                
                                LogUtils.d(TAG, "使用 HTTP 重定向回退: $originalRedirectUrl")
                            } else {
                                throw e
                            }
                        }
                        
                        // 重新发送请求
                        val newOutputStream: OutputStream = newConnection.outputStream
                        // The same form body is sent again to the new target, since a POST body is
                        // not carried over by the redirect.
                        newOutputStream.write(postData.toString().toByteArray())
                        newConnection.outputStream.flush()
                        
                        val newResponseCode = newConnection.responseCode
                        LogUtils.d(TAG, "重定向后响应码: $newResponseCode")
                        
                        // Only one hop is followed: if the redirect target answers with another
                        // 3xx, it is logged as an error and the result is null.
                        if (newResponseCode == 200) {
                            return@withContext processPaymentResponse(newConnection)
                        } else {
                            processErrorResponse(newConnection, newResponseCode)
                            return@withContext null
                        }
                    }
                }
                
                // 处理正常响应
                if (responseCode == 200) {
                    // A 3xx with no Location header reaches here too, is not 200, and ends as a
                    // logged error and null.
                    return@withContext processPaymentResponse(connection)
                } else {
                    processErrorResponse(connection, responseCode)
                    return@withContext null
                }
            } catch (e: Exception) {
                // Any exception, including one rethrown from a fallback, becomes null, which doPay
                // reports as -3.
                LogUtils.e(TAG, "获取微信支付参数异常: ${e.message}")
                e.printStackTrace()
                return@withContext null
            }
        }
    }
    
    /**
     * 使用V3接口获取预支付信息
     * @param context 上下文
     * @param orderId 订单ID
     * @param productId 商品ID
     * @param price 支付金额
     * @param productName 商品描述
     * @param isSponsorFlow 是否为赞助流程
     * @return 预支付信息
     */
    private suspend fun getWeChatPayParamsV3(
        context: Context,
        orderId: String,
        productId: String,
        price: String,
        productName: String,
        isSponsorFlow: Boolean
    ): PrepayInfo? {
        return withContext(Dispatchers.IO) {
            try {
                // 获取设备信息
                val deviceInfoManager = DeviceInfoManager(context)
                // The device id is logged and later sent URL-encoded in the form body.
                val deviceId = deviceInfoManager.getDeviceId()
                LogUtils.d(TAG, "当前设备号: $deviceId")
                
                // 获取应用版本号
                var appVersion = "unknown"
                // If the package lookup throws, appVersion keeps the value "unknown", which is
                // still sent.
                try {
                    val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                    appVersion = packageInfo.versionName
                } catch (e: Exception) {
                    // 获取版本号失败，使用默认值
                }
                
                // Same HTTPS-first and single-redirect flow as getWeChatPayParams, but against the
                // V3 endpoint, with device and version fields added and the V3 response parser
                // used.
                val apiUrl = ApiConfig.API_WECHAT_PREPAY_V3
                val httpsUrl = NetworkHelper.ensureHttpsUrl(apiUrl)
                
                LogUtils.d(TAG, "支付预下单V3请求URL: $apiUrl")
                
                // 首先尝试HTTPS
                var connection: HttpURLConnection
                try {
                    val url = URL(httpsUrl)
                    connection = url.openConnection() as HttpURLConnection
                    connection.instanceFollowRedirects = true
                    connection.requestMethod = "POST"
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                    connection.doOutput = true
                    connection.doInput = true
                    connection.connectTimeout = 30000
                    connection.readTimeout = 30000
                    
                    LogUtils.d(TAG, "使用 HTTPS 请求: $httpsUrl")
                } catch (e: Exception) {
                    // 如果HTTPS失败，回退到HTTP
                    if (httpsUrl != apiUrl && apiUrl.startsWith("http://", true)) {
                        LogUtils.d(TAG, "HTTPS 连接失败，回退到 HTTP: ${e.message}")
                        val url = URL(apiUrl)
                        connection = url.openConnection() as HttpURLConnection
                        connection.instanceFollowRedirects = true
                        connection.requestMethod = "POST"
                        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                        connection.doOutput = true
                        connection.doInput = true
                        connection.connectTimeout = 30000
                        connection.readTimeout = 30000
                        
                        LogUtils.d(TAG, "使用 HTTP 回退: $apiUrl")
                    } else {
                        throw e
                    }
                }
                
                // 构建请求参数（部分参数经URL编码）
                val postData = StringBuilder()
                postData.append("orderId=$orderId")
                postData.append("&productId=$productId")
                postData.append("&price=$price")
                // These three values are form-encoded as UTF-8, e.g. productName "VIP 月卡" becomes
                // "VIP+%E6%9C%88%E5%8D%A1"; the remaining values go in as given.
                postData.append("&productName=${URLEncoder.encode(productName, "UTF-8")}")
                postData.append("&deviceId=${URLEncoder.encode(deviceId, "UTF-8")}")
                postData.append("&appVersion=${URLEncoder.encode(appVersion, "UTF-8")}")
                postData.append("&appId=YOUR_WECHAT_APP_ID")
                postData.append("&mchId=YOUR_WECHAT_MCH_ID")
                // 添加赞助流程标识
                if (isSponsorFlow) {
                    postData.append("&sponsor=1")
                }
                
                // The full request body, device id included, is written to the log.
                LogUtils.d(TAG, "支付预下单V3请求参数: ${postData.toString()}")
                
                // 发送请求
                val outputStream: OutputStream = connection.outputStream
                outputStream.write(postData.toString().toByteArray())
                outputStream.flush()
                // Closing the stream after the flush marks the end of the request body before
                // responseCode is read.
                outputStream.close()
                
                val responseCode = connection.responseCode
                LogUtils.d(TAG, "支付预下单V3响应码: $responseCode")
                
                // 处理HTTP 301/302/303重定向
                if (responseCode == 301 || responseCode == 302 || responseCode == 303) {
                    // HttpURLConnection does not follow protocol-changing redirects on its own, so
                    // the Location header is taken by hand here.
                    val originalRedirectUrl = connection.getHeaderField("Location")
                    LogUtils.d(TAG, "检测到重定向，原始URL: $originalRedirectUrl")
                    
                    if (originalRedirectUrl != null) {
                        // 优先使用HTTPS重定向URL
                        var redirectUrl = originalRedirectUrl
                        if (redirectUrl.startsWith("http://", true)) {
                            redirectUrl = redirectUrl.replace("http://", "https://", ignoreCase = true)
                            LogUtils.d(TAG, "重定向URL为HTTP，优先尝试HTTPS: $redirectUrl")
                        }
                        
                        connection.disconnect()
                        
                        var newConnection: HttpURLConnection
                        try {
                            val url = URL(redirectUrl)
                            newConnection = url.openConnection() as HttpURLConnection
                            newConnection.instanceFollowRedirects = true
                            newConnection.requestMethod = "POST"
                            newConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                            newConnection.doOutput = true
                            newConnection.doInput = true
                            newConnection.connectTimeout = 30000
                            newConnection.readTimeout = 30000
                            
                            LogUtils.d(TAG, "使用 HTTPS 重定向: $redirectUrl")
                        } catch (e: Exception) {
                            // 如果HTTPS重定向失败，回退到HTTP
                            if (redirectUrl != originalRedirectUrl && originalRedirectUrl.startsWith("http://", true)) {
                                LogUtils.d(TAG, "HTTPS 重定向失败，回退到 HTTP: ${e.message}")
                                val url = URL(originalRedirectUrl)
                                newConnection = url.openConnection() as HttpURLConnection
                                newConnection.instanceFollowRedirects = true
                                newConnection.requestMethod = "POST"
                                newConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                                newConnection.doOutput = true
                                newConnection.doInput = true
                                newConnection.connectTimeout = 30000
                                newConnection.readTimeout = 30000
                                
                                LogUtils.d(TAG, "使用 HTTP 重定向回退: $originalRedirectUrl")
                            } else {
                                throw e
                            }
                        }
                        
                        // 重新发送请求
                        val newOutputStream: OutputStream = newConnection.outputStream
                        // The same body is posted again to the redirect target and the stream
                        // closed before its status is read.
                        newOutputStream.write(postData.toString().toByteArray())
                        newOutputStream.flush()
                        newOutputStream.close()
                        
                        val newResponseCode = newConnection.responseCode
                        LogUtils.d(TAG, "重定向后响应码: $newResponseCode")
                        
                        if (newResponseCode == 200) {
                            // processPaymentResponseV3 disconnects the connection it is given on
                            // every path, so there is no disconnect here.
                            return@withContext processPaymentResponseV3(newConnection)
                        } else {
                            processErrorResponse(newConnection, newResponseCode)
                            return@withContext null
                        }
                    }
                }
                
                // 处理正常响应
                if (responseCode == 200) {
                    // Any other status, including a 3xx with no Location, is logged with its error
                    // body and gives null.
                    return@withContext processPaymentResponseV3(connection)
                } else {
                    processErrorResponse(connection, responseCode)
                    return@withContext null
                }
            } catch (e: Exception) {
                // Every failure in this method ends here as null, which doPay turns into code -3.
                LogUtils.e(TAG, "获取微信支付V3参数异常: ${e.message}")
                e.printStackTrace()
                return@withContext null
            }
        }
    }
    
    /**
     * 处理支付响应
     */
    private fun processPaymentResponse(connection: HttpURLConnection): PrepayInfo? {
        // readLine drops line breaks, so a multi-line body is joined into one string before JSON
        // extraction.
        try {
            val inputStream = connection.inputStream
            val reader = BufferedReader(InputStreamReader(inputStream))
            val response = StringBuilder()
            var line: String?
            
            while (reader.readLine().also { line = it } != null) {
                response.append(line)
            }
            reader.close()
            
            val responseStr = response.toString()
            LogUtils.d(TAG, "支付预下单响应: $responseStr")
            
            // 提取JSON
            val jsonResponse = extractJsonFromResponse(responseStr)
            // JSONObject throws if the extracted text is not a JSON object, and the catch below
            // turns that into null.
            val jsonObject = JSONObject(jsonResponse)
            
            // Only status "success" counts. All seven data keys must be present, because a missing
            // one makes getString throw, which returns null.
            if (jsonObject.optString("status") == "success") {
                val data = jsonObject.getJSONObject("data")
                
                val prepayInfo = PrepayInfo(
                    appId = data.getString("appid"),
                    partnerId = data.getString("partnerid"),
                    prepayId = data.getString("prepayid"),
                    packageValue = data.getString("package"),
                    nonceStr = data.getString("noncestr"),
                    timeStamp = data.getString("timestamp"),
                    sign = data.getString("sign")
                )
                
                LogUtils.d(TAG, "成功获取预支付信息: $prepayInfo")
                return prepayInfo
            } else {
                // The server's message, or a default, is only logged; the caller just sees null.
                val message = jsonObject.optString("message", "获取预支付信息失败")
                LogUtils.e(TAG, "获取预支付信息失败: $message")
                return null
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "处理支付响应异常: ${e.message}")
            return null
        }
    }
    
    /**
     * 处理支付响应（V3接口）
     */
    private fun processPaymentResponseV3(connection: HttpURLConnection): PrepayInfo? {
        // Same parsing as processPaymentResponse, but the reader is closed in a finally and the
        // connection is disconnected on every exit.
        try {
            val inputStream = connection.inputStream
            val reader = BufferedReader(InputStreamReader(inputStream))
            val response = StringBuilder()
            var line: String?
            
            try {
                while (reader.readLine().also { line = it } != null) {
                    response.append(line)
                }
            } finally {
                reader.close()
            }
            
            val responseStr = response.toString()
            LogUtils.d(TAG, "支付预下单V3响应: $responseStr")
            
            // 提取JSON
            val jsonResponse = extractJsonFromResponse(responseStr)
            val jsonObject = JSONObject(jsonResponse)
            
            // The success check and the seven required data keys match processPaymentResponse
            // exactly.
            if (jsonObject.optString("status") == "success") {
                val data = jsonObject.getJSONObject("data")
                
                val prepayInfo = PrepayInfo(
                    appId = data.getString("appid"),
                    partnerId = data.getString("partnerid"),
                    prepayId = data.getString("prepayid"),
                    packageValue = data.getString("package"),
                    nonceStr = data.getString("noncestr"),
                    timeStamp = data.getString("timestamp"),
                    sign = data.getString("sign")
                )
                
                LogUtils.d(TAG, "成功获取预支付信息V3: $prepayInfo")
                return prepayInfo
            } else {
                val message = jsonObject.optString("message", "获取预支付信息失败")
                LogUtils.e(TAG, "获取预支付信息V3失败: $message")
                return null
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "处理支付响应V3异常: ${e.message}")
            return null
        } finally {
            // Runs after success, after a non-success status and after a parse exception alike.
            connection.disconnect()
        }
    }
    
    /**
     * 处理错误响应
     */
    private fun processErrorResponse(connection: HttpURLConnection, responseCode: Int) {
        // errorStream is null when the server sent no body, so only the status code is logged in
        // that case.
        try {
            val errorStream = connection.errorStream
            if (errorStream != null) {
                val errorReader = BufferedReader(InputStreamReader(errorStream))
                val errorResponse = StringBuilder()
                var errorLine: String?
                
                while (errorReader.readLine().also { errorLine = it } != null) {
                    errorResponse.append(errorLine)
                }
                errorReader.close()
                // The error body is only logged; callers still return null on their own.
                LogUtils.e(TAG, "支付预下单错误响应(状态码: $responseCode): ${errorResponse}")
            } else {
                LogUtils.e(TAG, "支付预下单失败，HTTP状态码: $responseCode")
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "处理错误响应异常: ${e.message}")
        }
    }
    
    /**
     * 发送微信支付请求
     */
    private fun sendPayRequest(prepayInfo: PrepayInfo) {
        // Any exception while building or sending the request is reported as -6 through the stored
        // callback.
        try {
            LogUtils.d(TAG, "发送支付请求: ${prepayInfo.prepayId}")
            
            // The seven fields are copied one to one from the server reply into the SDK request;
            // nothing is signed or changed on the device.
            val request = PayReq().apply {
                appId = prepayInfo.appId
                partnerId = prepayInfo.partnerId
                prepayId = prepayInfo.prepayId
                packageValue = prepayInfo.packageValue
                nonceStr = prepayInfo.nonceStr
                timeStamp = prepayInfo.timeStamp
                sign = prepayInfo.sign
            }
            
            // sendReq only hands the request to the WeChat app; the payment outcome arrives later
            // through handlePayResult.
            val result = wxApi?.sendReq(request)
            LogUtils.d(TAG, "微信支付请求发送结果: $result")
            
            // A null wxApi gives a null result, which also counts as not true and is reported as
            // -5.
            if (result != true) {
                // 发送失败，回调失败
                callback?.onPaymentFailure(-5, "发送支付请求失败")
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "发送支付请求异常: ${e.message}")
            callback?.onPaymentFailure(-6, "发送支付请求异常: ${e.message}")
        }
    }
    
    /**
     * 处理微信支付结果回调
     */
    fun handlePayResult(errCode: Int, errStr: String) {
        // Takes the WeChat response codes: 0 means success, -2 means the user cancelled, and any
        // other value is passed to onPaymentFailure unchanged.
        LogUtils.d(TAG, "处理支付结果: errCode=$errCode, errStr=$errStr")
        
        // The callback is cleared after dispatch, so a second result for the same payment reaches
        // nobody, since callback?. does nothing on null.
        when (errCode) {
            0 -> {
                // 支付成功
                callback?.onPaymentSuccess()
            }
            -2 -> {
                // 用户取消
                callback?.onPaymentCancelled()
            }
            else -> {
                // 支付失败
                callback?.onPaymentFailure(errCode, errStr)
            }
        }
        
        // 清空回调
        callback = null
    }
    
    /**
     * 数据类：预支付信息
     */
    data class PrepayInfo(
        val appId: String,
        val partnerId: String,
        val prepayId: String,
        val packageValue: String,
        val nonceStr: String,
        val timeStamp: String,
        val sign: String
    )
    
    /**
     * 从响应中提取JSON字符串
     */
    private fun extractJsonFromResponse(response: String): String {
        /**
         * A reply that already starts with { or [ after trimming is returned trimmed and
         * unchanged.
         */
        val trimmedResponse = response.trim()
        
        if (trimmedResponse.startsWith("{") || trimmedResponse.startsWith("[")) {
            return trimmedResponse
        }
        
        /**
         * Otherwise the earlier of the first { and the first [ in the untrimmed text marks where
         * the JSON begins.
         */
        val jsonStartIndex = response.indexOf('{')
        val arrayStartIndex = response.indexOf('[')
        
        /**
         * Picks the earlier of the two indexes, e.g. "ok:{\"a\":[1]}" has { at 3 and [ at 9, so 3
         * is chosen; with only one present, that one is used.
         */
        val startIndex = when {
            jsonStartIndex >= 0 && (arrayStartIndex < 0 || jsonStartIndex < arrayStartIndex) -> jsonStartIndex
            arrayStartIndex >= 0 && (jsonStartIndex < 0 || arrayStartIndex < jsonStartIndex) -> arrayStartIndex
            jsonStartIndex >= 0 -> jsonStartIndex
            arrayStartIndex >= 0 -> arrayStartIndex
            else -> -1
        }
        
        /**
         * With neither bracket present, the text is returned as is, so JSONObject throws and the
         * calling parser returns null.
         */
        return if (startIndex >= 0) {
            response.substring(startIndex)
        } else {
            response
        }
    }
}
