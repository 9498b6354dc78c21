/*
 * Draws each day cell of a month calendar grid on top of the library's MonthView: a frame for the
 * selected day and for today, the day number, and one subtitle line below it. The subtitle is
 * chosen by a fixed priority (scheme text, traditional festival, Gregorian festival, solar term,
 * then lunar text) and always passes through cs before drawing. Labels that exactly match a solar
 * term name use the purple paint, and other labels use the red paint. Some paints, including
 * inherited ones, have their text size changed in place during drawing, so every draw sets the
 * size it needs.
 */
package com.renvoro.timer.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import com.haibin.calendarview.Calendar
import com.haibin.calendarview.LunarCalendar
import com.haibin.calendarview.MonthView
import com.renvoro.timer.util.ChineseScriptUtil

class CustomMonthView(context: Context) : MonthView(context) {

    /**
     * Sends a label through ChineseScriptUtil.convertText with this view's context and turns null
     * into an empty string, so the converter is never handed null.
     */
    private fun cs(text: String?): String {
        return ChineseScriptUtil.convertText(context, text ?: "")
    }

    /**
     * Returns true only for an exact whole-string match with one of the 24 entries in SOLAR_TERMS;
     * null or empty text returns false.
     */
    private fun isSolarTermText(text: String?): Boolean {
        if (text.isNullOrEmpty()) return false

        return SOLAR_TERMS.contains(text)
    }

    private val mTextPaint = Paint().apply {
        textSize = dipToPx(8f).toFloat()
        color = Color.WHITE
        isAntiAlias = true
        isFakeBoldText = true
    }

    private val mSchemeBasicPaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.FILL
        textAlign = Paint.Align.CENTER
        color = 0xFFED5353.toInt()
        isFakeBoldText = true
    }

    /**
     * Has no text size of its own; each caller copies a size from a library paint just before
     * drawing with it.
     */
    private val mSolarTermTextPaint = Paint().apply {
        isAntiAlias = true
        textAlign = Paint.Align.CENTER
        color = 0xFF9C27B0.toInt()
    }

    /**
     * Sized the same way as mSolarTermTextPaint, by the caller right before each draw.
     */
    private val mRedFestivalTextPaint = Paint().apply {
        isAntiAlias = true
        textAlign = Paint.Align.CENTER
        color = 0xFFE53935.toInt()
    }

    /**
     * Looked up only during drawing, long after construction, so declaring it after the functions
     * that read it does no harm.
     */
    private val SOLAR_TERMS = setOf(
        "立春", "雨水", "惊蛰", "春分", "清明", "谷雨",
        "立夏", "小满", "芒种", "夏至", "小暑", "大暑",
        "立秋", "处暑", "白露", "秋分", "寒露", "霜降",
        "立冬", "小雪", "大雪", "冬至", "小寒", "大寒"
    )

    /**
     * Frames a selected cell that is not today.
     */
    private val mBorderPaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.STROKE
        color = 0xFFFF7500.toInt()
        strokeWidth = dipToPx(2f).toFloat()
    }

    /**
     * Frames today whether or not it is selected, so today's frame colour stays the same when the
     * selection moves on or off it.
     */
    private val mTodayBorderPaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.STROKE
        color = 0xFFFF69B4.toInt()
        strokeWidth = dipToPx(2f).toFloat()
    }

    private val mRadio = dipToPx(7f).toFloat()
    /**
     * Inset that keeps every frame off the cell edges. For a 100x80 cell at (0,0) with an 11px
     * inset, the frame runs from (11,11) to (89,69).
     */
    private val mPadding = dipToPx(4f)
    private val mSchemeBaseLine = mRadio - mSchemeBasicPaint.fontMetrics.descent +
            (mSchemeBasicPaint.fontMetrics.let { it.bottom - it.top } / 2) +
            dipToPx(1f)

    /**
     * Rounds to the nearest pixel by adding 0.5 before toInt truncates. At density 2.75, 4dp gives
     * 11.0 + 0.5 = 11.5, which becomes 11. Property initializers can call it because the
     * superclass constructor has already set context.
     */
    private fun dipToPx(dpValue: Float): Int {
        val scale = context.resources.displayMetrics.density
        return ((dpValue * scale) + 0.5f).toInt()
    }

    /**
     * Selected cells get their frame here, using the today paint if the cell is today.
     */
    override fun onDrawSelected(canvas: Canvas, calendar: Calendar, x: Int, y: Int, hasScheme: Boolean): Boolean {
        val paint = if (calendar.isCurrentDay) mTodayBorderPaint else mBorderPaint
        canvas.drawRect(
            (mPadding + x).toFloat(),
            (mPadding + y).toFloat(),
            (mItemWidth + x - mPadding).toFloat(),
            (mItemHeight + y - mPadding).toFloat(),
            paint
        )
        return true
    }

    override fun onDrawScheme(canvas: Canvas, calendar: Calendar, x: Int, y: Int) {
        // No scheme marker is drawn
    }

    private fun getTextWidth(text: String): Float {
        return mTextPaint.measureText(text)
    }

    /**
     * Integer division sets both baselines. With mItemHeight 80, the day number is raised by 80 /
     * 6 = 13px, and the subtitle is lowered by 80 / 10 = 8px.
     */
    override fun onDrawText(canvas: Canvas, calendar: Calendar, x: Int, y: Int, hasScheme: Boolean, isSelected: Boolean) {
        val cx = x + mItemWidth / 2
        val top = y - mItemHeight / 6

        // Only unselected days get today's frame here, because selected cells are framed in
        // onDrawSelected.
        if (calendar.isCurrentDay && !isSelected) {
            canvas.drawRect(
                (x + mPadding).toFloat(),
                (mPadding + y).toFloat(),
                (x + mItemWidth - mPadding).toFloat(),
                (mItemHeight + y - mPadding).toFloat(),
                mTodayBorderPaint
            )
        }

        if (isSelected) {
            canvas.drawText(calendar.day.toString(), cx.toFloat(), mTextBaseLine + top, mSelectTextPaint)

            val traditionFestival = calendar.traditionFestival
            val gregorianFestival = calendar.gregorianFestival
            val solarTerm = calendar.solarTerm
            val scheme = calendar.scheme
            // This short label is used only as the fallback when the lunar calendar is null.
            val displayText = if (!scheme.isNullOrEmpty()) calendar.scheme
                            else if (!traditionFestival.isNullOrEmpty()) calendar.traditionFestival
                            else if (!gregorianFestival.isNullOrEmpty()) calendar.gregorianFestival
                            else if (!solarTerm.isNullOrEmpty()) calendar.solarTerm
                            else calendar.lunar

            // Follows the same priority, but falls back to LunarCalendar.getFullLunarText instead
            // of the short lunar text. The third argument is 1 when calendar.leapMonth equals the
            // lunar month and 0 otherwise.
            val fullDisplayText = if (!scheme.isNullOrEmpty()) calendar.scheme
                                 else if (!traditionFestival.isNullOrEmpty()) calendar.traditionFestival
                                 else if (!gregorianFestival.isNullOrEmpty()) calendar.gregorianFestival
                                 else if (!solarTerm.isNullOrEmpty()) calendar.solarTerm
                                 else {
                                     val lunarCalendar = calendar.lunarCalendar
                                     if (lunarCalendar != null) {
                                         LunarCalendar.getFullLunarText(
                                             lunarCalendar.month,
                                             lunarCalendar.day,
                                             if (calendar.leapMonth == lunarCalendar.month) 1 else 0
                                         )
                                     } else {
                                         displayText
                                     }
                                 }

            // Unlike the unselected branch without a scheme, this test also counts scheme text.
            val hasFestivalOrSolarTerm = !traditionFestival.isNullOrEmpty() || !gregorianFestival.isNullOrEmpty() ||
                                          !solarTerm.isNullOrEmpty() || !scheme.isNullOrEmpty()

            if (hasFestivalOrSolarTerm) {
                val subPaint = if (isSolarTermText(fullDisplayText)) mSolarTermTextPaint else mRedFestivalTextPaint
                // The size is copied from the library's current-month lunar paint on every draw,
                // because the shared paint keeps whatever size was last set on it.
                subPaint.textSize = mCurMonthLunarTextPaint.textSize
                canvas.drawText(cs(fullDisplayText), cx.toFloat(), mTextBaseLine + y + mItemHeight / 10, subPaint)
            } else {
                val lunarGrayPaint = when {
                    calendar.isCurrentDay -> mCurDayLunarTextPaint
                    calendar.isCurrentMonth -> mCurMonthLunarTextPaint
                    else -> mOtherMonthLunarTextPaint
                }
                // The library paint is shrunk to 85% (30px becomes 25.5px) and then restored.
                // Without the restore, every selected draw would shrink it again for all other
                // cells.
                val originalTextSize = lunarGrayPaint.textSize
                lunarGrayPaint.textSize = originalTextSize * 0.85f
                canvas.drawText(cs(fullDisplayText), cx.toFloat(), mTextBaseLine + y + mItemHeight / 10, lunarGrayPaint)
                lunarGrayPaint.textSize = originalTextSize
            }
        } else if (hasScheme) {
            canvas.drawText(calendar.day.toString(), cx.toFloat(), mTextBaseLine + top,
                if (calendar.isCurrentDay) mCurDayTextPaint
                else if (calendar.isCurrentMonth) mCurMonthTextPaint
                else mOtherMonthTextPaint)

            val scheme = calendar.scheme
            val traditionFestival = calendar.traditionFestival
            val gregorianFestival = calendar.gregorianFestival
            val solarTerm = calendar.solarTerm
            val displayText = if (!scheme.isNullOrEmpty()) calendar.scheme
                            else if (!traditionFestival.isNullOrEmpty()) calendar.traditionFestival
                            else if (!gregorianFestival.isNullOrEmpty()) calendar.gregorianFestival
                            else if (!solarTerm.isNullOrEmpty()) calendar.solarTerm
                            else calendar.lunar

            val subPaint = if (isSolarTermText(displayText)) mSolarTermTextPaint else mRedFestivalTextPaint
            // Takes its size from the library's scheme lunar paint, not the current-month one, so
            // scheme labels can be sized separately.
            subPaint.textSize = mSchemeLunarTextPaint.textSize
            canvas.drawText(cs(displayText), cx.toFloat(), mTextBaseLine + y + mItemHeight / 10, subPaint)
        } else {
            canvas.drawText(calendar.day.toString(), cx.toFloat(), mTextBaseLine + top,
                if (calendar.isCurrentDay) mCurDayTextPaint
                else if (calendar.isCurrentMonth) mCurMonthTextPaint
                else mOtherMonthTextPaint)

            val traditionFestival = calendar.traditionFestival
            val gregorianFestival = calendar.gregorianFestival
            val solarTerm = calendar.solarTerm

            // Scheme text is left out because this branch only runs when hasScheme is false.
            val hasFestivalOrSolarTerm = !traditionFestival.isNullOrEmpty() || !gregorianFestival.isNullOrEmpty() ||
                                          !solarTerm.isNullOrEmpty()

            if (hasFestivalOrSolarTerm) {
                val displayText = if (!traditionFestival.isNullOrEmpty()) calendar.traditionFestival
                                else if (!gregorianFestival.isNullOrEmpty()) calendar.gregorianFestival
                                else if (!solarTerm.isNullOrEmpty()) calendar.solarTerm
                                else calendar.lunar

                // A festival or solar term label gets the same colour rule and current-month lunar
                // size as in the other branches.
                val subPaint = if (isSolarTermText(displayText)) mSolarTermTextPaint else mRedFestivalTextPaint
                subPaint.textSize = mCurMonthLunarTextPaint.textSize
                canvas.drawText(cs(displayText), cx.toFloat(), mTextBaseLine + y + mItemHeight / 10, subPaint)
            } else {
                // Plain lunar text is drawn with an unmodified library paint picked by today,
                // current month or other month.
                canvas.drawText(cs(calendar.lunar), cx.toFloat(), mTextBaseLine + y + mItemHeight / 10,
                    if (calendar.isCurrentDay) mCurDayLunarTextPaint
                    else if (calendar.isCurrentMonth) mCurMonthLunarTextPaint
                    else mOtherMonthLunarTextPaint)
            }
        }
    }
}
