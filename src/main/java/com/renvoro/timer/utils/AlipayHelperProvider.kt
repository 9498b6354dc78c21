/*
 * Supplies the AlipayHelper from AlipayHelper.getInstance() each time this no-argument function
 * object is invoked.
 */
package com.renvoro.timer.utils

import com.renvoro.timer.payment.AlipayHelper

/**
 * 获取支付宝助手对象的函数
 */
private object AlipayHelperProvider : () -> AlipayHelper {
    override fun invoke(): AlipayHelper =
        AlipayHelper.getInstance()
}
