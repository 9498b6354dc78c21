/*
 * Plays one notification sound at a time for in-app preview, holding at most one MediaPlayer in
 * mediaPlayer. play() stops any current player, then builds a new one for the asset path from
 * NotificationSoundHelper.getAssetPath and stores it only after start() succeeds. The completion
 * listener, the error listener and stop() each release a player and clear the field. prepare() is
 * synchronous, so play() blocks its caller until the sound is ready.
 */
package com.renvoro.timer.util

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import com.renvoro.timer.utils.AssetDecryptor
import com.renvoro.timer.utils.LogUtils

/**
 * 通知音效试听播放器（仅 App 内试听）
 */
class NotificationSoundPreviewPlayer(context: Context) {

    private val appContext = context.applicationContext
    private var mediaPlayer: MediaPlayer? = null

    fun play(index: Int) {
        stop()
        val assetPath = NotificationSoundHelper.getAssetPath(index)
        // Tracks the new player before it is stored, so the catch block can release it if any step
        // up to start() throws.
        var created: MediaPlayer? = null
        try {
            val player = MediaPlayer()
            created = player
            player.setAudioAttributes(
                AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .build()
            )
            val tempFile = AssetDecryptor.openFile(appContext, assetPath)
            player.setDataSource(tempFile.absolutePath)
            player.setOnCompletionListener { mp ->
                try {
                    mp.release()
                } catch (_: Exception) {
                    // ignore
                }
                // Clears the field only if it still points at this player, so a newer player set
                // by a later play() is left alone.
                if (mediaPlayer === mp) {
                    mediaPlayer = null
                }
            }
            player.setOnErrorListener { mp, _, _ ->
                try {
                    mp.release()
                } catch (_: Exception) {
                    // ignore
                }
                if (mediaPlayer === mp) {
                    mediaPlayer = null
                }
                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // the completion listener as well.
                true
            }
            player.prepare()
            player.start()
            mediaPlayer = player
        } catch (e: Exception) {
            LogUtils.e(TAG, "报时音效试听失败: $assetPath", e)
            if (created != null && created !== mediaPlayer) {
                try {
                    created.release()
                } catch (_: Exception) {
                    // ignore
                }
            }
            stop()
        }
    }

    fun stop() {
        mediaPlayer?.let { player ->
            try {
                // isPlaying sits inside the try because it can throw IllegalStateException on a
                // player in a bad state, and release below must still run.
                if (player.isPlaying) {
                    player.stop()
                }
            } catch (_: Exception) {
                // ignore
            }
            try {
                player.release()
            } catch (_: Exception) {
                // ignore
            }
        }
        mediaPlayer = null
    }

    companion object {
        private const val TAG = "NotificationSoundPreviewPlayer"
    }
}
