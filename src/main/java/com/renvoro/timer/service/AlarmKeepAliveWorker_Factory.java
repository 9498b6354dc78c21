/*
 * Builds AlarmKeepAliveWorker instances. get delegates to the static newInstance, which calls the
 * worker's constructor directly, so every call returns a new worker and the factory itself holds
 * no state.
 */
package com.renvoro.timer.service;

import android.content.Context;

import androidx.work.WorkerParameters;

public final class AlarmKeepAliveWorker_Factory {
  public AlarmKeepAliveWorker_Factory() {
  }

  public AlarmKeepAliveWorker get(Context appContext, WorkerParameters workerParams) {
    return newInstance(appContext, workerParams);
  }

  public static AlarmKeepAliveWorker_Factory create() {
    return new AlarmKeepAliveWorker_Factory();
  }

  public static AlarmKeepAliveWorker newInstance(Context appContext, WorkerParameters workerParams) {
    return new AlarmKeepAliveWorker(appContext, workerParams);
  }
}
