/*
 * Dagger factory that builds a VoiceResourceManager from a Context and an AlarmPreferences, each
 * taken from its own Provider.
 */
package com.renvoro.timer.util;

import android.content.Context;

import com.renvoro.timer.data.local.AlarmPreferences;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class VoiceResourceManager_Factory implements Factory<VoiceResourceManager> {
  private final Provider<Context> contextProvider;

  private final Provider<AlarmPreferences> alarmPreferencesProvider;

  public VoiceResourceManager_Factory(Provider<Context> contextProvider,
      Provider<AlarmPreferences> alarmPreferencesProvider) {
    this.contextProvider = contextProvider;
    this.alarmPreferencesProvider = alarmPreferencesProvider;
  }

  /**
   * Asks both providers for a value on every call, so whether instances are shared is decided by
   * the providers, not by this factory.
   */
  @Override
  public VoiceResourceManager get() {
    return newInstance(contextProvider.get(), alarmPreferencesProvider.get());
  }

  public static VoiceResourceManager_Factory create(Provider<Context> contextProvider,
      Provider<AlarmPreferences> alarmPreferencesProvider) {
    return new VoiceResourceManager_Factory(contextProvider, alarmPreferencesProvider);
  }

  /**
   * Builds directly from ready values, bypassing the providers that create() wires in.
   */
  public static VoiceResourceManager newInstance(Context context,
      AlarmPreferences alarmPreferences) {
    return new VoiceResourceManager(context, alarmPreferences);
  }
}
