package com.renvoro.timer.ui.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton
import com.renvoro.timer.R
import com.renvoro.timer.util.ChineseScriptUtil
import com.renvoro.timer.utils.SponsorApi
import java.util.Locale

/**
 * 赞助明细对话框（条目与合计由调用方传入）：逐条列出时间、金额、支付方式与订单号，底部显示合计。
 */
class SponsorLedgerDialog(
    context: Context,
    private val entries: List<SponsorApi.SponsorLedgerEntry>,
    private val totalAmount: Double
) : Dialog(context, R.style.DialogTheme) {

    private fun localizeText(text: String): String = ChineseScriptUtil.convertText(context, text)

    private fun dp(value: Int): Int = (value * context.resources.displayMetrics.density).toInt()

    private fun money(amount: Double): String = String.format(Locale.US, "¥%.2f", amount)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window?.setBackgroundDrawableResource(android.R.color.transparent)

        val mainContainer = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), dp(24), dp(24), dp(24))
            background = ContextCompat.getDrawable(context, R.drawable.payment_dialog_background)
        }
        mainContainer.addView(TextView(context).apply {
            text = localizeText("赞助明细")
            textSize = 20f
            setTypeface(null, Typeface.BOLD)
            setTextColor(Color.BLACK)
        })

        val list = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        entries.forEach { e ->
            list.addView(TextView(context).apply {
                text = localizeText("${e.displayTime}  ${money(e.amount)}  ${e.paymentMethod}\n订单号: ${e.orderId}")
                setTextColor(Color.DKGRAY)
                setPadding(0, dp(8), 0, dp(8))
            })
        }
        mainContainer.addView(ScrollView(context).apply {
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            addView(list)
        })

        mainContainer.addView(TextView(context).apply {
            text = localizeText("共 ${entries.size} 笔，合计 ${money(totalAmount)}")
            setTextColor(Color.parseColor("#4CAF50"))
            setTypeface(null, Typeface.BOLD)
            setPadding(0, dp(12), 0, dp(12))
        })
        mainContainer.addView(MaterialButton(context).apply {
            text = localizeText("关闭")
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { gravity = Gravity.END }
            setOnClickListener { dismiss() }
        })
        setContentView(mainContainer)
    }
}
