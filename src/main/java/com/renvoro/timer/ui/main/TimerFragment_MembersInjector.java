/*
 * Fills TimerFragment's alarmPreferences and voiceResourceManager fields from two providers.
 * create builds the injector, and injectMembers takes one value from each provider and passes it
 * to the matching static setter. Each setter assigns the field directly, so those fields must be
 * visible within this package.
 */
package com.renvoro.timer.ui.main;

import com.renvoro.timer.data.local.AlarmPreferences;
import com.renvoro.timer.util.VoiceResourceManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class TimerFragment_MembersInjector implements MembersInjector<TimerFragment> {
  private final Provider<AlarmPreferences> alarmPreferencesProvider;

  private final Provider<VoiceResourceManager> voiceResourceManagerProvider;

  public TimerFragment_MembersInjector(Provider<AlarmPreferences> alarmPreferencesProvider,
      Provider<VoiceResourceManager> voiceResourceManagerProvider) {
    this.alarmPreferencesProvider = alarmPreferencesProvider;
    this.voiceResourceManagerProvider = voiceResourceManagerProvider;
  }

  public static MembersInjector<TimerFragment> create(
      Provider<AlarmPreferences> alarmPreferencesProvider,
      Provider<VoiceResourceManager> voiceResourceManagerProvider) {
    return new TimerFragment_MembersInjector(alarmPreferencesProvider, voiceResourceManagerProvider);
  }

  @Override
  public void injectMembers(TimerFragment instance) {
    // The alarm preferences are set before the voice resource manager, and every injectMembers
    // call asks both providers again.
    injectAlarmPreferences(instance, alarmPreferencesProvider.get());
    injectVoiceResourceManager(instance, voiceResourceManagerProvider.get());
  }

  /**
   * Usable alone to set one field, for example when a caller already holds the object and has no
   * provider.
   */
  public static void injectAlarmPreferences(TimerFragment instance,
      AlarmPreferences alarmPreferences) {
    instance.alarmPreferences = alarmPreferences;
  }

  public static void injectVoiceResourceManager(TimerFragment instance,
      VoiceResourceManager voiceResourceManager) {
    instance.voiceResourceManager = voiceResourceManager;
  }
}
