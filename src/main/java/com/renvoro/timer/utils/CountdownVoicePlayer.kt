/*
 * Speaks a countdown from a chosen second down to one, then a closing clip, using voice clips read
 * from the count asset folder. A worker thread reads the clips and tries to merge them into a
 * single WAV. The result is posted to a dedicated HandlerThread, which plays it through one
 * MediaPlayer or, if merging failed, hands the separate clips to SeamlessVoicePlayer. A volatile
 * generation counter is shared by all stages: each request and each stop() bumps it, and a stage
 * drops its work once its captured value no longer matches. release() must come last, since it
 * quits the playback thread.
 */
package com.renvoro.timer.utils

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Handler
import android.os.HandlerThread

/**
 * 倒数语音播放器。
 *
 * 从起始秒倒数到 1，最后播放 sjd.wav。
 *
 * 首选模式：WAV 合并，将各段语音合并为单个 WAV buffer，通过 ByteArrayMediaDataSource
 * 直接交给 MediaPlayer.setDataSource()。
 * 回退：WAV 合并失败时，使用 SeamlessVoicePlayer 双轨无缝播放。
 */
class CountdownVoicePlayer(context: Context) {
    companion object {
        private const val TAG = "CountdownVoicePlayer"
    }

    private val appContext = context.applicationContext
    private val voiceDir = "count"

    /** MediaPlayer 生命期管理。*/
    private var mediaPlayer: MediaPlayer? = null
    /** 双轨无缝播放器生命期管理。*/
    private var seamlessPlayer: SeamlessVoicePlayer? = null

    /** 播放线程，播放器的创建与启动都在此线程执行。 */
    private val playbackThread = HandlerThread("CountdownVoicePlayback").apply { start() }
    private val playbackHandler = Handler(playbackThread.looper)

    /**
     * 世代计数。每次 stop() 或新的播放请求都会递增，
     * 异步操作通过比较世代判断自己是否已被取代。
     */
    @Volatile
    private var generation = 0

    /**
     * 开始倒数语音。
     * @param fromSec 起始倒数秒（限制在 1～10 范围内）。
     */
    fun playFinalCountdown(fromSec: Int) {
        stop()
        generation++ // 标记本次请求，之前的异步操作将失效。
        val myGen = generation
        // Out-of-range input is clamped, so 15 plays from 10 and 0 plays from 1; fromSec 3 gives
        // 3.wav, 2.wav, 1.wav, then sjd.wav.
        val clampedFromSec = fromSec.coerceIn(1, 10)
        // 从 clampedFromSec 倒数到 1，最后追加 sjd.wav
        val assetFileNames = ((clampedFromSec downTo 1).map { "$it.wav" } + "sjd.wav")

        Thread {
            // mapNotNull drops any clip that fails to load, so the countdown plays with a gap
            // rather than aborting; the order of the remaining clips is kept.
            val assets = assetFileNames.mapNotNull { fileName ->
                try {
                    AssetDecryptor.open(appContext, "$voiceDir/$fileName").use { it.readBytes() }
                } catch (e: Exception) {
                    LogUtils.e(TAG, "读取倒数语音失败: $fileName", e)
                    null
                }
            }
            if (myGen != generation || assets.isEmpty()) return@Thread

            val merged = try {
                WavMerger.mergeToSingleWav(assets)
            } catch (e: Exception) {
                LogUtils.e(TAG, "WAV 合并失败，回退双轨无缝播放", e)
                null
            }

            if (myGen != generation) return@Thread

            playbackHandler.post {
                // Checked again on the playback thread, because stop() can run after the post but
                // before this block.
                if (myGen != generation) return@post
                if (merged != null) {
                    playMerged(merged)
                } else {
                    playSeamless(assets)
                }
            }
        }.start()
    }

    /** 播放合并后的 WAV，通过 ByteArrayMediaDataSource 交给 MediaPlayer。*/
    private fun playMerged(wavBytes: ByteArray) {
        val myGen = generation
        var mp: MediaPlayer? = null
        try {
            mp = MediaPlayer()
            mp.setAudioAttributes(
                AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .build()
            )
            mp.setDataSource(ByteArrayMediaDataSource(wavBytes))
            mp.setOnCompletionListener {
                try {
                    it.release()
                } catch (e: Exception) { }
                // Clears the field only if it still holds this player, so a newer player is not
                // forgotten.
                if (mediaPlayer === it) {
                    mediaPlayer = null
                }
            }
            mp.prepare()
            // Shares the monitor with stop(), so a stop cannot slip between the generation check
            // and storing mediaPlayer and leave a started player unreleased.
            synchronized(this) {
                // A stop() during prepare() makes this player stale.
                if (myGen != generation) {
                    mp.release()
                    return
                }
                mp.start()
                mediaPlayer = mp
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "播放合并倒数语音失败", e)
            try {
                mp?.release()
            } catch (re: Exception) { }
            stop()
        }
    }

    /** 双轨无缝播放，WAV 合并失败时的回退方案。*/
    private fun playSeamless(assets: List<ByteArray>) {
        try {
            val player = SeamlessVoicePlayer(
                context = appContext,
                playbackHandler = playbackHandler,
                tuneTrack = { it.setAudioAttributes(
                    AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .build()
                ) },
                onAllComplete = { seamlessPlayer = null },
                handoffLeadMs = 0L,
                interSegmentDelayMs = 0L
            )
            // Stored before play() so that a stop() during playback can release it.
            seamlessPlayer = player
            player.play(assets)
        } catch (e: Exception) {
            LogUtils.e(TAG, "双轨无缝播放倒数语音失败", e)
            stop()
        }
    }

    fun stop() = synchronized(this) {
        generation++
        seamlessPlayer?.release()
        seamlessPlayer = null
        mediaPlayer?.let {
            try {
                if (it.isPlaying) it.stop()
            } catch (e: Exception) { }
            try {
                it.release()
            } catch (e: Exception) { }
        }
        mediaPlayer = null
    }

    /**
     * quitSafely ends the playback thread after the messages already due have run; anything posted
     * after that is dropped.
     */
    fun release() {
        stop()
        playbackThread.quitSafely()
    }
}
