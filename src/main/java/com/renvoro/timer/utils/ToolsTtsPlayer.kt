package com.renvoro.timer.utils

import android.content.Context
import android.content.SharedPreferences
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import com.renvoro.timer.service.UnifiedTimerService
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 强制一次即响的播报工具
 */
object ToolsTtsPlayer {

    private const val PREFS_NAME = "tts_announcement_prefs"
    private const val KEY_SPEECH_RATE = "tts_speech_rate"
    private const val KEY_PITCH = "tts_pitch"

    @Volatile private var tts: TextToSpeech? = null
    @Volatile private var ready = AtomicBoolean(false)

    @Synchronized
    fun init(context: Context) {
        // Once an engine exists, even a failed one, init does nothing until shutdown clears it.
        if (tts != null) return
        val appCtx = context.applicationContext
        tts = TextToSpeech(appCtx) { status ->
            if (status == TextToSpeech.SUCCESS) {
                tts?.setLanguage(Locale.CHINESE)
                tts?.setPitch(getPitch(appCtx))
                tts?.setSpeechRate(getSpeechRate(appCtx))
                tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                    override fun onStart(utteranceId: String?) { uttId.set(true) }
                    override fun onDone(utteranceId: String?) { uttId.set(false) }
                    @Deprecated("Deprecated in Java")
                    override fun onError(utteranceId: String?) { uttId.set(false) }
                })
                // Speaking is only allowed after this success callback, so a speakOnce issued
                // right after init returns silently.
                ready.set(true)
            } else {
                LogUtils.e("ToolsTtsPlayer", "TextToSpeech init failed: $status")
            }
        }
    }

    @Synchronized
    fun warmUp(context: Context) {
        init(context)
    }

    fun isReady(): Boolean = ready.get()

    private val uttId = AtomicBoolean(false)


    /**
     * 闹钟响铃时不播报
     */
    fun isRinging(): Boolean = try {
        UnifiedTimerService.isSpeaking()
    } catch (e: Exception) {
        // If the ringing check throws, speech goes ahead as if no alarm were ringing.
        false
    }

    /** 强制一次即响播报；响铃时跳过 */
    fun speakOnce(context: Context, text: String) {
        if (isRinging()) return
        if (tts == null) init(context)

        val engine = tts ?: return
        if (!ready.get()) return

        try {
            // Pitch and rate are reapplied on each call so changed preferences take effect without
            // recreating the engine.
            engine.setLanguage(Locale.CHINESE)
            engine.setPitch(getPitch(context))
            engine.setSpeechRate(getSpeechRate(context))

            val utteranceId = "tools_tts_${System.currentTimeMillis()}"
            // QUEUE_FLUSH drops whatever is speaking or queued, so only the latest text is heard.
            engine.speak(text, TextToSpeech.QUEUE_FLUSH, null, utteranceId)
        } catch (e: Exception) {
            LogUtils.e("ToolsTtsPlayer", "speakOnce failed: $text", e)
        }
    }

    /** 从 SP 读取语速 */
    private fun getSpeechRate(context: Context): Float =
        prefs(context).getFloat(KEY_SPEECH_RATE, 1.0f).coerceIn(0.5f, 2.0f)

    /** 从 SP 读取音调 */
    private fun getPitch(context: Context): Float =
        prefs(context).getFloat(KEY_PITCH, 1.0f).coerceIn(0.5f, 2.0f)

    /** 獲取播報偏好設定 */
    private fun prefs(context: Context): SharedPreferences {
        return context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    /** 释放 TTS 引擎 */
    @Synchronized
    fun shutdown() {
        try {
            tts?.stop()
            tts?.shutdown()
        } catch (_: Exception) {}
        tts = null
        // Clearing both lets the next speakOnce build a fresh engine.
        ready.set(false)
    }
}
