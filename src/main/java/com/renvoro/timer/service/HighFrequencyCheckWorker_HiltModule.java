/*
 * Adds the HighFrequencyCheckWorker assisted factory to a Dagger map under the worker's fully
 * qualified class name, where a Hilt worker factory looks it up.
 */
package com.renvoro.timer.service;

import androidx.hilt.work.WorkerAssistedFactory;
import androidx.work.ListenableWorker;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.StringKey;

@dagger.Module
public interface HighFrequencyCheckWorker_HiltModule {
  /**
   * This string has to equal the worker's actual class name, or the map lookup for that worker
   * finds nothing.
   */
  @Binds
  @IntoMap
  @StringKey("com.renvoro.timer.service.HighFrequencyCheckWorker")
  WorkerAssistedFactory<? extends ListenableWorker> bind(
      HighFrequencyCheckWorker_AssistedFactory factory);
}
