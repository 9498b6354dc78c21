/*
 * Suspend block that resets the activation method, time and order number to unknown values when no
 * cached data exists.
 */
package com.renvoro.timer.ui.common

import com.renvoro.timer.util.ChineseScriptUtil
import kotlinx.coroutines.CoroutineScope

internal class PaymentInfoFallbackUpdate(
    private val cachedMethod: String?,
    private val cachedTime: String?,
    private val cachedOrderId: String?,
    private val component: OtherSettingsComponent
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // 如果也没有缓存数据，显示未知
        if (cachedMethod == null && (cachedTime == null || cachedTime.length == 0 || cachedTime == "未知") && (cachedOrderId == null || cachedOrderId.length == 0 || cachedOrderId == "无")) {
            // All three must be blank: method null, time null, empty or 未知, order ID null, empty
            // or 无; an empty cached method still skips this.
            ChineseScriptUtil.setStyledText(component.tvActivationMethod, component.context, "激活方式: 未知");
            ChineseScriptUtil.setStyledText(component.tvActivationTime, component.context, "激活时间: 未知");
            component.updateOrderNoDisplay("无");
        }
    }
}
