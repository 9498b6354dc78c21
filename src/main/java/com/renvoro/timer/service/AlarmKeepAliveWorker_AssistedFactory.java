/*
 * Assisted factory contract that Hilt uses to build AlarmKeepAliveWorker from a Context and
 * WorkerParameters.
 */
package com.renvoro.timer.service;

import androidx.hilt.work.WorkerAssistedFactory;

import dagger.assisted.AssistedFactory;

@AssistedFactory
public interface AlarmKeepAliveWorker_AssistedFactory extends WorkerAssistedFactory<AlarmKeepAliveWorker> {
}
