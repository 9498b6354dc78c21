/*
 * Assisted factory contract that Hilt uses to build ServiceStartWorker from a Context and
 * WorkerParameters.
 */
package com.renvoro.timer.service;

import androidx.hilt.work.WorkerAssistedFactory;

import dagger.assisted.AssistedFactory;

@AssistedFactory
public interface ServiceStartWorker_AssistedFactory extends WorkerAssistedFactory<ServiceStartWorker> {
}
