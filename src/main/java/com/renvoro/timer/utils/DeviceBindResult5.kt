package com.renvoro.timer.utils

/**
 * 设备绑定结果处理 (回调 false)
 */
internal fun applyDeviceBindResult5(callback: (Boolean) -> Unit) {
    callback(false)
}
