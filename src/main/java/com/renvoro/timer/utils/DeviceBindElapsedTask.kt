/*
 * A Runnable that rebuilds the dialog's status text each time it runs. It reads the user type and
 * paid state from PaymentManager and computes the time since installStartMs. It appends these
 * after base, coloring each value with its own span. At the end it posts itself again on the
 * owner's noteHandler with a one-second delay, so once started it refreshes about every second; if
 * noteHandler is null, it runs only once.
 */
package com.renvoro.timer.utils

import android.app.Dialog
import android.widget.TextView

class DeviceBindElapsedTask internal constructor(
    private val dialog: Dialog,
    private val owner: DeviceBindDialog,
    private val installStartMs: Long,
    private val base: String,
    private val tv: TextView
) : Runnable {
    override fun run() {
        // 获取用户属性
        val userType = try {
            PaymentManager.getInstance(dialog.context).getUserType()
        } catch (e: Exception) {
            // An exception from PaymentManager falls back to type 2, which shows the normal-user
            // label, as any value other than 0 or 1 does.
            2 // 默认正常用户
        }
        val userTypeText = when (userType) {
            0 -> owner.cs("新用户")
            1 -> owner.cs("活跃用户")
            else -> owner.cs("正常用户")
        }
        // 计算距首次安装已过的时长
        val elapsedMs = if (installStartMs > 0L) {
            // An unset start (0 or less) shows zero elapsed, and a clock earlier than the start is
            // clamped to zero instead of going negative.
            val now = System.currentTimeMillis()
            (now - installStartMs).coerceAtLeast(0L)
        } else 0L
        val elapsedText = owner.formatElapsed(elapsedMs)

        // 输出内容：base + 用户属性 + 激活状态 + 已安装时长
        val sb = android.text.SpannableStringBuilder()
        sb.append(base)
        sb.append("\n\n")
        sb.append(owner.cs("您当前属于"))
        // Each span covers exactly the text appended right after its recorded start index; for
        // example, start 20 with a 4-character label spans 20 to 24.
        val utStart = sb.length
        sb.append(userTypeText)
        sb.setSpan(android.text.style.ForegroundColorSpan(android.graphics.Color.parseColor("#d733b3")),
            utStart,
            utStart + userTypeText.length,
            android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        // 添加激活状态
        sb.append(owner.cs("且"))
        val activateStatus = try {
            val isPaid = PaymentManager.getInstance(dialog.context).isPaid()
            if (isPaid) {
                owner.cs("已永久激活")
            } else {
                owner.cs("未完成激活")
            }
        } catch (e: Exception) {
            owner.cs("未完成激活")
        }
        val asStart = sb.length
        sb.append(activateStatus)
        sb.setSpan(android.text.style.ForegroundColorSpan(android.graphics.Color.parseColor("#d733b3")),
            asStart,
            asStart + activateStatus.length,
            android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        sb.append(owner.cs("，\n距离首次安装本软件已过"))
        val etStart = sb.length
        sb.append(elapsedText)
        sb.setSpan(android.text.style.ForegroundColorSpan(android.graphics.Color.parseColor("#d733b3")),
            etStart,
            etStart + elapsedText.length,
            android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        sb.append(owner.cs("。"))
        tv.text = sb
        // 继续定时
        owner.noteHandler?.postDelayed(this, 1000L)
    }
}
