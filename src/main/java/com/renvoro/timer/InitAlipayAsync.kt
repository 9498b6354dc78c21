/*
 * Initializes the Alipay helper singleton and logs the result. An Exception from init is logged
 * with its message and never reaches the caller.
 */
package com.renvoro.timer

import com.renvoro.timer.payment.AlipayHelper
import com.renvoro.timer.utils.LogUtils

/**
 * 初始化支付宝支付（异步）。
 */
suspend fun initAlipayAsync() {
    try {
        val alipayHelper = AlipayHelper.getInstance()
        alipayHelper.init()
        LogUtils.d("RenvoRoTimerApp", "支付宝支付异步初始化成功")
    } catch (e: Exception) {
        LogUtils.e("RenvoRoTimerApp", "支付宝支付异步初始化失败: ${e.message}", e)
        // 只记录日志，不向外抛出异常
    }
}
