/*
 * Creates HighFrequencyCheckWorker objects. get forwards to the static newInstance, which invokes
 * the worker constructor with the given Context and WorkerParameters, so each call produces a
 * separate worker and the factory holds no state.
 */
package com.renvoro.timer.service;

import android.content.Context;

import androidx.work.WorkerParameters;

public final class HighFrequencyCheckWorker_Factory {
  public HighFrequencyCheckWorker_Factory() {
  }

  public HighFrequencyCheckWorker get(Context appContext, WorkerParameters workerParams) {
    return newInstance(appContext, workerParams);
  }

  public static HighFrequencyCheckWorker_Factory create() {
    return new HighFrequencyCheckWorker_Factory();
  }

  public static HighFrequencyCheckWorker newInstance(Context appContext,
      WorkerParameters workerParams) {
    return new HighFrequencyCheckWorker(appContext, workerParams);
  }
}
