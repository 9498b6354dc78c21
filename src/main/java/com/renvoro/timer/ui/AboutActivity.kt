/*
 * Builds the About screen: it fills in the version and device-ID rows, wires each menu row to a
 * web page, dialog, clipboard copy or store link, and shows or hides rows from cached flags.
 * Visibility is decided in layers. onCreate sets the first state, onResume applies the
 * temporary-activation rules, then the update-check flag, then the ComponentVisibilityPrefs
 * switch, and a background update check reapplies the flag when it returns. The price dialog keeps
 * a one-second Handler loop and a payment-in-progress flag alive while it is open. Both are torn
 * down in its dismiss listener, which onDestroy triggers through the priceInfoDialog field.
 */
package com.renvoro.timer.ui

import android.animation.ObjectAnimator
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton
import com.renvoro.timer.R
import com.renvoro.timer.ui.dialog.ImageZoomDialog
import com.renvoro.timer.ui.dialog.RateAppHintDialog
import com.renvoro.timer.ui.webview.WebViewActivity
import com.renvoro.timer.util.ChineseScriptUtil
import com.renvoro.timer.utils.ActivationTransferDialog
import com.renvoro.timer.utils.AppUpdateChecker
import com.renvoro.timer.utils.DeviceInfoManager
import com.renvoro.timer.utils.EmailRegisterDialog
import com.renvoro.timer.utils.EmailRegistrationCallback
import com.renvoro.timer.utils.EmailUnbindCallback
import com.renvoro.timer.utils.EmailUnbindDialog
import com.renvoro.timer.utils.LogUtils
import java.util.Locale

/**
 * 关于页面
 */
class AboutActivity : AppCompatActivity() {

    /**
     * Holds the open price dialog so onDestroy can dismiss it; it is reassigned on every
     * showPriceInfoDialog call and cleared to null on destroy.
     */
    private var priceInfoDialog: AlertDialog? = null

    /**
     * Every user-visible string goes through ChineseScriptUtil.convertText before display,
     * including text built with template values such as counts and versions.
     */
    private fun localize(text: String): String = ChineseScriptUtil.convertText(this, text)

    /**
     * Opens the in-app RunLogViewerActivity rather than a file browser; a failed launch shows the
     * exception message in a toast instead of crashing.
     */
    private fun openRunLogDir() {
        try {
            // 直接跳转应用内的简单日志查看器
            val intent = Intent(this, com.renvoro.timer.ui.RunLogViewerActivity::class.java)
            startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(this, localize("无法打开运行日志：${e.message}"), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Wires every row once; state that can change while the screen is paused (email, activation,
     * update flags) is refreshed again in onResume.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        supportActionBar?.hide()
        
        // 返回按钮点击事件
        findViewById<View>(R.id.btn_back).setOnClickListener {
            finish()
        }
                
        // 获取版本信息
        val packageInfo = packageManager.getPackageInfo(packageName, 0)
        // versionName may be null, in which case the string template below shows the literal text
        // "null".
        val versionName = packageInfo.versionName
        // 版本信息移到底部显示
        val tvVersion = findViewById<TextView>(R.id.tv_version)
        tvVersion.text = localize("版本号: $versionName")
        
        // The same device ID is used both for the label and for the clipboard copy, so what the
        // user sees is exactly what gets copied.
        val deviceInfoManager = DeviceInfoManager(this)
        
        // 获取设备号
        val deviceId = deviceInfoManager.getDeviceId()
        val tvDeviceId = findViewById<TextView>(R.id.tv_device_id)
        tvDeviceId.text = localize("设备号: $deviceId")
        // Tapping the device ID copies it as plain text with a localized clip label and confirms
        // with a toast.
        tvDeviceId.setOnClickListener {
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText(localize("设备号"), deviceId)
            clipboard.setPrimaryClip(clip)
            Toast.makeText(this, localize("本机设备号已复制到剪贴板"), Toast.LENGTH_SHORT).show()
        }
        
        // 常见问题
        findViewById<LinearLayout>(R.id.faq_item).setOnClickListener {
            // All web rows go through openWebPageWithFallback with a remote URL plus a same-named
            // bundled asset file; only the title and error text are localized, never the URL or
            // the asset path.
            openWebPageWithFallback(
                localize("常见问题"),
                "https://www.timer-maker.example/app/timer/php-api/faq.html",
                "faq.html",
                localize("无法打开常见问题，请稍后重试")
            )
        }
        
        // 检查更新
        updateCheckUpdateStatus()
        
        // 邮件绑定
        val emailBindItem = findViewById<LinearLayout>(R.id.email_bind_item)
        val tvBoundEmailStatus = findViewById<TextView>(R.id.tv_bound_email_status)
        // Initial render of the bound email; onResume calls the same refresh again, so the label
        // is correct after returning from other screens.
        refreshEmailBindStatus(tvBoundEmailStatus)
        emailBindItem.setOnClickListener {
            // The stored registration state is read at click time, not cached, so a row that was
            // just bound or unbound opens the opposite dialog on the next tap.
            val isRegistered = EmailRegisterDialog.isEmailRegistered(this)
            if (isRegistered) {
                // 已绑定，显示解绑对话框
                EmailUnbindDialog.show(this, object : EmailUnbindCallback {
                    // On unbind, the label is re-read from storage instead of set directly, so it
                    // falls back to the "unbound" text through refreshEmailBindStatus.
                    override fun onUnbindSuccess() {
                        runOnUiThread {
                            // 刷新显示
                            refreshEmailBindStatus(tvBoundEmailStatus)
                        }
                    }
                    
                    override fun onUnbindCancelled() {
                        // 取消解绑，不需要处理
                    }
                    
                    override fun onUnbindError(error: String) {
                        runOnUiThread {
                            Toast.makeText(this@AboutActivity, error, Toast.LENGTH_SHORT).show()
                        }
                    }
                })
            } else {
                // 未绑定，显示绑定对话框
                EmailRegisterDialog.show(this, object : EmailRegistrationCallback {
                    // After registration the returned email is written straight into the label
                    // without going through refreshEmailBindStatus, so the blank or "null" checks
                    // there do not apply to this value.
                    override fun onRegistrationSuccess(email: String) {
                        runOnUiThread {
                            // 刷新显示
                            tvBoundEmailStatus.text = email
                        }
                    }
                    
                    override fun onRegistrationCancelled() {
                        // 取消绑定，不需要处理
                    }
                    
                    override fun onRegistrationError(error: String) {
                        runOnUiThread {
                            Toast.makeText(this@AboutActivity, error, Toast.LENGTH_SHORT).show()
                        }
                    }
                })
            }
        }
        
        // 检查更新点击事件
        findViewById<LinearLayout>(R.id.check_update_item).setOnClickListener {
            // The callback is wrapped in runOnUiThread because it touches views, so it works
            // whichever thread the checker calls back on; the status row is refreshed before the
            // result message is shown.
            AppUpdateChecker.checkNow(this, false) { result ->
                runOnUiThread {
                    updateCheckUpdateStatus()
                    // 显示检查结果
                    Toast.makeText(this, result.message, Toast.LENGTH_SHORT).show()
                }
            }
        }
        
        // 激活转移点击事件
        findViewById<LinearLayout>(R.id.activation_transfer_item).setOnClickListener {
            try {
                // PaymentManager is fetched through getInstance on every use in this class rather
                // than stored in a field.
                val paymentManager = com.renvoro.timer.utils.PaymentManager.getInstance(this)
                // The lambda runs after a successful transfer; it looks the status view up again
                // and swallows any error so a refresh failure cannot break the dialog flow.
                val activationTransferDialog = ActivationTransferDialog(this, paymentManager) {
                    // 激活成功回调，刷新激活转移状态显示
                    try {
                        val tvActivationTransferStatus = findViewById<TextView>(R.id.tv_activation_transfer_status)
                        refreshActivationTransferStatus(tvActivationTransferStatus)
                    } catch (e: Exception) {
                        // 忽略异常，避免影响用户体验
                    }
                }
                activationTransferDialog.show()
            } catch (e: Exception) {
                // Any failure while building or showing the transfer dialog becomes a short toast.
                Toast.makeText(this, localize("无法打开激活转移"), Toast.LENGTH_SHORT).show()
            }
        }
        
        // 应用场景（webview）
        findViewById<LinearLayout>(R.id.features_intro_item).setOnClickListener {
            openWebPageWithFallback(
                localize("应用场景"),
                "https://www.timer-maker.example/app/timer/php-api/features_intro.html",
                "features_intro.html",
                localize("无法打开应用场景，请稍后重试")
            )
        }
        
        // 使用帮助（webview）
        findViewById<LinearLayout>(R.id.help_center_item).setOnClickListener {
            openWebPageWithFallback(
                localize("使用指南"),
                "https://www.timer-maker.example/app/timer/php-api/help_center.html",
                "help_center.html",
                localize("无法打开使用指南，请稍后重试")
            )
        }
        
        // 运行日志：仅当日志开关打开时才可通过连续点击图标显示
        run {
            val runLogItem = findViewById<LinearLayout>(R.id.run_log_item)
            val dividerRunLog = findViewById<View>(R.id.divider_run_log)
            // When file logging is off, the row and divider are hidden and no click handlers are
            // attached, so the icon-tap reveal below does not exist.
            val enabled = AppUpdateChecker.isFileLogEnabledCached(this)
            if (enabled) {
                // Even with logging enabled, the row starts hidden and is only revealed by the
                // icon tap sequence set up below.
                runLogItem.visibility = View.GONE
                dividerRunLog.visibility = View.GONE
                // 显示日志文件数量（*-yyyyMMdd.ls）
                val tvCount = findViewById<TextView>(R.id.tv_run_log_count)
                try {
                    val dir = getExternalFilesDir("timer")
                    val regex = Regex("^[a-z]+-[0-9]{8}\\.ls$")
                    // Counts only plain files whose names match lowercase letters, a dash, eight
                    // digits and ".ls", for example "abc-12345678.ls"; a null external directory
                    // or a null listing gives 0.
                    val count = dir?.listFiles { f -> f.isFile && regex.matches(f.name) }?.size ?: 0
                    tvCount.text = localize("共 $count 个日志文件")
                } catch (e: Exception) {
                    tvCount.text = localize("共 0 个日志文件")
                }
                // 点击跳转日志查看器
                runLogItem.setOnClickListener { openRunLogDir() }

                // 连续点击应用图标达到阈值后才显示“运行日志”项
                var iconClickCount = 0
                // The check is strictly greater than the threshold, so the row appears on the 21st
                // tap. The counter is a local captured by the listener and resets each time
                // onCreate runs.
                val iconClickThreshold = 20
                findViewById<View>(R.id.iv_app_icon).setOnClickListener {
                    iconClickCount++
                    if (iconClickCount > iconClickThreshold) {
                        // Once the row is visible, further taps change nothing; the count keeps
                        // rising but nothing hides the row again.
                        if (runLogItem.visibility != View.VISIBLE) {
                            runLogItem.visibility = View.VISIBLE
                            dividerRunLog.visibility = View.VISIBLE
                        }
                    }
                }
            } else {
                runLogItem.visibility = View.GONE
                dividerRunLog.visibility = View.GONE
            }
        }

        // 价格说明点击事件
        findViewById<LinearLayout>(R.id.price_info_item).setOnClickListener {
            // Builds a new dialog on every tap; see showPriceInfoDialog for how its timer and
            // payment flag are cleaned up.
            showPriceInfoDialog()
        }

        // 付费说明（webview）
        findViewById<LinearLayout>(R.id.payment_explanation_item).setOnClickListener {
            openWebPageWithFallback(
                localize("付费说明"),
                "https://www.timer-maker.example/app/timer/php-api/payment_explanation.html",
                "payment_explanation.html",
                localize("无法打开付费说明，请稍后重试")
            )
        }

        // 用户保证（原生界面）
        findViewById<LinearLayout>(R.id.user_guarantee_item).setOnClickListener {
            // Opens the native UserGuaranteeActivity directly, without the web fallback used by
            // the other rows.
            val intent = Intent(this, UserGuaranteeActivity::class.java)
            startActivity(intent)
        }

        // 系统公告（webview）
        findViewById<LinearLayout>(R.id.sys_notice_item).setOnClickListener {
            openWebPageWithFallback(
                localize("系统公告"),
                "https://www.timer-maker.example/app/timer/php-api/sys_notice.html",
                "sys_notice.html",
                localize("无法打开系统公告，请稍后重试")
            )
        }

        // 特殊福利（关于页入口）
        findViewById<LinearLayout>(R.id.special_benefits_item).setOnClickListener {
            openWebPageWithFallback(
                localize("特殊福利"),
                "https://www.timer-maker.example/app/timer/php-api/special_benefits.html",
                "special_benefits.html",
                localize("无法打开特殊福利，请稍后重试")
            )
        }

        // 评价应用
        findViewById<LinearLayout>(R.id.rate_app_item).setOnClickListener {
            // Tries brand-specific stores, then the generic market scheme, then a web page, in
            // that order.
            openAppStoreForRating()
        }
        // 评价应用右侧说明按钮
        findViewById<ImageView>(R.id.rate_app_help_icon)?.setOnClickListener {
            try {
                // The help dialog is built on demand; any failure to construct or show it becomes
                // a toast.
                val dlg = RateAppHintDialog(this)
                dlg.show()
            } catch (e: Exception) {
                Toast.makeText(this, localize("无法打开说明弹窗"), Toast.LENGTH_SHORT).show()
            }
        }

        // 商务合作
        findViewById<LinearLayout>(R.id.business_coop_item).setOnClickListener {
            openWebPageWithFallback(
                localize("商务合作"),
                "https://www.timer-maker.example/app/timer/php-api/bus_coop.html",
                "bus_coop.html",
                localize("无法打开商务合作，请稍后重试")
            )
        }

        // 耗电说明（webview）
        findViewById<LinearLayout>(R.id.battery_usage_item).setOnClickListener {
            openWebPageWithFallback(
                localize("耗电说明"),
                "https://www.timer-maker.example/app/timer/php-api/battery_usage.html",
                "battery_usage.html",
                localize("无法打开耗电说明，请稍后重试")
            )
        }

        // 联系客服折叠面板
        findViewById<LinearLayout>(R.id.contact_service_header).let { header ->
            val contactServiceContent = findViewById<LinearLayout>(R.id.contact_service_content)
            val contactServiceExpandArrow = findViewById<android.widget.ImageView>(R.id.contact_service_expand_arrow)
            // Expansion state lives only in this captured local, so the panel always starts
            // collapsed after the activity is recreated.
            var isExpanded = false
            
            header?.setOnClickListener {
                isExpanded = !isExpanded
                contactServiceContent?.visibility = if (isExpanded) View.VISIBLE else View.GONE
                
                // 更新箭头方向
                try {
                    // Rotates the arrow to 180° when expanded and back to 0° when collapsed, over
                    // 200 ms; animation errors are ignored because the visibility change above has
                    // already happened.
                    contactServiceExpandArrow?.animate()
                        ?.rotation(if (isExpanded) 180f else 0f)
                        ?.setDuration(200)
                        ?.start()
                } catch (e: Exception) { }
            }
        }
        
        // 联系客服的具体点击事件
        val contactServiceContent = findViewById<LinearLayout>(R.id.contact_service_content)
        // The copied value is a fixed literal, not read from the TextView, so editing the
        // displayed text in the layout does not change what gets copied.
        val wechatNumber = "Example-Helpdesk"
        
        // 微信号复制功能
        contactServiceContent?.findViewById<TextView>(R.id.tv_qq_number)?.let { qqView ->
            qqView.setOnClickListener {
                val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip = ClipData.newPlainText(localize("微信号"), wechatNumber)
                clipboard.setPrimaryClip(clip)
                Toast.makeText(this, localize("微信号已复制到剪贴板"), Toast.LENGTH_SHORT).show()
            }
        }
        
        // As with the ID above, the copied address is fixed here and independent of the label's
        // text.
        val emailAddressText = "service@timer-maker.example"
        
        // 邮箱复制功能
        contactServiceContent?.findViewById<TextView>(R.id.tv_email_contact)?.let { emailView ->
            emailView.setOnClickListener {
                val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip = ClipData.newPlainText(localize("邮箱"), emailAddressText)
                clipboard.setPrimaryClip(clip)
                Toast.makeText(this, localize("邮箱已复制到剪贴板"), Toast.LENGTH_SHORT).show()
            }
        }
        
        
        // 根据 extend5 决定各项可见性
        updateItemsVisibilityByExtend5()
        
        // 启动NEW标签动画
        startNewBadgeAnimation()
    }
    
    /**
     * Passes title, URL and asset path as string extras named "title", "url" and
     * "fallbackAssetPath"; renaming a key here changes what the receiving activity finds. Launch
     * errors are toasted and logged with the URL.
     */
    private fun openWebPageWithFallback(title: String, url: String, fallbackAssetPath: String, errorMessage: String) {
        try {
            val intent = Intent(this, WebViewActivity::class.java)
            intent.putExtra("title", title)
            intent.putExtra("url", url)
            intent.putExtra("fallbackAssetPath", fallbackAssetPath)
            startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show()
            com.renvoro.timer.utils.LogUtils.e("AboutActivity", "打开页面失败: $url", e)
        }
    }
    
    /**
     * One cached flag switches the notice, business and update rows and four dividers together;
     * views that are absent are skipped by the safe calls.
     */
    private fun updateItemsVisibilityByExtend5() {
        try {
            val on = AppUpdateChecker.isSysNoticeEnabledCached(this)
            val sysNoticeItem = findViewById<LinearLayout>(R.id.sys_notice_item)
            val businessCoopItem = findViewById<LinearLayout>(R.id.business_coop_item)
            val checkUpdateItem = findViewById<LinearLayout>(R.id.check_update_item)
            sysNoticeItem?.visibility = if (on) View.VISIBLE else View.GONE
            businessCoopItem?.visibility = if (on) View.VISIBLE else View.GONE
            checkUpdateItem?.visibility = if (on) View.VISIBLE else View.GONE
            // divider_user_guarantee is also set in onResume from the temporary-activation state,
            // so whichever of the two runs last decides its visibility.
            findViewById<View>(R.id.divider_user_guarantee)?.visibility = if (on) View.VISIBLE else View.GONE
            findViewById<View>(R.id.divider_sys_notice)?.visibility = if (on) View.VISIBLE else View.GONE
            findViewById<View>(R.id.divider_check_update)?.visibility = if (on) View.VISIBLE else View.GONE
            findViewById<View>(R.id.divider_special_benefits)?.visibility = if (on) View.VISIBLE else View.GONE
        } catch (e: Exception) {
            LogUtils.e("AboutActivity", "更新项可见性失败", e)
        }
    }
    
    /**
     * Re-applies dynamic state each time the screen is shown. Later blocks can override earlier
     * ones: the ComponentVisibilityPrefs block runs last and wins.
     */
    override fun onResume() {
        super.onResume()
        // 应用已保存的字体样式
        try { ChineseScriptUtil.applySavedStyleToActivity(this) } catch (_: Exception) {}
        // 刷新邮箱绑定状态
        val tvBoundEmailStatus = findViewById<TextView>(R.id.tv_bound_email_status)
        // Catches email changes made while this screen was in the background.
        refreshEmailBindStatus(tvBoundEmailStatus)
        
        // 静默触发一次更新检查，结果返回后刷新"检查更新"状态与各项可见性
        com.renvoro.timer.utils.AppUpdateChecker.checkNow(this, false) { _ ->
            runOnUiThread {
                updateCheckUpdateStatus()
                updateItemsVisibilityByExtend5()
            }
        }
        // Applies the currently cached flag right away so the rows don't wait for the network
        // callback.
        updateItemsVisibilityByExtend5()
        
        // 刷新临时激活状态
        try {
            val paymentManager = com.renvoro.timer.utils.PaymentManager.getInstance(this)
            val isTemporaryActivated = paymentManager.isTemporaryActivated()
            
            // 处理第二组卡片
            val secondGroupCard = findViewById<androidx.cardview.widget.CardView>(R.id.second_group_card)
            // Temporary activation hides the second card and several rows; the other state is
            // VISIBLE, so these views are reset on each resume instead of staying as they were.
            secondGroupCard?.visibility = if (isTemporaryActivated) View.GONE else View.VISIBLE
            
            // 控制常见问题项的显示（常见问题+分割线）
            val faqItem = findViewById<LinearLayout>(R.id.faq_item)
            val faqDivider = findViewById<View>(R.id.divider_faq)
            faqItem?.visibility = if (isTemporaryActivated) View.GONE else View.VISIBLE
            faqDivider?.visibility = if (isTemporaryActivated) View.GONE else View.VISIBLE
            
            // 控制评价应用项的显示（评价应用+分割线）
            val rateAppItem = findViewById<LinearLayout>(R.id.rate_app_item)
            val rateAppDivider = findViewById<View>(R.id.divider_rate_app)
            rateAppItem?.visibility = if (isTemporaryActivated) View.GONE else View.VISIBLE
            rateAppDivider?.visibility = if (isTemporaryActivated) View.GONE else View.VISIBLE
            
            // 控制联系客服项的显示（联系客服+分割线）
            val contactServiceItem = findViewById<LinearLayout>(R.id.contact_service_item)
            val contactServiceDivider = findViewById<View>(R.id.divider_contact_service)
            val contactServiceBottomDivider = findViewById<View>(R.id.divider_contact_service_bottom)
            // Contact-service rows need two conditions: no temporary activation and the cached
            // flag on. Either one failing hides the row and both of its dividers.
            if (isTemporaryActivated) {
                contactServiceItem?.visibility = View.GONE
                contactServiceDivider?.visibility = View.GONE
                contactServiceBottomDivider?.visibility = View.GONE
            } else {
                val on = com.renvoro.timer.utils.AppUpdateChecker.isSysNoticeEnabledCached(this)
                contactServiceItem?.visibility = if (on) View.VISIBLE else View.GONE
                contactServiceDivider?.visibility = if (on) View.VISIBLE else View.GONE
                contactServiceBottomDivider?.visibility = if (on) View.VISIBLE else View.GONE
            }
            
            // 控制用户保证项的显示（用户保证+分割线）
            val userGuaranteeItem = findViewById<LinearLayout>(R.id.user_guarantee_item)
            val userGuaranteeDivider = findViewById<View>(R.id.divider_user_guarantee)
            if (isTemporaryActivated) {
                userGuaranteeItem?.visibility = View.GONE
                userGuaranteeDivider?.visibility = View.GONE
            } else {
                val on = com.renvoro.timer.utils.AppUpdateChecker.isSysNoticeEnabledCached(this)
                userGuaranteeItem?.visibility = if (on) View.VISIBLE else View.GONE
                userGuaranteeDivider?.visibility = if (on) View.VISIBLE else View.GONE
            }
            
            // 绑定常用邮箱项始终显示
            val emailBindItem = findViewById<LinearLayout>(R.id.email_bind_item)
            // The email row is forced visible here regardless of any other flag.
            emailBindItem?.visibility = View.VISIBLE
            
            // 控制激活转移项的显示
            val activationTransferItem = findViewById<LinearLayout>(R.id.activation_transfer_item)
            val activationTransferDivider = findViewById<View>(R.id.divider_activation_transfer)
            // The status text is refreshed even when the transfer row itself is hidden.
            val tvActivationTransferStatus = findViewById<TextView>(R.id.tv_activation_transfer_status)
            
            // 临时激活时隐藏激活转移项
            activationTransferItem?.visibility = if (isTemporaryActivated) View.GONE else View.VISIBLE
            activationTransferDivider?.visibility = if (isTemporaryActivated) View.GONE else View.VISIBLE
            
            // 刷新激活转移状态显示
            refreshActivationTransferStatus(tvActivationTransferStatus)
            
            // 控制官网项的显示
            val renvoroWebsiteItem = findViewById<LinearLayout>(R.id.renvoro_website_item)
            renvoroWebsiteItem?.visibility = if (isTemporaryActivated) View.GONE else View.VISIBLE
            
            // 设置官网点击事件
            renvoroWebsiteItem?.setOnClickListener {
                try {
                    // Tries the https address first and, if no activity can handle it, the http
                    // address, then falls back to a toast.
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.timer-maker.example"))
                    startActivity(intent)
                } catch (e: Exception) {
                    // 如果https失败，尝试http
                    try {
                        val intentHttp = Intent(Intent.ACTION_VIEW, Uri.parse("http://www.timer-maker.example"))
                        startActivity(intentHttp)
                    } catch (e2: Exception) {
                        Toast.makeText(this, localize("无法打开网站，请稍后重试"), Toast.LENGTH_SHORT).show()
                    }
                }
            }
            // 点击管理员头像弹出图片弹窗
            findViewById<ImageView>(R.id.iv_renvoro_admin)?.setOnClickListener {
                try {
                    // Shows the admin image in a zoom dialog; the click listener is set again on
                    // each resume, which replaces the previous one.
                    ImageZoomDialog(this, R.drawable.renvoro_admin).show()
                } catch (e: Exception) {
                    Toast.makeText(this, localize("无法打开图片，请稍后重试"), Toast.LENGTH_SHORT).show()
                }
            }
        } catch (e: Exception) {
            // 忽略异常，保持原有显示状态
        }

        // 检查软件专用服务与信息显示开关
        try {
            // A false "show_software_notice_info" (the default is true) hides the second card and
            // the rate/contact rows after all the logic above, overriding any VISIBLE it set.
            val sp = getSharedPreferences("ComponentVisibilityPrefs", Context.MODE_PRIVATE)
            val showSoftwareNoticeInfo = sp.getBoolean("show_software_notice_info", true)
            if (!showSoftwareNoticeInfo) {
                findViewById<androidx.cardview.widget.CardView>(R.id.second_group_card)?.visibility = View.GONE
                findViewById<LinearLayout>(R.id.rate_app_item)?.visibility = View.GONE
                findViewById<View>(R.id.divider_rate_app)?.visibility = View.GONE
                findViewById<LinearLayout>(R.id.contact_service_item)?.visibility = View.GONE
                findViewById<View>(R.id.divider_contact_service)?.visibility = View.GONE
            }
        } catch (e: Exception) {
            // 忽略异常，保持现有显示
        }
    }
    
    /**
     * Dismissing here also fires the dialog's dismiss listener, which clears the payment flag and
     * stops the one-second note refresh before the activity is gone.
     */
    override fun onDestroy() {
        try { priceInfoDialog?.dismiss() } catch (_: Exception) {}
        priceInfoDialog = null
        super.onDestroy()
    }

    /**
     * Null, blank and the literal string "null" (any case) all show the localized unbound text, so
     * "NULL" or "   " never appear as an address.
     */
    private fun refreshEmailBindStatus(tvBoundEmailStatus: TextView?) {
        val registeredEmail = EmailRegisterDialog.getRegisteredEmail(this)
        val display = if (registeredEmail.isNullOrBlank() || registeredEmail.equals("null", ignoreCase = true)) localize("未绑定") else registeredEmail
        tvBoundEmailStatus?.text = display
    }
    
    /**
     * Text and color are set together: paid shows green, otherwise the theme's secondary text
     * color.
     */
    private fun refreshActivationTransferStatus(tvActivationTransferStatus: TextView?) {
        try {
            val paymentManager = com.renvoro.timer.utils.PaymentManager.getInstance(this)
            val isPaid = paymentManager.isPaid()
            
            if (isPaid) {
                tvActivationTransferStatus?.text = localize("已永久激活")
                tvActivationTransferStatus?.setTextColor(
                    android.graphics.Color.parseColor("#4CAF50")
                )
            } else {
                tvActivationTransferStatus?.text = localize("未激活")
                tvActivationTransferStatus?.setTextColor(
                    ContextCompat.getColor(this, R.color.text_secondary)
                )
            }
        } catch (e: Exception) {
            // On error only the text is reset, so the label keeps whatever color it had before.
            tvActivationTransferStatus?.text = localize("未激活")
        }
    }
    
    /**
     * 更新"检查更新"项的状态显示：
     * 当有更新时，显示提示文本"有新版本X可更新"，并隐藏绿色勾；
     * 当没有更新时，隐藏提示文本，显示绿色勾。
     */
    private fun updateCheckUpdateStatus() {
        // Reads only cached values, so it never waits on the network; the update callbacks call it
        // again once new data is cached.
        val hasUpdate = com.renvoro.timer.utils.AppUpdateChecker.hasUpdateCached(this)
        val latestVersion = com.renvoro.timer.utils.AppUpdateChecker.getLatestVersionCached(this)
        val iv = findViewById<ImageView>(R.id.iv_update_status)
        val tv = findViewById<TextView>(R.id.tv_update_available)
        if (hasUpdate) {
            iv?.visibility = View.GONE
            // With a cached latest version of "2.1", the text becomes the localized form of the
            // message with "2.1" inserted in the middle, and the check icon is hidden.
            tv?.text = localize("有新版本" + latestVersion + "可更新")
            tv?.visibility = View.VISIBLE
        } else {
            tv?.visibility = View.GONE
            iv?.visibility = View.VISIBLE
            iv?.setColorFilter(Color.parseColor("#4CAF50"))
            iv?.setImageResource(R.drawable.ic_check_circle)
        }
    }
    
    /**
     * Builds the dialog from a fresh inflated layout each time: fixed prices, a live note, a close
     * button and a help link. While it is open it marks a payment flow as active.
     */
    private fun showPriceInfoDialog() {
        val builder = AlertDialog.Builder(this)
        val inflater = layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_price_info, null)
        builder.setView(dialogView)

        // 设置原价
        val originalWithin = 40.00
        val originalActive = 45.00
        val originalAfter = 50.00

        val twOriginalWithin = dialogView.findViewById<TextView>(R.id.tv_price_original_within)
        // String.format uses the default locale, so 40.00 renders as "¥40.00" or, in comma-decimal
        // locales, "¥40,00".
        twOriginalWithin?.text = String.format("¥%.2f", originalWithin)

        val twOriginalActive = dialogView.findViewById<TextView>(R.id.tv_price_original_active)
        twOriginalActive?.text = String.format("¥%.2f", originalActive)

        val twOriginalAfter = dialogView.findViewById<TextView>(R.id.tv_price_original_after)
        twOriginalAfter?.text = String.format("¥%.2f", originalAfter)

        // 绑定设备：新用户
        val originalBindWithin = 35.00
        dialogView.findViewById<TextView>(R.id.tv_price_bind_device_within)?.text =
            String.format("¥%.2f", originalBindWithin)

        // 绑定设备：活跃用户
        val originalBindActive = 40.00
        dialogView.findViewById<TextView>(R.id.tv_price_bind_device_active)?.text =
            String.format("¥%.2f", originalBindActive)

        // 绑定设备：正常用户
        val originalBindAfter = 45.00
        dialogView.findViewById<TextView>(R.id.tv_price_bind_device_after)?.text =
            String.format("¥%.2f", originalBindAfter)

        // 绑定邮箱：新用户
        val originalEmailWithin = 38.00
        dialogView.findViewById<TextView>(R.id.tv_price_email_within)?.text =
            String.format("¥%.2f", originalEmailWithin)

        // 绑定邮箱：活跃用户
        val originalEmailActive = 43.00
        dialogView.findViewById<TextView>(R.id.tv_price_email_active)?.text =
            String.format("¥%.2f", originalEmailActive)

        // 绑定邮箱：正常用户
        val originalEmailAfter = 48.00
        dialogView.findViewById<TextView>(R.id.tv_price_email_after)?.text =
            String.format("¥%.2f", originalEmailAfter)

        // 底部注释：动态显示用户类型与当前时长（秒级更新）
        val handler = Handler(Looper.getMainLooper())
        // Stays null when the layout has no tvNote view; in that case nothing is posted, and the
        // dismiss listener's removal step has nothing to do.
        var tickRunnable: Runnable? = null
        // The start time is read once when the dialog opens; only the current time changes between
        // ticks.
        val skippedStartMs = getInstallStartTimeMsForUi()
        dialogView.findViewById<TextView>(R.id.tvNote)?.let { tv ->
            val baseNote = "注：新用户是指本软件在用户设备上记录的首次安装时间距今2天以内的用户；活跃用户是指首次安装时间距今2天-7天内的用户；正常用户是指首次安装时间距今7天以上的用户。"
            val baseNoteLocalized = localize(baseNote)
            tickRunnable = object : Runnable {
                override fun run() {
                    // 当前用户类型
                    val userType = try { com.renvoro.timer.utils.PaymentManager.getInstance(this@AboutActivity).getUserType() } catch (e: Exception) { 2 }
                    val userName = when (userType) {
                        0 -> localize("新用户")
                        1 -> localize("活跃用户")
                        else -> localize("正常用户")
                    }

                    // 计算已过时长
                    val now = System.currentTimeMillis()
                    // A start time of 0 or less (unknown) shows elapsed time as 0. A start time in
                    // the future is clamped to 0 instead of going negative.
                    val elapsedMs = if (skippedStartMs > 0) (now - skippedStartMs).coerceAtLeast(0L) else 0L
                    val elapsedText = formatElapsed(elapsedMs)

                    // 组合注释文本，高亮用户类型、激活状态与已过时长
                    val ssb = android.text.SpannableStringBuilder()
                    ssb.append(baseNoteLocalized)
                    ssb.append("\n\n")
                    ssb.append(localize("您当前属于"))
                    // Each span start is taken just before its append, so the colored range covers
                    // exactly the inserted text; for example, with 40 characters already present,
                    // a 3-character name is colored over 40–43.
                    val start1 = ssb.length
                    ssb.append(userName)
                    ssb.setSpan(
                        android.text.style.ForegroundColorSpan(android.graphics.Color.parseColor("#d733b3")),
                        start1,
                        start1 + userName.length,
                        android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    ssb.append(localize("且"))
                    val activationText = try {
                        val pm = com.renvoro.timer.utils.PaymentManager.getInstance(this@AboutActivity)
                        if (pm.isPaid()) localize("已永久激活") else localize("未完成激活")
                    } catch (e: Exception) { localize("未完成激活") }
                    val start2 = ssb.length
                    ssb.append(activationText)
                    ssb.setSpan(
                        android.text.style.ForegroundColorSpan(android.graphics.Color.parseColor("#d733b3")),
                        start2,
                        start2 + activationText.length,
                        android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    ssb.append(localize("，\n距离首次安装本软件已过"))
                    val start3 = ssb.length
                    ssb.append(elapsedText)
                    ssb.setSpan(
                        android.text.style.ForegroundColorSpan(android.graphics.Color.parseColor("#d733b3")),
                        start3,
                        start3 + elapsedText.length,
                        android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    ssb.append(localize("。"))

                    tv.text = ssb
                    // Reposts itself every 1000 ms on the main looper until the dismiss listener
                    // removes it; the payment state and user type are re-read on every tick.
                    handler.postDelayed(this, 1000)
                }
            }
            // 启动首次更新
            handler.post(tickRunnable!!)
        }

        // 创建对话框
        val dialog = builder.create()
        // Stored before show so onDestroy can reach the dialog even if the user never closes it.
        priceInfoDialog = dialog
        // A transparent window background lets the layout's own shape show instead of the default
        // dialog frame.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // 设置关闭按钮监听事件
        dialogView.findViewById<MaterialButton>(R.id.btnClose)?.setOnClickListener {
            dialog.dismiss()
        }

        // 设置帮助图标点击监听
        dialogView.findViewById<ImageView>(R.id.ivWhyHelp)?.setOnClickListener {
            openWebPageWithFallback(
                localize("为什么选择【晨钟】？"),
                "https://www.timer-maker.example/app/timer/php-api/lsummertimer.html",
                "lsummertimer.html",
                localize("无法打开页面，请稍后重试")
            )
        }
        
        // 标记付费流程进行中，弹窗关闭时取消标记并停止注释刷新
        try { com.renvoro.timer.utils.PaymentManager.getInstance(this).setPaymentProcessActive(true) } catch (_: Exception) {}
        // setPaymentProcessActive(true) was called just above, before show; this listener is the
        // only place that sets it back to false and stops the tick loop, so every close path,
        // including onDestroy, must go through dismiss.
        dialog.setOnDismissListener {
            try { com.renvoro.timer.utils.PaymentManager.getInstance(this).setPaymentProcessActive(false) } catch (_: Exception) {}
            try { tickRunnable?.let { r -> handler.removeCallbacks(r) } } catch (_: Exception) {}
        }
        dialog.show()
        // The saved text style is applied after show because the decor view's text only exists
        // once the window is displayed.
        try { ChineseScriptUtil.applySavedStyleToVisibleText(dialog.window?.decorView, this) } catch (_: Exception) {}
    }

    /**
     * 尝试打开应用市场进行评分
     */
    private fun openAppStoreForRating() {
        // The device brand picks a store URI scheme and a target package; an empty scheme means an
        // unlisted brand and falls back to the generic market scheme.
        val pkg = packageName

        var scheme = ""
        var targetPackage: String? = null

        // The brand is lowercased with the default locale and a null brand becomes "", so matching
        // is case-insensitive and unknown brands match no branch.
        when ((Build.BRAND ?: "").lowercase(Locale.getDefault())) {
            "xiaomi", "redmi" -> {
                scheme = "mimarket://details?id="
                targetPackage = "com.xiaomi.market"
            }
            "huawei", "honor" -> {
                scheme = "appmarket://details?id="
                // If the direct attempt below succeeds the method returns; if it fails, the
                // branded attempt after the switch tries the same URI and package once more before
                // the generic fallbacks.
                targetPackage = "com.huawei.appmarket"
                // 华为优先直接打开华为应用市场
                if (openHuaweiMarket(pkg)) return
            }
            "oppo", "realme", "oneplus" -> {
                scheme = "oppomarket://details?packagename="
                // From Android Q on this brand group targets one store package, and a different
                // one on older releases.
                targetPackage = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) "com.heytap.market" else "com.oppo.market"
            }
            "vivo", "iqoo" -> {
                scheme = "vivoMarket://details?id="
                targetPackage = "com.bbk.appstore"
            }
        }

        // Unlisted brands keep a null target package, so the generic intent below can be handled
        // by any store app.
        if (TextUtils.isEmpty(scheme)) scheme = "market://details?id="

        val marketIntent = Intent(Intent.ACTION_VIEW, Uri.parse("$scheme$pkg"))
        marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Setting the package limits the intent to that one store; if it isn't installed,
        // startActivity throws and the generic market attempt follows.
        targetPackage?.let { marketIntent.setPackage(it) }
        try {
            startActivity(marketIntent)
            return
        } catch (e: Exception) {
            com.renvoro.timer.utils.LogUtils.e("AboutActivity", "品牌市场打开失败，尝试通用市场", e)
        }

        // 通用 market://
        try {
            // Same generic URI without a target package, reached when a branded attempt failed.
            val i2 = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$pkg"))
            i2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(i2)
            return
        } catch (_: Exception) {
        }

        // Web 兜底
        try {
            // Web fallback for devices with no app handling the market scheme; a browser usually
            // handles it.
            val i3 = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$pkg"))
            i3.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(i3)
            return
        } catch (_: Exception) {
        }

        // LENGTH_LONG is used because the message asks the user to search for the app by name by
        // hand.
        Toast.makeText(this, localize("无法打开应用市场，请手动搜索" + getString(R.string.app_name) + "进行评价"), Toast.LENGTH_LONG).show()
    }

    /**
     * Returns true only if startActivity didn't throw; a false return lets the caller fall through
     * to its other attempts.
     */
    private fun openHuaweiMarket(pkg: String): Boolean {
        return try {
            val uri = Uri.parse("appmarket://details?id=$pkg")
            val intent = Intent(Intent.ACTION_VIEW, uri)
            intent.setPackage("com.huawei.appmarket")
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
            true
        } catch (e: Exception) {
            com.renvoro.timer.utils.LogUtils.e("AboutActivity", "打开华为应用市场失败", e)
            false
        }
    }

    /**
     * 启动NEW标签的呼吸动画效果
     * 从文字缩放1.15倍然后回到原始大小
     * 透明度在100%到70%之间变化
     */
    private fun startNewBadgeAnimation() {
        // Runs once at the end of onCreate, so a badge that becomes visible later is not animated.
        try {
            // 用户保证NEW标签动画
            val badgeNewUserGuarantee = findViewById<TextView>(R.id.badge_new_user_guarantee)
            // A badge that is missing or not VISIBLE is skipped entirely, with no animators
            // created for it.
            if (badgeNewUserGuarantee?.visibility == View.VISIBLE) {
                val scaleXAnimator = ObjectAnimator.ofFloat(badgeNewUserGuarantee, "scaleX", 1.0f, 1.15f, 1.0f)
                val scaleYAnimator = ObjectAnimator.ofFloat(badgeNewUserGuarantee, "scaleY", 1.0f, 1.15f, 1.0f)
                val alphaAnimator = ObjectAnimator.ofFloat(badgeNewUserGuarantee, "alpha", 1.0f, 0.7f, 1.0f)

                scaleXAnimator.apply {
                    // All three animators share an 800 ms duration and are started together, so
                    // the scale and alpha pulses stay in step; with INFINITE repeat they run for
                    // as long as the view exists.
                    duration = 800
                    repeatCount = ObjectAnimator.INFINITE
                    repeatMode = ObjectAnimator.RESTART
                    interpolator = AccelerateDecelerateInterpolator()
                }
                scaleYAnimator.apply {
                    duration = 800
                    repeatCount = ObjectAnimator.INFINITE
                    repeatMode = ObjectAnimator.RESTART
                    interpolator = AccelerateDecelerateInterpolator()
                }
                alphaAnimator.apply {
                    duration = 800
                    repeatCount = ObjectAnimator.INFINITE
                    repeatMode = ObjectAnimator.RESTART
                    interpolator = AccelerateDecelerateInterpolator()
                }

                scaleXAnimator.start()
                scaleYAnimator.start()
                alphaAnimator.start()
            }

            // 系统公告NEW标签动画
            val badgeNewSysNotice = findViewById<TextView>(R.id.badge_new_sys_notice)
            if (badgeNewSysNotice?.visibility == View.VISIBLE) {
                val scaleXAnimator2 = ObjectAnimator.ofFloat(badgeNewSysNotice, "scaleX", 1.0f, 1.15f, 1.0f)
                val scaleYAnimator2 = ObjectAnimator.ofFloat(badgeNewSysNotice, "scaleY", 1.0f, 1.15f, 1.0f)
                val alphaAnimator2 = ObjectAnimator.ofFloat(badgeNewSysNotice, "alpha", 1.0f, 0.7f, 1.0f)

                scaleXAnimator2.apply {
                    duration = 800
                    repeatCount = ObjectAnimator.INFINITE
                    repeatMode = ObjectAnimator.RESTART
                    interpolator = AccelerateDecelerateInterpolator()
                }
                scaleYAnimator2.apply {
                    duration = 800
                    repeatCount = ObjectAnimator.INFINITE
                    repeatMode = ObjectAnimator.RESTART
                    interpolator = AccelerateDecelerateInterpolator()
                }
                alphaAnimator2.apply {
                    duration = 800
                    repeatCount = ObjectAnimator.INFINITE
                    repeatMode = ObjectAnimator.RESTART
                    interpolator = AccelerateDecelerateInterpolator()
                }

                scaleXAnimator2.start()
                scaleYAnimator2.start()
                alphaAnimator2.start()
            }

        } catch (e: Exception) {
            com.renvoro.timer.utils.LogUtils.e("AboutActivity", "启动NEW标签动画失败: ${e.message}")
        }
    }

    // 获取安装起始时间（毫秒）用于界面动态展示
    private fun getInstallStartTimeMsForUi(): Long {
        // Picks the first available start time: the server creation time, then the stored install
        // string, then the system first-install time. Any outer failure returns 0, which the note
        // shows as zero elapsed time.
        return try {
            val pm = com.renvoro.timer.utils.PaymentManager.getInstance(this)
            val sp = pm.getSharedPreferences()
            // 1) 优先服务器返回的开通时间
            val serverCreateMs = try { sp.getLong("server_create_time_ms", 0) } catch (e: Exception) { 0L }
            // A stored server time wins only when it is positive; 0 (the default when the key is
            // missing) falls through.
            if (serverCreateMs > 0) return serverCreateMs

            // 2) 本地记录的首次安装时间（字符串）
            val firstInstallStr = sp.getString("first_install_time", null)
            // Each pattern is tried in turn; parse errors are swallowed so the next pattern, and
            // after that the system install time, can be used.
            if (!firstInstallStr.isNullOrEmpty()) {
                val fmts = listOf("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm:ss.SSS")
                for (f in fmts) {
                    try {
                        val sdf = java.text.SimpleDateFormat(f, java.util.Locale.getDefault())
                        val d = sdf.parse(firstInstallStr)
                        if (d != null) return d.time
                    } catch (_: Exception) {}
                }
            }

            // 3) 回退到系统安装时间
            val pmInfo = packageManager.getPackageInfo(packageName, 0)
            // Taken from the package manager's first-install timestamp when neither stored value
            // gave a result.
            pmInfo.firstInstallTime
        } catch (e: Exception) {
            0L
        }
    }

    // 人性化显示已过时长
    private fun formatElapsed(elapsedMs: Long): String {
        // Zero or negative input gives just "0秒". Otherwise larger units are added only once a
        // non-zero larger unit has been seen, and seconds are always included.
        if (elapsedMs <= 0) return localize("0秒")
        // Whole seconds: the remaining milliseconds are dropped. For example, 90,061,000 ms is
        // 90,061 s, which gives 1 day, then 3,661 s leaves 1 hour, then 61 s leaves 1 minute and 1
        // second.
        var seconds = elapsedMs / 1000
        val days = seconds / 86400
        seconds %= 86400
        val hours = seconds / 3600
        seconds %= 3600
        val minutes = seconds / 60
        seconds %= 60
        val sb = StringBuilder()
        if (days > 0) sb.append(localize("${days}天"))
        // Once a larger unit is present, the zero units after it still print: 3,600,000 ms gives 1
        // hour, 0 minutes and 0 seconds instead of just 1 hour.
        if (hours > 0 || days > 0) sb.append(localize("${hours}小时"))
        if (minutes > 0 || hours > 0 || days > 0) sb.append(localize("${minutes}分"))
        sb.append(localize("${seconds}秒"))
        return sb.toString()
    }
}
