/*
 * Implements the ServiceStartWorker assisted factory by forwarding each create(context, params)
 * call to ServiceStartWorker_Factory, which constructs a new worker. Both static methods wrap one
 * implementation in an InstanceFactory, whose provider returns that same object on each get().
 */
package com.renvoro.timer.service;

import android.content.Context;

import androidx.work.WorkerParameters;

import dagger.internal.InstanceFactory;

import javax.inject.Provider;

public final class ServiceStartWorker_AssistedFactory_Impl implements ServiceStartWorker_AssistedFactory {
  private final ServiceStartWorker_Factory delegateFactory;

  ServiceStartWorker_AssistedFactory_Impl(ServiceStartWorker_Factory delegateFactory) {
    this.delegateFactory = delegateFactory;
  }

  @Override
  public ServiceStartWorker create(Context context, WorkerParameters params) {
    return delegateFactory.get(context, params);
  }

  public static Provider<ServiceStartWorker_AssistedFactory> create(
      ServiceStartWorker_Factory delegateFactory) {
    return InstanceFactory.create(new ServiceStartWorker_AssistedFactory_Impl(delegateFactory));
  }

  /**
   * Same as create, but exposed as dagger.internal.Provider for callers that require that type
   * instead of javax.inject.Provider.
   */
  public static dagger.internal.Provider<ServiceStartWorker_AssistedFactory> createFactoryProvider(
      ServiceStartWorker_Factory delegateFactory) {
    return InstanceFactory.create(new ServiceStartWorker_AssistedFactory_Impl(delegateFactory));
  }
}
