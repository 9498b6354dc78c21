package com.renvoro.timer.utils

import android.content.Context
import android.media.MediaPlayer
import android.os.Handler

/**
 * 依次播放几段语音，每段一个 MediaPlayer，全在 playbackHandler 的线程上。
 * 下一段在本段开始后 (时长 - handoffLeadMs + interSegmentDelayMs) 毫秒起播，两段之间不等上一段释放。
 * 最后一段播完调用 onAllComplete。
 */
class SeamlessVoicePlayer(
    context: Context,
    private val playbackHandler: Handler,
    private val tuneTrack: (MediaPlayer) -> Unit,
    private val onAllComplete: () -> Unit,
    private val handoffLeadMs: Long,
    private val interSegmentDelayMs: Long
) {
    private val players = mutableListOf<MediaPlayer>()
    private val pending = mutableListOf<Runnable>()
    @Volatile
    private var released = false
    private var allQueued = false

    fun play(segments: List<ByteArray>) {
        if (segments.isEmpty()) {
            onAllComplete()
            return
        }
        allQueued = false
        startSegment(segments, 0)
    }

    private fun startSegment(segments: List<ByteArray>, index: Int) {
        if (released) return
        val player = MediaPlayer()
        try {
            tuneTrack(player)
            player.setDataSource(ByteArrayMediaDataSource(segments[index]))
            player.prepare()
        } catch (e: Exception) {
            LogUtils.e("SeamlessVoicePlayer", "准备语音段失败: $index", e)
            player.release()
            if (index + 1 < segments.size) startSegment(segments, index + 1)
            else if (players.isEmpty()) onAllComplete()
            else allQueued = true
            return
        }
        players.add(player)
        val isLast = index + 1 >= segments.size
        player.setOnCompletionListener {
            players.remove(it)
            it.release()
            if ((isLast || (allQueued && players.isEmpty())) && !released) onAllComplete()
        }
        player.start()
        if (!isLast) {
            val delay = (player.duration - handoffLeadMs + interSegmentDelayMs).coerceAtLeast(0L)
            val next = object : Runnable {
                override fun run() {
                    pending.remove(this)
                    startSegment(segments, index + 1)
                }
            }
            pending.add(next)
            playbackHandler.postDelayed(next, delay)
        }
    }

    fun release() {
        released = true
        pending.forEach { playbackHandler.removeCallbacks(it) }
        pending.clear()
        players.forEach {
            try {
                it.release()
            } catch (_: Exception) {
            }
        }
        players.clear()
    }
}
