/*
 * Dagger factory that supplies AlarmPreferences instances, each built from the Context its
 * provider returns.
 */
package com.renvoro.timer.data.local;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AlarmPreferences_Factory implements Factory<AlarmPreferences> {
  private final Provider<Context> contextProvider;

  public AlarmPreferences_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AlarmPreferences get() {
    // Each call asks the provider again and constructs a new AlarmPreferences, so this class keeps
    // no single shared instance.
    return newInstance(contextProvider.get());
  }

  public static AlarmPreferences_Factory create(Provider<Context> contextProvider) {
    return new AlarmPreferences_Factory(contextProvider);
  }

  public static AlarmPreferences newInstance(Context context) {
    return new AlarmPreferences(context);
  }
}
