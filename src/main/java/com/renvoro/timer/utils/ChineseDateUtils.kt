package com.renvoro.timer.utils

import com.nlf.calendar.Lunar
import com.nlf.calendar.LunarMonth
import com.nlf.calendar.LunarYear
import com.nlf.calendar.Solar
import org.joda.time.DateTime
import org.joda.time.DateTimeConstants
import org.joda.time.Days

/**
 * 中国日期工具：农历、干支、节假日。
 * 农历换算与节气交给 cn.6tail:lunar。
 */
object ChineseDateUtils {

    /** 农历月名（不含"月"），下标 0 为正月。 */
    val LUNAR_MONTH = arrayOf("正", "二", "三", "四", "五", "六", "七", "八", "九", "十", "冬", "腊")

    /** 农历日名，下标 0 为初一。 */
    val LUNAR_DAY = arrayOf(
        "初一", "初二", "初三", "初四", "初五", "初六", "初七", "初八", "初九", "初十",
        "十一", "十二", "十三", "十四", "十五", "十六", "十七", "十八", "十九", "二十",
        "廿一", "廿二", "廿三", "廿四", "廿五", "廿六", "廿七", "廿八", "廿九", "三十"
    )

    private val WEEK_LABEL = arrayOf("周一", "周二", "周三", "周四", "周五", "周六", "周日")

    /** 公历节日：月、日、名称。 */
    private val SOLAR_HOLIDAYS = listOf(
        Triple(1, 1, "元旦"), Triple(2, 14, "情人节"), Triple(3, 8, "妇女节"), Triple(3, 12, "植树节"),
        Triple(5, 1, "劳动节"), Triple(5, 4, "青年节"), Triple(6, 1, "儿童节"), Triple(7, 1, "建党节"),
        Triple(8, 1, "建军节"), Triple(9, 10, "教师节"), Triple(10, 1, "国庆节"), Triple(12, 25, "圣诞节")
    )

    /** 农历节日：月、日、名称。腊月三十在小月里落到廿九，即除夕。 */
    private val LUNAR_HOLIDAYS = listOf(
        Triple(1, 1, "春节"), Triple(1, 15, "元宵节"), Triple(2, 2, "龙抬头"), Triple(5, 5, "端午节"),
        Triple(7, 7, "七夕节"), Triple(7, 15, "中元节"), Triple(8, 15, "中秋节"), Triple(9, 9, "重阳节"),
        Triple(12, 8, "腊八节"), Triple(12, 23, "小年"), Triple(12, 30, "除夕")
    )

    private const val QING_MING = "清明"

    data class LunarDate(val lunarYear: Int, val lunarMonth: Int, val lunarDay: Int, val isLeap: Boolean)

    data class HolidayCountdownEntry(
        val name: String,
        val month: Int,
        val day: Int,
        val isLunar: Boolean,
        val weekLabel: String,
        val daysDiff: Int
    )

    enum class TodayDecorationType { DEFAULT, SPECIAL, WEEKEND, SOLAR_TERM }

    private fun lunarOf(date: DateTime): Lunar =
        Solar.fromYmd(date.year, date.monthOfYear, date.dayOfMonth).lunar

    /** 公历转农历；闰月的月份为其本月数字，isLeap 为 true。 */
    fun solar2Lunar(date: DateTime): LunarDate {
        val lunar = lunarOf(date)
        return LunarDate(lunar.year, Math.abs(lunar.month), lunar.day, lunar.month < 0)
    }

    /** 该农历年的闰月（1..12），无闰月为 0。 */
    fun getLeapMonth(year: Int): Int = LunarYear.fromYear(year).leapMonth

    /** 该农历年闰月的天数，无闰月为 0。 */
    fun getLeapMonthDays(year: Int): Int {
        val leap = getLeapMonth(year)
        return if (leap == 0) 0 else LunarMonth.fromYm(year, -leap).dayCount
    }

    /** 农历某年某月（非闰月）的天数：29 或 30。 */
    fun getLunarMonthDays(year: Int, month: Int): Int = LunarMonth.fromYm(year, month).dayCount

    /** 农历年的总天数（含闰月）。 */
    fun getLunarYearDays(year: Int): Int = LunarYear.fromYear(year).dayCount

    /** 农历事件在该农历年实际落在哪一天：三十在小月里为廿九。 */
    fun resolveLunarEventDay(lunarYear: Int, month: Int, day: Int): Int =
        day.coerceAtMost(getLunarMonthDays(lunarYear, month))

    /** 农历某年某月某日（非闰月）对应的公历日期（当天中午），无法换算时为 null。 */
    fun findSolarDateForLunarEvent(lunarYear: Int, month: Int, day: Int): DateTime? = try {
        val solar = Lunar.fromYmd(lunarYear, month, resolveLunarEventDay(lunarYear, month, day)).solar
        DateTime(solar.year, solar.month, solar.day, 12, 0)
    } catch (e: Exception) {
        null
    }

    /** 农历日期文字，如"乙巳年闰六月初八"。 */
    fun getLunarDateText(date: DateTime): String {
        val lunar = lunarOf(date)
        val month = (if (lunar.month < 0) "闰" else "") + LUNAR_MONTH[Math.abs(lunar.month) - 1]
        return "${lunar.yearInGanZhi}年${month}月${LUNAR_DAY[lunar.day - 1]}"
    }

    /** 干支日期，如"乙巳年 癸未月 壬寅日"。 */
    fun getGanZhiDateText(date: DateTime): String {
        val lunar = lunarOf(date)
        return "${lunar.yearInGanZhi}年 ${lunar.monthInGanZhi}月 ${lunar.dayInGanZhi}日"
    }

    /**
     * 某天的节日名称，不是节日时为 null。
     * @param includeLunar 为 true 时也查农历节日与清明。
     */
    fun getHolidayNameForDate(date: DateTime, includeLunar: Boolean): String? {
        SOLAR_HOLIDAYS.firstOrNull { it.first == date.monthOfYear && it.second == date.dayOfMonth }
            ?.let { return it.third }
        if (!includeLunar) return null
        val lunar = lunarOf(date)
        if (lunar.month > 0) {
            LUNAR_HOLIDAYS.firstOrNull {
                it.first == lunar.month && resolveLunarEventDay(lunar.year, it.first, it.second) == lunar.day
            }?.let { return it.third }
        }
        return if (lunar.jieQi == QING_MING) "清明节" else null
    }

    /** 今天的装饰类型：节日 > 节气 > 周末 > 平日。 */
    fun getTodayDecorationType(): TodayDecorationType {
        val today = DateTime.now()
        return when {
            getHolidayNameForDate(today, true) != null -> TodayDecorationType.SPECIAL
            lunarOf(today).jieQi.isNotEmpty() -> TodayDecorationType.SOLAR_TERM
            today.dayOfWeek >= DateTimeConstants.SATURDAY -> TodayDecorationType.WEEKEND
            else -> TodayDecorationType.DEFAULT
        }
    }

    /** 某公历年内全部节日（含清明），按日期排序，daysDiff 为距今天数（已过为负）。 */
    fun getAllHolidayCountdownsForYear(year: Int): List<HolidayCountdownEntry> {
        val today = DateTime.now().toLocalDate()
        val found = mutableListOf<Pair<DateTime, HolidayCountdownEntry>>()
        fun add(date: DateTime, name: String, month: Int, day: Int, isLunar: Boolean) {
            if (date.year != year) return
            val diff = Days.daysBetween(today, date.toLocalDate()).days
            found.add(date to HolidayCountdownEntry(name, month, day, isLunar, WEEK_LABEL[date.dayOfWeek - 1], diff))
        }
        SOLAR_HOLIDAYS.forEach { (m, d, name) -> add(DateTime(year, m, d, 12, 0), name, m, d, false) }
        // 农历节日可能落在上一农历年（如腊八、除夕在一月），两个农历年都查。
        for (lunarYear in year - 1..year) {
            LUNAR_HOLIDAYS.forEach { (m, d, name) ->
                val date = findSolarDateForLunarEvent(lunarYear, m, d) ?: return@forEach
                add(date, name, m, resolveLunarEventDay(lunarYear, m, d), true)
            }
        }
        Solar.fromYmd(year, 1, 1).lunar.jieQiTable[QING_MING]?.let {
            add(DateTime(it.year, it.month, it.day, 12, 0), "清明节", it.month, it.day, false)
        }
        return found.sortedBy { it.first }.map { it.second }
    }
}
