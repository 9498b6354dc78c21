/*
 * Discards the current recording draft: it deletes the draft file, resets the shared path and
 * duration refs and removes the draft keys from the fragment's preferences. It then calls
 * setupTtsAnnouncementCardUpdateRecordUI with the cleared state.
 */
package com.renvoro.timer.ui.main

import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import java.io.File
import kotlin.jvm.internal.Ref

internal class TtsRecordClearClick(private val recordedPath: Ref.ObjectRef<String?>, private val recordedDurationMs: Ref.LongRef, private val fragment: TimerFragment, private val recordButton: ImageButton, private val recordVoiceBubble: LinearLayout, private val recordDurationText: TextView, private val isRecording: Ref.BooleanRef, private val recordHint: TextView, private val recordDurationInBubbleText: TextView, private val recordPreviewButton: ImageButton, private val recordClearButton: ImageButton) : (View) -> Unit {

    override fun invoke(it: View) {
        // 删除草稿文件
        recordedPath.element?.let { p ->
            try { File(p).delete() } catch (_: Exception) {}
        }
        // The refs are cleared even if the delete failed, so they no longer point at the dropped
        // draft.
        recordedPath.element = null
        recordedDurationMs.element = 0
        try {
            // Mode 0 is MODE_PRIVATE; both keys are removed together so path and duration stay in
            // step.
            fragment.requireContext()
                .getSharedPreferences(fragment.ttsPrefsName, 0)
                .edit()
                .remove("recording_draft_path")
                .remove("recording_draft_duration")
                .apply()
        } catch (_: Exception) {}

        // This runs after every reset above, so it sees a null path and zero duration.
        setupTtsAnnouncementCardUpdateRecordUI(
            recordedPath,
            recordButton,
            recordVoiceBubble,
            recordDurationText,
            isRecording,
            recordHint,
            recordedDurationMs,
            recordDurationInBubbleText,
            recordPreviewButton,
            recordClearButton
        )
    }
}
