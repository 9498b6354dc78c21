/*
 * Assisted factory contract that Hilt uses to create HighFrequencyCheckWorker from a Context and
 * WorkerParameters.
 */
package com.renvoro.timer.service;

import androidx.hilt.work.WorkerAssistedFactory;

import dagger.assisted.AssistedFactory;

@AssistedFactory
public interface HighFrequencyCheckWorker_AssistedFactory extends WorkerAssistedFactory<HighFrequencyCheckWorker> {
}
