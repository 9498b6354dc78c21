/*
 * Shows a two-button confirmation dialog whose title, message and button labels all pass through
 * ChineseScriptUtil before display. Confirm runs onConfirm and cancel runs the optional onCancel,
 * and each then dismisses the dialog; all view setup happens in onCreate.
 */
package com.renvoro.timer.ui.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView

import com.renvoro.timer.R
import com.renvoro.timer.util.ChineseScriptUtil
import com.renvoro.timer.utils.LogUtils

/**
 * Only onConfirm is required. The four strings default to the Chinese texts shown, and onCancel
 * defaults to null, so the cancel button can do nothing beyond closing.
 */
class DeleteConfirmDialog(
    context: Context,
    private val title: String = "确认删除",
    private val content: String = "确定要删除这条提醒吗？",
    private val confirmText: String = "确认",
    private val cancelText: String = "取消",
    private val onConfirm: () -> Unit,
    private val onCancel: (() -> Unit)? = null
) : Dialog(context, R.style.DialogTheme) {

    private val TAG = "DeleteConfirmDialog"

    private fun convertScriptText(text: String): String = ChineseScriptUtil.convertText(context, text)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Hide default title bar
        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_delete_confirm)

        // Make window background transparent
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val params = window?.attributes
        // 宽度为屏幕宽度减去左右各15dp
        params?.width = (context.resources.displayMetrics.widthPixels - 30 * context.resources.displayMetrics.density).toInt()
        params?.height = ViewGroup.LayoutParams.WRAP_CONTENT
        params?.gravity = Gravity.CENTER
        window?.attributes = params

        val tvTitle = findViewById<TextView>(R.id.tvDialogTitle)
        val tvContent = findViewById<TextView>(R.id.tvDialogContent)
        val btnCancel = findViewById<TextView>(R.id.btnCancel)
        val btnConfirm = findViewById<TextView>(R.id.btnConfirm)

        tvTitle?.text = convertScriptText(title)
        tvContent?.text = convertScriptText(content)
        btnCancel?.text = convertScriptText(cancelText)
        btnConfirm?.text = convertScriptText(confirmText)

        // onCancel fires only from this button. A back press still closes the dialog because of
        // setCancelable(true), but it does not call onCancel.
        btnCancel?.setOnClickListener {
            onCancel?.invoke()
            dismiss()
        }

        btnConfirm?.setOnClickListener {
            // If onConfirm throws, the error is logged and swallowed, so the dialog still
            // dismisses.
            try { onConfirm() } catch (e: Exception) { LogUtils.e(TAG, "确认删除操作失败: ${e.message}", e) }
            dismiss()
        }

        // 不允许外部点击关闭
        setCanceledOnTouchOutside(false)
        setCancelable(true)

        // Apply the saved script style to the visible text
        try {
            // This runs after every label is set, so the saved style reaches the final strings.
            // Failures are ignored so the dialog still appears.
            ChineseScriptUtil.applySavedStyleToVisibleText(window?.decorView, context)
        } catch (_: Exception) {}
    }
}
