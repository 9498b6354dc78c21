/*
 * Stand-in for the calendar view library com.haibin.calendarview, which no registry serves.
 * Written from the app's calls (view/CustomMonthView overrides the three onDraw* callbacks), not
 * from the library's source.
 */
package com.haibin.calendarview;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * A month as a grid of day cells, seven to a row. A subclass draws each cell through the three
 * callbacks; x and y are the cell's top-left corner. Tapping a cell selects that day; a
 * horizontal swipe turns to the next or previous month.
 */
public abstract class MonthView extends BaseView {

    CalendarView mCalendarView;
    private final int mTouchSlop;
    private float mDownX;
    private float mDownY;

    public MonthView(Context context) {
        super(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Draws the selected day's background. Returns true when the day's mark should still be
     * drawn (onDrawScheme) under it.
     */
    protected abstract boolean onDrawSelected(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme);

    /** Draws the mark of a day that has one. */
    protected abstract void onDrawScheme(Canvas canvas, Calendar calendar, int x, int y);

    /** Draws the day number and its lunar, festival, solar-term or mark line. */
    protected abstract void onDrawText(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme, boolean isSelected);

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int rows = (mItems.size() + 6) / 7;
        int height = rows * mItemHeight + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (int i = 0; i < mItems.size(); i++) {
            Calendar calendar = mItems.get(i);
            int x = getPaddingLeft() + (i % 7) * mItemWidth;
            int y = getPaddingTop() + (i / 7) * mItemHeight;
            boolean hasScheme = calendar.hasScheme();
            boolean isSelected = calendar.isSameDay(mSelected);
            boolean drawScheme = true;
            if (isSelected) {
                drawScheme = onDrawSelected(canvas, calendar, x, y, hasScheme);
            }
            if (hasScheme && drawScheme) {
                onDrawScheme(canvas, calendar, x, y);
            }
            onDrawText(canvas, calendar, x, y, hasScheme, isSelected);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                float moveX = Math.abs(event.getX() - mDownX);
                if (moveX > mTouchSlop && moveX > Math.abs(event.getY() - mDownY) && getParent() != null) {
                    // A sideways drag turns the month, so a scrolling parent must not take it.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_UP:
                float dx = event.getX() - mDownX;
                float dy = event.getY() - mDownY;
                if (Math.abs(dx) > mTouchSlop * 3 && Math.abs(dx) > Math.abs(dy)) {
                    if (mCalendarView != null) {
                        mCalendarView.turnMonth(dx < 0 ? 1 : -1);
                    }
                } else if (Math.abs(dx) <= mTouchSlop && Math.abs(dy) <= mTouchSlop) {
                    performClick();
                    Calendar calendar = getCalendarAt(event.getX(), event.getY());
                    if (calendar != null && mCalendarView != null) {
                        mCalendarView.onDayTapped(calendar);
                    }
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /** The day in the cell under a point of this view, or null outside the grid. */
    Calendar getCalendarAt(float x, float y) {
        if (mItemWidth <= 0 || mItemHeight <= 0) {
            return null;
        }
        int col = (int) ((x - getPaddingLeft()) / mItemWidth);
        int row = (int) ((y - getPaddingTop()) / mItemHeight);
        if (x < getPaddingLeft() || y < getPaddingTop() || col > 6) {
            return null;
        }
        int index = row * 7 + col;
        return index < mItems.size() ? mItems.get(index) : null;
    }
}
