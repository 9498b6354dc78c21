/*
 * Builds every server endpoint URL from a scheme, a fixed host, a base path and a per-endpoint PHP
 * path. Each endpoint is a computed getter over API_BASE_URL, so reading one after setUseHttps or
 * switchProtocol gives the currently selected scheme. The scheme flag lives only in memory and
 * starts as HTTPS on every process start. Nothing here checks whether an endpoint exists on the
 * server.
 */
package com.renvoro.timer.utils

/**
 * API配置类
 * 统一管理所有API路径和服务器配置
 * 支持 HTTP 和 HTTPS 协议切换
 */
object ApiConfig {

    // 协议配置：true=HTTPS，false=HTTP
    // 默认使用 HTTPS
    private var useHttps: Boolean = true

    // 服务器域名（不含协议）
    private const val SERVER_HOST = "www.app-server.example"
    /**
     * The base URL is scheme, "://", host and then this path. Each endpoint getter appends a
     * "/php-api/..." suffix to that result.
     */
    private const val API_PATH = "/app/timer"

    // HTTP 基础URL
    private const val HTTP_API_BASE_URL = "http://$SERVER_HOST" + API_PATH

    // HTTPS 基础URL
    private const val HTTPS_API_BASE_URL = "https://$SERVER_HOST" + API_PATH

    // 根据配置动态获取基础URL
    val API_BASE_URL: String
        get() = if (useHttps) HTTPS_API_BASE_URL else HTTP_API_BASE_URL

    // 设置协议
    fun setUseHttps(https: Boolean) {
        // Sets the flag without persisting it. Strings that callers already read and kept still
        // carry the previous scheme, because only later getter reads see the change.
        useHttps = https
    }

    // 切换协议
    fun switchProtocol() {
        // Flips between HTTPS and HTTP, so two calls in a row restore the starting scheme.
        // currentProtocol reports the result as "HTTPS" or "HTTP".
        useHttps = !useHttps
    }

    // 获取当前协议名称
    val currentProtocol: String
        get() = if (useHttps) "HTTPS" else "HTTP"

    // 设备注册接口
    val API_REGISTER_DEVICE: String
        get() = API_BASE_URL + "/php-api/register_device.php"

    // 设备注册接口（GET）
    val API_REGISTER_DEVICE_GET: String
        get() = API_BASE_URL + "/php-api/register_device_get.php"

    // 更新登录信息接口（GET）
    val API_UPDATE_LOGIN: String
        get() = API_BASE_URL + "/php-api/login_get.php"

    // 激活设备接口
    val API_ACTIVATE_DEVICE: String
        get() = API_BASE_URL + "/php-api/activate_device.php"

    // 缴费记录接口
    val API_PAYMENT_RECORD: String
        get() = API_BASE_URL + "/php-api/record_payment.php"

    // 支付记录检查接口
    val API_CHECK_PAYMENT: String
        get() = API_BASE_URL + "/php-api/check_payment.php"

    // 微信支付接口（旧接口）
    val API_WECHAT_PREPAY: String
        get() = API_BASE_URL + "/php-api/wechat_prepay.php"

    // 微信支付接口（v3）
    val API_WECHAT_PREPAY_V3: String
        get() = API_BASE_URL + "/php-api/wechat_prepay_v3.php"

    // 微信 Native 支付接口
    val API_WECHAT_NATIVE_PAY_V3: String
        get() = API_BASE_URL + "/php-api/wechat_native_pay_v3.php"

    // 检查管理员身份接口
    val API_CHECK_ADMIN: String
        get() = API_BASE_URL + "/php-api/check_admin.php"

    // 管理员支付事件接口
    val API_ADMIN_PAYMENT_EVENTS: String
        get() = API_BASE_URL + "/php-api/admin_payment_events.php"

    // 管理员支付统计接口
    val API_ADMIN_PAYMENT_SUMMARY: String
        get() = API_BASE_URL + "/php-api/admin_payment_summary.php"

    // 用户数据上传接口
    val API_UPDATE_USER_DATA: String
        get() = API_BASE_URL + "/php-api/update_user_data.php"

    // 获取用户数据接口
    val API_GET_USER_DATA: String
        get() = API_BASE_URL + "/php-api/get_user_data.php"

    // 提交反馈接口
    val API_SUBMIT_FEEDBACK: String
        get() = API_BASE_URL + "/php-api/submit_feedback.php"

    // 设备绑定信息更新接口
    val API_UPDATE_DEVICE_BIND: String
        get() = API_BASE_URL + "/php-api/update_device_bind.php"

    // 检查设备绑定接口
    val API_CHECK_DEVICE_BIND: String
        get() = API_BASE_URL + "/php-api/check_device_bind.php"

    // 检查设备可绑定性接口
    val API_CHECK_DEVICE_BINDABLE: String
        get() = API_BASE_URL + "/php-api/check_device_bindable.php"

    // 获取设备信息接口
    val API_GET_DEVICE_INFO: String
        get() = API_BASE_URL + "/php-api/get_device_info.php"

    // 发送邮箱验证码接口
    val API_SEND_EMAIL_CODE: String
        get() = API_BASE_URL + "/php-api/send_email_code.php"

    // 校验邮箱验证码接口
    val API_VERIFY_EMAIL_CODE: String
        get() = API_BASE_URL + "/php-api/verify_email_code.php"

    // 设备邮箱更新接口
    val API_UPDATE_DEVICE_EMAIL: String
        get() = API_BASE_URL + "/php-api/update_device_email.php"

    // 解绑设备接口
    val API_UNBIND_DEVICE_EMAIL: String
        get() = API_BASE_URL + "/php-api/unbind_device_email.php"

    // 根据邮箱查询 UUID 列表接口
    val API_GET_UUID_LIST_BY_EMAIL: String
        get() = API_BASE_URL + "/php-api/get_uuid_list_by_email.php"

    // 检查版本更新接口
    val API_CHECK_VERSION: String
        get() = API_BASE_URL + "/php-api/check_version.php"

    // 上传好评截图接口
    val API_UPLOAD_REVIEW_SCREENSHOT: String
        get() = API_BASE_URL + "/php-api/upload_review_screenshot.php"

    // 好评截图图片 URL 拼接
    val REVIEW_SCREENSHOT_PIC_BASE_URL: String
        get() = API_BASE_URL + "/php-api/upload/pic"

    // 激活转移接口
    val API_TRANSFER_ACTIVATION: String
        get() = API_BASE_URL + "/php-api/transfer_activation.php"

    // 赞助记录查询接口
    val API_SPONSOR_HISTORY: String
        get() = API_BASE_URL + "/php-api/sponsor_history.php"

    // 提交赞助记录接口
    val API_SPONSOR_RECORD: String
        get() = API_BASE_URL + "/php-api/sponsor_record.php"

    // 赞助感谢列表接口
    val API_SPONSOR_THANKS_LIST: String
        get() = API_BASE_URL + "/php-api/sponsor_thanks_list.php"
}
