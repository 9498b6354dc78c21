/*
 * Adapts MediaPlayer error callbacks to onErrorAction, passing on the service, the player captured
 * at construction, the item list, the index and the voice type.
 */
package com.renvoro.timer.service

import android.media.MediaPlayer

import com.renvoro.timer.data.model.VoiceType

class AlarmErrorListener(
	private val service: UnifiedTimerService,
	private val capturedPlayer: MediaPlayer,
	private val items: List<Any>,
	private val index: Int,
	private val voiceType: VoiceType
) : MediaPlayer.OnErrorListener {
	override fun onError(player: MediaPlayer, what: Int, extra: Int): Boolean {
		return onErrorAction(service, capturedPlayer, items, index, voiceType, player, what, extra)
	}
}
