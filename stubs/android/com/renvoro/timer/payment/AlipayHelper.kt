/*
 * Stand-in for the app's Alipay payment helper. No Alipay SDK is served, so no payment can be made
 * through it: every payment is answered as not paid (onPaymentFailure). It has just the members the
 * app calls.
 */
package com.renvoro.timer.payment

import android.app.Activity
import com.renvoro.timer.utils.LogUtils

class AlipayHelper {

    private var isInitialized = false

    companion object {
        private const val TAG = "AlipayHelper"

        // 支付宝结果码：订单支付失败
        const val RESULT_PAY_FAILED = 4000

        @Volatile
        private var instance: AlipayHelper? = null

        fun getInstance(): AlipayHelper {
            return instance ?: synchronized(this) {
                instance ?: AlipayHelper().also { instance = it }
            }
        }
    }

    fun init() {
        isInitialized = true
        LogUtils.d(TAG, "支付宝支付不可用（无 SDK）")
    }

    /**
     * 发起支付：无 SDK 可用，订单一律以未支付结束
     */
    fun doPay(
        activity: Activity,
        orderId: String,
        amount: String,
        productName: String,
        productDesc: String,
        callback: PaymentCallback
    ) {
        LogUtils.d(TAG, "支付宝支付不可用: 订单ID=$orderId, 金额=$amount, 商品=$productName, 已初始化=$isInitialized")
        callback.onPaymentFailure(RESULT_PAY_FAILED, "支付宝支付不可用")
    }
}
