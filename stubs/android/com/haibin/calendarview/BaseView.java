/*
 * Stand-in for the calendar view library com.haibin.calendarview, which no registry serves.
 * Written from the app's calls (view/CustomMonthView, view/CustomWeekView), not from the library's
 * source: the fields and paints below are the ones those subclasses read.
 */
package com.haibin.calendarview;

import android.content.Context;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * What MonthView and WeekView share: the day cells to draw, the selected day, the cell size and
 * the paints a subclass draws the day numbers and lunar lines with.
 */
public abstract class BaseView extends View {

    /** Day numbers of the month on screen. */
    protected final Paint mCurMonthTextPaint = new Paint();
    /** Day numbers of the leading and trailing days of the neighbouring months. */
    protected final Paint mOtherMonthTextPaint = new Paint();
    /** Today's day number. */
    protected final Paint mCurDayTextPaint = new Paint();
    /** The selected day's number. */
    protected final Paint mSelectTextPaint = new Paint();
    /** Lunar lines of the month on screen. */
    protected final Paint mCurMonthLunarTextPaint = new Paint();
    /** Lunar lines of the neighbouring months' days. */
    protected final Paint mOtherMonthLunarTextPaint = new Paint();
    /** Today's lunar line. */
    protected final Paint mCurDayLunarTextPaint = new Paint();
    /** Lunar line of a marked day. */
    protected final Paint mSchemeLunarTextPaint = new Paint();

    /** Size of one day cell in px. */
    protected int mItemWidth;
    protected int mItemHeight;
    /** Base line that centres a day number vertically in a cell, from the cell's top. */
    protected float mTextBaseLine;

    List<Calendar> mItems = new ArrayList<>();
    Calendar mSelected;

    public BaseView(Context context) {
        super(context);
        float dayTextSize = sp(16f);
        float lunarTextSize = sp(10f);
        setUp(mCurMonthTextPaint, 0xFF333333, dayTextSize);
        setUp(mOtherMonthTextPaint, 0xFFBDBDBD, dayTextSize);
        setUp(mCurDayTextPaint, 0xFFE91E63, dayTextSize);
        setUp(mSelectTextPaint, 0xFF1976D2, dayTextSize);
        setUp(mCurMonthLunarTextPaint, 0xFF888888, lunarTextSize);
        setUp(mOtherMonthLunarTextPaint, 0xFFCCCCCC, lunarTextSize);
        setUp(mCurDayLunarTextPaint, 0xFFE91E63, lunarTextSize);
        setUp(mSchemeLunarTextPaint, 0xFFE53935, lunarTextSize);
        mItemHeight = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56f,
                getResources().getDisplayMetrics()));
        Paint.FontMetrics metrics = mCurMonthTextPaint.getFontMetrics();
        mTextBaseLine = mItemHeight / 2f - (metrics.ascent + metrics.descent) / 2f;
    }

    private float sp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value,
                getResources().getDisplayMetrics());
    }

    private static void setUp(Paint paint, int color, float textSize) {
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(color);
        paint.setTextSize(textSize);
    }

    /** Hands over the days to draw (whole weeks) and the selected day, which may be null. */
    void setup(List<Calendar> items, Calendar selected) {
        mItems = items;
        mSelected = selected;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mItemWidth = (w - getPaddingLeft() - getPaddingRight()) / 7;
    }
}
