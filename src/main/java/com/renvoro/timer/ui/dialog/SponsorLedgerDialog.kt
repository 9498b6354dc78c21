/*
 * Shows the sponsorship ledger in a dialog built entirely in code. The dialog holds a title, the
 * total, a fixed-height scrolling list with one text row per entry in the order given, and a close
 * button. Wording passes through cs for the chosen Chinese script, and amounts pass through money.
 */
package com.renvoro.timer.ui.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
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
 * 赞助明细：服务端返回的累计金额与每笔记录（时间、方式、金额、订单号），按时间倒序。
 */
class SponsorLedgerDialog(
    context: Context,
    private val entries: List<SponsorApi.SponsorLedgerEntry>,
    private val totalAmount: Double
) : Dialog(context, R.style.DialogTheme) {

    private fun cs(text: String): String = ChineseScriptUtil.convertText(context, text)

    /**
     * Truncates to whole pixels: 24 dp at density 2.75 is 66 px, and 6 dp at density 1.5 is 9 px.
     */
    private fun dp(v: Int): Int = (v * context.resources.displayMetrics.density).toInt()

    /**
     * Locale.US keeps a dot as the decimal separator; 12.5 becomes "12.50" and 3.456 becomes
     * "3.46".
     */
    private fun money(v: Double): String = String.format(Locale.US, "%.2f", v)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A transparent window background leaves payment_dialog_background as the only visible
        // frame.
        window?.setBackgroundDrawableResource(android.R.color.transparent)
        val main = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), dp(24), dp(24), dp(24))
            background = ContextCompat.getDrawable(context, R.drawable.payment_dialog_background)
        }
        main.addView(TextView(context).apply {
            text = cs("赞助明细")
            textSize = 20f
            setTextColor(Color.BLACK)
        })
        main.addView(TextView(context).apply {
            text = cs("累计赞助：¥") + money(totalAmount)
            setTextColor(Color.parseColor("#4CAF50"))
            setPadding(0, dp(8), 0, dp(8))
        })
        val list = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        for (e in entries) {
            list.addView(TextView(context).apply {
                // Only the payment method and the order-number label are converted; the time,
                // amount and order number are shown as received.
                text = "${e.displayTime}  ${cs(e.paymentMethod)}  ¥${money(e.amount)}\n${cs("订单号：")}${e.orderId}"
                setTextColor(Color.DKGRAY)
                setPadding(0, dp(6), 0, dp(6))
            })
        }
        // A fixed height of 280 dp keeps a long ledger scrolling inside the dialog instead of
        // stretching it.
        main.addView(ScrollView(context).apply {
            addView(list)
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(280))
        })
        main.addView(MaterialButton(context).apply {
            text = cs("关闭")
            setOnClickListener { dismiss() }
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                .apply { gravity = Gravity.END; topMargin = dp(12) }
        })
        setContentView(main)
    }
}
