/*
 * Binds one holiday countdown entry to a recycler row: a date badge with either solar or lunar
 * text plus the week label, the holiday name, and a countdown whose wording and color follow the
 * sign of daysDiff. Every piece of text goes through ChineseScriptUtil.convertText. When daysDiff
 * is zero, the countdown is hidden and the name gets a gradient shader that scrolls sideways,
 * driven by a ValueAnimator started from a posted runnable. The animator, gradient, matrix and
 * token fields are shared between starting and stopping the effect. bind always stops any earlier
 * effect first, and recycle cancels the animator, which otherwise repeats indefinitely.
 */
package com.renvoro.timer.view

import android.animation.ValueAnimator
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Shader
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.renvoro.timer.R
import com.renvoro.timer.util.ChineseScriptUtil
import com.renvoro.timer.utils.ChineseDateUtils

/**
 * 节假日倒计时展示 ViewHolder：
 *  - 左侧徽章：公历（月/日 + 星期）或农历（农历月/日 + 星期）
 *  - 中部标题：节假日名称（今天则显示"今天是XXX"）
 *  - 右侧倒计时：待开始 / 今天（隐藏倒计时，标题渐变字）/ 已过
 */
class HolidayVH(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val tvDateBadge: TextView = itemView.findViewById(R.id.tvHolidayDateBadge)
    private val tvName: TextView = itemView.findViewById(R.id.tvHolidayName)
    private val tvCountdown: TextView = itemView.findViewById(R.id.tvHolidayCountdown)

    private var todayGradientAnimator: ValueAnimator? = null
    private var todayGradient: LinearGradient? = null
    private var todayGradientMatrix: Matrix? = null
    /**
     * Incremented by every stop; a posted start runnable compares its captured copy against it, so
     * a row rebound before layout never gets a stale gradient.
     */
    private var todayGradientToken = 0

    /**
     * Call when the row is recycled, so the infinite animator is cancelled and the shader is
     * cleared.
     */
    fun recycle() {
        stopTodayGradient()
    }

    private fun toChineseScript(text: String): String {
        return ChineseScriptUtil.convertText(itemView.context, text)
    }

    fun bind(e: ChineseDateUtils.HolidayCountdownEntry) {
        // 徽章：公历 -> 月/日 + 星期；农历 -> 农历月/日 + 星期
        val badgeText = if (!e.isLunar) {
            toChineseScript("\u9633\u5386${e.month}\u6708${e.day}\u65e5")
        } else {
            // Subtracting one maps the 1-based month to a table index, e.g. month 1 reads index 0;
            // a month outside the table falls back to its plain number.
            val monthName = if (e.month - 1 in 0 until ChineseDateUtils.LUNAR_MONTH.size) {
                ChineseDateUtils.LUNAR_MONTH[e.month - 1]
            } else {
                e.month.toString()
            }
            // Same 1-based lookup for the day; an out-of-range day falls back to its digits with a
            // suffix.
            val dayName = if (e.day - 1 in 0 until ChineseDateUtils.LUNAR_DAY.size) {
                ChineseDateUtils.LUNAR_DAY[e.day - 1]
            } else {
                toChineseScript("${e.day}\u65e5")
            }
            // The whole lunar string is converted again, so table entries and the numeric month
            // fallback also pass through the script conversion.
            toChineseScript("\u519c\u5386${monthName}\u6708${dayName}")
        }
        // The weekLabel goes on a second line, and the combined text is converted once more.
        tvDateBadge.text = toChineseScript("$badgeText\n${e.weekLabel}")
        tvDateBadge.setBackgroundResource(
            if (e.isLunar) R.drawable.date_badge_background_lunar else R.drawable.date_badge_background
        )
        // Holders are reused, and an earlier today binding left the countdown GONE, so visibility
        // is restored before branching.
        tvCountdown.visibility = View.VISIBLE
        // Clears a shader left by a reused today row and invalidates any pending start runnable
        // before the branch picks a new state.
        stopTodayGradient()
        tvName.text = toChineseScript(e.name)
        when {
            e.daysDiff > 0 -> {
                // For example, a daysDiff of 3 puts 3 into the remaining-days text.
                tvCountdown.text = toChineseScript("\u8fd8\u5269${e.daysDiff}\u5929")
                tvCountdown.setTextColor(itemView.context.getColor(R.color.bottom_nav_item_color))
            }
            e.daysDiff == 0 -> {
                tvCountdown.visibility = View.GONE
                tvName.text = toChineseScript("\u4eca\u5929\u662f${e.name}")
                startTodayGradient()
            }
            else -> {
                // A negative diff is negated for display, so -4 shows 4.
                tvCountdown.text = toChineseScript("\u5df2\u8fc7\u53bb${-e.daysDiff}\u5929")
                tvCountdown.setTextColor(itemView.context.getColor(R.color.purple_500))
            }
        }
    }

    private fun startTodayGradient() {
        try {
            // Captured now, so the deferred runnable can tell whether stop ran in between.
            val token = todayGradientToken
            // Posting defers the work until after layout, so tvName.width holds a measured value.
            tvName.post {
                try {
                    if (token != todayGradientToken) return@post
                    val textWidth = tvName.width
                    // An unmeasured or zero-width view gets no gradient, and nothing retries it.
                    if (textWidth <= 0) return@post
                    // The palette is symmetric, and its mirrored copy is identical to it.
                    val colors = intArrayOf(
                        Color.parseColor("#FF5252"),
                        Color.parseColor("#9C27B0"),
                        Color.parseColor("#2196F3"),
                        Color.parseColor("#000000"),
                        Color.parseColor("#2196F3"),
                        Color.parseColor("#9C27B0"),
                        Color.parseColor("#FF5252")
                    )
                    todayGradient = LinearGradient(
                        0f, 0f, textWidth.toFloat(), 0f,
                        colors, null, Shader.TileMode.MIRROR
                    )
                    todayGradientMatrix = Matrix()
                    val paint = tvName.paint
                    paint.shader = todayGradient
                    // Cancels any running animator before the reference is replaced.
                    todayGradientAnimator?.cancel()
                    // With MIRROR tiling and a symmetric palette, a shift of one full width looks
                    // the same as no shift, so RESTART loops without a visible jump.
                    todayGradientAnimator = ValueAnimator.ofFloat(0f, textWidth.toFloat()).apply {
                        // One sweep across the text width takes 5000 ms.
                        duration = 5000
                        repeatCount = ValueAnimator.INFINITE
                        repeatMode = ValueAnimator.RESTART
                        interpolator = LinearInterpolator()
                        // Each frame shifts the gradient through its local matrix and invalidates
                        // the view so the name is redrawn.
                        addUpdateListener { animation ->
                            val translate = animation.animatedValue as Float
                            todayGradientMatrix?.setTranslate(translate, 0f)
                            todayGradient?.setLocalMatrix(todayGradientMatrix)
                            tvName.invalidate()
                        }
                        start()
                    }
                } catch (_: Exception) {
                }
            }
        } catch (_: Exception) {
        }
    }

    private fun stopTodayGradient() {
        try {
            // Bumping the token makes any already posted start runnable return without acting.
            todayGradientToken++
            todayGradientAnimator?.cancel()
            todayGradientAnimator = null
            todayGradientMatrix = null
            todayGradient = null
            // A shader set on the TextView paint stays in place across binds unless it is removed
            // here.
            tvName.paint.shader = null
            tvName.invalidate()
        } catch (_: Exception) {
        }
    }
}
