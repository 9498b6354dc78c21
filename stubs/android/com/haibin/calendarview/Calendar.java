/*
 * Stand-in for the calendar view library com.haibin.calendarview, which no registry serves.
 * Written from the app's calls (HomeFragment, view/CustomMonthView, view/CustomWeekView), not from
 * the library's source. Lunar dates, festivals and solar terms come from cn.6tail:lunar.
 */
package com.haibin.calendarview;

import java.util.Locale;

/**
 * One day of the calendar: a Gregorian date (month 1..12) with its lunar text, festivals, solar
 * term and the mark ("scheme") the app sets on it.
 */
public class Calendar {

    private int year;
    private int month;
    private int day;
    private boolean currentDay;
    private boolean currentMonth;
    private String lunar = "";
    private String traditionFestival = "";
    private String gregorianFestival = "";
    private String solarTerm = "";
    private Calendar lunarCalendar;
    private int leapMonth;
    private String scheme;
    private int schemeColor;

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    /** True when this is today's date. */
    public boolean isCurrentDay() {
        return currentDay;
    }

    void setCurrentDay(boolean currentDay) {
        this.currentDay = currentDay;
    }

    /** True when this day belongs to the month on screen (not a leading or trailing day). */
    public boolean isCurrentMonth() {
        return currentMonth;
    }

    void setCurrentMonth(boolean currentMonth) {
        this.currentMonth = currentMonth;
    }

    /** Short lunar text for a cell: the month name on the 1st of a lunar month, else the day name. */
    public String getLunar() {
        return lunar;
    }

    void setLunar(String lunar) {
        this.lunar = lunar;
    }

    /** The first lunar (traditional) festival on this day, or "". */
    public String getTraditionFestival() {
        return traditionFestival;
    }

    void setTraditionFestival(String traditionFestival) {
        this.traditionFestival = traditionFestival;
    }

    /** The first Gregorian festival on this day, or "". */
    public String getGregorianFestival() {
        return gregorianFestival;
    }

    void setGregorianFestival(String gregorianFestival) {
        this.gregorianFestival = gregorianFestival;
    }

    /** The solar term falling on this day, or "". */
    public String getSolarTerm() {
        return solarTerm;
    }

    void setSolarTerm(String solarTerm) {
        this.solarTerm = solarTerm;
    }

    /** The lunar date of this day: year, month (1..12, leap or not) and day. */
    public Calendar getLunarCalendar() {
        return lunarCalendar;
    }

    void setLunarCalendar(Calendar lunarCalendar) {
        this.lunarCalendar = lunarCalendar;
    }

    /** The lunar month number when this day falls in a leap month, else 0. */
    public int getLeapMonth() {
        return leapMonth;
    }

    void setLeapMonth(int leapMonth) {
        this.leapMonth = leapMonth;
    }

    /** The mark text the app set for this date through CalendarView.setSchemeDate, or null. */
    public String getScheme() {
        return scheme;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    public int getSchemeColor() {
        return schemeColor;
    }

    public void setSchemeColor(int schemeColor) {
        this.schemeColor = schemeColor;
    }

    boolean hasScheme() {
        return scheme != null && !scheme.isEmpty();
    }

    boolean isSameDay(Calendar other) {
        return other != null && year == other.year && month == other.month && day == other.day;
    }

    /** The date as yyyyMMdd; the app keys its marks by it. */
    @Override
    public String toString() {
        return String.format(Locale.ROOT, "%04d%02d%02d", year, month, day);
    }
}
