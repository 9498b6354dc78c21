/*
 * Decides, before a gated button action runs, whether an activation dialog must be shown instead.
 * checkAndShowPaymentDialog reads four flags from PaymentManager and AppUpdateChecker and blocks
 * only when all four deny access. It then picks the dialog by ButtonType: every listed feature
 * type gets a PaymentDialog, and DEFAULT gets the application-level dialog. Callers skip their own
 * action when it returns true.
 */
package com.renvoro.timer.utils

import android.content.Context

import com.renvoro.timer.RenvoRoTimerApp
import com.renvoro.timer.showPaymentDialog

/**
 * 按钮点击检查工具类
 * 
 * 未激活用户可以正常使用应用和添加闹钟，但以下按钮点击时会弹出激活弹窗：
 * - 闹钟开关（启动闹钟服务）
 * - 保存设置（应用闹钟偏好设置）
 * - 播报声设置（设置TTS播报内容）
 * - 日期提醒（设置日期相关提醒）
 * - 音乐播放器（打开应用音乐播放器）
 * - 闹钟日志（查看闹钟日志）
 * - 其他重要功能按钮
 */
object ButtonClickChecker {
    
    private const val TAG = "ButtonClickChecker"
    
    /**
     * 检查按钮点击权限，如果需要付费则显示激活弹窗
     * @param context 上下文
     * @return true表示已处理支付弹窗，false表示允许正常使用
     */
    @JvmStatic
    fun checkAndShowPaymentDialog(context: Context): Boolean {
        // Overload for callers with no specific button, so they go through the DEFAULT branch and
        // get the application-level dialog.
        return checkAndShowPaymentDialog(context, ButtonType.DEFAULT)
    }
    
    /**
     * 检查按钮点击权限，如果需要付费则显示激活弹窗
     * @param context 上下文
     * @param buttonType 按钮类型
     * @return true表示已处理支付弹窗，false表示允许正常使用
     */
    @JvmStatic
    fun checkAndShowPaymentDialog(context: Context, buttonType: ButtonType): Boolean {
        val paymentManager = PaymentManager.getInstance(context)
        val isPaid = paymentManager.isPaid()
        val isInFreeTrial = paymentManager.isInFreeTrial()
        val isTemporaryActivated = paymentManager.isTemporaryActivated()
        // Global free is the negation of the cached payment-required flag. While it is true nobody
        // is blocked, whatever the other three flags say.
        val isGlobalFree = !AppUpdateChecker.isPaymentRequiredCached(context)
        
        LogUtils.d(TAG, "检查按钮点击: 是否已付费=$isPaid, 是否在试用期内=$isInFreeTrial, 是否临时激活=$isTemporaryActivated, 是否全员免费=$isGlobalFree")
        
        // 仅在未付费、未处于试用期、未临时激活、且非全员免费的情况下，才显示激活弹窗并阻止操作
        if (!isPaid && !isInFreeTrial && !isTemporaryActivated && !isGlobalFree) {
            LogUtils.d(TAG, "需要付费且未激活，显示激活软件弹窗")
            // This cast throws if the application context is not RenvoRoTimerApp. Only the
            // blocking path reaches it.
            val app = context.applicationContext as RenvoRoTimerApp
            
            // 根据按钮类型显示不同的弹窗
            when (buttonType) {
                ButtonType.TIMER_START,
                ButtonType.SAVE_SETTINGS,
                ButtonType.VOICE_SET,
                ButtonType.DATE_REMINDER,
                ButtonType.MUSIC_PLAYER,
                ButtonType.ALARM_LOG,
                ButtonType.BARRAGE_FULLSCREEN,
                ButtonType.TTS_ANNOUNCEMENT,
                ButtonType.HOLIDAY_YEAR,
                ButtonType.IDCARD_PARSE,
                ButtonType.BASE_CONVERT -> {
                    // 显示支付弹窗
                    val paymentDialog = PaymentDialog(context)
                    // The callback only logs. The method has already returned true by then, so a
                    // successful payment never resumes the blocked click.
                    paymentDialog.showFromButton { isSuccess ->
                        LogUtils.d(TAG, "支付结果: $isSuccess")
                    }
                }
                ButtonType.DEFAULT -> {
                    // 默认使用应用级别的弹窗
                    app.showPaymentDialog(context)
                }
            }
            // True is returned as soon as a dialog is shown, telling the caller to drop this
            // click.
            return true
        }
        
        // 已付费、在试用期、临时激活或全员免费，允许正常使用
        LogUtils.d(TAG, "允许使用: 已付费=$isPaid, 试用期=$isInFreeTrial, 临时激活=$isTemporaryActivated, 全员免费=$isGlobalFree")
        return false
    }
    
    /**
     * 按钮类型枚举
     */
    enum class ButtonType {
        DEFAULT,           // 默认按钮
        TIMER_START,       // 闹钟开关
        SAVE_SETTINGS,     // 保存设置
        VOICE_SET,         // 播报声设置
        DATE_REMINDER,     // 日期提醒
        MUSIC_PLAYER,      // 音乐播放器
        ALARM_LOG,         // 闹钟日志
        BARRAGE_FULLSCREEN, // 弹幕全屏
        TTS_ANNOUNCEMENT,  // 语音播报
        HOLIDAY_YEAR,      // 节假日年份选择
        IDCARD_PARSE,      // 身份证解析
        BASE_CONVERT       // 进制转换
    }
}
