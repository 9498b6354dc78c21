/*
 * Draws each day cell of the calendar library's WeekView. Each cell shows the day number on top
 * and, below it, one short text taken from the scheme, festivals, solar term or lunar date, passed
 * through ChineseScriptUtil. A selected day gets a blue stroked frame from onDrawSelected. Today,
 * when not selected, gets a green frame drawn in onDrawText. Scheme markers are not drawn. The
 * sub-text is purple when it equals one of the 24 solar term names and red otherwise. Day numbers
 * and plain lunar text use the base class paints, and the colored paints copy their text size from
 * those paints before drawing.
 */
package com.renvoro.timer.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import com.haibin.calendarview.Calendar
import com.haibin.calendarview.LunarCalendar
import com.haibin.calendarview.WeekView
import com.renvoro.timer.util.ChineseScriptUtil

class CustomWeekView(context: Context) : WeekView(context) {

    private val mTextPaint: Paint = Paint().apply {
        textSize = dipToPx(8f).toFloat()
        color = 0xFFFFFFFF.toInt()
        isAntiAlias = true
        isFakeBoldText = true
    }
    /**
     * Its font metrics are read in init to derive mSchemeBaseLine.
     */
    private val mSchemeBasicPaint: Paint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.FILL
        textAlign = Paint.Align.CENTER
        color = 0xFFED5353.toInt()
        isFakeBoldText = true
    }

    // 节气短文字颜色
    private val mSolarTermTextPaint: Paint = Paint().apply {
        isAntiAlias = true
        textAlign = Paint.Align.CENTER
        color = 0xFF9C27B0.toInt()
    }

    // 节日短文字颜色（非节气）
    private val mRedFestivalTextPaint: Paint = Paint().apply {
        isAntiAlias = true
        textAlign = Paint.Align.CENTER
        color = 0xFFE53935.toInt()
    }
    
    /**
     * 24节气列表
     */
    private val SOLAR_TERMS = setOf(
        "立春", "雨水", "惊蛰", "春分", "清明", "谷雨",
        "立夏", "小满", "芒种", "夏至", "小暑", "大暑",
        "立秋", "处暑", "白露", "秋分", "寒露", "霜降",
        "立冬", "小雪", "大雪", "冬至", "小寒", "大寒"
    )
    
    /**
     * 判断是否为节气文本
     */
    private fun isSolarTermText(text: String?): Boolean {
        // Null and empty text give false before the set lookup.
        return !text.isNullOrEmpty() && SOLAR_TERMS.contains(text)
    }

    // 边框：选中蓝色、今日绿色
    private val mBorderPaint: Paint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.STROKE
        color = 0xFF2196F3.toInt()
        strokeWidth = dipToPx(2f).toFloat()
    }
    private val mTodayBorderPaint: Paint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.STROKE
        color = 0xFF4CAF50.toInt()
        strokeWidth = dipToPx(2f).toFloat()
    }
    private val mRadio = dipToPx(7f).toFloat()
    private val mPadding = dipToPx(4f)
    private val mSchemeBaseLine: Float

    /**
     * Must stay below mSchemeBasicPaint and mRadio, because Kotlin runs property initializers and
     * init blocks in declaration order and both values are read here.
     */
    init {
        val metrics = mSchemeBasicPaint.fontMetrics
        mSchemeBaseLine = mRadio - metrics.descent + (metrics.bottom - metrics.top) / 2 + dipToPx(1f)
    }

    private fun cs(text: String?): String {
        // A null text becomes an empty string before conversion, so nullable calendar fields can
        // be passed in directly.
        return ChineseScriptUtil.convertText(context, text ?: "")
    }

    private fun dipToPx(dpValue: Float): Int {
        val scale = context.resources.displayMetrics.density
        // Rounds to the nearest pixel: 7dp at density 2.75 gives 19.25 + 0.5 = 19.75, which
        // truncates to 19.
        return (dpValue * scale + 0.5f).toInt()
    }

    /**
     * Draws only the blue frame, inset by mPadding on every side of the cell that starts at x; the
     * text of a selected cell comes from the isSelected branch of onDrawText.
     */
    override fun onDrawSelected(
        canvas: Canvas,
        calendar: Calendar,
        x: Int,
        hasScheme: Boolean
    ): Boolean {
        // 选中绘制描边矩形框
        canvas.drawRect(
            (mPadding + x).toFloat(),
            mPadding.toFloat(),
            (mItemWidth + x - mPadding).toFloat(),
            (mItemHeight - mPadding).toFloat(),
            mBorderPaint
        )
        return true
    }

    /**
     * Draws nothing, so a scheme shows only through the sub-text that onDrawText picks for it.
     */
    override fun onDrawScheme(canvas: Canvas, calendar: Calendar, x: Int) {
        return // 不绘制标记
    }

    private fun getTextWidth(text: String): Float {
        return mTextPaint.measureText(text)
    }

    override fun onDrawText(
        canvas: Canvas,
        calendar: Calendar,
        x: Int,
        hasScheme: Boolean,
        isSelected: Boolean
    ) {
        // With integer division, an item height of 120 gives top = -20. The day number then sits
        // 20px above mTextBaseLine, and each sub-text sits 12px below it (120 / 10).
        val cx = x + mItemWidth / 2
        val top = -mItemHeight / 6

        // Skipped for the selected cell, which already has the blue frame on the same rectangle.
        if (calendar.isCurrentDay && !isSelected) {
            // 今日绿色描边
            canvas.drawRect(
                (mPadding + x).toFloat(),
                mPadding.toFloat(),
                (mItemWidth + x - mPadding).toFloat(),
                (mItemHeight - mPadding).toFloat(),
                mTodayBorderPaint
            )
        }
        if (isSelected) {
            canvas.drawText(
                calendar.day.toString(), cx.toFloat(), mTextBaseLine + top,
                mSelectTextPaint
            )
            
            // 选中日：优先显示标记、节日或节气，其次显示农历
            val hasFestivalOrSolarTerm = !calendar.traditionFestival.isNullOrEmpty() ||
                !calendar.gregorianFestival.isNullOrEmpty() ||
                !calendar.solarTerm.isNullOrEmpty() ||
                !calendar.scheme.isNullOrEmpty()
            
            // Priority is scheme, traditional festival, Gregorian festival, solar term, then
            // lunar. The flag above checks the same four fields, so it is false only when the
            // lunar fallback is chosen.
            val fullDisplayText = when {
                !calendar.scheme.isNullOrEmpty() -> calendar.scheme
                !calendar.traditionFestival.isNullOrEmpty() -> calendar.traditionFestival
                !calendar.gregorianFestival.isNullOrEmpty() -> calendar.gregorianFestival
                !calendar.solarTerm.isNullOrEmpty() -> calendar.solarTerm
                else -> {
                    // The fallback builds the full lunar text, passing leap flag 1 when the cell's
                    // leapMonth equals its lunar month; without a lunar calendar it falls back to
                    // the short calendar.lunar.
                    val lunarCalendar = calendar.lunarCalendar
                    if (lunarCalendar != null) {
                        LunarCalendar.getFullLunarText(
                            lunarCalendar.month, lunarCalendar.day,
                            if (calendar.leapMonth == lunarCalendar.month) 1 else 0
                        )
                    } else {
                        calendar.lunar
                    }
                }
            }
            
            // 根据内容类型选择颜色
            if (hasFestivalOrSolarTerm) {
                // 有节气/节日：根据内容类型选择颜色
                val subPaint = if (isSolarTermText(fullDisplayText)) mSolarTermTextPaint else mRedFestivalTextPaint
                subPaint.textSize = mCurMonthLunarTextPaint.textSize
                canvas.drawText(
                    cs(fullDisplayText), cx.toFloat(), mTextBaseLine + mItemHeight / 10, subPaint
                )
            } else {
                // 无节气/节日：以缩小的字号显示农历
                val lunarGrayPaint = when {
                    calendar.isCurrentDay -> mCurDayLunarTextPaint
                    calendar.isCurrentMonth -> mCurMonthLunarTextPaint
                    else -> mOtherMonthLunarTextPaint
                }
                // The base paint is shared by all cells, so it is shrunk to 85% only for this draw
                // and restored afterwards; for example, 12px becomes 10.2px.
                val originalTextSize = lunarGrayPaint.textSize
                lunarGrayPaint.textSize = originalTextSize * 0.85f
                canvas.drawText(
                    cs(fullDisplayText), cx.toFloat(), mTextBaseLine + mItemHeight / 10, lunarGrayPaint
                )
                lunarGrayPaint.textSize = originalTextSize
            }
        } else if (hasScheme) {
            // Uses the same priority as the selected branch, but the lunar fallback is the short
            // calendar.lunar and the text size comes from mSchemeLunarTextPaint.
            canvas.drawText(
                calendar.day.toString(), cx.toFloat(), mTextBaseLine + top,
                if (calendar.isCurrentDay) mCurDayTextPaint else mCurMonthTextPaint
            )
            // 有标记：优先显示标记，其次节日、节气，最后农历
            val displayText = when {
                !calendar.scheme.isNullOrEmpty() -> calendar.scheme
                !calendar.traditionFestival.isNullOrEmpty() -> calendar.traditionFestival
                !calendar.gregorianFestival.isNullOrEmpty() -> calendar.gregorianFestival
                !calendar.solarTerm.isNullOrEmpty() -> calendar.solarTerm
                else -> calendar.lunar
            }
            
            // 判断是否为节气文本
            val subPaint = if (isSolarTermText(displayText)) mSolarTermTextPaint else mRedFestivalTextPaint
            subPaint.textSize = mSchemeLunarTextPaint.textSize
            canvas.drawText(
                cs(displayText), cx.toFloat(), mTextBaseLine + mItemHeight / 10, subPaint
            )
        } else {
            canvas.drawText(
                calendar.day.toString(), cx.toFloat(), mTextBaseLine + top,
                if (calendar.isCurrentDay) mCurDayTextPaint else mCurMonthTextPaint
            )
            // 无标记但有节日/节气时显示短文字
            val hasFestivalOrSolarTerm = !calendar.traditionFestival.isNullOrEmpty() ||
                !calendar.gregorianFestival.isNullOrEmpty() ||
                !calendar.solarTerm.isNullOrEmpty()
            
            // The scheme is not consulted here; festivals and solar terms replace the lunar text,
            // in that order.
            if (hasFestivalOrSolarTerm) {
                // 有节日/节气但无标记：显示短文字（优先传统节日，其次公历节日，最后节气）
                val displayText = when {
                    !calendar.traditionFestival.isNullOrEmpty() -> calendar.traditionFestival
                    !calendar.gregorianFestival.isNullOrEmpty() -> calendar.gregorianFestival
                    !calendar.solarTerm.isNullOrEmpty() -> calendar.solarTerm
                    else -> calendar.lunar
                }
                // 判断是否为节气文本
                val subPaint = if (isSolarTermText(displayText)) mSolarTermTextPaint else mRedFestivalTextPaint
                subPaint.textSize = mCurMonthLunarTextPaint.textSize
                canvas.drawText(
                    cs(displayText), cx.toFloat(), mTextBaseLine + mItemHeight / 10, subPaint
                )
            } else {
                // 无节日：显示农历
                canvas.drawText(
                    cs(calendar.lunar), cx.toFloat(), mTextBaseLine + mItemHeight / 10,
                    if (calendar.isCurrentDay) mCurDayLunarTextPaint else mCurMonthLunarTextPaint
                )
            }
        }
    }
}
