/*
 * Turns a payment amount into a queue of WAV file names for spoken playback, or into the matching
 * Chinese text. Both paths split the amount in cents into whole yuan and a two-digit remainder.
 * The file path uses buildNumberFiles and buildDecimalCentsFiles, and the text path uses
 * buildAmountChinese and amountToChinese. A pay way containing 支付宝 picks the Alipay prefix;
 * anything else, including null, gets the WeChat prefix.
 */
package com.renvoro.timer.utils

object AdminPaymentVoiceBuilder {
    fun build(payWay: String?, amount: Double): List<String> {
        val totalCents = PaymentAmountFormat.toCents(amount)
        return buildFromCents(payWay, totalCents)
    }

    /**
     * 按分计的金额拆成“元 + 角分”语音文件，生成队列播报。
     */
    fun buildFromCents(payWay: String?, totalCents: Int): List<String> {
        // Zero or negative amounts produce no playback. Example: Alipay with 12345 cents gives
        // zfbsk, 1, hundred, 20, 3, point, 4, 5, yuan.
        if (totalCents <= 0) return emptyList()
        val prefix =
            when {
                payWay?.contains("支付宝", ignoreCase = true) == true -> "zfbsk.wav"
                payWay?.contains("微信", ignoreCase = true) == true -> "wxsk.wav"
                else -> "wxsk.wav"
            }
        val yuanInt = totalCents / 100
        val cents = totalCents % 100
        return buildList {
            add(prefix)
            addAll(buildNumberFiles(yuanInt))
            if (cents > 0) {
                addAll(buildDecimalCentsFiles(cents))
            }
            add("yuan.wav")
        }
    }

    /**
     * Always speaks both digits after the point, so 5 cents becomes point, 0, 5 and 50 cents
     * becomes point, 5, 0.
     */
    private fun buildDecimalCentsFiles(cents: Int): List<String> {
        if (cents <= 0) return emptyList()
        val jiao = cents / 10
        val fen = cents % 10
        return buildList {
            add("point.wav")
            add("$jiao.wav")
            add("$fen.wav")
        }
    }

    /**
     * 播报对应的金额文本（与 buildFromCents 逻辑一致，但输出为字符串）。
     * 示例：totalCents=120 -> "微信收款一点20元"；totalCents=205 -> "微信收款二点05元"。
     */
    fun buildTextFromCents(payWay: String?, totalCents: Int): String {
        if (totalCents <= 0) return ""
        val prefix =
            when {
                payWay?.contains("支付宝", ignoreCase = true) == true -> "支付宝收款"
                payWay?.contains("微信", ignoreCase = true) == true -> "微信收款"
                else -> "微信收款"
            }
        val yuanInt = totalCents / 100
        val cents = totalCents % 100
        val amountText =
            buildAmountChinese(yuanInt = yuanInt, cents = cents)
        return "$prefix${amountText}元"
    }

    /**
     * A sub-yuan amount reads as 零, so 5 cents gives 零点05. Whole amounts get no point part, so 100
     * cents gives 一.
     */
    private fun buildAmountChinese(yuanInt: Int, cents: Int): String {
        val intText =
            if (yuanInt <= 0) {
                "零"
            } else {
                amountToChinese(yuanInt)
            }
        // 角分直接拼接为“点+两位数字”
        val jiao = cents / 10
        val fen = cents % 10
        val jiaoFenText = if (cents > 0) "点$jiao$fen" else ""
        return intText + jiaoFenText
    }

    /**
     * Below 100 it joins the tens word with the ones digit, so 25 gives 二十五. From 101 to 999, a
     * remainder below 10 adds 零, so 305 gives 三百零五. From 1000 up each digit is read on its own, so
     * 1005 gives 一零零五.
     */
    private fun amountToChinese(n: Int): String {
        if (n == 0) return "零"
        val digits = arrayOf("零","一","二","三","四","五","六","七","八","九","十","十一","十二","十三","十四","十五","十六","十七","十八","十九")
        return when {
            n < 20 -> digits[n]
            n % 10 == 0 && n <= 90 -> arrayOf("", "", "二十", "三十", "四十", "五十", "六十", "七十", "八十", "九十")[n / 10]
            n < 100 -> {
                val tens = arrayOf("", "", "二十", "三十", "四十", "五十", "六十", "七十", "八十", "九十")
                tens[n / 10] + amountToChinese(n % 10)
            }
            n == 100 -> "一百"
            n < 1000 -> {
                val h = n / 100
                val r = n % 100
                val hun = if (h == 1) "一百" else "${amountToChinese(h)}百"
                val rest =
                    when {
                        r == 0 -> ""
                        r < 10 -> "零${amountToChinese(r)}"
                        else -> amountToChinese(r)
                    }
                hun + rest
            }
            else -> n.toString().map { if (it == '0') "零" else digits[it - '0'] }.joinToString("")
        }
    }

    /**
     * Splits the yuan into hundreds, then either a whole-ten or single-digit file, or a tens file
     * plus a ones file; zero yuan speaks 0.wav. For example, 123 gives 1, hundred, 20, 3.
     */
    private fun buildNumberFiles(n: Int): List<String> {
        if (n <= 0) return listOf("0.wav")
        return buildList {
            var rem = n
            while (rem >= 100) {
                val h = rem / 100
                add("$h.wav")
                add("hundred.wav")
                rem -= h * 100
            }
            if (rem != 0) {
                if (rem < 10) add("$rem.wav")
                else if (rem % 10 == 0) add("$rem.wav")
                else {
                    val tens = (rem / 10) * 10
                    val ones = rem % 10
                    add("$tens.wav")
                    if (ones > 0) add("$ones.wav")
                }
            }
        }
    }
}
