/*
 * Removes the announcement at a fixed index from the fragment's list and deletes the files tied to
 * it. Recordings lose their audio files and text items lose their wav cache. Then the
 * persistAndSync callback runs. Cleanup failures are logged and do not stop that callback.
 */
package com.renvoro.timer.ui.main

import android.view.View
import com.renvoro.timer.data.model.AnnouncementType
import com.renvoro.timer.data.model.TtsCustomAnnouncement
import com.renvoro.timer.utils.LogUtils
import com.renvoro.timer.utils.TtsWavSynthesizer
import java.io.File
import kotlin.jvm.internal.Ref

internal class TtsDeleteClick(private val fragment: TimerFragment, private val index: Int, private val persistAndSync: Ref.ObjectRef<(() -> Unit)?>) : (View) -> Unit {

    override fun invoke(it: View) {
        // The index is fixed when the handler is built; removeAt throws if the list has shrunk
        // below it.
        val removed: TtsCustomAnnouncement = fragment.ttsCurrentList.removeAt(index)
        if (removed.type == AnnouncementType.RECORDING) {
            // 删除录音文件
            try {
                // Uses the stored path, and falls back to the path derived from the item's time
                // when it is blank.
                val p = if (removed.recordingPath.isNotBlank()) removed.recordingPath else fragment.recordingPathForTime(removed.time)
                File(p).delete()
                // Also deletes a .wav sibling; File.delete just returns false when a file is
                // absent.
                File(p.replace(".m4a", ".wav")).delete()
            } catch (e: Exception) {
                LogUtils.e("TimerFragment", "删除录音文件失败: ${e.message}", e)
            }
        } else {
            // 删除对应wav缓存
            try {
                // Passes time, text, speech rate and pitch, the same values TtsEnableSynthesis
                // gives hasCache and synthesize.
                TtsWavSynthesizer.deleteWav(fragment.requireContext().applicationContext, removed.time, removed.text, removed.speechRate, removed.pitch)
            } catch (e: Exception) {
                LogUtils.e("TimerFragment", "删除文案对应wav缓存失败: ${e.message}", e)
            }
        }
        (persistAndSync.element
            ?: throw UninitializedPropertyAccessException("lateinit property persistAndSync has not been initialized"))
            .invoke()
    }
}
