/*
 * Produces ServiceStartWorker instances. get calls the static newInstance, which runs the worker
 * constructor directly, so every call yields a fresh worker and this factory keeps no state.
 */
package com.renvoro.timer.service;

import android.content.Context;

import androidx.work.WorkerParameters;

public final class ServiceStartWorker_Factory {
  public ServiceStartWorker_Factory() {
  }

  public ServiceStartWorker get(Context appContext, WorkerParameters workerParams) {
    return newInstance(appContext, workerParams);
  }

  public static ServiceStartWorker_Factory create() {
    return new ServiceStartWorker_Factory();
  }

  public static ServiceStartWorker newInstance(Context appContext, WorkerParameters workerParams) {
    return new ServiceStartWorker(appContext, workerParams);
  }
}
