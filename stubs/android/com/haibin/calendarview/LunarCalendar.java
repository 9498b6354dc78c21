/*
 * Stand-in for the calendar view library com.haibin.calendarview, which no registry serves.
 * Written from the app's calls (view/CustomMonthView, view/CustomWeekView), not from the library's
 * source. The lunar dates, names, festivals and solar terms come from cn.6tail:lunar.
 */
package com.haibin.calendarview;

import com.nlf.calendar.Lunar;
import com.nlf.calendar.Solar;
import com.nlf.calendar.util.LunarUtil;

import java.util.List;

public final class LunarCalendar {

    private LunarCalendar() {
    }

    /**
     * The full lunar date text of a lunar month (1..12) and day (1..30), e.g. "正月十五", or with
     * leap == 1 "闰六月初八".
     */
    public static String getFullLunarText(int month, int day, int leap) {
        return (leap == 1 ? "闰" : "") + LunarUtil.MONTH[month] + "月" + LunarUtil.DAY[day];
    }

    /** Fills in the lunar date, lunar text, festivals and solar term of a Gregorian day. */
    static void setupLunarCalendar(Calendar calendar) {
        Solar solar = Solar.fromYmd(calendar.getYear(), calendar.getMonth(), calendar.getDay());
        Lunar lunar = solar.getLunar();
        // cn.6tail gives a leap month as a negative month number.
        int lunarMonth = Math.abs(lunar.getMonth());
        boolean leap = lunar.getMonth() < 0;

        Calendar lunarCalendar = new Calendar();
        lunarCalendar.setYear(lunar.getYear());
        lunarCalendar.setMonth(lunarMonth);
        lunarCalendar.setDay(lunar.getDay());
        calendar.setLunarCalendar(lunarCalendar);
        calendar.setLeapMonth(leap ? lunarMonth : 0);
        calendar.setLunar(lunar.getDay() == 1
                ? lunar.getMonthInChinese() + "月"
                : lunar.getDayInChinese());
        calendar.setTraditionFestival(first(lunar.getFestivals()));
        calendar.setGregorianFestival(first(solar.getFestivals()));
        calendar.setSolarTerm(lunar.getJieQi());
    }

    private static String first(List<String> names) {
        return names.isEmpty() ? "" : names.get(0);
    }
}
