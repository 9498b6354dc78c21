/*
 * Converts money amounts between Double, decimal strings, JSON values and integer cents, always
 * truncating toward zero at two decimal places. Inputs are turned into cents first, and
 * subtraction and formatting work on those cents.
 */
package com.renvoro.timer.utils

import java.math.BigDecimal
import java.math.RoundingMode
import org.json.JSONObject

/**
 * 记账金额：全链路以「分」为单位的 [Int] 存储与累加；展示与导入解析用 [BigDecimal] 限定为两位小数。
 * 禁止对金额用 [Double] 做加减。
 */
object PaymentAmountFormat {

    private const val MONEY_SCALE = 2

    /**
     * 将原始 Double 截断为两位小数的 [BigDecimal]；出错时返回 0.00。
     */
    fun toAmountBigDecimal(amount: Double): BigDecimal = try {
        // valueOf uses the Double's shortest decimal text, so 0.1 stays exactly 0.1; DOWN
        // truncates, e.g. 12.349 becomes 12.34 and -1.239 becomes -1.23. NaN or infinity throws
        // and yields 0.00.
        BigDecimal.valueOf(amount).setScale(MONEY_SCALE, RoundingMode.DOWN)
    } catch (_: Exception) {
        BigDecimal.ZERO.setScale(MONEY_SCALE, RoundingMode.DOWN)
    }

    /** 分（截断后的两位小数换算为分）。 */
    fun toCents(amount: Double): Int = toAmountBigDecimal(amount).movePointRight(MONEY_SCALE).toInt()

    fun toCentsFromString(amount: String): Int {
        val t = amount.trim()
        if (t.isEmpty()) return 0
        return try {
            // Surrounding spaces are ignored, so " 3.999 " gives 399; non-numeric text falls to
            // the catch and gives 0.
            BigDecimal(t).setScale(MONEY_SCALE, RoundingMode.DOWN).movePointRight(MONEY_SCALE).toInt()
        } catch (_: Exception) {
            0
        }
    }

    fun fromCents(cents: Int): Double =
        BigDecimal.valueOf(cents.toLong(), MONEY_SCALE).toDouble()

    /**
     * 差 = 总 - 已（先换算为分再相减，无二进制浮点歧义），结果不小于 0。
     */
    fun subtractMoneyDeltaCents(total: Double, already: Double): Int =
        (toCents(total) - toCents(already)).coerceAtLeast(0)

    /**
     * Clamped at zero, so a total of 10.0 against 12.5 already paid gives 0.0.
     */
    fun subtractMoneyDelta(total: Double, already: Double): Double =
        fromCents(subtractMoneyDeltaCents(total, already))

    fun formatCanonical(cents: Int): String =
        BigDecimal.valueOf(cents.toLong(), MONEY_SCALE).stripTrailingZeros().toPlainString()

    fun formatCanonical(amount: Double): String = formatCanonical(toCents(amount))

    fun formatForDisplay(amount: Double): String = formatCanonical(toCents(amount))

    fun formatForDisplay(cents: Int): String = formatCanonical(cents)

    /** 读取 JSON 中的金额（字符串或数字），直接得到分。 */
    fun readStoredCents(obj: JSONObject, key: String): Int {
        if (!obj.has(key)) return 0
        // A JSON null value is neither String nor Number, so the fallback optDouble returns 0.0.
        return when (val raw = obj.opt(key)) {
            is String -> toCentsFromString(raw)
            is Number -> toCents(raw.toDouble())
            else -> toCents(obj.optDouble(key, 0.0))
        }
    }
}
