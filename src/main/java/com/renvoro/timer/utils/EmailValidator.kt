/*
 * Validates email text by requiring both Android's EMAIL_ADDRESS pattern and a local regex to
 * match. The provider lookup and the error-message builder both reuse that combined check. The
 * error builder first runs simple structural tests so it can return a specific message, and
 * returns null only when every test passes.
 */
package com.renvoro.timer.utils

import android.util.Patterns
import java.util.regex.Pattern

/**
 * 邮箱验证工具类
 * 提供邮箱格式验证功能
 */
object EmailValidator {
    
    /**
     * 邮箱格式正则表达式
     * 支持常见的邮箱格式，包括QQ、163、Gmail等常见邮箱
     */
    private val EMAIL_PATTERN = Pattern.compile(
        "^[a-zA-Z0-9_+&*-]+(?:\\." +
        "[a-zA-Z0-9_+&*-]+)*@" +
        "(?:[a-zA-Z0-9-]+\\.)+[a-z" +
        "A-Z]{2,7}$"
    )
    
    /**
     * 验证邮箱格式是否正确
     * 
     * @param email 要验证的邮箱地址
     * @return true表示格式正确，false表示格式错误
     */
    fun isValidEmail(email: String?): Boolean {
        if (email.isNullOrBlank()) {
            return false
        }
        
        // 使用Android内置的邮箱验证
        val androidValidation = Patterns.EMAIL_ADDRESS.matcher(email).matches()
        
        // 使用自定义正则表达式验证
        val customValidation = EMAIL_PATTERN.matcher(email).matches()
        
        // 两种验证方式都通过才认为有效
        return androidValidation && customValidation
    }
    
    /**
     * 判断邮箱是否属于常见邮箱服务商
     * 
     * @param email 要检查的邮箱地址
     * @return true表示是常见邮箱服务商
     */
    fun isCommonEmailProvider(email: String?): Boolean {
        if (!isValidEmail(email)) {
            return false
        }
        
        val domain = email!!.substringAfter('@').lowercase()
        val commonProviders = setOf(
            "gmail.com",
            "yahoo.com",
            "hotmail.com",
            "outlook.com",
            "qq.com",
            "163.com",
            "126.com",
            "sina.com",
            "sohu.com",
            "139.com",
            "foxmail.com",
            "aliyun.com"
        )
        
        return domain in commonProviders
    }
    
    /**
     * 获取邮箱验证错误信息
     * 
     * @param email 要验证的邮箱地址
     * @return 错误信息，如果格式正确则返回null
     */
    fun getEmailValidationError(email: String?): String? {
        if (email.isNullOrBlank()) return "邮箱地址不能为空"
        if (email.length > 254) return "邮箱地址过长"
        if (!email.contains('@')) return "邮箱地址格式不正确，缺少@符号"
        
        val parts = email.split('@')
        // Splitting "a@b@c" gives three parts, so it is rejected here; exactly one '@' gives two
        // parts.
        if (parts.size != 2) return "邮箱地址格式不正确"
        
        val localPart = parts[0]
        val domainPart = parts[1]
        
        if (localPart.isEmpty()) return "邮箱用户名不能为空"
        if (domainPart.isEmpty()) return "邮箱域名不能为空"
        // The structural checks have passed, so the combined regex decides the rest. For example,
        // "a@b" fails because the local pattern needs a dot followed by a 2–7 letter ending.
        if (!isValidEmail(email)) return "邮箱地址格式不正确"
        
        return null
    }
}
