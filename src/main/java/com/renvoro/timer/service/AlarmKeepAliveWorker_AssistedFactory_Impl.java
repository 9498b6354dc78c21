/*
 * Implements the AlarmKeepAliveWorker assisted factory by passing each create(context, params)
 * call to AlarmKeepAliveWorker_Factory, which constructs a fresh worker. Each static method wraps
 * one new implementation in an InstanceFactory, so the provider it returns hands out that same
 * instance on every get().
 */
package com.renvoro.timer.service;

import android.content.Context;

import androidx.work.WorkerParameters;

import dagger.internal.InstanceFactory;

import javax.inject.Provider;

public final class AlarmKeepAliveWorker_AssistedFactory_Impl implements AlarmKeepAliveWorker_AssistedFactory {
  private final AlarmKeepAliveWorker_Factory delegateFactory;

  AlarmKeepAliveWorker_AssistedFactory_Impl(AlarmKeepAliveWorker_Factory delegateFactory) {
    this.delegateFactory = delegateFactory;
  }

  @Override
  public AlarmKeepAliveWorker create(Context context, WorkerParameters params) {
    return delegateFactory.get(context, params);
  }

  public static Provider<AlarmKeepAliveWorker_AssistedFactory> create(
      AlarmKeepAliveWorker_Factory delegateFactory) {
    return InstanceFactory.create(new AlarmKeepAliveWorker_AssistedFactory_Impl(delegateFactory));
  }

  /**
   * Gives the same result as create, but typed as dagger.internal.Provider for callers that need
   * that interface instead of javax.inject.Provider.
   */
  public static dagger.internal.Provider<AlarmKeepAliveWorker_AssistedFactory> createFactoryProvider(
      AlarmKeepAliveWorker_Factory delegateFactory) {
    return InstanceFactory.create(new AlarmKeepAliveWorker_AssistedFactory_Impl(delegateFactory));
  }
}
