/*
 * Keeps a small JSON history of announcements, payment broadcasts and battery readings in one
 * app-private file, grouped into per-day objects keyed by local date. Every writer follows the
 * same steps while holding one shared monitor: load the root, find or prepend the day object,
 * append to one of its arrays, cut the list to three days, and save. `saveJson` falls back to
 * SharedPreferences when the file cannot be written. `loadJson` reads the file first and falls
 * back to the SharedPreferences copy, which it then copies into the file. The readers reload the
 * root on each call and turn the day arrays into the data classes, display rows or money totals
 * the callers need.
 */
package com.renvoro.timer.utils

import android.content.Context
import android.content.Intent
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * A singleton, so the lock object and the file path are shared by every caller in the process.
 */
object AlarmHistoryManager {
    private const val TAG = "AlarmHistoryManager"

    /**
     * The one monitor used for every read-modify-write of the history. The load, change and save
     * of one record must happen under it together, or two writers could each load the same root
     * and the later save would drop the earlier record.
     */
    @Suppress("MayBeConstant")
    private val fileLockSync = Any()

    /**
     * The getter builds a new formatter on each access because SimpleDateFormat is not
     * thread-safe. Keys use the default time zone, so a day is a local calendar day, for example
     * "2024-03-05".
     */
    private val keyDateFormat: SimpleDateFormat
        get() = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
    /**
     * Human-readable date kept as `displayDate` in each day object and shown as-is by the readers.
     * A new instance is made on each access for the same thread-safety reason as the key format.
     */
    private val displayDateFormat: SimpleDateFormat
        get() = SimpleDateFormat("yyyy年M月d日", Locale.CHINA)
    /**
     * SharedPreferences file and key hold the older copy of the history, and also the fallback
     * copy when the file write fails.
     */
    private const val PREFS_NAME = "alarm_history_prefs"
    private const val KEY_HISTORY = "history_json"
    private const val FILE_NAME = "alarm_history.json"

    /**
     * One summary row: the distinct time labels of a day, how many there are, and the labels
     * joined into one string.
     */
    data class DisplayRow(
        val date: String,
        val count: Int,
        val timesText: String
    )

    /**
     * A single battery reading. The percent is kept only when it is within 0..100.
     */
    data class BatteryMonitorEntry(
        val batteryPercent: Int,
        val monitorTimeMillis: Long
    )

    /**
     * Everything read back for one day. Each list is sorted newest first by
     * `getRecent3DaysDetailed`.
     */
    data class DayDetail(
        val displayDate: String,
        val entries: List<DetailEntry>,
        val payments: List<PaymentEntry> = emptyList(),
        val batteryMonitors: List<BatteryMonitorEntry> = emptyList()
    )

    /**
     * One announcement with its target label ("HH:mm"), when it actually fired, the signed error
     * in ms, and the accuracy label derived from that error.
     */
    data class DetailEntry(
        val targetTimeLabel: String,
        val triggerTimeMillis: Long,
        val errorMs: Long,
        val accuracyLabel: String,
        val triggerMechanism: String
    )

    /**
     * Holds either a per-order payment (`payWay` set, `amount` used) or an older aggregate row
     * (`payWay` empty, the two totals used). The unused side keeps its default values.
     */
    data class PaymentEntry(
        val paymentTimeMillis: Long,
        val amount: Double = 0.0,
        val payWay: String = "",
        val wechatTotal: Double = 0.0,
        val alipayTotal: Double = 0.0
    ) {
        /**
         * An empty `payWay` marks the older aggregate format, which has no per-order label.
         */
        fun isPerOrderEntry(): Boolean = payWay.isNotEmpty()
        /**
         * For an aggregate row with totals 12.5 and 3.0 this returns 15.5. A per-order row returns
         * only its own amount.
         */
        fun displayAmount(): Double = if (isPerOrderEntry()) amount else wechatTotal + alipayTotal
    }

    /**
     * Adds a short time label such as "8点" to the `times` list of the day that the target time
     * falls on. That list feeds `getRecent3DaysForDisplay`. Errors are logged and swallowed, so a
     * failed write never reaches the caller.
     */
    fun appendNow(
        context: Context,
        isAutoAnnouncement: Boolean = true,
        targetHour: Int = -1,
        targetMinute: Int = -1,
        targetTimeMillis: Long = 0L
    ) {
        // Manual previews pass false and leave no trace in the history.
        if (!isAutoAnnouncement) {
            LogUtils.d(TAG, "跳过手动触发的报时记录（如试听）")
            return
        }

        try {
            // targetTimeMillis 优先用于归属日期
            val cal = Calendar.getInstance()
            // A positive target time chooses the day. Otherwise the current time is used, so an
            // alarm aimed at 23:59 but recorded after midnight still lands on the earlier day.
            if (targetTimeMillis > 0) {
                cal.timeInMillis = targetTimeMillis
            }
            val dateKey = keyDateFormat.format(cal.time)
            // Negative hour or minute means "not given", and the value is taken from the chosen
            // calendar instead.
            val hour = if (targetHour >= 0) targetHour else cal.get(Calendar.HOUR_OF_DAY)
            val minute = if (targetMinute >= 0) targetMinute else cal.get(Calendar.MINUTE)
            // Whole hours omit the minutes: 8:00 gives "8点", and 12:30 gives "12点30分".
            val timeLabel = if (minute == 0) "${hour}点" else "${hour}点${minute}分"

            LogUtils.d(TAG, "记录报时: 目标时间=${hour}:${minute}, timeLabel=$timeLabel, 归属日期=$dateKey")

            synchronized(fileLockSync) {
            val root = loadJson(context)
            // If the root has no `days` array, an empty one is attached to it so the lookup below
            // and the trim step always find an array.
            val daysArr = root.optJSONArray("days") ?: JSONArray().also { root.put("days", it) }

            var todayObj: JSONObject? = null
            for (i in 0 until daysArr.length()) {
                val obj = daysArr.getJSONObject(i)
                if (obj.optString("dateKey") == dateKey) {
                    todayObj = obj
                    break
                }
            }
            // A missing day is created and put first in a rebuilt array. This keeps `days` ordered
            // from the most recently created day to the oldest, which the trim step depends on.
            if (todayObj == null) {
                todayObj = JSONObject().apply {
                    put("dateKey", dateKey)
                    put("displayDate", displayDateFormat.format(cal.time))
                    put("times", JSONArray())
                }
                val tmp = JSONArray()
                tmp.put(todayObj)
                for (i in 0 until daysArr.length()) tmp.put(daysArr.getJSONObject(i))
                root.put("days", tmp)
            }

            // The search or the creation above has always set `todayObj` by this point.
            val today = todayObj!!
            val times = today.optJSONArray("times") ?: JSONArray().also { today.put("times", it) }
            // Only a repeat of the last label is skipped, so "8点","8点" collapses but
            // "8点","9点","8点" keeps all three.
            if (times.length() == 0 || times.getString(times.length() - 1) != timeLabel) {
                times.put(timeLabel)
            }

            // Keeps the first three day objects, which are the three most recently created ones
            // (not the three latest by date). Older days are dropped from the saved file.
            val trimmed = JSONArray()
            val newDays = root.getJSONArray("days")
            val take = minOf(3, newDays.length())
            for (i in 0 until take) trimmed.put(newDays.getJSONObject(i))
            root.put("days", trimmed)

            saveJson(context, root)
            } // end synchronized
        } catch (e: Exception) {
            LogUtils.e(TAG, "appendNow failed", e)
        }
    }

    /**
     * Records one detailed announcement entry (target, actual fire time, error, accuracy,
     * mechanism) in the day's `entries` array. It also keeps `times` in step, so both views show
     * the announcement. Errors are logged and swallowed.
     */
    fun appendDetail(
        context: Context,
        isAutoAnnouncement: Boolean = true,
        targetHour: Int,
        targetMinute: Int,
        triggerTimeMillis: Long,
        errorMs: Long,
        triggerMechanism: String,
        targetTimeMillis: Long = 0L
    ) {
        if (!isAutoAnnouncement) return
        try {
            // targetTimeMillis 优先用于归属日期
            val cal = Calendar.getInstance()
            if (targetTimeMillis > 0) {
                cal.timeInMillis = targetTimeMillis
            }
            val dateKey = keyDateFormat.format(cal.time)
            // Zero-padded target label, for example hour 8 and minute 5 give "08:05". It is also
            // the key used to replace an earlier entry for the same moment.
            val targetLabel = "${"%02d".format(targetHour)}:${"%02d".format(targetMinute)}"

            synchronized(fileLockSync) {
                val root = loadJson(context)
                val daysArr = root.optJSONArray("days") ?: JSONArray().also { root.put("days", it) }

                var todayObj: JSONObject? = null
                for (i in 0 until daysArr.length()) {
                    val obj = daysArr.getJSONObject(i)
                    if (obj.optString("dateKey") == dateKey) {
                        todayObj = obj
                        break
                    }
                }
                if (todayObj == null) {
                    // New days created here get both the `times` and the `entries` arrays.
                    todayObj = JSONObject().apply {
                        put("dateKey", dateKey)
                        put("displayDate", displayDateFormat.format(cal.time))
                        put("times", JSONArray())
                        put("entries", JSONArray())
                    }
                    val tmp = JSONArray()
                    tmp.put(todayObj)
                    for (i in 0 until daysArr.length()) tmp.put(daysArr.getJSONObject(i))
                    root.put("days", tmp)
                }

                val today = todayObj!!

                // 兼容旧数据：确保 times 也有记录
                try {
                    // Writes the same short label that `appendNow` would, skipping only a repeat
                    // of the last label. Any failure here is ignored so the detailed entry is
                    // still saved.
                    val times = today.optJSONArray("times") ?: JSONArray().also { today.put("times", it) }
                    val simpleLabel = if (targetMinute == 0) "${targetHour}点" else "${targetHour}点${targetMinute}分"
                    if (times.length() == 0 || times.getString(times.length() - 1) != simpleLabel) {
                        times.put(simpleLabel)
                    }
                } catch (e: Exception) {
                }

                // A day created by another writer may lack `entries`, so the array is added when
                // needed.
                val entries = today.optJSONArray("entries") ?: JSONArray().also { today.put("entries", it) }
                // 查找并移除同一时刻点（targetLabel 相同）的旧记录
                for (j in entries.length() - 1 downTo 0) {
                    val existingEntry = entries.optJSONObject(j)
                    // The loop walks from the end and removes only the newest entry with this
                    // label. The new entry appended below then takes its place, so repeated
                    // triggers of one moment keep only the latest.
                    if (existingEntry?.optString("targetTime") == targetLabel) {
                        entries.remove(j)
                        LogUtils.d(TAG, "发现重复时刻点 $targetLabel，移除旧记录，将用新记录覆盖")
                        break
                    }
                }

                val entry = JSONObject().apply {
                    put("targetTime", targetLabel)
                    put("triggerTimeMillis", triggerTimeMillis)
                    put("errorMs", errorMs)
                    // The accuracy is stored as a label. Readers use this stored label, and
                    // compute it from `errorMs` only when the field is absent.
                    put("accuracy", accuracyLabelForError(errorMs))
                    put("mechanism", triggerMechanism)
                }
                entries.put(entry)

                // Same three-day cut as in `appendNow`.
                val trimmed = JSONArray()
                val newDays = root.getJSONArray("days")
                val take = minOf(3, newDays.length())
                for (i in 0 until take) trimmed.put(newDays.getJSONObject(i))
                root.put("days", trimmed)

                saveJson(context, root)
            } // end synchronized
        } catch (e: Exception) {
            LogUtils.e(TAG, "appendDetail failed", e)
        }
    }

    /**
     * Input for per-order payment logging. The amount is in cents, and the order id is the key
     * used to drop duplicates.
     */
    data class PaymentLogItem(
        val orderId: String,
        val amountCents: Int,
        val payWayLabel: String,
        val paymentTimeMillis: Long
    )

    /**
     * Logs each valid, not-yet-seen order as its own entry, and only for users whose cached admin
     * check passes. Each item is written with a separate load and save.
     */
    fun appendPaymentRecords(context: Context, items: List<PaymentLogItem>) {
        val appContext = context.applicationContext
        if (!AdminRoleManager.isAdminCached(appContext)) {
            LogUtils.d(TAG, "非管理员用户，跳过收款记录")
            return
        }
        /**
         * Items with a blank id, a non-positive amount or no payment time are dropped without a
         * log line.
         */
        val validItems = items.filter { item ->
            item.orderId.isNotBlank() && item.amountCents > 0 && item.paymentTimeMillis > 0
        }
        if (validItems.isEmpty()) return

        for (item in validItems) {
            // This quick check looks only at today's day object by current time. The locked check
            // in `appendSinglePaymentRecord` also covers the day the payment belongs to.
            if (hasOrderIdForToday(context, item.orderId)) continue
            appendSinglePaymentRecord(context, item)
        }
    }

    /**
     * Adds one payment to the day of its payment time and then broadcasts the update. A duplicate
     * order id on that day stops the write, with no trim, save or broadcast.
     */
    private fun appendSinglePaymentRecord(
        context: Context,
        item: PaymentLogItem
    ) {
        try {
            val payTimeCal = Calendar.getInstance()
            payTimeCal.timeInMillis = item.paymentTimeMillis
            // The payment's own timestamp picks the day, so a late-delivered payment from
            // yesterday is filed under yesterday while that day object still exists.
            val dateKey = keyDateFormat.format(payTimeCal.time)
            val paymentTimeMillis = item.paymentTimeMillis

            LogUtils.d(
                TAG,
                "记录收款播报: ${item.payWayLabel}=${PaymentAmountFormat.formatCanonical(item.amountCents)} " +
                    "收款时间=${displayDateFormat.format(payTimeCal.time)} order=${item.orderId}"
            )

            synchronized(fileLockSync) {
                val root = loadJson(context)
                val daysArr = root.optJSONArray("days") ?: JSONArray().also { root.put("days", it) }

                var todayObj: JSONObject? = null
                for (i in 0 until daysArr.length()) {
                    val obj = daysArr.getJSONObject(i)
                    if (obj.optString("dateKey") == dateKey) {
                        todayObj = obj
                        break
                    }
                }
                if (todayObj == null) {
                    // Days created here carry `entries` and `payments` but no `times`.
                    // `getRecent3DaysForDisplay` therefore skips a day that only has payments.
                    todayObj = JSONObject().apply {
                        put("dateKey", dateKey)
                        put("displayDate", displayDateFormat.format(payTimeCal.time))
                        put("entries", JSONArray())
                        put("payments", JSONArray())
                    }
                    val tmp = JSONArray()
                    tmp.put(todayObj)
                    for (i in 0 until daysArr.length()) tmp.put(daysArr.getJSONObject(i))
                    root.put("days", tmp)
                }

                val today = todayObj!!
                val payments = today.optJSONArray("payments") ?: JSONArray().also { today.put("payments", it) }
                // This is the check made under the lock. It catches repeats that arrive between
                // the unlocked check in the caller and this write.
                if (hasOrderIdInPayments(payments, item.orderId)) {
                    LogUtils.d(TAG, "订单 ${item.orderId} 已存在于播报日志，跳过")
                    // Returning from inside `synchronized` leaves the block normally and releases
                    // the monitor.
                    return
                }

                payments.put(JSONObject().apply {
                    put("paymentTimeMillis", paymentTimeMillis)
                    put("payWay", item.payWayLabel)
                    // The amount is stored in the canonical text form.
                    // `PaymentAmountFormat.readStoredCents` turns it back into cents when reading.
                    put("amount", PaymentAmountFormat.formatCanonical(item.amountCents))
                    put("orderId", item.orderId)
                })

                trimDaysToRecentThree(root)

                saveJson(context, root)
                // Broadcast after the save so receivers that reload see the new payment. It is
                // limited to this app's own package.
                sendPaymentHistoryUpdatedBroadcast(context)
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "appendSinglePaymentRecord failed", e)
        }
    }

    /**
     * Shared form of the three-day cut. It relies on new days being put first, so indexes 0..2 are
     * the most recently created.
     */
    private fun trimDaysToRecentThree(root: JSONObject) {
        val trimmed = JSONArray()
        val newDays = root.getJSONArray("days")
        val take = minOf(3, newDays.length())
        for (i in 0 until take) trimmed.put(newDays.getJSONObject(i))
        root.put("days", trimmed)
    }

    /**
     * Package-scoped broadcast telling in-app listeners that the history changed. A send failure
     * is only logged.
     */
    private fun sendPaymentHistoryUpdatedBroadcast(context: Context) {
        try {
            val intent = Intent("com.renvoro.timer.ACTION_ALARM_HISTORY_UPDATED").apply {
                setPackage(context.packageName)
            }
            context.sendBroadcast(intent)
        } catch (e: Exception) {
            LogUtils.e(TAG, "发送收款记录更新广播失败", e)
        }
    }

    /**
     * Matches a trimmed id against both the current `orderId` field and the older `orderSignature`
     * field. Rows from either format therefore block a duplicate, and a blank target never
     * matches.
     */
    private fun hasOrderIdInPayments(payments: JSONArray, orderId: String): Boolean {
        val targetId = orderId.trim()
        if (targetId.isEmpty()) return false
        for (i in 0 until payments.length()) {
            val item = payments.optJSONObject(i) ?: continue
            val recordedId = item.optString("orderId", "").trim()
            if (recordedId.isNotEmpty() && recordedId == targetId) return true
            val legacySignature = item.optString("orderSignature", "").trim()
            if (legacySignature.isNotEmpty() && legacySignature == targetId) return true
        }
        return false
    }

    /**
     * True only if today's day object (by current local date) already holds this order id or
     * signature. A read failure or a missing `days` array gives false.
     */
    fun hasOrderIdForToday(context: Context, orderId: String): Boolean {
        if (orderId.isBlank()) return false
        try {
            // The key comes from the current clock, not from a payment time, so payments on other
            // days are not searched here.
            val cal = Calendar.getInstance()
            val dateKey = keyDateFormat.format(cal.time)
            val root = loadJson(context)
            val daysArr = root.optJSONArray("days") ?: return false
            for (i in 0 until daysArr.length()) {
                val obj = daysArr.optJSONObject(i) ?: continue
                if (obj.optString("dateKey") == dateKey) {
                    val payments = obj.optJSONArray("payments")
                    if (payments != null && hasOrderIdInPayments(payments, orderId)) return true
                }
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "hasOrderIdForToday failed", e)
        }
        return false
    }

    /**
     * Older aggregate logging: one row holding the day's two totals, optionally tagged with a
     * signature used to skip duplicates. It uses the current time both as the day and as
     * `triggerTimeMillis`.
     */
    @Suppress("unused")
    fun appendPaymentRecord(
        context: Context,
        wechatTotalCents: Int,
        alipayTotalCents: Int,
        orderSignature: String? = null
    ) {
        if (!AdminRoleManager.isAdminCached(context.applicationContext)) {
            LogUtils.d(TAG, "非管理员用户，跳过收款记录")
            return
        }
        // Skipped only when both totals are zero or negative. A single positive total is enough to
        // write a row.
        if (wechatTotalCents <= 0 && alipayTotalCents <= 0) {
            LogUtils.d(TAG, "跳过无金额的收款记录")
            return
        }
        try {
            val cal = Calendar.getInstance()
            val dateKey = keyDateFormat.format(cal.time)
            // triggerTimeMillis 使用当前时间（收款触发时间）
            val triggerTimeMillis = cal.timeInMillis

            LogUtils.d(TAG, "记录收款播报: 微信=${PaymentAmountFormat.formatCanonical(wechatTotalCents)}, 支付宝=${PaymentAmountFormat.formatCanonical(alipayTotalCents)}")

            synchronized(fileLockSync) {
            val root = loadJson(context)
            val daysArr = root.optJSONArray("days") ?: JSONArray().also { root.put("days", it) }

            var todayObj: JSONObject? = null
            for (i in 0 until daysArr.length()) {
                val obj = daysArr.getJSONObject(i)
                if (obj.optString("dateKey") == dateKey) {
                    todayObj = obj
                    break
                }
            }
            if (todayObj == null) {
                todayObj = JSONObject().apply {
                    put("dateKey", dateKey)
                    put("displayDate", displayDateFormat.format(cal.time))
                    put("entries", JSONArray())
                    put("payments", JSONArray())
                }
                val tmp = JSONArray()
                tmp.put(todayObj)
                for (i in 0 until daysArr.length()) tmp.put(daysArr.getJSONObject(i))
                root.put("days", tmp)
            }

            val today = todayObj!!
            val payments = today.optJSONArray("payments") ?: JSONArray().also { today.put("payments", it) }

            // Without a signature there is no duplicate check, so each call adds a row.
            if (!orderSignature.isNullOrBlank()) {
                for (i in 0 until payments.length()) {
                    val item = payments.optJSONObject(i) ?: continue
                    val recorded = item.optString("orderSignature", "").trim()
                    if (recorded.isNotEmpty() && recorded == orderSignature.trim()) {
                        LogUtils.d(TAG, "检测到相同订单签名(${orderSignature.trim()})的收款记录，跳过重复写入")
                        return
                    }
                }
            }

            // No `payWay` or `paymentTimeMillis` is written. Readers treat the empty `payWay` as
            // the aggregate format and fall back to `triggerTimeMillis` for its time.
            val payment = JSONObject().apply {
                put("triggerTimeMillis", triggerTimeMillis)
                put("wechatTotal", PaymentAmountFormat.formatCanonical(wechatTotalCents))
                put("alipayTotal", PaymentAmountFormat.formatCanonical(alipayTotalCents))
                if (!orderSignature.isNullOrBlank()) {
                    put("orderSignature", orderSignature.trim())
                }
            }
            payments.put(payment)

            trimDaysToRecentThree(root)

            saveJson(context, root)
            sendPaymentHistoryUpdatedBroadcast(context)
            } // end synchronized
        } catch (e: Exception) {
            LogUtils.e(TAG, "appendPaymentRecord failed", e)
        }
    }

    /**
     * Maps the absolute error to a label: within 10 s gives "优秀", within 60 s gives "良好", within
     * 120 s gives "一般", and anything larger gives "兜底". For example, -45000 ms has abs 45000 and
     * gives "良好".
     */
    private fun accuracyLabelForError(errorMs: Long): String {
        val abs = kotlin.math.abs(errorMs)
        return when {
            abs <= 10_000L -> "优秀"
            abs <= 60_000L -> "良好"
            abs <= 120_000L -> "一般"
            else -> "兜底"
        }
    }

    /**
     * Appends one battery reading to the day of its timestamp and broadcasts the update. The time
     * defaults to now, and failures are logged and swallowed.
     */
    fun appendBatteryMonitorRecord(
        context: Context,
        batteryPercent: Int,
        monitorTimeMillis: Long = System.currentTimeMillis()
    ) {
        // Readings outside 0..100 are dropped before any file access. The reader filters on the
        // same range.
        if (batteryPercent < 0 || batteryPercent > 100) return
        try {
            val cal = Calendar.getInstance()
            // The reading's own time picks the day, as in the payment path.
            cal.timeInMillis = monitorTimeMillis
            val dateKey = keyDateFormat.format(cal.time)

            synchronized(fileLockSync) {
                val root = loadJson(context)
                val daysArr = root.optJSONArray("days") ?: JSONArray().also { root.put("days", it) }

                var todayObj: JSONObject? = null
                for (i in 0 until daysArr.length()) {
                    val obj = daysArr.getJSONObject(i)
                    if (obj.optString("dateKey") == dateKey) {
                        todayObj = obj
                        break
                    }
                }

                if (todayObj == null) {
                    todayObj = JSONObject().apply {
                        put("dateKey", dateKey)
                        put("displayDate", displayDateFormat.format(cal.time))
                        put("entries", JSONArray())
                        put("payments", JSONArray())
                        put("batteryMonitors", JSONArray())
                    }
                    val tmp = JSONArray()
                    tmp.put(todayObj)
                    for (i in 0 until daysArr.length()) tmp.put(daysArr.getJSONObject(i))
                    root.put("days", tmp)
                }

                val today = todayObj!!
                // Days created by other writers may lack this array, so it is added when needed.
                val monitors = today.optJSONArray("batteryMonitors") ?: JSONArray().also { today.put("batteryMonitors", it) }

                monitors.put(JSONObject().apply {
                    put("batteryPercent", batteryPercent)
                    put("monitorTimeMillis", monitorTimeMillis)
                })

                val trimmed = JSONArray()
                val newDays = root.getJSONArray("days")
                val take = minOf(3, newDays.length())
                for (i in 0 until take) trimmed.put(newDays.getJSONObject(i))
                root.put("days", trimmed)

                saveJson(context, root)
                // The broadcast happens after the save and has its own catch, so a send failure is
                // logged under its own message without undoing the write.
                try {
                    val intent = Intent("com.renvoro.timer.ACTION_ALARM_HISTORY_UPDATED").apply {
                        setPackage(context.packageName)
                    }
                    context.sendBroadcast(intent)
                } catch (e: Exception) {
                    LogUtils.e(TAG, "发送电量监控记录更新广播失败", e)
                }
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "appendBatteryMonitorRecord failed", e)
        }
    }

    /** 是否已记录该订单签名的收款记录 */
    fun hasPaymentRecordForToday(context: Context, orderSignature: String): Boolean {
        // A blank signature is never treated as recorded. Otherwise the lookup is the same as for
        // order ids, because both fields are compared.
        if (orderSignature.isBlank()) return false
        return hasOrderIdForToday(context, orderSignature)
    }

    /**
     * 对账用：窗口内 payWay=微信/支付宝 行及旧版汇总行的金额累计（分→元），及「已播报」订单 id 集合。
     */
    fun getBroadcastReconcileInWindow(
        context: Context,
        startMs: Long,
        endMs: Long
    ): Triple<Double, Double, Set<String>> {
        // Returns the WeChat total, the Alipay total and the set of played ids for payments whose
        // time falls in the window. Any failure gives zeros and an empty set.
        return try {
            val root = loadJson(context)
            val daysArr = root.optJSONArray("days") ?: return Triple(0.0, 0.0, emptySet())
            var wechatCents = 0
            var alipayCents = 0
            val played = HashSet<String>()

            // Both ends are inclusive: startMs..endMs.
            fun inWindow(t: Long) = t in startMs..endMs

            for (i in 0 until daysArr.length()) {
                val day = daysArr.optJSONObject(i) ?: continue
                val payments = day.optJSONArray("payments") ?: continue
                for (j in 0 until payments.length()) {
                    val item = payments.optJSONObject(j) ?: continue
                    val payWay = item.optString("payWay", "").trim()
                    // Per-order rows carry `paymentTimeMillis`. Older aggregate rows only have
                    // `triggerTimeMillis`, which is used instead.
                    val pt = when {
                        item.has("paymentTimeMillis") -> item.optLong("paymentTimeMillis", 0L)
                        else -> item.optLong("triggerTimeMillis", 0L)
                    }
                    if (pt <= 0L || !inWindow(pt)) continue
                    // The order id is preferred, and the older signature is used when there is no
                    // id. Rows with neither still add money but no id.
                    val orderId = item.optString("orderId", "").trim().ifEmpty {
                        item.optString("orderSignature", "").trim()
                    }
                    if (orderId.isNotEmpty()) {
                        played.add(orderId)
                    }
                    // A per-order row counts by substring of its pay-way label. A label matching
                    // neither "微信" nor "支付宝" adds nothing.
                    if (payWay.isNotEmpty()) {
                        val amountCents = PaymentAmountFormat.readStoredCents(item, "amount")
                        when {
                            payWay.contains("微信") -> wechatCents += amountCents
                            payWay.contains("支付宝") -> alipayCents += amountCents
                        }
                    } else {
                        // An older aggregate row adds both of its stored totals.
                        wechatCents += PaymentAmountFormat.readStoredCents(item, "wechatTotal")
                        alipayCents += PaymentAmountFormat.readStoredCents(item, "alipayTotal")
                    }
                }
            }
            Triple(
                PaymentAmountFormat.fromCents(wechatCents),
                PaymentAmountFormat.fromCents(alipayCents),
                played
            )
        } catch (e: Exception) {
            LogUtils.e(TAG, "getBroadcastReconcileInWindow failed", e)
            Triple(0.0, 0.0, emptySet())
        }
    }

    /**
     * 计算本地今日已播报收款金额（微信/支付宝）。
     */
    fun getTodayBroadcastTotals(context: Context): Pair<Double, Double> {
        // Sums today's per-order and aggregate payments into the two totals, in the same way as
        // the window method but limited to the current local date's day object. Any failure gives
        // (0.0, 0.0).
        return try {
            val cal = Calendar.getInstance()
            val todayKey = keyDateFormat.format(cal.time)
            val root = loadJson(context)
            val daysArr = root.optJSONArray("days") ?: return Pair(0.0, 0.0)

            var wechatCents = 0
            var alipayCents = 0
            for (i in 0 until daysArr.length()) {
                val day = daysArr.optJSONObject(i) ?: continue
                if (day.optString("dateKey") != todayKey) continue
                val payments = day.optJSONArray("payments") ?: continue
                for (j in 0 until payments.length()) {
                    val item = payments.optJSONObject(j) ?: continue
                    val payWay = item.optString("payWay", "").trim()
                    if (payWay.isNotEmpty()) {
                        val amountCents = PaymentAmountFormat.readStoredCents(item, "amount")
                        when {
                            payWay.contains("微信") -> wechatCents += amountCents
                            payWay.contains("支付宝") -> alipayCents += amountCents
                        }
                    } else {
                        wechatCents += PaymentAmountFormat.readStoredCents(item, "wechatTotal")
                        alipayCents += PaymentAmountFormat.readStoredCents(item, "alipayTotal")
                    }
                }
                // Each date key is expected only once, so the scan stops after the first matching
                // day.
                break
            }
            Pair(
                PaymentAmountFormat.fromCents(wechatCents),
                PaymentAmountFormat.fromCents(alipayCents)
            )
        } catch (e: Exception) {
            LogUtils.e(TAG, "getTodayBroadcastTotals failed", e)
            Pair(0.0, 0.0)
        }
    }

    /**
     * These comparators put the larger timestamp first, so lists sort newest first.
     */
    private fun byTriggerTimeDescending(): Comparator<DetailEntry> =
        Comparator { a, b -> b.triggerTimeMillis.compareTo(a.triggerTimeMillis) }

    private fun byPaymentTimeDescending(): Comparator<PaymentEntry> =
        Comparator { a, b -> b.paymentTimeMillis.compareTo(a.paymentTimeMillis) }

    private fun byMonitorTimeDescending(): Comparator<BatteryMonitorEntry> =
        Comparator { a, b -> b.monitorTimeMillis.compareTo(a.monitorTimeMillis) }

    /**
     * Builds at most three `DayDetail` objects from the stored days, in stored order (most
     * recently created first). Rows that cannot be read are skipped, and any failure gives an
     * empty list.
     */
    fun getRecent3DaysDetailed(context: Context): List<DayDetail> {
        return try {
            val root = loadJson(context)
            val daysArr = root.optJSONArray("days") ?: return emptyList()
            if (daysArr.length() == 0) return emptyList()

            val out = mutableListOf<DayDetail>()
            for (i in 0 until daysArr.length()) {
                // The three-day limit is also applied here, in case the stored file holds more
                // days.
                if (out.size >= 3) break
                val obj = daysArr.getJSONObject(i)
                val display = obj.optString("displayDate")
                val entriesArr = obj.optJSONArray("entries") ?: JSONArray()
                val paymentsArr = obj.optJSONArray("payments") ?: JSONArray()
                val batteryMonitorsArr = obj.optJSONArray("batteryMonitors") ?: JSONArray()
                val entries = mutableListOf<DetailEntry>()
                for (j in 0 until entriesArr.length()) {
                    val e = entriesArr.optJSONObject(j) ?: continue
                    val target = e.optString("targetTime")
                    val trigger = e.optLong("triggerTimeMillis", 0L)
                    val errorMs = e.optLong("errorMs", 0L)
                    // 没有 accuracy 字段时按误差计算；旧的“异常”标签显示为“兜底”
                    val accuracy = e.optString("accuracy", accuracyLabelForError(errorMs)).let { acc ->
                        if (acc == "异常") "兜底" else acc
                    }
                    val mech = e.optString("mechanism", "未知触发机制")
                    // Entries without a target label or a positive fire time are dropped.
                    if (target.isNotEmpty() && trigger > 0) entries.add(DetailEntry(target, trigger, errorMs, accuracy, mech))
                }
                val payments = mutableListOf<PaymentEntry>()
                for (j in 0 until paymentsArr.length()) {
                    val p = paymentsArr.optJSONObject(j) ?: continue
                    val payWay = p.optString("payWay", "").trim()
                    val paymentTime = when {
                        p.has("paymentTimeMillis") -> p.optLong("paymentTimeMillis", 0L)
                        else -> p.optLong("triggerTimeMillis", 0L)
                    }
                    // Payments with no usable time are skipped before the amount is read.
                    if (paymentTime <= 0L) continue
                    if (payWay.isNotEmpty()) {
                        val amountVal = PaymentAmountFormat.readStoredCents(p, "amount")
                        // Per-order rows with a zero amount are dropped. An aggregate row is kept
                        // if either total is positive.
                        if (amountVal > 0) {
                            val amt = PaymentAmountFormat.fromCents(amountVal)
                            payments.add(PaymentEntry(paymentTime, amount = amt, payWay = payWay))
                        }
                    } else {
                        val wepV = PaymentAmountFormat.readStoredCents(p, "wechatTotal")
                        val alpV = PaymentAmountFormat.readStoredCents(p, "alipayTotal")
                        if (wepV > 0 || alpV > 0) {
                            val wep = PaymentAmountFormat.fromCents(wepV)
                            val alp = PaymentAmountFormat.fromCents(alpV)
                            payments.add(PaymentEntry(paymentTime, wechatTotal = wep, alipayTotal = alp))
                        }
                    }
                }
                val batteryMonitors = mutableListOf<BatteryMonitorEntry>()
                for (j in 0 until batteryMonitorsArr.length()) {
                    val bm = batteryMonitorsArr.optJSONObject(j) ?: continue
                    val percent = bm.optInt("batteryPercent", -1)
                    val monitorTime = bm.optLong("monitorTimeMillis", 0L)
                    // The same 0..100 range and positive-time rule as when writing, so damaged
                    // readings are skipped.
                    if (percent in 0..100 && monitorTime > 0) {
                        batteryMonitors.add(BatteryMonitorEntry(percent, monitorTime))
                    }
                }
                // A day whose three lists are all empty after filtering is left out. It does not
                // count toward the three-day limit, so a later day can take its place.
                if (entries.isNotEmpty() || payments.isNotEmpty() || batteryMonitors.isNotEmpty()) {
                    if (entries.size > 1) entries.sortWith(byTriggerTimeDescending())
                    if (payments.size > 1) payments.sortWith(byPaymentTimeDescending())
                    if (batteryMonitors.size > 1) batteryMonitors.sortWith(byMonitorTimeDescending())
                    out.add(DayDetail(display, entries, payments, batteryMonitors))
                }
            }
            out
        } catch (e: Exception) {
            LogUtils.e(TAG, "getRecent3DaysDetailed failed", e)
            emptyList()
        }
    }

    /**
     * Builds the summary rows from each day's `times` labels. Only days with at least one label
     * give a row, up to three.
     */
    fun getRecent3DaysForDisplay(context: Context): List<DisplayRow> {
        try {
            val root = loadJson(context)
            val daysArr = root.optJSONArray("days")
            if (daysArr == null || daysArr.length() == 0) {
                // With no stored days, or on any read error, fixed sample rows are returned
                // instead of an empty list. Days that exist but have no labels give an empty list.
                return sampleRows()
            }
            val out = mutableListOf<DisplayRow>()
            for (i in 0 until daysArr.length()) {
                if (out.size >= 3) break
                val obj = daysArr.getJSONObject(i)
                val display = obj.optString("displayDate")
                val timesArr = obj.optJSONArray("times") ?: JSONArray()
                val rawTimes = mutableListOf<String>()
                for (j in 0 until timesArr.length()) timesArr.optString(j)?.takeIf { it.isNotEmpty() }?.let { rawTimes.add(it) }
                // Kotlin's toSet keeps first-seen order, so ["8点","9点","8点"] becomes ["8点","9点"]
                // and the count is 2.
                val times = rawTimes.toSet().toList()
                if (times.isNotEmpty()) out.add(DisplayRow(display, times.size, times.joinToString("、")))
            }
            return out
        } catch (e: Exception) {
            LogUtils.e(TAG, "getRecent3DaysForDisplay failed", e)
            return sampleRows()
        }
    }

    /**
     * Placeholder rows with fixed dates, returned when there is no real history or the read fails.
     */
    private fun sampleRows(): List<DisplayRow> = listOf(
        DisplayRow("2000年1月3日", 5, "8点、12点30分、18点、19点、20点30分"),
        DisplayRow("2000年1月2日", 7, "7点、9点30分、12点、15点30分、20点、22点、23点"),
        DisplayRow("2000年1月1日", 12, "10点、16点30分、17点、18点、19点、20点、21点、22点、23点、24点")
    )

    /**
     * 读取 JSON：优先文件，若无则尝试从 SharedPreferences 读取并迁移到文件
     */
    private fun loadJson(context: Context): JSONObject {
        // The file read happens under the shared monitor. Returning from inside the block releases
        // it.
        synchronized(fileLockSync) {
            val file = File(context.filesDir, FILE_NAME)
            if (file.exists()) {
                try {
                    FileInputStream(file).use { fis ->
                        val text = fis.readBytes().toString(Charsets.UTF_8)
                        // An empty or unreadable file falls through to the SharedPreferences copy
                        // instead of giving an empty root.
                        if (text.isNotEmpty()) return JSONObject(text)
                    }
                } catch (e: Exception) {
                    LogUtils.e(TAG, "read file failed", e)
                }
            }
        }

        // 从 SharedPreferences 读取并迁移
        try {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val prefText = prefs.getString(KEY_HISTORY, "")
            // With no stored copy at all, the result is an empty root that already has a `days`
            // array.
            if (prefText.isNullOrEmpty()) return JSONObject().apply { put("days", JSONArray()) }
            val root = JSONObject(prefText)
            // The stored copy is written to the file so that later loads read the file. A failure
            // here is ignored and the parsed root is still returned.
            try {
                saveJson(context, root)
            } catch (e: Exception) {}
            return root
        } catch (e: Exception) {
            // Text that does not parse gives the same empty root, so callers always get a `days`
            // array.
            return JSONObject().apply { put("days", JSONArray()) }
        }
    }

    /**
     * 将 JSONObject 覆盖写入文件（使用 FileOutputStream 的 channel 写入）
     */
    private fun saveJson(context: Context, root: JSONObject) {
        // Replaces the whole file with the serialized root. Callers rely on this being a full
        // rewrite and not an append.
        synchronized(fileLockSync) {
            val file = File(context.filesDir, FILE_NAME)
            try {
                file.parentFile?.mkdirs()
                // 使用 channel 并加锁，避免多次并发写入造成内容错乱
                FileOutputStream(file, false).channel.use { channel ->
                    var lock: java.nio.channels.FileLock? = null
                    try {
                        // A channel file lock is held for the truncate, write and force steps, on
                        // top of the in-process monitor.
                        lock = channel.lock()
                        val bytes = root.toString().toByteArray(Charsets.UTF_8)
                        // The stream is already opened in overwrite mode. Truncating again before
                        // the write makes sure no older, longer content is left after the new
                        // bytes.
                        channel.truncate(0)
                        channel.write(ByteBuffer.wrap(bytes))
                        // force(true) flushes the content and metadata to storage before the lock
                        // is released.
                        channel.force(true)
                    } finally {
                        try { lock?.release() } catch (e: Exception) {}
                    }
                }
            } catch (e: Exception) {
                LogUtils.e(TAG, "write file failed", e)
                // If the file write fails, the same JSON is stored in SharedPreferences.
                // `loadJson` reads it from there only when the file is missing, empty or
                // unreadable.
                try {
                    val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    prefs.edit().putString(KEY_HISTORY, root.toString()).apply()
                } catch (e2: Exception) {}
            }
        }
    }

    /**
     * True when at least one day object is stored, even if its arrays are empty.
     */
    fun hasRealData(context: Context): Boolean {
        return try {
            val root = loadJson(context)
            val daysArr = root.optJSONArray("days")
            daysArr != null && daysArr.length() > 0
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Deletes the history file and the SharedPreferences copy, then broadcasts the change. It
     * returns false only when an existing file could not be deleted or something throws.
     */
    fun clearAllData(context: Context): Boolean {
        return try {
            synchronized(fileLockSync) {
                val file = File(context.filesDir, FILE_NAME)
                if (file.exists()) {
                    val deleted = file.delete()
                    if (!deleted) {
                        LogUtils.e(TAG, "删除报时记录文件失败: ${file.absolutePath}")
                        // This return exits `clearAllData` itself, because `synchronized` is
                        // inline, so the stored copy is left in place and no broadcast is sent.
                        return false
                    }
                }
                // 同时清理 SharedPreferences 中的备份
                try {
                    val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    prefs.edit().remove(KEY_HISTORY).apply()
                } catch (e: Exception) {}
                // 发送广播通知收款记录已更新（清理后）
                sendPaymentHistoryUpdatedBroadcast(context)
            }
            // Reached also when there was no file to delete, and in that case the broadcast is
            // still sent.
            true
        } catch (e: Exception) {
            LogUtils.e(TAG, "clearAllData failed", e)
            false
        }
    }
}
