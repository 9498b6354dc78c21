/*
 * Runs a centisecond stopwatch screen in which the start/stop button toggles the running state.
 * While running, a main-thread Handler repaints the elapsed time every 10 ms. Each stop appends
 * the shown time to a per-day log and resets the display. Elapsed time is measured as
 * SystemClock.elapsedRealtime minus baseTime, and isRunning gates both the repaint loop and what
 * the button does next. The log lives only in recordMap, keyed by formatted date, and is rebuilt
 * into tvRecord after every change. ButtonClickChecker can refuse a start before any state
 * changes.
 */
package com.renvoro.timer.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.renvoro.timer.R
import com.renvoro.timer.util.ChineseScriptUtil
import com.renvoro.timer.utils.ButtonClickChecker
import com.renvoro.timer.utils.DebounceUtils
import com.renvoro.timer.utils.PaymentManager
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class TimerActivity : AppCompatActivity() {
    private lateinit var tvTimer: TextView
    private lateinit var tvRecord: TextView
    private lateinit var btnStartStop: Button

    /**
     * True between a start and the next stop; updateTask checks it before each repaint, and
     * toggleTimer uses it to choose between starting and stopping.
     */
    private var isRunning = false
    /**
     * baseTime is the elapsedRealtime value treated as zero; pauseTime is computed at stop, but
     * resetTimer zeroes both right after, so every start begins from 00:00:00:00.
     */
    private var baseTime: Long = 0
    private var pauseTime: Long = 0
    private val handler = Handler(Looper.getMainLooper())

    // 使用LinkedHashMap存储记录，key为日期，value为当天的计时记录列表
    private val recordMap = mutableMapOf<String, MutableList<String>>()
    
    // 付费管理器
    private var paymentManager: PaymentManager? = null
    
    // 简繁体转换辅助函数
    private fun cs(s: String): String = ChineseScriptUtil.convertText(this, s)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_timer)

        tvTimer = findViewById(R.id.tvTimer)
        tvRecord = findViewById(R.id.tvRecord)
        btnStartStop = findViewById(R.id.btnStartStop)

        // Start/stop uses a plain listener, while copy and clear go through DebounceUtils'
        // listener.
        btnStartStop.setOnClickListener { 
            toggleTimer() 
        }
        with(DebounceUtils) {
            findViewById<View>(R.id.btnCopy).setOnDebounceClickListener { 
                copyRecord() 
            }
            findViewById<View>(R.id.btnClear).setOnDebounceClickListener { 
                clearRecord() 
            }
        }
        
        // 初始化付费管理器
        paymentManager = PaymentManager.getInstance(applicationContext)
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onDestroy() {
        // Dropping the pending runnable stops the main looper from repainting views of a destroyed
        // activity.
        handler.removeCallbacks(updateTask)
        super.onDestroy()
    }

    /**
     * Re-posts itself every 10 ms, matching the centisecond display; once isRunning is false it
     * simply stops re-posting.
     */
    private val updateTask = object : Runnable {
        override fun run() {
            if (isRunning) {  // 只有在运行状态下才更新
                val currentTime = SystemClock.elapsedRealtime() - baseTime
                tvTimer.text = formatTime(currentTime)
                handler.postDelayed(this, 10)
            }
        }
    }

    /**
     * Example: 3723456 ms gives 1 h, 123456/60000 = 2 min, 3456/1000 = 3 s, 456/10 = 45 cs, so
     * "01:02:03:45"; hours above 99 just widen the field.
     */
    private fun formatTime(ms: Long): String {
        val hours = ms / 3600000
        val minutes = (ms % 3600000) / 60000
        val seconds = (ms % 60000) / 1000
        val centiseconds = (ms % 1000) / 10

        return String.format("%02d:%02d:%02d:%02d", hours, minutes, seconds, centiseconds)
    }

    private fun toggleTimer() {
        if (!isRunning) {
            // 检查开始按钮是否可以使用（考虑付费状态）
            if (ButtonClickChecker.checkAndShowPaymentDialog(this, ButtonClickChecker.ButtonType.TIMER_START)) {
                return // 如果被阻止使用，直接返回
            }
            
            // 开始计时
            baseTime = SystemClock.elapsedRealtime() - pauseTime
            // The flag must be set before posting, because updateTask repaints and re-posts only
            // while isRunning is true.
            isRunning = true
            handler.post(updateTask)
            btnStartStop.text = cs("停止")
        } else {
            // 停止计时
            pauseTime = SystemClock.elapsedRealtime() - baseTime
            isRunning = false
            handler.removeCallbacks(updateTask)
            btnStartStop.text = cs("开始")
            // recordTime reads the text left by the last tick, so it must run before resetTimer
            // clears it; the logged value can trail the real stop by about one tick.
            recordTime()
            resetTimer()  // 停止时重置显示
        }
    }

    private fun resetTimer() {
        baseTime = 0
        pauseTime = 0
        tvTimer.text = "00:00:00:00"
    }

    private fun recordTime() {
        val currentTime = tvTimer.text.toString()
        val calendar = Calendar.getInstance()
        
        // 获取当前日期和时间
        val dateFormat = SimpleDateFormat("yyyy年M月d日", Locale.CHINESE)
        val timeFormat = SimpleDateFormat("ah点m分s秒", Locale.CHINESE)
        // This converted date string is the recordMap key and is later parsed back with the same
        // pattern for sorting.
        val date = cs(dateFormat.format(calendar.time))
        val time = cs(timeFormat.format(calendar.time))
        
        // 构建记录格式
        val record = "$time:  $currentTime"
        
        // 将记录添加到对应日期的列表中
        if (!recordMap.containsKey(date)) {
            recordMap[date] = mutableListOf()
        }
        recordMap[date]?.add(record)
        
        // 更新显示
        updateRecordDisplay()
    }

    private fun updateRecordDisplay() {
        val displayText = SpannableStringBuilder()
        
        // 按日期排序（最新的在前），无法解析的日期按0处理
        val sortedDates = recordMap.keys.sortedByDescending {
            try {
                val dateFormat = SimpleDateFormat("yyyy年M月d日", Locale.CHINESE)
                dateFormat.parse(it)?.time ?: 0L
            } catch (e: Exception) {
                0L
            }
        }
        
        for (date in sortedDates) {
            // 添加日期标题（加粗）
            val dateStart = displayText.length
            displayText.append("$date\n")
            // The bold span covers only the date, not its trailing newline.
            displayText.setSpan(
                StyleSpan(Typeface.BOLD),
                dateStart,
                dateStart + date.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            
            // 添加该日期下的所有记录（缩小显示）
            recordMap[date]?.forEach { record ->
                val recordStart = displayText.length
                displayText.append("$record\n")
                displayText.setSpan(
                    RelativeSizeSpan(0.8f),  // 缩小到原来的80%
                    recordStart,
                    displayText.length - 1,  // 不包含换行符
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
            
            // 在日期组之间添加一个空行
            if (sortedDates.indexOf(date) < sortedDates.size - 1) {
                // A blank line goes only between groups, never after the last one.
                displayText.append("\n")
            }
        }
        
        tvRecord.text = displayText
    }

    private fun copyRecord() {
        // toString drops the spans, so the clipboard receives plain text.
        val record = tvRecord.text.toString()
        if (record.isNotEmpty()) {
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText(cs("计时器记录"), cs(record))
            clipboard.setPrimaryClip(clip)
            Toast.makeText(this, cs("已复制到剪贴板"), Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(this, cs("暂无可复制的内容"), Toast.LENGTH_SHORT).show()
        }
    }

    private fun clearRecord() {
        // Only the log is cleared; a running timer keeps going.
        recordMap.clear()
        tvRecord.text = ""
    }
}
