/*
 * Click handler for the preview button. It forwards the shared refs, the fragment and the button
 * to setupTtsAnnouncementCardPreviewCurrentRecording, which does the work.
 */
package com.renvoro.timer.ui.main

import android.view.View
import android.widget.ImageButton
import kotlin.jvm.internal.Ref

internal class TtsRecordPreviewButtonClick(private val lastPreviewClickTime: Ref.LongRef, private val recordedPath: Ref.ObjectRef<String?>, private val fragment: TimerFragment, private val recordedDurationMs: Ref.LongRef, private val recordPreviewButton: ImageButton) : (View) -> Unit {

    override fun invoke(it: View) {
        setupTtsAnnouncementCardPreviewCurrentRecording(lastPreviewClickTime, recordedPath,
            fragment, recordedDurationMs, recordPreviewButton)
    }
}
