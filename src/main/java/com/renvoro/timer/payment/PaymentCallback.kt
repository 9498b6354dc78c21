package com.renvoro.timer.payment

/**
 * 支付结果回调（微信、支付宝、扫码支付共用）
 */
interface PaymentCallback {
    /**
     * 支付成功
     */
    fun onPaymentSuccess() {}

    /**
     * 支付成功（扫码支付带回订单号与实付金额，单位元）；默认转到无参形式
     */
    fun onPaymentSuccess(orderId: String, paidAmountYuan: Double) {
        onPaymentSuccess()
    }

    /**
     * 支付失败
     */
    fun onPaymentFailure(errorCode: Int, errorMsg: String)

    /**
     * 用户取消支付
     */
    fun onPaymentCancelled()
}
