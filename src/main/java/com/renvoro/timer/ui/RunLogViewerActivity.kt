/*
 * A screen for viewing the app's timestamped run-log files kept in the external files "timer"
 * directory. loadFileList scans and sorts the files newest first, selects the first one and hands
 * it to readLogFile, which reads and colours it on a worker thread and posts the result back to
 * the main thread. The title view opens a picker for other files, the share button sends the
 * selected file through a FileProvider, and the delete button removes every listed file, clears
 * the alarm history and rescans. selectedFile is the shared state that ties these paths together.
 */
package com.renvoro.timer.ui

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.renvoro.timer.R
import com.renvoro.timer.util.ChineseScriptUtil
import com.renvoro.timer.utils.AlarmHistoryManager
import java.io.File
import java.util.Locale
import java.util.regex.Pattern

class RunLogViewerActivity : AppCompatActivity() {

    private lateinit var tvFileName: TextView
    private lateinit var tvContent: TextView
    private lateinit var progressBar: ProgressBar
    /**
     * Rebuilt by each loadFileList call; index 0 is the newest file, and the picker's positions
     * index straight into this list.
     */
    private val logFiles = mutableListOf<File>()
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * The file whose text should be on screen; background reads compare against it so that a slow
     * read cannot overwrite a newer choice.
     */
    private var selectedFile: File? = null

    /**
     * Every user-visible string passes through here, including file names, so the whole screen
     * follows the script setting ChineseScriptUtil applies.
     */
    private fun localize(text: String): String {
        return ChineseScriptUtil.convertText(this, text)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_run_log_viewer)

        supportActionBar?.hide()

        tvFileName = findViewById(R.id.tv_log_file_name)
        tvContent = findViewById(R.id.tv_log_content)
        progressBar = findViewById(R.id.progress_bar)
        val btnBack = findViewById<ImageButton>(R.id.btn_back)
        val btnShare = findViewById<ImageButton>(R.id.btn_share)
        val btnDelete = findViewById<ImageButton>(R.id.btn_delete_log)

        btnBack.setOnClickListener { finish() }

        btnShare.setOnClickListener { shareCurrentFile() }

        btnDelete.setOnClickListener { confirmDeleteCurrentFile() }

        tvFileName.setOnClickListener { showLogFileSelector() }

        loadFileList()
    }

    private fun showLogFileSelector() {
        // With zero or one file there is nothing to switch to, so tapping the title does nothing.
        if (logFiles.size <= 1) return

        val fileNames = logFiles.map { file ->
            val sizeKb = file.length() / 1024f
            val sizeStr = if (sizeKb < 1f) "<1KB" else String.format("%.1f", sizeKb) + "KB"
            localize("${file.name} ($sizeStr)")
        }.toTypedArray()

        // If the selected file is no longer in the list, indexOf gives -1 and the picker falls
        // back to pre-checking the first entry.
        val currentIndex = selectedFile?.let { logFiles.indexOf(it) } ?: -1
        val checked = if (currentIndex >= 0) currentIndex else 0

        AlertDialog.Builder(this)
            .setTitle(localize("选择日志文件"))
            .setSingleChoiceItems(fileNames, checked) { dialog, which ->
                val file = logFiles[which]
                selectedFile = file
                val sizeKb = file.length() / 1024f
                val sizeStr = if (sizeKb < 1f) "<1KB" else String.format("%.1f", sizeKb) + "KB"
                tvFileName.text = localize("${file.name} ($sizeStr)")
                // The title and selectedFile are updated before the read starts, so any earlier
                // read still in flight sees the mismatch and drops its result.
                readLogFile(file)
                dialog.dismiss()
            }
            .setNegativeButton(localize("取消"), null)
            .show()
    }

    /**
     * Clears the list first, so any early return leaves the list empty and the picker and delete
     * actions see no files.
     */
    private fun loadFileList() {
        logFiles.clear()
        try {
            // 日志目录：{外部files}/timer/
            val baseDir = getExternalFilesDir("timer")

            // getExternalFilesDir returns null when shared storage is unavailable.
            if (baseDir == null || !baseDir.exists()) {
                tvContent.text = localize("日志目录不可用")
                return
            }

            // Accepts a lowercase prefix, a dash, eight digits and ".ls", for example
            // "timer-20260326.ls"; names like "timer-2026032.ls" are skipped.
            val nameRegex = Regex("^[a-z]+-[0-9]{8}\\.ls$")
            val files = baseDir.listFiles { f ->
                f.isFile && nameRegex.matches(f.name)
            }
            if (files != null) {
                // Only the "timer-" prefix is stripped, so a matching file with any other prefix
                // keeps letters in its key, parses to 0 and sorts after all dated files.
                logFiles.addAll(files.toList().sortedByDescending { file ->
                    // 提取日期用于排序：timer-20260326.ls → 20260326，无法解析时按 0
                    file.name.removePrefix("timer-")
                        .removeSuffix(".ls")
                        .toLongOrNull() ?: 0L
                })
            }
        } catch (e: Exception) {
            tvContent.text = localize("读取日志目录失败：${e.message}")
            return
        }

        if (logFiles.isEmpty()) {
            tvContent.text = localize("暂无运行日志")
            tvFileName.text = ""
            return
        }

        val latest = logFiles[0]
        // Integer bytes over 1024 as a float: 1536 bytes gives 1.5 and shows "1.5KB", while 512
        // bytes gives 0.5 and shows "<1KB".
        val sizeKb = latest.length() / 1024f
        val sizeStr = if (sizeKb < 1f) "<1KB" else String.format("%.1f", sizeKb) + "KB"
        tvFileName.text = localize("${latest.name} ($sizeStr)")
        selectedFile = latest
        readLogFile(latest)
    }

    /**
     * Shares selectedFile only; the existence check catches a file removed since the list was
     * built.
     */
    private fun shareCurrentFile() {
        val file = selectedFile
        if (file == null || !file.exists()) {
            Toast.makeText(this, localize("暂无可分享的日志文件"), Toast.LENGTH_SHORT).show()
            return
        }

        try {
            // FileProvider.getUriForFile throws IllegalArgumentException for a file outside the
            // provider's configured paths, which lands in the catch below.
            val authority = "${packageName}.fileprovider"
            val uri = FileProvider.getUriForFile(this, authority, file)

            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_STREAM, uri)
                putExtra(Intent.EXTRA_SUBJECT, file.name)
                // Without this flag the receiving app could not open the content URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }

            startActivity(Intent.createChooser(shareIntent, localize("分享运行日志")))
        } catch (e: Exception) {
            Toast.makeText(this, localize("分享失败：${e.message}"), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The dialog names the count of listed files because every one of them is deleted, not just
     * the selected one.
     */
    private fun confirmDeleteCurrentFile() {
        if (logFiles.isEmpty()) {
            Toast.makeText(this, localize("暂无可删除的日志文件"), Toast.LENGTH_SHORT).show()
            return
        }

        AlertDialog.Builder(this)
            .setTitle(localize("删除日志"))
            .setMessage(localize("确定删除全部运行日志（共 ${logFiles.size} 个文件）吗？删除后不可恢复。同时将清空报时记录和播报日志。"))
            .setPositiveButton(localize("删除")) { _, _ ->
                deleteAllLogFiles()
            }
            .setNegativeButton(localize("取消"), null)
            .show()
    }

    /**
     * Deletes each listed file independently, then clears alarm history, reports the outcome and
     * rescans the directory.
     */
    private fun deleteAllLogFiles() {
        try {
            var deletedCount = 0
            logFiles.forEach { file ->
                try {
                    if (file.exists() && file.delete()) {
                        deletedCount++
                    }
                } catch (e: Exception) {
                    // 单个文件删除失败不影响其他文件
                }
            }

            // 同时清空报时记录和播报日志
            val historyCleared = AlarmHistoryManager.clearAllData(this)

            // The toast reflects the file count only: if no file was deleted, the failure message
            // shows even when the history was cleared.
            if (deletedCount > 0) {
                val msg = if (historyCleared) {
                    localize("已删除 $deletedCount 个日志文件，并清空报时记录和播报日志")
                } else {
                    localize("已删除 $deletedCount 个日志文件，但清空报时记录失败")
                }
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this, localize("删除失败，请重试"), Toast.LENGTH_SHORT).show()
            }
            // Cleared before the rescan so that pending reads of deleted files are discarded;
            // loadFileList picks a new file if any remain.
            selectedFile = null
            loadFileList()
        } catch (e: Exception) {
            Toast.makeText(this, localize("删除失败：${e.message}"), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Clears the view and shows the spinner at once; the file is read off the main thread because
     * logs may be large.
     */
    private fun readLogFile(file: File) {
        progressBar.visibility = View.VISIBLE
        tvContent.text = ""
        Thread {
            try {
                val raw = file.readText()
                val spanned = buildColoredLog(raw)
                mainHandler.post {
                    // Drops the result if the user picked another file, or everything was deleted,
                    // while this read was running.
                    if (selectedFile != file) return@post
                    progressBar.visibility = View.GONE
                    tvContent.text = spanned
                }
            } catch (e: Exception) {
                mainHandler.post {
                    if (selectedFile != file) return@post
                    progressBar.visibility = View.GONE
                    tvContent.text = localize("读取文件失败：${e.message}")
                }
            }
        }.start()
    }

    /**
     * 构建高亮日志（红色错误，橙色警告，其余普通色）。
     * 策略：按行内级别标记（` E `/` W `）或关键词匹配整行着色。
     */
    private fun buildColoredLog(raw: String): CharSequence {
        val colorError = ContextCompat.getColor(this, R.color.fruit_red)
        val colorWarn = ContextCompat.getColor(this, R.color.fruit_orange)
        val errPattern = Pattern.compile(
            "(?i)\\b(error|fail|failed|failure|exception)\\b|失败|异常|出错"
        )
        val warnPattern = Pattern.compile(
            "(?i)\\b(warn|warning)\\b|警告"
        )

        val ssb = SpannableStringBuilder()
        // Splitting on '\n' and re-appending it gives every line, including the last, a trailing
        // newline, so "a\nb" becomes "a\nb\n".
        raw.split('\n').forEach { line ->
            val start = ssb.length
            ssb.append(line).append('\n')
            val endExclusive = ssb.length

            // 级别判断：行内含 " E "/" W " 标记或匹配关键词
            val upper = line.uppercase(Locale.US)
            val isError = upper.contains(" E ") || errPattern.matcher(line).find()
            val isWarn = upper.contains(" W ") || warnPattern.matcher(line).find()

            // Error is tested first, so a line matching both patterns, such as "W sync failed", is
            // coloured red.
            val color = when {
                isError -> colorError
                isWarn -> colorWarn
                else -> 0
            }
            // 0 is used here to mean "leave this line uncoloured", so no span is added for
            // ordinary lines.
            if (color != 0) {
                // The span runs from the line start through its newline; EXCLUSIVE_EXCLUSIVE keeps
                // it from spreading onto text appended later.
                ssb.setSpan(
                    ForegroundColorSpan(color),
                    start,
                    endExclusive,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        }
        return ssb
    }
}
