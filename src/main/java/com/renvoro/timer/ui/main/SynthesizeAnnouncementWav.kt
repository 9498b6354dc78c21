/*
 * Pre-renders one custom announcement into a WAV by passing its time, text, speech rate and pitch
 * to the synthesizer. Failures are logged and swallowed, so the caller continues either way.
 */
package com.renvoro.timer.ui.main

import android.content.Context
import com.renvoro.timer.data.model.TtsCustomAnnouncement
import com.renvoro.timer.utils.LogUtils
import com.renvoro.timer.utils.TtsWavSynthesizer

internal suspend fun TimerFragment.synthesizeAnnouncementWav(context: Context, item: TtsCustomAnnouncement) {
    try {
        TtsWavSynthesizer.synthesize(
            context,
            item.time,
            item.text,
            item.speechRate,
            item.pitch
        )
    } catch (e: Exception) {
        LogUtils.e("TimerFragment", "保存文案后预合成wav失败: ${e.message}", e)
    }
}
