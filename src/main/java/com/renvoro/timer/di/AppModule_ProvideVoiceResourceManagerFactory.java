/*
 * Supplies VoiceResourceManager instances to the Dagger graph. get() pulls a Context and an
 * AlarmPreferences from their providers and passes them to
 * AppModule.INSTANCE.provideVoiceResourceManager, which builds the manager. The static create and
 * provideVoiceResourceManager methods let callers build the factory, or the manager itself,
 * without an existing factory instance.
 */
package com.renvoro.timer.di;

import android.content.Context;

import com.renvoro.timer.data.local.AlarmPreferences;
import com.renvoro.timer.util.VoiceResourceManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AppModule_ProvideVoiceResourceManagerFactory implements Factory<VoiceResourceManager> {
  private final Provider<Context> contextProvider;

  private final Provider<AlarmPreferences> alarmPreferencesProvider;

  public AppModule_ProvideVoiceResourceManagerFactory(Provider<Context> contextProvider,
      Provider<AlarmPreferences> alarmPreferencesProvider) {
    this.contextProvider = contextProvider;
    this.alarmPreferencesProvider = alarmPreferencesProvider;
  }

  @Override
  public VoiceResourceManager get() {
    // Both providers are queried on every call, so this class caches nothing; any reuse comes from
    // how the providers themselves are scoped.
    return provideVoiceResourceManager(contextProvider.get(), alarmPreferencesProvider.get());
  }

  public static AppModule_ProvideVoiceResourceManagerFactory create(
      Provider<Context> contextProvider, Provider<AlarmPreferences> alarmPreferencesProvider) {
    return new AppModule_ProvideVoiceResourceManagerFactory(contextProvider, alarmPreferencesProvider);
  }

  public static VoiceResourceManager provideVoiceResourceManager(Context context,
      AlarmPreferences alarmPreferences) {
    // checkNotNullFromProvides throws if the module method returns null, so get() never hands back
    // null.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideVoiceResourceManager(context, alarmPreferences));
  }
}
