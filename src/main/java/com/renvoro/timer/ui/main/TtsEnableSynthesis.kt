/*
 * Runs when an announcement is enabled. It checks for a wav cache built from the item's time,
 * text, speech rate and pitch, and starts synthesis only when that cache is missing. Any exception
 * is logged rather than rethrown.
 */
package com.renvoro.timer.ui.main

import android.content.Context
import com.renvoro.timer.data.model.TtsCustomAnnouncement
import com.renvoro.timer.utils.LogUtils
import com.renvoro.timer.utils.TtsWavSynthesizer

internal class TtsEnableSynthesis(private val ctx: Context, private val itemToCheck: TtsCustomAnnouncement) {

    operator fun invoke() {
        // 文案启用时，若缺少wav缓存，立即触发合成
        try {
            // Checking first means enabling an item that already has its cache does no new
            // synthesis.
            if (!TtsWavSynthesizer.hasCache(ctx, itemToCheck.time, itemToCheck.text, itemToCheck.speechRate, itemToCheck.pitch)) {
                LogUtils.d("TimerFragment", "启用文案但无wav缓存，触发静默合成: ${itemToCheck.time} ${itemToCheck.text}")
                TtsWavSynthesizer.synthesize(ctx, itemToCheck.time, itemToCheck.text, itemToCheck.speechRate, itemToCheck.pitch)
            }
        } catch (e: Exception) {
            LogUtils.e("TimerFragment", "启用文案时合成wav失败: ${e.message}", e)
        }
    }
}
