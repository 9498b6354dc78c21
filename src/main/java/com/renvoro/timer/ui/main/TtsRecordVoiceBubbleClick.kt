/*
 * Click handler for the voice bubble. It passes the same arguments as TtsRecordPreviewButtonClick,
 * so a tap on the bubble and a tap on the preview button share lastPreviewClickTime.
 */
package com.renvoro.timer.ui.main

import android.view.View
import android.widget.ImageButton
import kotlin.jvm.internal.Ref

internal class TtsRecordVoiceBubbleClick(private val lastPreviewClickTime: Ref.LongRef, private val recordedPath: Ref.ObjectRef<String?>, private val fragment: TimerFragment, private val recordedDurationMs: Ref.LongRef, private val recordPreviewButton: ImageButton) : (View) -> Unit {

    override fun invoke(it: View) {
        setupTtsAnnouncementCardPreviewCurrentRecording(lastPreviewClickTime, recordedPath,
            fragment, recordedDurationMs, recordPreviewButton)
    }
}
