/*
 * Stand-in for the calendar view library com.haibin.calendarview, which no registry serves.
 * Written from the app's call (HomeFragment.buildSolarTermIndex), not from the library's source.
 * The solar terms are computed by cn.6tail:lunar.
 */
package com.haibin.calendarview;

import com.nlf.calendar.JieQi;
import com.nlf.calendar.Solar;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class SolarTermUtil {

    private SolarTermUtil() {
    }

    /**
     * The 24 solar terms of a Gregorian year in date order, each as its date yyyyMMdd followed by
     * its name, e.g. "20250105小寒".
     */
    public static String[] getSolarTerms(int year) {
        List<String> terms = new ArrayList<>();
        Solar from = Solar.fromYmd(year, 1, 1);
        while (true) {
            // The next term on or after "from", counted by whole days.
            JieQi term = from.getLunar().getNextJieQi(true);
            Solar date = term.getSolar();
            if (date.getYear() != year) {
                break;
            }
            terms.add(String.format(Locale.ROOT, "%04d%02d%02d%s",
                    date.getYear(), date.getMonth(), date.getDay(), term.getName()));
            from = date.next(1);
        }
        return terms.toArray(new String[0]);
    }
}
