/*
 * Implements the HighFrequencyCheckWorker assisted factory by sending each create(context, params)
 * call to HighFrequencyCheckWorker_Factory, which constructs a new worker. The static methods each
 * wrap one implementation in an InstanceFactory, so the provider returned always yields that same
 * factory object.
 */
package com.renvoro.timer.service;

import android.content.Context;

import androidx.work.WorkerParameters;

import dagger.internal.InstanceFactory;

import javax.inject.Provider;

public final class HighFrequencyCheckWorker_AssistedFactory_Impl implements HighFrequencyCheckWorker_AssistedFactory {
  private final HighFrequencyCheckWorker_Factory delegateFactory;

  HighFrequencyCheckWorker_AssistedFactory_Impl(HighFrequencyCheckWorker_Factory delegateFactory) {
    this.delegateFactory = delegateFactory;
  }

  @Override
  public HighFrequencyCheckWorker create(Context context, WorkerParameters params) {
    return delegateFactory.get(context, params);
  }

  public static Provider<HighFrequencyCheckWorker_AssistedFactory> create(
      HighFrequencyCheckWorker_Factory delegateFactory) {
    return InstanceFactory.create(new HighFrequencyCheckWorker_AssistedFactory_Impl(delegateFactory));
  }

  /**
   * Same result as create, but typed as dagger.internal.Provider for callers that need that
   * interface instead of javax.inject.Provider.
   */
  public static dagger.internal.Provider<HighFrequencyCheckWorker_AssistedFactory> createFactoryProvider(
      HighFrequencyCheckWorker_Factory delegateFactory) {
    return InstanceFactory.create(new HighFrequencyCheckWorker_AssistedFactory_Impl(delegateFactory));
  }
}
