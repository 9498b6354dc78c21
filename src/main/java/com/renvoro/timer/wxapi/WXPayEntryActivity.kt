/*
 * Receives WeChat SDK callbacks: it creates an IWXAPI and passes the launching intent, and any
 * later one from onNewIntent, to handleIntent, which calls back onReq or onResp on this activity.
 * For a pay response with ERR_OK, unless PaymentManager reports the sponsor-pay suppression window
 * active, it records the last order, saves premium status, notifies the UI through
 * RenvoRoTimerApp, and launches a server sync. Every pay response is then passed to
 * WeChatPayHelper.handlePayResult, and the activity finishes. Other response types only finish.
 */
package com.renvoro.timer.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import com.renvoro.timer.RenvoRoTimerApp
import com.renvoro.timer.payment.WeChatPayHelper
import com.renvoro.timer.utils.LogUtils
import com.renvoro.timer.utils.PaymentManager
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 微信支付回调Activity
 * 用于处理微信支付结果的回调
 */
class WXPayEntryActivity : Activity(), IWXAPIEventHandler {
    val TAG = "WXPayEntryActivity"
    /**
     * Assigned in onCreate; onNewIntent uses it on the assumption that onCreate has already run.
     */
    private lateinit var api: IWXAPI

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID")
        
        try {
            api.handleIntent(intent, this)
        } catch (e: Exception) {
            LogUtils.e(TAG, "处理微信支付回调失败: ${e.message}", e)
            // In the shown code, finish is otherwise reached only from onResp, so the activity
            // closes itself when handling the intent fails.
            finish()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stores the new intent so that getIntent returns the latest one.
        setIntent(intent)
        
        try {
            api.handleIntent(intent, this)
        } catch (e: Exception) {
            // Unlike onCreate, a failure here is only logged and the activity stays open.
            LogUtils.e(TAG, "处理新Intent微信支付回调失败: ${e.message}", e)
        }
    }

    /**
     * 微信请求回调
     */
    override fun onReq(req: BaseReq) {
        // Requests are only logged, and the activity is not finished here.
        LogUtils.d(TAG, "收到微信请求: ${req.type}")
    }

    /**
     * 微信响应回调
     */
    override fun onResp(resp: BaseResp) {
        LogUtils.d(TAG, "收到微信响应: type=${resp.type}, errCode=${resp.errCode}, errStr=${resp.errStr}")
        
        // 处理支付响应
        if (resp.type == 5) {  // PayResp.TYPE = 5
            when (resp.errCode) {
                BaseResp.ErrCode.ERR_OK -> {
                    LogUtils.d(TAG, "支付成功")
                    
                    // 记录支付信息
                    val paymentManager = PaymentManager.getInstance(applicationContext)
                    // 赞助支付窗口内不立即写入高级版状态
                    if (!paymentManager.isSponsorPayLedgerSuppressActive()) {
                        try {
                            // With an empty order id nothing is recorded, but premium status is
                            // still saved below.
                            val orderId = paymentManager.lastOrderId
                            // The stored amount is used when present; otherwise the given default
                            // is used.
                            val amount = paymentManager.sharedPreferences.getFloat("last_payment_amount", 0.01f)
                            if (orderId.isNotEmpty()) {
                                paymentManager.recordPayment(orderId, amount)
                            }
                        } catch (e: Exception) {
                            // 忽略异常，支付流程继续
                        }

                        // Runs even if recording the payment threw or was skipped.
                        paymentManager.savePremiumStatus(true)
                        
                        // 通知所有UI组件刷新支付状态
                        RenvoRoTimerApp.notifyPaymentStatusChanged()
                        LogUtils.d(TAG, "已通知所有UI组件刷新支付状态")
                        
                        // 立即同步到服务器（在协程中执行）
                        CoroutineScope(Dispatchers.Main).launch {
                            try {
                                paymentManager.syncLocalDataToRemote(true)
                                LogUtils.d(TAG, "成功将支付状态同步到服务器")
                            } catch (e: Exception) {
                                LogUtils.e(TAG, "同步支付状态到服务器失败: ${e.message}")
                            }
                        }
                    } else {
                        LogUtils.d(TAG, "赞助支付窗口内：跳过付费激活的 recordPayment/savePremiumStatus")
                    }
                }
                // Cancellation and the cases below are only logged, but the error code still
                // reaches WeChatPayHelper afterward.
                BaseResp.ErrCode.ERR_USER_CANCEL -> {
                    LogUtils.d(TAG, "用户取消支付")
                }
                BaseResp.ErrCode.ERR_COMM -> {
                    LogUtils.e(TAG, "支付失败: ${resp.errStr}")
                }
                else -> {
                    LogUtils.e(TAG, "支付错误，未知错误码: ${resp.errCode}")
                }
            }
            
            // 处理支付结果
            WeChatPayHelper.getInstance().handlePayResult(resp.errCode, resp.errStr ?: "")
            
            // 关闭Activity
            finish()
        } else {
            LogUtils.d(TAG, "未知的响应类型: ${resp.type}")
            // Non-pay responses close the activity without notifying the payment helper.
            finish()
        }
    }
}
