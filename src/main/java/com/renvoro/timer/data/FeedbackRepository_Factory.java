/*
 * Dagger factory that supplies FeedbackRepository instances, each built from the Context its
 * provider returns.
 */
package com.renvoro.timer.data;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class FeedbackRepository_Factory implements Factory<FeedbackRepository> {
  private final Provider<Context> contextProvider;

  public FeedbackRepository_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public FeedbackRepository get() {
    // Reads the provider on each call, so every get() builds a separate repository; this class
    // caches nothing.
    return newInstance(contextProvider.get());
  }

  public static FeedbackRepository_Factory create(Provider<Context> contextProvider) {
    return new FeedbackRepository_Factory(contextProvider);
  }

  public static FeedbackRepository newInstance(Context context) {
    return new FeedbackRepository(context);
  }
}
