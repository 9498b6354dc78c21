/*
 * Wraps a runAlarmAction call as a Runnable, holding its start id, intent, label, detail, loop,
 * vibrate and voice type until run.
 */
package com.renvoro.timer.service

import android.content.Intent

import com.renvoro.timer.data.model.VoiceType

class ServiceActionRunnable(
	private val service: UnifiedTimerService,
	private val startId: Int,
	private val intent: Intent?,
	private val label: String,
	private val detail: String,
	private val loop: Boolean,
	private val vibrate: Boolean,
	private val voiceType: VoiceType
) : Runnable {
	override fun run() {
		runAlarmAction(service, startId, intent, label, detail, loop, vibrate, voiceType)
	}
}
