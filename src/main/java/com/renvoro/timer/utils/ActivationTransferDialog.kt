/*
 * Shows a dialog that moves a paid activation between this device and another device, identified
 * by a device number and an order number. show() reads the paid state, device id and cached order
 * id once. It fills the form so that an activated device sends its activation away and an
 * unactivated one pulls one in, then checks the input on confirm. requestQuotaOrTransfer posts the
 * same form twice: first with dry_run=1 as a check, then with dry_run=0 after the user accepts a
 * second confirmation dialog. On success it stores trans_cnt, refreshes PaymentManager, updates
 * the email-registration preferences, broadcasts the change and closes both dialogs. The two
 * dialog fields decide PaymentManager's payment-process-active flag.
 */
package com.renvoro.timer.utils

import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.google.android.material.button.MaterialButton
import com.renvoro.timer.R
import com.renvoro.timer.util.ChineseScriptUtil

import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * 激活转移对话框
 * - 显示转移对话框
 * - 提交转移申请
 */
class ActivationTransferDialog(
    private val context: Context,
    private val paymentManager: PaymentManager,
    private val onTransferSuccess: () -> Unit
) {
    /**
     * The main form dialog. show() returns early while it is showing, so only one form per
     * instance is open at a time.
     */
    private var dialog: Dialog? = null

    /**
     * The second-step confirmation dialog, kept so updatePaymentProcessActiveState can see whether
     * it is still open when the form closes, and the other way round.
     */
    private var confirmDialogRef: Dialog? = null

    /**
     * Every visible string passes through this so it follows the script setting that
     * ChineseScriptUtil applies. The highlight keywords are converted too, so they still match
     * inside the converted description.
     */
    private fun convertScript(text: String): String = ChineseScriptUtil.convertText(context, text)

    /**
     * Called from both dialogs' dismiss listeners. The flag stays true while either dialog is
     * still showing, so closing one leaves it raised if the other is open. Errors from
     * PaymentManager are swallowed.
     */
    private fun updatePaymentProcessActiveState() {
        try {
            val main = dialog?.isShowing == true
            val confirm = confirmDialogRef?.isShowing == true
            paymentManager.setPaymentProcessActive(main || confirm)
        } catch (_: Exception) { }
    }

    /**
     * 截取响应中第一个'{'到最后一个'}'之间的JSON内容
     */
    private fun extractJsonFromResponse(response: String): String {
        val firstBrace = response.indexOf('{')
        val lastBrace = response.lastIndexOf('}')

        // Example: the text ok{"code":200} plus a trailing newline gives {"code":200}. Text with
        // no '{', or with its last '}' before its first '{', is returned unchanged; it then fails
        // JSON parsing in the caller and becomes a failed result.
        return if (firstBrace >= 0 && lastBrace >= firstBrace) {
            response.substring(firstBrace, lastBrace + 1)
        } else {
            response
        }
    }

    /**
     * Local time in the default locale, used only in the confirmation text and never sent to the
     * server. Falls back to Date.toString() if formatting throws.
     */
    private fun nowText(): String {
        return try {
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            sdf.format(java.util.Date())
        } catch (_: Exception) {
            java.util.Date().toString()
        }
    }

    /**
     * Colors every non-overlapping occurrence of each keyword. The search resumes after the end of
     * each match, so a keyword that appears twice in a row gets two spans. Blank keywords are
     * skipped because indexOf("") would match at the same index forever. Each keyword is handled
     * on its own, so overlaps between different keywords get stacked spans.
     */
    private fun buildHighlightedText(text: String, keywords: List<String>): SpannableString {
        val spannable = SpannableString(text)
        val color = Color.parseColor("#d733b3")
        keywords.forEach { keyword ->
            if (keyword.isBlank()) return@forEach
            var from = 0
            while (true) {
                val idx = text.indexOf(keyword, from)
                if (idx < 0) break
                spannable.setSpan(
                    ForegroundColorSpan(color),
                    idx,
                    idx + keyword.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                from = idx + keyword.length
            }
        }
        return spannable
    }

    /**
     * isActivated, currentDeviceId and cachedOrderId are read once here and captured by the click
     * handlers. A change in paid state while the dialog is open is not seen until show() runs
     * again.
     */
    fun show() {
        if (dialog?.isShowing == true) return

        var isActivated = false
        try {
            // Any failure reading the paid state leaves the dialog in the not-activated mode.
            isActivated = paymentManager.isPaid()
        } catch (_: Exception) { }

        val deviceInfoManager = DeviceInfoManager(context)
        // This placeholder stays when getDeviceId throws, and it is then used as this device's
        // side of the transfer.
        var currentDeviceId = "未知"
        try {
            currentDeviceId = deviceInfoManager.getDeviceId()
        } catch (_: Exception) { }

        var sp: SharedPreferences? = null
        try {
            sp = paymentManager.getSharedPreferences()
        } catch (_: Exception) { }
        // Stays empty when preferences are unavailable. A blank value or the literal "无" means no
        // order is prefilled.
        var cachedOrderId = ""
        try {
            cachedOrderId = sp?.getString("cached_order_id", "") ?: ""
        } catch (_: Exception) { }

        try {
            // Raised before the dialog is built. It is cleared through the dismiss listener set
            // near the end of show().
            paymentManager.setPaymentProcessActive(true)
        } catch (_: Exception) { }

        dialog = Dialog(context, R.style.DialogTheme).apply {
            // Android requires window features to be requested before setContentView adds content.
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_activation_transfer)
            setOnShowListener {
                try {
                    ChineseScriptUtil.applySavedStyleToVisibleText(window?.decorView, context)
                } catch (_: Exception) { }
            }
            setCancelable(true)
            setCanceledOnTouchOutside(true)

            window?.apply {
                setGravity(Gravity.CENTER)
                val params = WindowManager.LayoutParams()
                params.copyFrom(attributes)
                // Width is the screen width less 30 dp; for example, 1080 px at density 3 gives
                // 1080 − 90 = 990 px.
                params.width = (context.resources.displayMetrics.widthPixels - 30 * context.resources.displayMetrics.density).toInt()
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT
                attributes = params
                setBackgroundDrawableResource(android.R.color.transparent)
            }
        }

        val tvDesc = dialog?.findViewById<TextView>(R.id.tvDescription)
        val tvFieldLabel1 = dialog?.findViewById<TextView>(R.id.tvFieldLabel1)
        val etDeviceId1 = dialog?.findViewById<EditText>(R.id.etDeviceId1)
        val etOrderNo = dialog?.findViewById<EditText>(R.id.etOrderNo)
        val btnConfirm = dialog?.findViewById<MaterialButton>(R.id.btnConfirm)
        val btnCancel = dialog?.findViewById<MaterialButton>(R.id.btnCancel)

        // The form's direction depends on paid state: an activated device asks for the target
        // device, and an unactivated one asks for the source device.
        if (isActivated) {
            val descText = convertScript("当前设备已激活，可将激活状态转移至其它设备。转移成功后，当前设备将变为未激活状态，被转移设备变为已激活状态。")
            tvDesc?.text = buildHighlightedText(
                descText,
                listOf(
                    convertScript("已激活"),
                    convertScript("未激活"),
                    convertScript("转移成功后")
                )
            )
            tvFieldLabel1?.text = convertScript("待转移的设备号")
            etDeviceId1?.hint = convertScript("请输入待转移设备号")
            // With a cached order, the order field is filled and made read-only but still
            // selectable, so it can be copied but not edited. A null keyListener blocks typing.
            if (cachedOrderId.isNotBlank() && cachedOrderId != "无") {
                etOrderNo?.setText(cachedOrderId)
                try {
                    etOrderNo?.apply {
                        isFocusable = false
                        isFocusableInTouchMode = false
                        isCursorVisible = false
                        isLongClickable = true
                        setTextIsSelectable(true)
                        keyListener = null
                    }
                } catch (_: Exception) { }
            }
        } else {
            val descText = convertScript("当前设备未激活，可将其它已激活设备的激活状态转移到本机。转移成功后，当前设备将变为已激活状态，被转移设备变为未激活状态。")
            tvDesc?.text = buildHighlightedText(
                descText,
                listOf(
                    convertScript("已激活"),
                    convertScript("未激活"),
                    convertScript("转移成功后")
                )
            )
            tvFieldLabel1?.text = convertScript("已激活的设备号")
            etDeviceId1?.hint = convertScript("请输入已激活设备号")
        }

        btnCancel?.setOnClickListener {
            dialog?.dismiss()
        }

        // Input is checked in this order: device number required, device number different from
        // this device's id, then order number required. Each failure shows a toast and leaves the
        // form enabled.
        btnConfirm?.setOnClickListener {
            try {
                val inputDeviceId = etDeviceId1?.text?.toString()?.trim().orEmpty()
                val orderId = etOrderNo?.text?.toString()?.trim().orEmpty()

                if (inputDeviceId.isBlank()) {
                    Toast.makeText(context, convertScript("请输入待转移的设备号"), Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }

                if (inputDeviceId == currentDeviceId) {
                    Toast.makeText(context, convertScript("转移前跟转移后设备号相同,无需激活转移"), Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }

                if (orderId.isBlank()) {
                    Toast.makeText(context, convertScript("请输入订单号"), Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }

                val fromDeviceId: String
                val toDeviceId: String
                // The ids are swapped by mode so from_device_id always names the side that holds
                // the activation.
                if (isActivated) {
                    fromDeviceId = currentDeviceId
                    toDeviceId = inputDeviceId
                } else {
                    fromDeviceId = inputDeviceId
                    toDeviceId = currentDeviceId
                }

                val timeStr = nowText()
                // The form is locked before the check so a second tap cannot start another
                // request. Each failure path below unlocks it again.
                setEnabled(btnConfirm, btnCancel, etDeviceId1, etOrderNo, false)

                // The scope runs on the main thread. requestQuotaOrTransfer switches to IO itself,
                // so the UI work after it runs on the main thread.
                CoroutineScope(Dispatchers.Main).launch {
                    // With dry_run=1 the request is sent only as a check. The confirmation dialog
                    // is built only when this check succeeds.
                    val quotaResult = requestQuotaOrTransfer(
                        isActivated = isActivated,
                        fromDeviceId = fromDeviceId,
                        toDeviceId = toDeviceId,
                        orderId = orderId,
                        dryRun = true
                    )
                    val quotaOk = quotaResult.first
                    val quotaJson = quotaResult.second
                    // A failed check shows a toast and unlocks the form so the user can correct
                    // the input.
                    if (!quotaOk) {
                        val msg = quotaJson?.optString("message") ?: quotaJson?.optString("msg") ?: convertScript("校验失败，请稍后重试")
                        Toast.makeText(context, convertScript(msg), Toast.LENGTH_SHORT).show()
                        setEnabled(btnConfirm, btnCancel, etDeviceId1, etOrderNo, true)
                        return@launch
                    }

                    // This same text is what the copy button puts on the clipboard.
                    val message = convertScript(
                        "请确认转移信息:\n" +
                            "当前设备号:\n$fromDeviceId\n" +
                            "待转移设备号:\n$toDeviceId\n" +
                            "订单号:$orderId\n" +
                            "转移时间: $timeStr"
                    )

                    // 显示确认弹窗
                    val confirmDialog = Dialog(context, R.style.DialogTheme).apply {
                        requestWindowFeature(Window.FEATURE_NO_TITLE)
                        setContentView(R.layout.dialog_activation_transfer_confirm)
                        setCancelable(true)
                        setCanceledOnTouchOutside(true)
                        setOnShowListener {
                            try {
                                ChineseScriptUtil.applySavedStyleToVisibleText(window?.decorView, context)
                            } catch (_: Exception) { }
                        }
                        // However the confirmation is closed, this recomputes the flag from both
                        // dialogs.
                        setOnDismissListener {
                            updatePaymentProcessActiveState()
                        }
                        window?.apply {
                            setGravity(Gravity.CENTER)
                            val params = WindowManager.LayoutParams()
                            params.copyFrom(attributes)
                            params.width = (context.resources.displayMetrics.widthPixels - 30 * context.resources.displayMetrics.density).toInt()
                            params.height = ViewGroup.LayoutParams.WRAP_CONTENT
                            attributes = params
                            setBackgroundDrawableResource(android.R.color.transparent)
                        }
                    }
                    // Stored so updatePaymentProcessActiveState can check whether this dialog is
                    // showing.
                    confirmDialogRef = confirmDialog

                    val tvMsg = confirmDialog.findViewById<TextView>(R.id.tvMessage)
                    val btnCopyConfirm = confirmDialog.findViewById<ImageView>(R.id.btn_copy_confirm)
                    val btnConfirmTransfer = confirmDialog.findViewById<MaterialButton>(R.id.btnConfirm)
                    val btnCancelTransfer = confirmDialog.findViewById<MaterialButton>(R.id.btnCancel)

                    tvMsg?.text = message
                    // Copies the displayed confirmation text. A blank text does nothing, and
                    // clipboard errors are ignored.
                    btnCopyConfirm?.setOnClickListener {
                        val text = tvMsg?.text?.toString().orEmpty()
                        if (text.isBlank()) return@setOnClickListener
                        try {
                            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            clipboard.setPrimaryClip(ClipData.newPlainText("activation_transfer_confirm", text))
                            Toast.makeText(context, convertScript("转移信息已复制到剪贴板"), Toast.LENGTH_SHORT).show()
                        } catch (_: Exception) {
                        }
                    }

                    // Cancelling here only closes the confirmation and unlocks the form for
                    // editing.
                    btnCancelTransfer?.setOnClickListener {
                        confirmDialog.dismiss()
                        setEnabled(btnConfirm, btnCancel, etDeviceId1, etOrderNo, true)
                    }

                    btnConfirmTransfer?.setOnClickListener {
                        // Both confirmation buttons stay disabled during the real request. On
                        // failure they and the form are enabled again so the user can retry or
                        // cancel.
                        btnConfirmTransfer.isEnabled = false
                        btnCancelTransfer?.isEnabled = false
                        CoroutineScope(Dispatchers.Main).launch {
                            // Uses the same parameters as the check, with dry_run=0 to perform the
                            // transfer.
                            val transferResult = requestQuotaOrTransfer(
                                isActivated = isActivated,
                                fromDeviceId = fromDeviceId,
                                toDeviceId = toDeviceId,
                                orderId = orderId,
                                dryRun = false
                            )
                            val transferOk = transferResult.first
                            val transferJson = transferResult.second
                            if (!transferOk) {
                                val msg = transferJson?.optString("message") ?: transferJson?.optString("msg") ?: convertScript("转移失败，请稍后重试")
                                Toast.makeText(context, convertScript(msg), Toast.LENGTH_SHORT).show()
                                btnConfirmTransfer.isEnabled = true
                                btnCancelTransfer?.isEnabled = true
                                setEnabled(btnConfirm, btnCancel, etDeviceId1, etOrderNo, true)
                                return@launch
                            }

                            // 更新trans_cnt
                            try {
                                // trans_cnt is read from "data" when present, otherwise from the
                                // top-level object. -1 marks it as missing, so a missing or
                                // negative value leaves the stored count unchanged.
                                val dataObj = transferJson?.optJSONObject("data") ?: transferJson
                                val newTransCnt = dataObj?.optInt("trans_cnt", -1) ?: -1
                                if (newTransCnt >= 0) {
                                    paymentManager.getSharedPreferences().edit().putInt("trans_cnt", newTransCnt).apply()
                                }
                            } catch (_: Exception) {}

                            // 刷新激活状态
                            try { paymentManager.checkActivationStatus() } catch (_: Exception) {}
                            // 刷新服务器支付信息
                            try { withContext(Dispatchers.IO) { paymentManager.getPaymentInfoByDeviceId(currentDeviceId) } } catch (_: Exception) {}

                            // 处理邮箱状态
                            try {
                                // After sending the activation away, the stored email registration
                                // is cleared and a broadcast is sent at once. After receiving one,
                                // email data is pulled on an IO coroutine, and the broadcast is
                                // sent on the main thread once the pull ends.
                                val sp = context.getSharedPreferences("email_registration", Context.MODE_PRIVATE)
                                if (isActivated) {
                                    // 激活转移至其它设备，当前未激活，清除邮箱
                                    sp.edit().remove("registered_email").putBoolean("email_registered", false).apply()
                                    val intent = Intent("com.renvoro.timer.ACTION_EMAIL_STATUS_CHANGED")
                                    // setPackage limits delivery of the broadcast to receivers
                                    // inside this app.
                                    intent.setPackage(context.packageName)
                                    context.sendBroadcast(intent)
                                } else {
                                    // 激活来自其它设备，当前已激活，拉取邮箱
                                    CoroutineScope(Dispatchers.IO).launch {
                                        // Pull errors are ignored, so the broadcast is sent either
                                        // way.
                                        try { paymentManager.pullUserDataFromServerForEmailSync() } catch (_: Exception) {}
                                        withContext(Dispatchers.Main) {
                                            try {
                                                val intent = Intent("com.renvoro.timer.ACTION_EMAIL_STATUS_CHANGED")
                                                intent.setPackage(context.packageName)
                                                context.sendBroadcast(intent)
                                            } catch (_: Exception) {}
                                        }
                                    }
                                }
                            } catch (_: Exception) {}

                            // The callback runs before the dialogs close. Each step is guarded, so
                            // a throwing callback still lets both dialogs close. Once both are
                            // closed, their dismiss listeners leave the flag false.
                            Toast.makeText(context, convertScript("转移成功"), Toast.LENGTH_SHORT).show()
                            try { onTransferSuccess.invoke() } catch (_: Exception) {}
                            try { confirmDialog.dismiss() } catch (_: Exception) {}
                            dialog?.dismiss()
                        }
                    }

                    // 确认弹窗显示期间保持支付流程为活动状态
                    try { paymentManager.setPaymentProcessActive(true) } catch (_: Exception) {}

                    // The flag was raised again just before this show, so it stays up while the
                    // confirmation is the active step.
                    confirmDialog.show()
                }

            } catch (e: Exception) {
                // Any exception while reading the input or launching the check shows a generic
                // error and unlocks the form. Exceptions thrown inside the coroutine are not
                // caught here.
                Toast.makeText(context, convertScript("无法执行转移"), Toast.LENGTH_SHORT).show()
                setEnabled(btnConfirm, btnCancel, etDeviceId1, etOrderNo, true)
            }
        }

        // Any way of closing the form, including back or an outside touch, recomputes the flag.
        dialog?.setOnDismissListener {
            updatePaymentProcessActiveState()
        }

        dialog?.show()
    }

    /**
     * A view that was not found is null and is skipped.
     */
    private fun setEnabled(
        btnConfirm: MaterialButton?,
        btnCancel: MaterialButton?,
        etDeviceId1: EditText?,
        etOrderNo: EditText?,
        enabled: Boolean
    ) {
        try {
            btnConfirm?.isEnabled = enabled
            btnCancel?.isEnabled = enabled
            etDeviceId1?.isEnabled = enabled
            etOrderNo?.isEnabled = enabled
        } catch (_: Exception) {
        }
    }

    /**
     * Returns (ok, parsed JSON) and never throws: any network, HTTP or parse failure becomes
     * (false, null). ok is true when code is 200 or success is true. On a non-2xx status the error
     * body is still parsed, so a server message can still come through.
     */
    private suspend fun requestQuotaOrTransfer(
        isActivated: Boolean,
        fromDeviceId: String,
        toDeviceId: String,
        orderId: String,
        dryRun: Boolean
    ): Pair<Boolean, JSONObject?> = withContext(Dispatchers.IO) {
        try {
            val apiUrl = ApiConfig.API_TRANSFER_ACTIVATION
            // linkedMapOf keeps insertion order, so the body lists fields in this order. Keys and
            // values are URL-encoded as UTF-8; for example, an order id "A B" is sent as "A+B".
            val params = linkedMapOf<String, String>(
                "from_device_id" to fromDeviceId,
                "to_device_id" to toDeviceId,
                "order_id" to orderId,
                "dry_run" to if (dryRun) "1" else "0",
                "transfer_mode" to if (isActivated) "activated" else "unactivated"
            )
            val postData = params.entries.joinToString("&") { (k, v) ->
                "${URLEncoder.encode(k, "UTF-8")}=${URLEncoder.encode(v, "UTF-8")}"
            }
            val connection = URL(apiUrl).openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            // 15-second connect and read timeouts bound each step of the request.
            connection.connectTimeout = 15000
            connection.readTimeout = 15000
            connection.doInput = true
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            // writeBytes writes only the low byte of each char. The body is plain ASCII after URL
            // encoding, so no character is cut.
            DataOutputStream(connection.outputStream).use { it.writeBytes(postData) }
            val responseCode = connection.responseCode
            // A 2xx status reads the normal stream; any other status reads the error stream.
            val stream = if (responseCode in 200..299) connection.inputStream else connection.errorStream
            val response = BufferedReader(InputStreamReader(stream)).use { it.readText() }
            connection.disconnect()
            val jsonStr = extractJsonFromResponse(response)
            val obj = JSONObject(jsonStr)
            val ok = (obj.optInt("code", -1) == 200) || obj.optBoolean("success", false)
            ok to obj
        } catch (_: Exception) {
            false to null
        }
    }

    /**
     * Closes the confirmation before the form and clears both references. The flag is then forced
     * false rather than recomputed.
     */
    private fun dismiss() {
        try { confirmDialogRef?.dismiss() } catch (_: Exception) { }
        confirmDialogRef = null

        try { dialog?.dismiss() } catch (_: Exception) { }
        dialog = null

        try { paymentManager.setPaymentProcessActive(false) } catch (_: Exception) { }
    }
}
