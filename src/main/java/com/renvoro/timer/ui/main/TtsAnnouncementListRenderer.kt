/*
 * Rebuilds the custom announcement list inside a LinearLayout every time it is invoked. It clears
 * the container, shows the empty hint when the fragment's list is empty, and otherwise sorts that
 * list by time and builds one horizontal row per item. The preview button sends start and stop
 * intents to UnifiedTimerService and tracks the playing row in fragment.ttsPlayingItemIndex, then
 * re-renders through fragment.ttsRenderList. The enable checkbox and delete button write back into
 * fragment.ttsCurrentList and call the persistAndSync callback. Each row's listeners capture the
 * row index i, so they rely on the list keeping its sorted order until the next render.
 */
package com.renvoro.timer.ui.main

import android.content.Intent
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.renvoro.timer.R
import com.renvoro.timer.data.model.AnnouncementType
import com.renvoro.timer.data.model.VoiceType
import com.renvoro.timer.service.UnifiedTimerService
import com.renvoro.timer.utils.DebounceUtils
import com.renvoro.timer.utils.LogUtils
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

/**
 * A renderer that is itself a no-argument function, so callers can store and invoke it like a
 * plain lambda. The persistAndSync callback sits in a Ref.ObjectRef and is read only when a
 * checkbox changes or a delete runs, so it can be assigned after the renderer is constructed.
 */
internal class TtsAnnouncementListRenderer(
    private val listContainer: android.widget.LinearLayout?,
    private val fragment: TimerFragment,
    private val emptyHint: android.widget.TextView?,
    private val persistAndSync: Ref.ObjectRef<(() -> Unit)?>
) : () -> Unit {
    override fun invoke() {
                // Clearing first keeps repeated invocations from stacking duplicate rows. When the
                // container is null, no rows are shown, but the list is still sorted below.
                listContainer?.removeAllViews()
                if (fragment.ttsCurrentList.isEmpty()) {
                    emptyHint?.visibility = android.view.View.VISIBLE
                } else {
                    emptyHint?.visibility = android.view.View.GONE
                    // 按时间排序显示
                    fragment.ttsCurrentList = fragment.ttsCurrentList.sortedBy { it.time }.toMutableList()

        // Builds one row per item. The index i is captured by the preview, enable and delete
        // listeners and used to index fragment.ttsCurrentList.
        fragment.ttsCurrentList.forEachIndexed { i, item ->
                                val row = android.widget.LinearLayout(fragment.requireContext()).apply {
                                    orientation = android.widget.LinearLayout.HORIZONTAL
                                    gravity = android.view.Gravity.CENTER_VERTICAL
                                    // These padding values are raw pixels, while several margins
                                    // below are converted from dp.
                                    setPadding(0, 8, 0, 8)
                                    // 根据启用状态设置背景
                                    background = ContextCompat.getDrawable(
                                        fragment.requireContext(),
                                        if (item.enabled) R.drawable.voice_item_background_enabled else R.drawable.voice_item_background_disabled
                                    )
                                    layoutParams = android.widget.LinearLayout.LayoutParams(
                                        android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                                        android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
                                    ).apply {
                                        // A 12 px gap separates consecutive rows.
                                        bottomMargin = 12
                                    }
                                }
                                // 时钟图标
                                val timeIcon = android.widget.ImageView(fragment.requireContext()).apply {
                                    setImageResource(R.drawable.ic_clock)
                                    setColorFilter(0xFF000000.toInt())
                                    setPadding(2, 2, 2, 2)
                                    // Converts 20 dp to pixels. At a density of 2.75 this gives
                                    // (20 * 2.75).toInt() = 55 px for both width and height.
                                    val iconSize = (20 * resources.displayMetrics.density).toInt()
                                    layoutParams = android.widget.LinearLayout.LayoutParams(
                                        iconSize, iconSize
                                    ).apply {
                                        marginStart = (8 * resources.displayMetrics.density).toInt()
                                        // The start margin scales with density, for example 8 dp
                                        // at density 2.0 gives 16 px, but the end margin is a
                                        // fixed 6 px.
                                        marginEnd = 6
                                    }
                                }
                                // 时间+重复次数 - 第一部分黑色，重复次数部分紫色加粗
                                val timeText = android.widget.TextView(fragment.requireContext()).apply {
                                    val timeTextFull = item.time
                                    val repeatTextPart = "~${item.repeatCount}次"
                                    val fullText = timeTextFull + repeatTextPart
                                    val spannable = android.text.SpannableString(fullText)
                                    // The repeat suffix begins right after the time text. For time
                                    // "07:30" with repeatCount 3, fullText is "07:30~3次",
                                    // repeatStart is 5 and repeatEnd is 5 + 3 = 8, so only "~3次"
                                    // is styled.
                                    val repeatStart = timeTextFull.length
                                    val repeatEnd = repeatStart + repeatTextPart.length
                                    spannable.setSpan(
                                        android.text.style.ForegroundColorSpan(android.graphics.Color.parseColor("#9C27B0")),
                                        repeatStart, repeatEnd,
                                        android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                                    )
                                    // A second span over the same range adds bold on top of the
                                    // purple colour. With EXCLUSIVE_EXCLUSIVE, text inserted at
                                    // either edge would not inherit the styling.
                                    spannable.setSpan(
                                        android.text.style.StyleSpan(android.graphics.Typeface.BOLD),
                                        repeatStart, repeatEnd,
                                        android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                                    )
                                    text = spannable
                                    textSize = 12f
                                    setTextColor(0xFF000000.toInt())
                                    isSingleLine = true
                                    // Keeps the time on one line and cuts off any overflow at the
                                    // end, so the row height stays fixed.
                                    ellipsize = android.text.TextUtils.TruncateAt.END
                                    layoutParams = android.widget.LinearLayout.LayoutParams(
                                        android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                                        android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
                                    )
                                }
                                // 内容文本（右) - 根据类型显示不同内容
                                val contentText = android.widget.TextView(fragment.requireContext()).apply {
                                    // Recordings show their duration formatted by the fragment.
                                    // Text items longer than 12 characters show the first 12 plus
                                    // an ellipsis, so a 15-character text displays 12 characters
                                    // followed by "…".
                                    text = if (item.type == AnnouncementType.RECORDING) {
                                        // 录音类型：显示🎤图标和时长
                                        "🎤 录音 ${fragment.formatRecordDuration(item.recordingDurationMs)}"
                                    } else {
                                        // 文字类型：内容超过12个字时截断显示省略号
                                        if (item.text.length > 12) {
                                            "💬 ${item.text.take(12)}…"
                                        } else {
                                            "💬 ${item.text}"
                                        }
                                    }
                                    textSize = 12f
                                    setTextColor(0xFF444444.toInt())
                                    ellipsize = android.text.TextUtils.TruncateAt.END
                                    // A zero width with weight 1 makes the content text fill
                                    // whatever space is left between the time text and the
                                    // buttons.
                                    layoutParams = android.widget.LinearLayout.LayoutParams(
                                        0,
                                        android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                                        1f
                                    ).apply {
                                        marginStart = fragment.dpToPx(6f).toInt()
                                    }
                                }
                                // 试听按钮
                                val isThisPlaying = (fragment.ttsPlayingItemIndex == i)
                                val playBtn = android.widget.ImageView(fragment.requireContext()).apply {
                                    setImageResource(
                                        if (isThisPlaying) R.drawable.ic_pause else R.drawable.ic_play
                                    )
                                    setColorFilter(0xFF000000.toInt())
                                    setPadding(12, 8, 12, 8)
                                    contentDescription = if (isThisPlaying) "停止试听" else "试听"
                                    layoutParams = android.widget.LinearLayout.LayoutParams(
                                        android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                                        android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
                                    ).apply {
                                        marginStart = fragment.dpToPx(12f).toInt()
                                    }
                                    with(DebounceUtils) {
                                    setOnDebounceClickListener {
                                        // If the alarm settings have not loaded yet, the click
                                        // does nothing, because their values are needed for the
                                        // intent extras.
                                        val cs = fragment.settingsViewModel.alarmSettings.value ?: return@setOnDebounceClickListener
                                        // 录音试听不需要TTS，文字试听需要TTS可用性
                                        if (item.type == AnnouncementType.RECORDING || fragment.ensureTtsAvailable()) {
                                            // A click on the row that is already playing acts as
                                            // stop, and a click on any other row acts as start.
                                            if (fragment.ttsPlayingItemIndex == i) {
                                                // 停止试听
                                                LogUtils.d("TimerFragment", "停止试听: index=$i")
                                                val stop = Intent(fragment.requireContext(), UnifiedTimerService::class.java).apply { action = "com.renvoro.timer.ACTION_STOP_PREVIEW" }
                                                fragment.requireContext().startForegroundService(stop)
                                                // Clearing the index and updating only this button
                                                // avoids a full re-render on the stop path.
                                                fragment.ttsPlayingItemIndex = null
                                                setImageResource(R.drawable.ic_play)
                                                contentDescription = "试听"
                                            } else {
                                                // 开始试听：如果已有其他项在播放，会被中断
                                                // 检查 Service 是否在播报中，播报中不允许切换
                                                if (UnifiedTimerService.isSpeaking()) {
                                                    LogUtils.d("TimerFragment", "自定义播报试听被忽略：Service 正在播报中，不切换按钮状态")
                                                    // 不更新按钮状态
                                                    return@setOnDebounceClickListener
                                                }
                                                
                                                // If another row is previewing, a stop is sent
                                                // first. Its pause icon turns back to play when the
                                                // whole list is re-rendered at the end of this
                                                // handler.
                                                if (fragment.ttsPlayingItemIndex != null) {
                                                    LogUtils.d("TimerFragment", "切换试听，先停止旧条目: oldIndex=${fragment.ttsPlayingItemIndex}")
                                                    // 发送停止命令给Service
                                                    val stop = Intent(fragment.requireContext(), UnifiedTimerService::class.java).apply {
                                                        action = "com.renvoro.timer.ACTION_STOP_PREVIEW"
                                                    }
                                                    fragment.requireContext().startForegroundService(stop)
                                                }
                                                // The index is set before the start intent is sent
                                                // and the list re-rendered, so the re-render draws
                                                // this row with the pause icon.
                                                fragment.ttsPlayingItemIndex = i
                                                // 发送播放命令给Service
                                                val startIntent = Intent(fragment.requireContext(), UnifiedTimerService::class.java).apply {
                                                    // The start command carries the general alarm
                                                    // settings. isAutoAnnouncement is false so the
                                                    // service can tell a manual preview from a scheduled
                                                    // announcement.
                                                    action = "SPEAK_TIME"
                                                    
                                                    // 设置TTS参数
                                                    putExtra("timeFormat", cs.timeFormat.toString())
                                                    putExtra("is24HourFormat", cs.is24HourFormat)
                                                    putExtra("announceBattery", cs.announceBattery)
                                                    putExtra("volume", cs.volume)
                                                    putExtra("isAutoAnnouncement", false)
                                                    
                                                    // 使用试听专用的临时配置
                                                    // 无论是TTS文字还是录音，都使用TTS语音模式
                                                    putExtra("tempVoiceType", VoiceType.TTS_VOICE.toString())
                                                    
                                                    if (item.type == AnnouncementType.RECORDING) {
                                                        // 录音类型：发送录音文件路径
                                                        // 如果 recordingPath 为空，尝试根据时间生成
                                                        val recordingPath = item.recordingPath.takeIf { it.isNotBlank() }
                                                            ?: fragment.recordingPathForTime(item.time)
                                                        putExtra("previewRecordingPath", recordingPath)
                                                        putExtra("previewRecordingTime", item.time)
                                                        putExtra("previewRecordingDurationMs", item.recordingDurationMs)
                                                        LogUtils.d("TimerFragment", "发送录音试听Intent: path=${item.recordingPath}, time=${item.time}")
                                                    } else {
                                                        // 文字类型：发送自定义文案参数
                                                        putExtra("previewCustomText", item.text)
                                                        // Text previews carry each item's own rate, pitch
                                                        // and repeat settings instead of the global
                                                        // settings.
                                                        putExtra("previewCustomTime", item.time)
                                                        putExtra("previewSpeechRate", item.speechRate)
                                                        putExtra("previewPitch", item.pitch)
                                                        putExtra("previewRepeatCount", item.repeatCount)
                                                        putExtra("previewRepeatInterval", item.repeatInterval)
                                                        // Locale.US keeps the decimal separator a dot in the
                                                        // log, whatever the device locale, for example a
                                                        // rate of 1.5 logs as "1.50".
                                                        LogUtils.d("TimerFragment", "发送自定义文案试听Intent: text=${item.text}, time=${item.time}, rate=${String.format(Locale.US, "%.2f", item.speechRate)}, pitch=${String.format(Locale.US, "%.2f", item.pitch)}, repeat=${item.repeatCount}")
                                                    }
                                                }
                                                // 通过Service发送播放命令
                                                fragment.requireContext().startForegroundService(startIntent)
                                                // 立即重新渲染以更新状态和布局
                                                fragment.ttsRenderList()
                                            }
                                        }
                                    }
                                    }
                                }
                                // 启用开关按钮
                                val enableSwitch = android.widget.CheckBox(
                                    fragment.requireContext(),
                                    null,
                                    0,
                                    R.style.CustomCheckBox
                                ).apply {
                                    // The checked state is set before the listener is attached, so
                                    // restoring it during render does not trigger a save.
                                    isChecked = item.enabled
                                    layoutParams = android.widget.LinearLayout.LayoutParams(
                                        android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                                        android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
                                    ).apply {
                                        gravity = android.view.Gravity.CENTER_VERTICAL
                                        marginStart = fragment.dpToPx(12f).toInt()
                                    }
                                    // Replaces the item at i with an enabled-toggled copy, then
                                    // calls persistAndSync. If that callback was never assigned,
                                    // the call throws UninitializedPropertyAccessException.
                                    setOnCheckedChangeListener { _, isChecked ->
                                        // 更新UI状态
                                        fragment.ttsCurrentList[i] = fragment.ttsCurrentList[i].copy(enabled = isChecked)
                                        
                                        // 如果开启了某条播报，且是文字播报
                                        if (isChecked && fragment.ttsCurrentList[i].type == AnnouncementType.TEXT) {
                                            // 异步在 IO 线程检测 TTS 是否能正常工作
                                            val appContext = fragment.requireContext().applicationContext
                                            // The item is read into a local before the coroutine
                                            // starts, so the background work uses the item as it
                                            // was when toggled, together with the application
                                            // context.
                                            val itemToCheck = fragment.ttsCurrentList[i]
                                            // Runs on the IO dispatcher within the view's
                                            // lifecycle scope, so the work is cancelled if the
                                            // fragment's view is destroyed.
                                            fragment.viewLifecycleOwner.lifecycleScope.launch(kotlinx.coroutines.Dispatchers.IO) {
                                                // Runs a new TtsEnableSynthesis object built from
                                                // the context and the toggled item. It is only
                                                // reached when a text item is switched on.
                                                TtsEnableSynthesis(appContext, itemToCheck)()
                                            }
                                        }
                                        
                                        (persistAndSync.element
                                            ?: throw UninitializedPropertyAccessException("lateinit property persistAndSync has not been initialized")).invoke()
                                    }
                                }
                                // 删除按钮
                                val deleteBtn = android.widget.ImageView(fragment.requireContext()).apply {
                                    setImageResource(R.drawable.ic_delete)
                                    // The delete icon is tinted red, unlike the black tint on the
                                    // other icons.
                                    setColorFilter(0xFFE53935.toInt())
                                    setPadding(2, 2, 2, 2)
                                    val deleteIconSize = (20 * resources.displayMetrics.density).toInt()
                                    layoutParams = android.widget.LinearLayout.LayoutParams(
                                        deleteIconSize, deleteIconSize
                                    ).apply {
                                        // The 16 dp end margin separates the delete icon from the
                                        // preview button that follows it in the row.
                                        marginEnd = fragment.dpToPx(16f).toInt()
                                    }
                                    contentDescription = "删除"
                                    with(DebounceUtils) {
                                    setOnDebounceClickListener {
                                        // Each click creates a TtsDeleteClick with the fragment,
                                        // this row's index and the shared persistAndSync
                                        // reference, then invokes it with the clicked view.
                                        TtsDeleteClick(fragment, i, persistAndSync)(it)
                                    }
                                    }
                                }
                                // Children are laid out in the order they are added: icon, time,
                                // content, delete, preview, checkbox. The delete icon therefore
                                // sits before the preview button, even though it is built after
                                // it.
                                row.addView(timeIcon)
                                row.addView(timeText)
                                row.addView(contentText)
                                row.addView(deleteBtn)
                                row.addView(playBtn)
                                row.addView(enableSwitch)
                                // When the container is null, the finished row is simply
                                // discarded.
                                listContainer?.addView(row)
                            }
                }
            }

}
