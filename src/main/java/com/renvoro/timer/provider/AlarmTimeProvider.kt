/*
 * Stores one target alarm time (hour, minute and a tomorrow flag) so that any process of the app
 * can read and write it through a ContentResolver. The companion helpers saveAlarmTime and
 * getAlarmTime call into this provider's insert and query. Those methods write to and read from a
 * single SharedPreferences file. Only CONTENT_URI is matched; every other URI gets null. Delete
 * and update change nothing. A read made before any save returns hour and minute -1 with the flag
 * false.
 */
package com.renvoro.timer.provider

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.UriMatcher
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import com.renvoro.timer.utils.LogUtils

/**
 * 跨进程的报时时间信息共享ContentProvider
 * 用于在不同进程间传递报时信息
 */
class AlarmTimeProvider : ContentProvider() {

    companion object {
        private const val TAG = "AlarmTimeProvider"
        /**
         * insert and query share this SharedPreferences file, and both use literal keys that equal
         * the KEY_ and COLUMN_ strings.
         */
        private const val PREFS_NAME = "com.renvoro.timer_preferences"
        
        // 定义ContentProvider的URI
        const val AUTHORITY = "com.renvoro.timer.provider.AlarmTimeProvider"
        private const val PATH_ALARM_TIME = "alarm_time"
        /**
         * uriMatcher returns this code for CONTENT_URI; any other URI gives NO_MATCH, which falls
         * to the else branches of query and insert.
         */
        private const val CODE_ALARM_TIME = 1

        // 预定义的键名，用于ContentValues传递数据
        private const val KEY_TARGET_HOUR = "target_hour"
        private const val KEY_TARGET_MINUTE = "target_minute"
        private const val KEY_IS_TOMORROW = "is_tomorrow"
        
        // Cursor列名
        const val COLUMN_TARGET_HOUR = "target_hour"
        const val COLUMN_TARGET_MINUTE = "target_minute"
        const val COLUMN_IS_TOMORROW = "is_tomorrow"

        // URI定义
        val CONTENT_URI: Uri = Uri.parse("content://$AUTHORITY/$PATH_ALARM_TIME")

        // UriMatcher
        private val uriMatcher: UriMatcher =
            UriMatcher(UriMatcher.NO_MATCH).apply {
                // Only the exact path alarm_time matches, so a URI such as alarm_time/5 gets no
                // match.
                addURI(AUTHORITY, PATH_ALARM_TIME, CODE_ALARM_TIME)
            }

        /**
         * 通过ContentProvider保存报时时间
         */
        fun saveAlarmTime(context: Context, targetHour: Int, targetMinute: Int, isTomorrow: Boolean): Boolean {
            val values = ContentValues().apply {
                put(KEY_TARGET_HOUR, targetHour)
                put(KEY_TARGET_MINUTE, targetMinute)
                // The flag travels as an integer because insert reads it with getAsInteger and
                // treats only 1 as true.
                put(KEY_IS_TOMORROW, if (isTomorrow) 1 else 0)
            }

            return try {
                // The returned Uri is ignored, so this method returns true whenever the call
                // throws nothing, even if insert matched no URI and returned null.
                context.contentResolver.insert(CONTENT_URI, values)
                // Hour 0 is logged as 24, so arguments (0, 5) log as "24:05"; the stored value
                // stays 0.
                LogUtils.d("AlarmTimeProvider", "通过ContentProvider保存目标报时时间: ${if (targetHour == 0) 24 else targetHour}:${String.format("%02d", targetMinute)}, 是否明天: $isTomorrow")
                true
            } catch (e: Exception) {
                LogUtils.e("AlarmTimeProvider", "通过ContentProvider保存目标报时时间失败", e)
                false
            }
        }

        /**
         * 通过ContentProvider获取报时时间
         */
        fun getAlarmTime(context: Context): Triple<Int, Int, Boolean> {
            return try {
                // With a null projection, query still builds all three columns and exactly one
                // row.
                val cursor: Cursor? = context.contentResolver.query(
                    CONTENT_URI,
                    null, // 不指定投影，获取所有列
                    null, // 不使用选择条件
                    null, // 不使用选择参数
                    null  // 不使用排序
                )

                // use closes the cursor. A cursor with no rows makes this block yield null, and a
                // null cursor skips it; both cases fall through to the default below.
                cursor?.use {
                    if (it.moveToFirst()) {
                        val targetHour = it.getInt(it.getColumnIndexOrThrow(COLUMN_TARGET_HOUR))
                        val targetMinute = it.getInt(it.getColumnIndexOrThrow(COLUMN_TARGET_MINUTE))
                        // is_tomorrow arrives as 1 or 0, so only 1 maps to true.
                        val isTomorrow = it.getInt(it.getColumnIndexOrThrow(COLUMN_IS_TOMORROW)) == 1
                        Triple(targetHour, targetMinute, isTomorrow)
                    } else {
                        null
                    }
                } ?: run {
                    // 如果游标为null或为空，返回默认值
                    LogUtils.d("AlarmTimeProvider", "通过ContentProvider获取目标报时时间失败，返回默认值")
                    // These are the same defaults query uses for missing preferences, so callers
                    // cannot tell a never-saved time from a failed read.
                    Triple(-1, -1, false)
                }
            } catch (e: Exception) {
                LogUtils.e("AlarmTimeProvider", "通过ContentProvider获取目标报时时间失败", e)
                Triple(-1, -1, false)
            }
        }
    }

    /**
     * Nothing is opened here; each query or insert opens the preferences file itself.
     */
    override fun onCreate(): Boolean {
        return true
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? {
        // A null context makes query return a null cursor, which getAlarmTime turns into the (-1,
        // -1, false) default.
        val ctx = context ?: return null
        return when (uriMatcher.match(uri)) {
            CODE_ALARM_TIME -> {
                // 直接从SharedPreferences读取数据并构造Cursor
                val sharedPrefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                val targetHour = sharedPrefs.getInt("target_hour", -1)
                val targetMinute = sharedPrefs.getInt("target_minute", -1)
                val isTomorrow = sharedPrefs.getBoolean("is_tomorrow", false)
                
                val cursor = MatrixCursor(arrayOf(COLUMN_TARGET_HOUR, COLUMN_TARGET_MINUTE, COLUMN_IS_TOMORROW))
                // One row is always added, even when nothing was saved; in that case it holds -1,
                // -1, 0.
                cursor.addRow(arrayOf(targetHour, targetMinute, if (isTomorrow) 1 else 0))
                cursor
            }
            else -> null
        }
    }

    override fun getType(uri: Uri): String? {
        return null
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val ctx = context ?: return null
        return when (uriMatcher.match(uri)) {
            CODE_ALARM_TIME -> {
                if (values != null) {
                    // A missing key becomes -1, so values without target_minute store -1 as the
                    // minute.
                    val targetHour = values.getAsInteger(KEY_TARGET_HOUR) ?: -1
                    val targetMinute = values.getAsInteger(KEY_TARGET_MINUTE) ?: -1
                    // A missing is_tomorrow gives null, which is not equal to 1, so it is stored
                    // as false.
                    val isTomorrow = values.getAsInteger(KEY_IS_TOMORROW) == 1

                    // 存储数据到SharedPreferences
                    val sharedPrefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    // apply updates the in-memory preferences at once and writes to disk later, so
                    // a following query in the provider's process sees the new values.
                    sharedPrefs.edit()
                        .putInt("target_hour", targetHour)
                        .putInt("target_minute", targetMinute)
                        .putBoolean("is_tomorrow", isTomorrow)
                        .apply()

                    // 直接假设存储成功（SharedPreferences的apply是异步的）
                    val result = true
                    LogUtils.d("AlarmTimeProvider", "ContentProvider插入: ${if (targetHour == 0) 24 else targetHour}:${String.format("%02d", targetMinute)}, 是否明天: $isTomorrow, 结果: $result")
                    
                    // 通知数据变化观察者
                    ctx.contentResolver.notifyChange(uri, null)
                }
                
                // The same uri is returned whether or not values were null, because the provider
                // has no per-row URIs.
                uri
            }
            else -> null
        }
    }

    /**
     * Reports 0 rows affected for any URI.
     */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        // 不支持删除操作
        return 0
    }

    /**
     * Reports 0 rows affected; stored values change only through insert.
     */
    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?
    ): Int {
        // 不支持更新操作
        return 0
    }
}
