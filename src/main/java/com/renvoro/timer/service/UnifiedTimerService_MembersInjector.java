/*
 * Fills the alarmPreferences and voiceResourceManager fields of an already constructed
 * UnifiedTimerService. injectMembers fetches one value from each provider and assigns it through
 * the static inject methods, which callers can also use on their own to set a single field without
 * going through the providers.
 */
package com.renvoro.timer.service;

import com.renvoro.timer.data.local.AlarmPreferences;
import com.renvoro.timer.util.VoiceResourceManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class UnifiedTimerService_MembersInjector implements MembersInjector<UnifiedTimerService> {
  private final Provider<AlarmPreferences> alarmPreferencesProvider;

  private final Provider<VoiceResourceManager> voiceResourceManagerProvider;

  public UnifiedTimerService_MembersInjector(Provider<AlarmPreferences> alarmPreferencesProvider,
      Provider<VoiceResourceManager> voiceResourceManagerProvider) {
    this.alarmPreferencesProvider = alarmPreferencesProvider;
    this.voiceResourceManagerProvider = voiceResourceManagerProvider;
  }

  public static MembersInjector<UnifiedTimerService> create(
      Provider<AlarmPreferences> alarmPreferencesProvider,
      Provider<VoiceResourceManager> voiceResourceManagerProvider) {
    return new UnifiedTimerService_MembersInjector(alarmPreferencesProvider, voiceResourceManagerProvider);
  }

  @Override
  public void injectMembers(UnifiedTimerService instance) {
    // Alarm preferences are assigned before the voice manager. Each get() may return a new object
    // or a shared one, depending on how the provider is scoped.
    injectAlarmPreferences(instance, alarmPreferencesProvider.get());
    injectVoiceResourceManager(instance, voiceResourceManagerProvider.get());
  }

  public static void injectAlarmPreferences(UnifiedTimerService instance,
      AlarmPreferences alarmPreferences) {
    // A direct field write from this class compiles only if the field is visible inside this
    // package, so neither field can be made private without breaking injection.
    instance.alarmPreferences = alarmPreferences;
  }

  public static void injectVoiceResourceManager(UnifiedTimerService instance,
      VoiceResourceManager voiceResourceManager) {
    instance.voiceResourceManager = voiceResourceManager;
  }
}
