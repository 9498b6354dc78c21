/*
 * Receives an unbind outcome: success, cancellation, or an error text.
 */
package com.renvoro.timer.utils

/**
 * 邮箱解绑回调接口
 */
interface EmailUnbindCallback {
    fun onUnbindSuccess()
    fun onUnbindCancelled()
    fun onUnbindError(error: String)
}
