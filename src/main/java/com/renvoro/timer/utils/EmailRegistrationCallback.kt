package com.renvoro.timer.utils

/**
 * 邮箱注册回调接口
 */
interface EmailRegistrationCallback {
    /**
     * 注册成功
     */
    fun onRegistrationSuccess(email: String)
    
    /**
     * 注册取消
     */
    fun onRegistrationCancelled()
    
    /**
     * 注册错误
     */
    fun onRegistrationError(error: String)
}
