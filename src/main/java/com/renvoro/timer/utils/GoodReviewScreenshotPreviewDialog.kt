/*
 * Shows a remote screenshot in a centered modal dialog, downloading it over HTTPS and decoding it
 * on an IO coroutine before passing the bitmap back to the main thread. show builds a new Dialog
 * each time, stores it in the dialog field, and ties the download job to that dialog's dismissal.
 * Each failure (non-200 status, undecodable bytes, any exception) shows a toast and closes the
 * dialog. Only the non-200 case also calls onMissing.
 */
package com.renvoro.timer.utils

import android.app.Dialog
import android.content.Context
import android.graphics.BitmapFactory
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast
import com.google.android.material.button.MaterialButton
import com.renvoro.timer.R
import com.renvoro.timer.util.ChineseScriptUtil
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class GoodReviewScreenshotPreviewDialog(private val context: Context) {
    /**
     * Holds the dialog built by the last show; dismiss clears it so the next show builds a new
     * one.
     */
    private var dialog: Dialog? = null

    fun cs(text: String): String {
        return ChineseScriptUtil.convertText(context, text)
    }

    fun show(imageUrl: String, onMissing: (() -> Unit)? = null) {
        // A second show while the stored dialog is visible does nothing, so a double tap opens
        // only one preview.
        if (dialog?.isShowing == true) return

        val newDialog = Dialog(context, R.style.DialogTheme)
        newDialog.apply {
            requestWindowFeature(android.view.Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_good_review_preview)
            setCancelable(true)
            setCanceledOnTouchOutside(true)

            window?.apply {
                setGravity(android.view.Gravity.CENTER)
                val params = WindowManager.LayoutParams().apply {
                    copyFrom(attributes)
                    // Leaves a 15dp margin on each side; for example, a 1080px-wide screen at
                    // density 3 gives 1080 - 90 = 990px.
                    width = (newDialog.context.resources.displayMetrics.widthPixels - (15 * 2 * newDialog.context.resources.displayMetrics.density)).toInt()
                    height = WindowManager.LayoutParams.WRAP_CONTENT
                }
                attributes = params
                setBackgroundDrawableResource(android.R.color.transparent)
            }

            val progressBar = findViewById<ProgressBar>(R.id.progressBar)
            val ivPreview = findViewById<ImageView>(R.id.ivPreview)
            val btnClose = findViewById<MaterialButton>(R.id.btnClose)

            btnClose?.setOnClickListener {
                dismiss()
            }

            progressBar?.visibility = View.VISIBLE
            // INVISIBLE rather than GONE keeps the image view's layout space while the spinner
            // shows.
            ivPreview?.visibility = View.INVISIBLE

            // Runs in its own scope, bound to no lifecycle; only the dismiss listener below
            // cancels it.
            val loadJob = CoroutineScope(Dispatchers.IO).launch {
                var conn: HttpURLConnection? = null
                try {
                    // 严格强制使用HTTPS下载
                    val httpsUrl = NetworkHelper.ensureHttpsUrl(imageUrl)
                    val url = URL(httpsUrl)
                    conn = url.openConnection() as HttpURLConnection
                    conn.instanceFollowRedirects = true
                    conn.connectTimeout = 20000
                    conn.readTimeout = 20000
                    conn.requestMethod = "GET"

                    // Any status other than 200 counts as a missing screenshot, so the caller's
                    // onMissing runs before the toast.
                    if (conn.responseCode != HttpURLConnection.HTTP_OK) {
                        // 非200响应时提示重新上传
                        withContext(Dispatchers.Main) {
                            onMissing?.invoke()
                            Toast.makeText(context, cs("截图已失效，请重新上传"), Toast.LENGTH_SHORT).show()
                            dismiss()
                        }
                        return@launch
                    }

                    val input: InputStream = conn.inputStream
                    // The whole body is read into memory, and use closes the stream even if
                    // reading fails.
                    val bytes = input.use { it.readBytes() }

                    // Returns null when the bytes are not a decodable image, which leads to the
                    // else branch below.
                    val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)

                    withContext(Dispatchers.Main) {
                        if (bmp != null) {
                            ivPreview?.setImageBitmap(bmp)
                            progressBar?.visibility = View.GONE
                            ivPreview?.visibility = View.VISIBLE
                        } else {
                            progressBar?.visibility = View.GONE
                            Toast.makeText(context, cs("预览失败：图片解析失败"), Toast.LENGTH_SHORT).show()
                            dismiss()
                        }
                    }
                } catch (e: Exception) {
                    withContext(Dispatchers.Main) {
                        progressBar?.visibility = View.GONE
                        // The toast appends the exception message, which shows as "null" when the
                        // exception has no message.
                        Toast.makeText(context, cs("预览失败：" + e.message), Toast.LENGTH_SHORT).show()
                        dismiss()
                    }
                } finally {
                    // Runs on every exit, including the early return and cancellation; a failing
                    // disconnect is ignored.
                    try { conn?.disconnect() } catch (_: Exception) {}
                }
            }
            // Closing the preview by any route stops the pending download and its later toasts.
            setOnDismissListener { loadJob.cancel() }
        }
        dialog = newDialog

        dialog?.show()
        try {
            // Styling is applied after show, and any error from it is swallowed so the preview
            // still appears.
            dialog?.window?.decorView?.let { ChineseScriptUtil.applySavedStyleToVisibleText(it, context) }
        } catch (_: Exception) {}
    }

    fun dismiss() {
        // Errors from dismissing are ignored, and the field is cleared either way.
        try { dialog?.dismiss() } catch (_: Exception) {}
        dialog = null
    }
}
