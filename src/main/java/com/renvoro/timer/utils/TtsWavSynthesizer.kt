/*
 * Synthesizes text into a WAV file cached in the app's private files directory, with the file
 * named by an MD5 of time, text, rate and pitch. cacheFileFor is the single place that builds this
 * path, and hasCache, deleteWav and synthesize all resolve files through it, so the key format
 * must stay identical across them. synthesize first returns any non-empty cached file. Otherwise
 * it creates its own system TextToSpeech engine and blocks on one latch for initialization and a
 * second latch for the file, then shuts the engine down. Only the files on disk persist between
 * calls.
 */
package com.renvoro.timer.utils

import android.content.Context
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 自定义TTS播报音频合成器
 * 负责将用户自定义播报文案合成为 WAV 文件并缓存到应用私有目录。
 *
 * 合成规则：
 *  - 使用系统默认 TTS 引擎，语言 = Locale.CHINA（不可用时回退默认语言）
 *  - 输出文件名由 (time + text + rate + pitch) md5 决定，携带时间维度以便按时间隔离缓存
 *  - 输出路径：File(filesDir, "tts_custom_wav/tts_$md5.wav")
 * 本类自身不切换线程，合成会阻塞调用线程。
 */
object TtsWavSynthesizer {

    private const val TAG = "TtsWavSynthesizer"
    private const val CACHE_DIR_NAME = "tts_custom_wav"
    private const val SYNTHESIS_TIMEOUT_SEC = 20L

    /**
     * 根据 (time + text + rate + pitch) 计算该请求对应的目标 wav 文件（不保证存在）
     * 缓存键包含时间维度，以便按时间隔离缓存
     */
    fun cacheFileFor(context: Context, time: String, text: String, speechRate: Float, pitch: Float): File {
        val dir = File(context.filesDir, CACHE_DIR_NAME)
        // Rate and pitch are rounded to two decimals, so time "08:00", text "hi", rate 1.0 and
        // pitch 1.0 give the key "08:00|hi|1.00|1.00", and rates 1.0 and 1.004 share one file.
        val key = "${time}|${text}|${String.format("%.2f", speechRate)}|${String.format("%.2f", pitch)}"
        // Normally 32 lowercase hex characters; see md5 for the fallback form.
        val hash = md5(key)
        return File(dir, "tts_$hash.wav")
    }

    /** 该时间的该自定义文案是否已有可用的 wav 缓存（存在且非空） */
    fun hasCache(context: Context, time: String, text: String, speechRate: Float, pitch: Float): Boolean {
        val f = cacheFileFor(context, time, text, speechRate, pitch)
        // A zero-length file counts as no cache, matching the check synthesize uses before reusing
        // a file.
        return f.exists() && f.length() > 0L
    }
    
    /** 删除指定(time+text+rate+pitch)对应的自定义文案wav缓存 */
    fun deleteWav(context: Context, time: String, text: String, speechRate: Float, pitch: Float) {
        // Failures are only logged, never thrown, and a missing file is a no-op.
        try {
            val f = cacheFileFor(context, time, text, speechRate, pitch)
            if (f.exists()) {
                val deleted = f.delete()
                LogUtils.d(TAG, "删除自定义文案wav缓存: ${f.name} -> $deleted")
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "删除自定义文案wav缓存失败", e)
        }
    }
    /**
     * 同步合成自定义文案为 WAV 文件（阻塞当前线程，调用方需在子线程执行）
     * 返回生成的 wav 文件；失败返回 null。文件名由 (time+text+rate+pitch) md5 决定，
     * 同一 time 对应的同一 text 始终读取同一文件。
     */
    fun synthesize(context: Context, time: String, text: String, speechRate: Float, pitch: Float): File? {
        val t0 = System.currentTimeMillis()
        val target = cacheFileFor(context, time, text, speechRate, pitch)
        LogUtils.d(TAG, "[合成] 开始合成文案: \"$text\", time=$time, rate=${String.format(java.util.Locale.US, "%.2f", speechRate)}, pitch=${String.format(java.util.Locale.US, "%.2f", pitch)}, 目标文件=${target.absolutePath}")
        // A cache hit returns before any engine is created, so repeated calls are cheap.
        if (target.exists() && target.length() > 0L) {
            LogUtils.d(TAG, "[合成] 缓存已存在，跳过合成: ${target.name} (${target.length()} bytes)")
            return target
        }

        // 确保目录存在
        target.parentFile?.let {
            try {
                // Only an exception here returns null, before any engine exists.
                if (!it.exists()) it.mkdirs()
            } catch (e: Exception) {
                LogUtils.e(TAG, "[合成] 创建wav缓存目录失败", e)
                return null
            }
        }

        // ready is set only on a successful init, but the latch is counted down on every callback
        // path so the await below returns early on failure instead of waiting the full timeout.
        val ready = AtomicBoolean(false)
        val latch = CountDownLatch(1)
        var engine: TextToSpeech? = null
        try {
            LogUtils.d(TAG, "[合成] 创建 TextToSpeech 实例（系统默认引擎，与试听一致）...")
            engine = TextToSpeech(context.applicationContext) { status ->
                if (status == TextToSpeech.SUCCESS) {
                    // The callback reads the captured var engine. If it runs before the
                    // constructor has returned and engine is still null, ready stays false and
                    // synthesize returns null.
                    engine?.let { e ->
                        val langResult = e.setLanguage(Locale.CHINA)
                        LogUtils.d(TAG, "[合成] TTS引擎初始化成功, setLanguage(CHINA)=$langResult")
                        // The fallback's own result isn't checked; ready is set either way.
                        if (langResult == TextToSpeech.LANG_MISSING_DATA || langResult == TextToSpeech.LANG_NOT_SUPPORTED) {
                            // 中文不可用，尝试使用默认语言
                            e.setLanguage(Locale.getDefault())
                            LogUtils.d(TAG, "[合成] 中文不可用，回退默认语音")
                        }
                        ready.set(true)
                    }
                } else {
                    LogUtils.e(TAG, "[合成] TTS引擎初始化失败, status=$status")
                }
                latch.countDown()
            }

            // Initialization and synthesis each wait up to SYNTHESIS_TIMEOUT_SEC, so a call can
            // block for about 40 seconds in total.
            if (!latch.await(SYNTHESIS_TIMEOUT_SEC, TimeUnit.SECONDS)) {
                LogUtils.e(TAG, "[合成] TTS引擎初始化超时(${SYNTHESIS_TIMEOUT_SEC}s)")
                try { engine.shutdown() } catch (e2: Exception) { /* ignore */ }
                return null
            }
            if (!ready.get()) {
                LogUtils.e(TAG, "[合成] TTS引擎初始化失败，放弃合成")
                try { engine.shutdown() } catch (e2: Exception) { /* ignore */ }
                return null
            }
            val initCost = System.currentTimeMillis() - t0
            LogUtils.d(TAG, "[合成] TTS引擎就绪，初始化耗时=${initCost}ms")

            // The listener below doesn't compare utterance ids, so any utterance's onDone or
            // onError releases the wait.
            val targetUtteranceId = "tts_synth_${System.currentTimeMillis()}"
            val params = Bundle().apply {
                putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, 1.0f)
                putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, targetUtteranceId)
            }

            val synthLatch = CountDownLatch(1)
            val synthOk = AtomicBoolean(false)
            // Registered before synthesizeToFile so a fast completion callback can't be missed.
            engine.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(utteranceId: String?) {
                    LogUtils.d(TAG, "[合成] 引擎开始合成, utteranceId=$utteranceId")
                }

                override fun onDone(utteranceId: String?) {
                    LogUtils.d(TAG, "[合成] 引擎合成完成回调 onDone, utteranceId=$utteranceId")
                    synthOk.set(true)
                    synthLatch.countDown()
                }

                @Deprecated("Override deprecated base member")
                override fun onError(utteranceId: String?) {
                    LogUtils.e(TAG, "[合成] 引擎合成错误回调 onError, utteranceId=$utteranceId")
                    // synthOk stays false here, so the final check fails, the target is deleted
                    // and null is returned.
                    synthLatch.countDown()
                }
            })

            LogUtils.d(TAG, "[合成] 调用 synthesizeToFile, utteranceId=$targetUtteranceId ...")
            val result = engine.synthesizeToFile(text, params, target, targetUtteranceId)
            if (result == TextToSpeech.ERROR) {
                LogUtils.e(TAG, "[合成] synthesizeToFile 合成失败")
                try { engine.shutdown() } catch (e2: Exception) { /* ignore */ }
                return null
            }
            LogUtils.d(TAG, "[合成] synthesizeToFile 提交成功，等待合成完成回调")

            val timedOut = !synthLatch.await(SYNTHESIS_TIMEOUT_SEC, TimeUnit.SECONDS)
            if (timedOut) {
                // A timeout is accepted when a non-empty file already exists; otherwise the engine
                // is shut down and null returned.
                if (target.exists() && target.length() > 0) {
                    LogUtils.w(TAG, "[合成] 未收到 onDone 回调但文件已落盘，视为成功")
                } else {
                    LogUtils.e(TAG, "[合成] 合成超时(${SYNTHESIS_TIMEOUT_SEC}s)且未生成文件")
                    try { engine.shutdown() } catch (e2: Exception) { /* ignore */ }
                    return null
                }
            }

            // Every exit path shuts the engine down, since each call owns a fresh instance.
            try { engine.shutdown() } catch (e2: Exception) { /* ignore */ }
            val totalCost = System.currentTimeMillis() - t0
            // The result needs a non-empty file on disk and no onError; after onError any partial
            // file is removed.
            if ((synthOk.get() || timedOut) && target.exists() && target.length() > 0L) {
                LogUtils.d(TAG, "[合成] ✅ 合成成功: ${target.name} (${target.length()} bytes), 总耗时=${totalCost}ms, 路径=${target.absolutePath}")
            } else {
                LogUtils.e(TAG, "[合成] ❌ 合成失败：未生成有效文件, 总耗时=${totalCost}ms")
                try { target.delete() } catch (e2: Exception) { /* ignore */ }
                return null
            }
            return target
        } catch (e: Exception) {
            LogUtils.e(TAG, "[合成] 合成过程异常", e)
            // engine may still be null if the constructor itself threw.
            try { engine?.shutdown() } catch (e2: Exception) { /* ignore */ }
            return null
        }
    }

    private fun md5(input: String): String {
        return try {
            val md = MessageDigest.getInstance("MD5")
            val bytes = md.digest(input.toByteArray(Charsets.UTF_8))
            // "%02x" formats each Byte as two lowercase hex digits, negative bytes included, so
            // the 16-byte digest becomes 32 characters.
            bytes.joinToString("") { "%02x".format(it) }
        } catch (e: Exception) {
            // The fallback is the decimal String.hashCode, which may be negative, giving names
            // like tts_-123.wav; distinct keys can collide here.
            input.hashCode().toString()
        }
    }
}
