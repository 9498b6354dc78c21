/*
 * Suspend block that writes the invitee device ID line into the component's bind device text view;
 * the scope argument goes unused.
 */
package com.renvoro.timer.ui.common

import com.renvoro.timer.util.ChineseScriptUtil
import com.renvoro.timer.utils.DeviceBindApi
import kotlinx.coroutines.CoroutineScope

internal class DeviceBindStatusUpdate(
    private val result: DeviceBindApi.BindResult,
    private val component: OtherSettingsComponent
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // 更新受邀人设备号显示
        if (result.hasBindDevice && result.bindDeviceId.length > 0) {
            // Used only when the bind flag is set and the ID is non-empty.
            component.tvBindDeviceId.setText(component.createGoldenDeviceIdText("受邀人设备号: \n", result.bindDeviceId));
        } else {
            ChineseScriptUtil.setStyledText(component.tvBindDeviceId, component.context, "受邀人设备号: 无");
        }
    }
}
