/*
 * Suspend block that fills the activation method, time and order number views from a payment
 * record; with no record it resets them to unknown values only when the cached values are also
 * blank, otherwise leaving the views as they are.
 */
package com.renvoro.timer.ui.common

import com.renvoro.timer.util.ChineseScriptUtil
import com.renvoro.timer.utils.PaymentManager
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.CoroutineScope

internal class PaymentInfoUpdate(
    private val paymentInfo: PaymentManager.PaymentInfo?,
    private val component: OtherSettingsComponent,
    private val cachedMethod: String?,
    private val cachedTime: String?,
    private val cachedOrderId: String?
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // 更新UI
        if (paymentInfo != null) {
            ChineseScriptUtil.setStyledText(component.tvActivationMethod, component.context, "激活方式: " + paymentInfo.activationMethod);
            val paidTime = paymentInfo.paidTime;
            // Empty or 未知 times skip parsing and show 未知.
            if (paidTime.length > 0 && paidTime != "未知") {
                try {
                    val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    // Parsing is lenient and may stop before trailing text, so a month of 13 rolls
                    // into January of the next year and appended text is dropped.
                    val date = sdf.parse(paidTime);
                    if (date != null) {
                        val formattedTime = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(date);
                        ChineseScriptUtil.setStyledText(component.tvActivationTime, component.context, "激活时间: " + formattedTime);
                    } else {
                        ChineseScriptUtil.setStyledText(component.tvActivationTime, component.context, "激活时间: " + paidTime);
                    }
                } catch (e: Exception) {
                    // Unparseable text throws ParseException and is shown unchanged.
                    ChineseScriptUtil.setStyledText(component.tvActivationTime, component.context, "激活时间: " + paidTime);
                }
            } else {
                ChineseScriptUtil.setStyledText(component.tvActivationTime, component.context, "激活时间: 未知");
            }
            val orderId = paymentInfo.orderId;
            // An empty order ID is displayed as 无.
            component.updateOrderNoDisplay(if ((orderId.length > 0)) orderId else "无");
        } else if (cachedMethod == null && (cachedTime == null || cachedTime.length == 0 || cachedTime == "未知") && (cachedOrderId == null || cachedOrderId.length == 0 || cachedOrderId == "无")) {
            // Reached only with no payment record and no usable cached method, time or order ID.
            ChineseScriptUtil.setStyledText(component.tvActivationMethod, component.context, "激活方式: 未知");
            ChineseScriptUtil.setStyledText(component.tvActivationTime, component.context, "激活时间: 未知");
            component.updateOrderNoDisplay("无");
        }
    }
}
