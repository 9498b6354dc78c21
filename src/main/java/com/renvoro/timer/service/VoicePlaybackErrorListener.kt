/*
 * Adapts a MediaPlayer error callback to the service's shared playback error handler, passing
 * along the player, playback list, current index and voice type captured at construction.
 */
package com.renvoro.timer.service

import android.media.MediaPlayer

import com.renvoro.timer.data.model.VoiceType

class VoicePlaybackErrorListener(
    val service: UnifiedTimerService,
    val voicePlayer: MediaPlayer,
    val list: MutableList<VoicePlaybackItem>,
    val index: Int,
    val voiceType: VoiceType,
) : MediaPlayer.OnErrorListener {
    /**
     * Returns the handler's result unchanged; under MediaPlayer's contract, false also causes the
     * completion listener to be called.
     */
    override fun onError(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
        return UnifiedTimerService.handleVoicePlaybackError(
            service = service,
            voicePlayer = voicePlayer,
            list = list,
            index = index,
            voiceType = voiceType,
            mp = mp,
            what = what,
            extra = extra
        )
    }
}
