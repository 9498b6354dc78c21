/*
 * Shows a dialog that asks the user to upload a five-star review screenshot and sends the picked
 * image to the server as a multipart POST. show() builds the dialog. It fills the hint and
 * confirm-button texts from a filename saved earlier or found on the server, then wires the
 * buttons. pickAndUpload() runs the image picker, checks the image's type and size, and passes the
 * URI to uploadReviewScreenshot(). The upload result is saved to SharedPreferences and reported
 * through the show() callback. A companion flag and PaymentManager's payment-process flag are set
 * when the dialog opens and cleared when it is dismissed or fails to build. Network work runs in
 * IO coroutines, and results come back on the main thread.
 */
package com.renvoro.timer.utils

import android.app.Dialog
import android.content.Context
import android.content.ContextWrapper
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentActivity
import com.google.android.material.button.MaterialButton
import com.renvoro.timer.R
import com.renvoro.timer.util.ChineseScriptUtil
import java.io.BufferedInputStream
import java.io.DataOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class GoodReviewWelfareDialog(private val context: Context) {
    /**
     * The dialog currently built by show(). dismiss() sets it back to null.
     */
    private var dialog: Dialog? = null
    private val TAG = "GoodReviewWelfareDialog"
    /**
     * Supplies the device id, which is used as the upload form field, as the uploaded file's name
     * and as the base for server filename probing.
     */
    private val deviceInfoManager = DeviceInfoManager(context)
    /**
     * Created on first use. It shows the remote copy of an uploaded screenshot when the upload
     * image is tapped.
     */
    private val previewDialog by lazy { GoodReviewScreenshotPreviewDialog(context) }
    /**
     * Private preferences that hold the last uploaded filename and the time it was saved. Both
     * keys are written and removed together.
     */
    private val prefs by lazy { context.getSharedPreferences("good_review_welfare_prefs", Context.MODE_PRIVATE) }

    /**
     * Passes each user-facing string through ChineseScriptUtil so labels and toasts follow the
     * saved script setting.
     */
    private fun localize(text: String): String = ChineseScriptUtil.convertText(context, text)

    /**
     * Returns null when no name is stored or the read throws, so callers treat both as "nothing
     * uploaded yet".
     */
    private fun getLastUploadedFilename(): String? {
        return try { prefs.getString("last_uploaded_filename", null) } catch (_: Exception) { null }
    }

    /**
     * The timestamp is refreshed on every save, including when the name comes from the server
     * probe rather than a fresh upload.
     */
    private fun saveLastUploadedFilename(filename: String?) {
        try {
            prefs.edit()
                .putString("last_uploaded_filename", filename)
                .putLong("last_uploaded_time_ms", System.currentTimeMillis())
                .apply()
        } catch (_: Exception) {}
    }

    /**
     * Removes both keys, so the next show() treats the device as not uploaded and probes the
     * server again.
     */
    private fun clearLastUploadedFilename() {
        try { prefs.edit().remove("last_uploaded_filename").remove("last_uploaded_time_ms").apply() } catch (_: Exception) {}
    }

    /**
     * Joins the configured base URL and the filename with a single slash, e.g. base plus "abc.png"
     * gives base + "/abc.png".
     */
    private fun buildRemoteImageUrl(filename: String): String {
        return ApiConfig.REVIEW_SCREENSHOT_PIC_BASE_URL + "/" + filename
    }

    /**
     * Queries the provider's SIZE column. Returns null if the query throws, returns no cursor,
     * lacks the column or has no row. pickAndUpload then skips its size limits.
     */
    private fun getUriSizeBytes(uri: Uri): Long? {
        return try {
            val cr = context.contentResolver
            cr.query(uri, arrayOf(android.provider.OpenableColumns.SIZE), null, null, null)?.use { c ->
                val idx = c.getColumnIndex(android.provider.OpenableColumns.SIZE)
                if (idx >= 0 && c.moveToFirst()) c.getLong(idx) else null
            }
        } catch (_: Exception) { null }
    }

    /**
     * Builds and shows the dialog. callback(true) fires after each successful upload, and
     * callback(false) fires only when Cancel is pressed. A failed upload does not invoke it.
     */
    fun show(callback: (Boolean) -> Unit) {
        // The flag lives in the companion object, so a second instance cannot open while any
        // instance's dialog is up.
        if (isShowingDialog) {
            return
        }

        // Also guards this instance in case the static flag was reset while its dialog stayed
        // visible.
        if (dialog?.isShowing == true) {
            return
        }

        // Set before building so that a re-entrant call during construction returns early.
        isShowingDialog = true

        // Failure to mark the payment process is ignored so the dialog still opens.
        try {
            PaymentManager.getInstance(context).setPaymentProcessActive(true)
        } catch (e: Exception) {
        }

        try {
            dialog = Dialog(context, R.style.DialogTheme).apply {
                requestWindowFeature(Window.FEATURE_NO_TITLE)
                setContentView(R.layout.dialog_good_review_welfare)

                // 在弹窗显示后应用繁简体转换
                setOnShowListener {
                    try {
                        val rootView = window?.decorView
                        ChineseScriptUtil.applySavedStyleToVisibleText(rootView, context)
                    } catch (_: Exception) {}
                }

                // Neither back nor outside touches close the dialog; btnCancel and dismiss() are
                // the ways out.
                setCancelable(false)
                setCanceledOnTouchOutside(false)

                window?.let { window ->
                    window.setGravity(Gravity.CENTER)

                    val layoutParams = WindowManager.LayoutParams().apply {
                        copyFrom(window.attributes)
                        // Screen width minus 30dp. For example, 1080 px at density 3 gives 1080 −
                        // 90 = 990 px.
                        width = (context.resources.displayMetrics.widthPixels - 30 * context.resources.displayMetrics.density).toInt()
                        height = WindowManager.LayoutParams.WRAP_CONTENT
                    }

                    window.attributes = layoutParams
                    window.setBackgroundDrawableResource(android.R.color.transparent)
                }

                val btnConfirm = findViewById<MaterialButton>(R.id.btnConfirm)
                val btnCancel = findViewById<MaterialButton>(R.id.btnCancel)
                // The view with id etDeviceId is used as an ImageView and acts as both the picker
                // trigger and the preview trigger.
                val ivUpload = findViewById<ImageView>(R.id.etDeviceId)
                val ivExampleScreenshot = findViewById<TextView>(R.id.ivExampleScreenshot)
                val tvDescription = findViewById<TextView>(R.id.tvDescription)

                // Spannable for description: 高亮 “稀有活动” 与 “免费永久激活”
                run {
                    val full = localize("稀有活动:在应用商店对[浅夏报时]五星好评并上传截图，即可免费永久激活。")
                    val spannable = SpannableString(full)
                    fun hl(text: String) {
                        val s = localize(text)
                        // Searches the localized sentence for the localized phrase. Only the first
                        // match is coloured, and nothing is coloured if the phrase is not found.
                        val start = full.indexOf(s)
                        if (start >= 0) spannable.setSpan(ForegroundColorSpan(Color.parseColor("#d733b3")), start, start + s.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                    hl("稀有活动")
                    hl("免费永久激活")
                    tvDescription?.text = spannable
                }

                val tvUploadHint = findViewById<TextView>(R.id.tvUploadHint)

                // A non-empty saved name means an earlier upload on this device, so the texts
                // switch to the uploaded state and the button offers a re-upload.
                var lastFilename = getLastUploadedFilename()
                var hasUploadedScreenshot = !lastFilename.isNullOrEmpty()
                if (hasUploadedScreenshot) {
                    tvUploadHint?.text = localize("好评截图已成功上传")
                    btnConfirm?.text = localize("重新上传")
                } else {
                    tvUploadHint?.text = localize("请上传五星好评截图")
                    btnConfirm?.text = localize("上传截图")
                }

                // With no local record, the server is probed in the background. A hit updates the
                // texts and saves the name so later shows skip the probe.
                if (lastFilename.isNullOrEmpty()) {
                    tryFetchScreenshotFilenameFromServer { filename ->
                        if (!filename.isNullOrEmpty()) {
                            lastFilename = filename
                            hasUploadedScreenshot = true
                            saveLastUploadedFilename(filename)
                            // The probe result arrives asynchronously and may land after the
                            // dialog has gone, so the text updates are guarded.
                            try {
                                tvUploadHint?.text = localize("好评截图已成功上传")
                                btnConfirm?.text = localize("重新上传")
                            } catch (_: Exception) {}
                        }
                    }
                }

                val dialogContainer = findViewById<ConstraintLayout>(R.id.dialogContainer)
                // The fade-in is cosmetic, so a missing container or animation failure is
                // swallowed.
                try {
                    val animation = AnimationUtils.loadAnimation(this.context, android.R.anim.fade_in)
                    dialogContainer.startAnimation(animation)
                } catch (_: Exception) {}

                // The saved name is re-read on each tap so it reflects uploads or clears made
                // since the dialog opened.
                ivUpload?.setOnClickListener {
                    val fn = getLastUploadedFilename()
                    if (!fn.isNullOrEmpty()) {
                        val url = buildRemoteImageUrl(fn)
                        // The lambda handed to the preview dialog forgets the saved filename and
                        // restores the "please upload" texts.
                        previewDialog.show(url) {
                            clearLastUploadedFilename()
                            try {
                                tvUploadHint?.text = localize("请上传五星好评截图")
                                btnConfirm?.text = localize("上传截图")
                            } catch (_: Exception) {}
                        }
                    } else {
                        // With nothing uploaded, tapping the image starts the same pick-and-upload
                        // flow as the confirm button.
                        pickAndUpload(this, btnConfirm, btnCancel, ivUpload, tvUploadHint, callback)
                    }
                }

                ivExampleScreenshot?.setOnClickListener {
                    showExampleScreenshot()
                }

                btnConfirm?.setOnClickListener {
                    pickAndUpload(this, btnConfirm, btnCancel, ivUpload, tvUploadHint, callback)
                }

                // Dismisses first, so the flags are reset before the caller reacts to false.
                btnCancel?.setOnClickListener {
                    dismiss()
                    callback(false)
                }
            }

            // Runs on every dismissal, whether from dismiss() or the dialog itself, clearing the
            // static flag and the payment-process flag.
            dialog?.setOnDismissListener {
                isShowingDialog = false
                try {
                    PaymentManager.getInstance(context).setPaymentProcessActive(false)
                } catch (e: Exception) {
                }
            }

            dialog?.show()
        } catch (e: Exception) {
            isShowingDialog = false
            try {
                PaymentManager.getInstance(context).setPaymentProcessActive(false)
            } catch (_: Exception) {}
        }
    }

    /**
     * thisApply is the built dialog. Its context is used for toasts, the content resolver and
     * finding the hosting activity.
     */
    private fun pickAndUpload(
        thisApply: Dialog,
        btnConfirm: MaterialButton?,
        btnCancel: MaterialButton?,
        ivUpload: ImageView?,
        tvUploadHint: TextView?,
        callback: (Boolean) -> Unit
    ) {
        // The picker needs a FragmentActivity. If none is found by unwrapping the context, the
        // user gets a toast and nothing is disabled.
        val act = getFragmentActivity(thisApply.context)
        if (act == null) {
            Toast.makeText(thisApply.context, localize("当前页面不支持上传，请返回主界面重试"), Toast.LENGTH_SHORT).show()
            return
        }
        // The three controls stay disabled until the picker or the upload finishes, so a second
        // pick cannot start in parallel. Every exit path below re-enables them.
        try {
            btnConfirm?.isEnabled = false
            btnCancel?.isEnabled = false
            ivUpload?.isEnabled = false
        } catch (_: Exception) {}
        OneShotImagePicker.pickImage(act) { uri: Uri? ->
            if (uri == null) {
                Toast.makeText(thisApply.context, localize("未选择图片"), Toast.LENGTH_SHORT).show()
                try {
                    btnConfirm?.isEnabled = true
                    btnCancel?.isEnabled = true
                    ivUpload?.isEnabled = true
                } catch (_: Exception) {}
                return@pickImage
            }
            val cr = thisApply.context.contentResolver
            var mime: String? = null
            try { mime = cr.getType(uri) } catch (_: Exception) {}
            // The MIME type must start with "image/", case-insensitive. A null or blank type is
            // rejected too.
            if (mime.isNullOrBlank() || !mime.startsWith("image/", true)) {
                Toast.makeText(thisApply.context, localize("仅支持图片格式"), Toast.LENGTH_SHORT).show()
                try {
                    btnConfirm?.isEnabled = true
                    btnCancel?.isEnabled = true
                    ivUpload?.isEnabled = true
                } catch (_: Exception) {}
                return@pickImage
            }
            // Limits are 50 KiB = 51,200 bytes and 2 MiB = 2,097,152 bytes. For example, a
            // 40,000-byte file is too small and a 3,000,000-byte file too large. An unknown size
            // skips both checks.
            val size = getUriSizeBytes(uri)
            if (size != null) {
                val min = 50L * 1024L
                val max = 2L * 1024L * 1024L
                if (size < min) {
                    Toast.makeText(thisApply.context, localize("图片过小，请选择50KB以上的图片"), Toast.LENGTH_SHORT).show()
                    try {
                        btnConfirm?.isEnabled = true
                        btnCancel?.isEnabled = true
                        ivUpload?.isEnabled = true
                    } catch (_: Exception) {}
                    return@pickImage
                }
                if (size > max) {
                    Toast.makeText(thisApply.context, localize("图片过大，请选择2MB以内的图片"), Toast.LENGTH_SHORT).show()
                    try {
                        btnConfirm?.isEnabled = true
                        btnCancel?.isEnabled = true
                        ivUpload?.isEnabled = true
                    } catch (_: Exception) {}
                    return@pickImage
                }
            }
            // Controls are re-enabled whatever the outcome. Only success saves the filename,
            // switches the texts and reports true. A failure leaves the dialog open for another
            // try.
            uploadReviewScreenshot(uri) { ok, filename ->
                try {
                    btnConfirm?.isEnabled = true
                    btnCancel?.isEnabled = true
                    ivUpload?.isEnabled = true
                } catch (_: Exception) {}
                if (ok) {
                    // An empty or missing filename in the response leaves any earlier saved name
                    // in place.
                    if (!filename.isNullOrEmpty()) saveLastUploadedFilename(filename)
                    try { btnConfirm?.text = localize("重新上传") } catch (_: Exception) {}
                    try { tvUploadHint?.text = localize("好评截图已成功上传") } catch (_: Exception) {}
                    callback(true)
                }
            }
        }
    }

    /**
     * The finally block resets state even if the dialog's own dismiss throws. The dismiss listener
     * may also run and clear the same flags.
     */
    fun dismiss() {
        try {
            dialog?.dismiss()
        } catch (e: Exception) {
        } finally {
            dialog = null
            isShowingDialog = false // 重置静态变量
            try {
                PaymentManager.getInstance(context).setPaymentProcessActive(false)
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Reports (success, filename) on the main thread. The filename comes from the server's JSON
     * reply and may be null even on success.
     */
    private fun uploadReviewScreenshot(uri: Uri, callback: (Boolean, String?) -> Unit) {
        val apiUrl = ApiConfig.API_UPLOAD_REVIEW_SCREENSHOT
        // If the device id cannot be read, a random UUID is used, so that upload cannot later be
        // matched by the server probe.
        val deviceId = try {
            deviceInfoManager.getDeviceId()
        } catch (e: Exception) {
            UUID.randomUUID().toString()
        }
        val deviceBrand = try { Build.BRAND ?: "" } catch (_: Exception) { "" }
        // The coroutine is not tied to the dialog, so it runs to completion and calls back even
        // after the dialog is dismissed.
        CoroutineScope(Dispatchers.IO).launch {
            // The boundary must not occur inside any part. It is "----RenvoRoBoundary" plus the
            // current time in milliseconds.
            val boundary = "----RenvoRoBoundary" + System.currentTimeMillis()
            val lineEnd = "\r\n"
            val twoHyphens = "--"
            var conn: HttpURLConnection? = null
            try {
                // The URL passes through NetworkHelper.ensureHttpsUrl before it is opened.
                val httpsUrl = NetworkHelper.ensureHttpsUrl(apiUrl)
                val url = URL(httpsUrl)
                conn = url.openConnection() as HttpURLConnection
                conn.instanceFollowRedirects = true
                conn.doInput = true
                conn.doOutput = true
                conn.useCaches = false
                conn.requestMethod = "POST"
                conn.connectTimeout = 30000
                conn.readTimeout = 30000
                conn.setRequestProperty("Connection", "Keep-Alive")
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
                // The body is written by hand: each part is "--boundary", its headers, a blank
                // line, the data and CRLF, ending with "--boundary--".
                val os = DataOutputStream(conn.outputStream)
                os.writeBytes(twoHyphens + boundary + lineEnd)
                os.writeBytes("Content-Disposition: form-data; name=\"device_id\"" + lineEnd)
                os.writeBytes(lineEnd)
                // writeBytes keeps only the low byte of each char, so the device id is written as
                // one byte per character. The brand below is written as UTF-8 bytes instead.
                os.writeBytes(deviceId)
                os.writeBytes(lineEnd)
                // The brand part is sent only when Build.BRAND is non-blank.
                if (deviceBrand.isNotBlank()) {
                    os.writeBytes(twoHyphens + boundary + lineEnd)
                    os.writeBytes("Content-Disposition: form-data; name=\"device_brand\"" + lineEnd)
                    os.writeBytes(lineEnd)
                    os.write(deviceBrand.toByteArray(Charsets.UTF_8))
                    os.writeBytes(lineEnd)
                }
                val cr = context.contentResolver
                val mime = try { cr.getType(uri) } catch (_: Exception) { null }
                // The extension comes from the MIME type. For example, "image/png" gives png,
                // "image/webp" gives webp, and anything else, including an unknown type, gives
                // jpg.
                val ext = when {
                    mime?.contains("png", true) == true -> "png"
                    mime?.contains("webp", true) == true -> "webp"
                    else -> "jpg"
                }
                // The file is named after the device id, with the same Content-Type as the MIME
                // type or image/jpeg when it is unknown.
                val safeName = "$deviceId.$ext"
                os.writeBytes(twoHyphens + boundary + lineEnd)
                os.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\"" + safeName + "\"" + lineEnd)
                os.writeBytes("Content-Type: ${mime ?: "image/jpeg"}" + lineEnd)
                os.writeBytes(lineEnd)
                // A null stream is turned into an exception so the catch below reports the
                // failure. The image is streamed in 8 KiB chunks.
                cr.openInputStream(uri).use { input ->
                    if (input == null) throw IllegalStateException("无法读取图片")
                    val buffer = ByteArray(8192)
                    var bytesRead: Int
                    val bis = BufferedInputStream(input)
                    while (bis.read(buffer).also { bytesRead = it } != -1) {
                        os.write(buffer, 0, bytesRead)
                    }
                }
                os.writeBytes(lineEnd)
                os.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd)
                os.flush()
                os.close()
                val code = conn.responseCode
                // ok only picks which stream to read. The success branch below requires exactly
                // 200, so a 201 reply is reported as a failure.
                val ok = code in 200..299
                // A failure while reading the response body leaves it empty
                var response = ""
                try {
                    val stream = if (ok) conn.inputStream else conn.errorStream
                    if (stream != null) {
                        response = stream.bufferedReader().use { it.readText() }
                    }
                } catch (_: Exception) {}
                // The filename is taken only when the trimmed body looks like a JSON object. A
                // missing or blank "filename" key gives null.
                var filenameResp: String? = null
                try {
                    val t = response.trim()
                    if (t.startsWith("{")) {
                        val obj = JSONObject(response)
                        filenameResp = obj.optString("filename").ifBlank { null }
                    }
                } catch (_: Exception) {}
                withContext(Dispatchers.Main) {
                    if (code == 200) {
                        Toast.makeText(context, localize("上传成功，审核通过后将自动永久激活"), Toast.LENGTH_LONG).show()
                        callback(true, filenameResp)
                    } else {
                        Toast.makeText(context, localize("上传失败：服务不可用($code)"), Toast.LENGTH_SHORT).show()
                        callback(false, null)
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    Toast.makeText(context, localize("上传失败：${e.message}"), Toast.LENGTH_SHORT).show()
                    callback(false, null)
                }
            } finally {
                try { conn?.disconnect() } catch (_: Exception) {}
            }
        }
    }

    /**
     * Walks the ContextWrapper chain through baseContext until a FragmentActivity is found. It
     * stops with null at the first context that is neither.
     */
    private fun getFragmentActivity(ctx: Context): FragmentActivity? {
        return when (ctx) {
            is FragmentActivity -> ctx
            is ContextWrapper -> getFragmentActivity(ctx.baseContext)
            else -> null
        }
    }

    /**
     * Looks for an earlier upload by sending HEAD requests for candidate filenames. It calls back
     * with the first one that answers 200, or null.
     */
    private fun tryFetchScreenshotFilenameFromServer(callback: (String?) -> Unit) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val deviceId = try {
                    deviceInfoManager.getDeviceId()
                } catch (e: Exception) {
                    // If the device id cannot be read, the coroutine ends without invoking the
                    // callback, so the dialog keeps its "not uploaded" texts.
                    return@launch
                }
                val deviceBrand = try { Build.BRAND ?: "" } catch (_: Exception) { "" }
                // Any character outside letters, digits, underscore and hyphen becomes "_". The
                // brand also keeps CJK ideographs and is cut to 20 characters. For example, id
                // "a.b" with brand "My Brand" gives "a_b" and "My_Brand".
                val safeDeviceId = deviceId.replace(Regex("[^A-Za-z0-9_\\-]"), "_")
                val safeBrand = if (deviceBrand.isNotBlank()) {
                    deviceBrand.replace(Regex("[^A-Za-z0-9_\\-\\u4e00-\\u9fa5]"), "_").take(20)
                } else {
                    ""
                }

                val extensions = listOf("png", "jpg", "webp")
                val possibleFilenames = mutableListOf<String>()

                // Brand-qualified names are tried first, in the order png, jpg, webp, followed by
                // the plain id names. With the example above, "a_b_My_Brand.png" is requested
                // first.
                if (safeBrand.isNotBlank()) {
                    for (ext in extensions) {
                        possibleFilenames.add("${safeDeviceId}_${safeBrand}.$ext")
                    }
                }
                for (ext in extensions) {
                    possibleFilenames.add("$safeDeviceId.$ext")
                }

                // Up to six sequential HEAD requests with 5-second timeouts. A request that throws
                // moves on to the next candidate.
                for (filename in possibleFilenames) {
                    val imageUrl = buildRemoteImageUrl(filename)
                    val httpsUrl = NetworkHelper.ensureHttpsUrl(imageUrl)
                    try {
                        val url = URL(httpsUrl)
                        val conn = url.openConnection() as HttpURLConnection
                        conn.instanceFollowRedirects = true
                        conn.connectTimeout = 5000
                        conn.readTimeout = 5000
                        conn.requestMethod = "HEAD"
                        val responseCode = conn.responseCode
                        conn.disconnect()

                        if (responseCode == 200) {
                            withContext(Dispatchers.Main) { callback(filename) }
                            return@launch
                        }
                    } catch (e: Exception) {
                    }
                }

                // No candidate answered 200, so the caller gets null.
                withContext(Dispatchers.Main) { callback(null) }
            } catch (e: Exception) {
                LogUtils.e(TAG, "尝试从服务器获取截图文件名失败", e)
                withContext(Dispatchers.Main) { callback(null) }
            }
        }
    }

    /**
     * Loads the bundled example image through AssetDecryptor and shows it in a cancelable preview
     * dialog. A null bitmap or any exception ends with a failure toast.
     */
    private fun showExampleScreenshot() {
        try {
            val assetPath = "web/recommend_pic.jpg"
            val inputStream = AssetDecryptor.open(context, assetPath)
            // decodeStream returns null when the bytes are not a decodable image, which leads to
            // the else branch below.
            val bitmap = BitmapFactory.decodeStream(inputStream)
            inputStream.close()

            if (bitmap != null) {
                val imageDialog = Dialog(context, R.style.DialogTheme)
                imageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                imageDialog.setContentView(R.layout.dialog_good_review_preview)
                imageDialog.setCancelable(true)
                imageDialog.setCanceledOnTouchOutside(true)

                imageDialog.window?.let { window ->
                    window.setGravity(Gravity.CENTER)

                    val layoutParams = WindowManager.LayoutParams().apply {
                        copyFrom(window.attributes)
                        // Same width rule as the main dialog: screen width minus 30dp.
                        width = (context.resources.displayMetrics.widthPixels - 30 * context.resources.displayMetrics.density).toInt()
                        height = WindowManager.LayoutParams.WRAP_CONTENT
                    }

                    window.attributes = layoutParams
                    window.setBackgroundDrawableResource(android.R.color.transparent)
                }

                val progressBar = imageDialog.findViewById<ProgressBar>(R.id.progressBar)
                val ivPreview = imageDialog.findViewById<ImageView>(R.id.ivPreview)
                val btnClose = imageDialog.findViewById<MaterialButton>(R.id.btnClose)
                val tvTitle = imageDialog.findViewById<TextView>(R.id.tvTitle)

                tvTitle?.text = localize("参考截图")

                btnClose?.setOnClickListener { imageDialog.dismiss() }

                // The bitmap is already decoded, so the preview layout's progress bar is hidden
                // and the image is shown at once.
                progressBar?.visibility = View.GONE
                ivPreview?.visibility = View.VISIBLE
                ivPreview?.setImageBitmap(bitmap)

                imageDialog.show()

                // 应用繁简体转换
                try {
                    val rootView = imageDialog.window?.decorView
                    if (rootView != null) {
                        ChineseScriptUtil.applySavedStyleToVisibleText(rootView, context)
                    }
                } catch (_: Exception) {}
            } else {
                Toast.makeText(context, localize("示例图片加载失败"), Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            Toast.makeText(context, localize("示例图片加载失败"), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Converts dp to pixels with truncation. For example, 16dp at density 2.75 gives 44 px.
     */
    private fun getDp(dp: Int): Int {
        return (dp * context.resources.displayMetrics.density).toInt()
    }

    companion object {
        /**
         * Shared by all instances in the process. It is set in show() and cleared by the dismiss
         * listener, dismiss() and the failure path of show().
         */
        private var isShowingDialog = false
    }
}
