/*
 * Stand-in for the calendar view library com.haibin.calendarview, which no registry serves.
 * Written from the app's calls (HomeFragment.setupCalendarCard / setupHolidayMarks and the
 * fragment_home layout), not from the library's source.
 */
package com.haibin.calendarview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.InflateException;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A month calendar: a row of weekday names over a grid of the month's days (with the leading and
 * trailing days of the neighbouring months), drawn by the app's MonthView subclass that the
 * layout names in the attribute {@code month_view}. Tapping a day selects it; swiping sideways
 * turns the month. The app marks days with setSchemeDate.
 *
 * <p>Two selection modes: by default a day is always selected (today at first, the first day of
 * a month turned to); after setSelectSingleMode() a day is selected only by a tap and
 * clearSingleSelect() leaves none selected.
 */
public class CalendarView extends LinearLayout {

    public interface OnCalendarSelectListener {
        /** A day outside the selectable range was tapped (this stand-in has no range limits). */
        void onCalendarOutOfRange(Calendar calendar);

        /** A day was selected, by a tap (isClick) or by the view itself. */
        void onCalendarSelect(Calendar calendar, boolean isClick);
    }

    public interface OnYearChangeListener {
        void onYearChange(int year);
    }

    public interface OnMonthChangeListener {
        void onMonthChange(int year, int month);
    }

    private final WeekBar mWeekBar;
    private final MonthView mMonthView;
    private final Map<String, Calendar> mSchemes = new HashMap<>();
    private int mWeekStart = java.util.Calendar.SUNDAY;
    private boolean mSingleMode;
    private int mShowYear;
    private int mShowMonth;
    private Calendar mSelected;
    private OnCalendarSelectListener mSelectListener;
    private OnYearChangeListener mYearChangeListener;
    private OnMonthChangeListener mMonthChangeListener;

    public CalendarView(Context context) {
        this(context, null);
    }

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mWeekBar = new WeekBar(context);
        mMonthView = createMonthView(context, attributeValue(attrs, "month_view"));
        mMonthView.mCalendarView = this;
        addView(mWeekBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(mMonthView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        mShowYear = getCurYear();
        mShowMonth = getCurMonth();
        refresh();
        mSelected = shownDay(today().get(java.util.Calendar.DAY_OF_MONTH));
        mMonthView.setup(mMonthView.mItems, mSelected);
    }

    private static String attributeValue(AttributeSet attrs, String name) {
        if (attrs == null) {
            return null;
        }
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            if (name.equals(attrs.getAttributeName(i))) {
                return attrs.getAttributeValue(i);
            }
        }
        return null;
    }

    private static MonthView createMonthView(Context context, String className) {
        if (className == null || className.isEmpty()) {
            throw new InflateException("CalendarView needs app:month_view naming a MonthView subclass");
        }
        try {
            return (MonthView) context.getClassLoader().loadClass(className)
                    .getConstructor(Context.class).newInstance(context);
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new InflateException("CalendarView cannot create month_view " + className, e);
        }
    }

    /** After this, a day is selected only by a tap, and clearSingleSelect() can leave none. */
    public void setSelectSingleMode() {
        mSingleMode = true;
    }

    /** Leaves no day selected. */
    public void clearSingleSelect() {
        mSelected = null;
        mMonthView.setup(mMonthView.mItems, null);
    }

    /** This stand-in has no multi-select mode, so there is no such selection to clear. */
    public void clearMultiSelect() {
    }

    /** This stand-in has no range-select mode, so there is no such selection to clear. */
    public void clearSelectRange() {
    }

    /** Weeks start on Monday (the default is Sunday). */
    public void setWeekStarWithMon() {
        mWeekStart = java.util.Calendar.MONDAY;
        mWeekBar.invalidate();
        refresh();
    }

    /** The selected day, or an empty Calendar (year, month and day 0) when none is selected. */
    public Calendar getSelectedCalendar() {
        return mSelected != null ? mSelected : new Calendar();
    }

    /** Today's year. */
    public int getCurYear() {
        return today().get(java.util.Calendar.YEAR);
    }

    /** Today's month, 1..12. */
    public int getCurMonth() {
        return today().get(java.util.Calendar.MONTH) + 1;
    }

    public void setOnCalendarSelectListener(OnCalendarSelectListener listener) {
        mSelectListener = listener;
    }

    public void setOnYearChangeListener(OnYearChangeListener listener) {
        mYearChangeListener = listener;
    }

    public void setOnMonthChangeListener(OnMonthChangeListener listener) {
        mMonthChangeListener = listener;
    }

    /**
     * Replaces the marks: each value's date gets its scheme text and colour; every other day is
     * unmarked. The keys are the dates' toString() (yyyyMMdd); the values' own dates are used.
     */
    public void setSchemeDate(Map<String, Calendar> schemes) {
        mSchemes.clear();
        if (schemes != null) {
            for (Calendar calendar : schemes.values()) {
                mSchemes.put(calendar.toString(), calendar);
            }
        }
        applySchemes(mMonthView.mItems);
        mMonthView.invalidate();
    }

    /** Turns to today's month; in the default mode today becomes the selected day. */
    public void scrollToCurrent() {
        showMonth(getCurYear(), getCurMonth());
        if (!mSingleMode) {
            select(shownDay(today().get(java.util.Calendar.DAY_OF_MONTH)), false);
        }
    }

    /** Turns by a number of months (+1 next, -1 previous), as a sideways swipe does. */
    void turnMonth(int months) {
        int index = mShowYear * 12 + (mShowMonth - 1) + months;
        showMonth(index / 12, index % 12 + 1);
        if (!mSingleMode) {
            boolean current = mShowYear == getCurYear() && mShowMonth == getCurMonth();
            int day = current ? today().get(java.util.Calendar.DAY_OF_MONTH) : 1;
            select(shownDay(day), false);
        }
    }

    void onDayTapped(Calendar calendar) {
        select(calendar, true);
    }

    private void select(Calendar calendar, boolean isClick) {
        mSelected = calendar;
        mMonthView.setup(mMonthView.mItems, calendar);
        if (mSelectListener != null) {
            mSelectListener.onCalendarSelect(calendar, isClick);
        }
    }

    private void showMonth(int year, int month) {
        boolean yearChanged = year != mShowYear;
        boolean monthChanged = yearChanged || month != mShowMonth;
        mShowYear = year;
        mShowMonth = month;
        refresh();
        // The year goes first, so that the month listener, which sees the full new date, runs last.
        if (yearChanged && mYearChangeListener != null) {
            mYearChangeListener.onYearChange(year);
        }
        if (monthChanged && mMonthChangeListener != null) {
            mMonthChangeListener.onMonthChange(year, month);
        }
    }

    /** Lays out the whole weeks that cover the month on screen and hands them to the month view. */
    private void refresh() {
        GregorianCalendar day = new GregorianCalendar(mShowYear, mShowMonth - 1, 1);
        int daysInMonth = day.getActualMaximum(java.util.Calendar.DAY_OF_MONTH);
        int leading = (day.get(java.util.Calendar.DAY_OF_WEEK) - mWeekStart + 7) % 7;
        int cells = (leading + daysInMonth + 6) / 7 * 7;
        day.add(java.util.Calendar.DAY_OF_MONTH, -leading);

        GregorianCalendar now = today();
        List<Calendar> items = new ArrayList<>(cells);
        for (int i = 0; i < cells; i++) {
            Calendar calendar = newDay(day.get(java.util.Calendar.YEAR),
                    day.get(java.util.Calendar.MONTH) + 1, day.get(java.util.Calendar.DAY_OF_MONTH));
            calendar.setCurrentMonth(calendar.getYear() == mShowYear && calendar.getMonth() == mShowMonth);
            calendar.setCurrentDay(day.get(java.util.Calendar.YEAR) == now.get(java.util.Calendar.YEAR)
                    && day.get(java.util.Calendar.DAY_OF_YEAR) == now.get(java.util.Calendar.DAY_OF_YEAR));
            LunarCalendar.setupLunarCalendar(calendar);
            items.add(calendar);
            day.add(java.util.Calendar.DAY_OF_MONTH, 1);
        }
        applySchemes(items);
        mMonthView.setup(items, mSelected);
    }

    private void applySchemes(List<Calendar> items) {
        for (Calendar calendar : items) {
            Calendar mark = mSchemes.get(calendar.toString());
            calendar.setScheme(mark != null ? mark.getScheme() : null);
            calendar.setSchemeColor(mark != null ? mark.getSchemeColor() : 0);
        }
    }

    /** The cell of a day of the month on screen. */
    private Calendar shownDay(int day) {
        for (Calendar calendar : mMonthView.mItems) {
            if (calendar.isCurrentMonth() && calendar.getDay() == day) {
                return calendar;
            }
        }
        return newDay(mShowYear, mShowMonth, day);
    }

    private static Calendar newDay(int year, int month, int day) {
        Calendar calendar = new Calendar();
        calendar.setYear(year);
        calendar.setMonth(month);
        calendar.setDay(day);
        return calendar;
    }

    private static GregorianCalendar today() {
        return new GregorianCalendar();
    }

    /** The row of weekday names over the grid, starting on the view's first day of the week. */
    private final class WeekBar extends View {

        private final String[] mNames = {"日", "一", "二", "三", "四", "五", "六"};
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int mHeight;

        WeekBar(Context context) {
            super(context);
            mPaint.setTextAlign(Paint.Align.CENTER);
            mPaint.setColor(0xFF666666);
            mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 13f,
                    getResources().getDisplayMetrics()));
            mHeight = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32f,
                    getResources().getDisplayMetrics()));
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resolveSize(mHeight, heightMeasureSpec));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float itemWidth = getWidth() / 7f;
            Paint.FontMetrics metrics = mPaint.getFontMetrics();
            float baseLine = getHeight() / 2f - (metrics.ascent + metrics.descent) / 2f;
            for (int i = 0; i < 7; i++) {
                // Calendar.SUNDAY is 1, so index 0 of mNames is Sunday.
                String name = mNames[(mWeekStart - 1 + i) % 7];
                canvas.drawText(name, itemWidth * i + itemWidth / 2f, baseLine, mPaint);
            }
        }
    }
}
