/*
 * Fills the two injected fields of a UnifiedAlarmService from a pair of providers. The constructor
 * or the static create stores the providers. injectMembers then asks each provider for a value and
 * hands it to a static setter that assigns the field directly. The static setters can also be
 * called alone to set one field without any provider.
 */
package com.renvoro.timer.service;

import com.renvoro.timer.data.local.AlarmPreferences;
import com.renvoro.timer.util.VoiceResourceManager;

import dagger.MembersInjector;
import dagger.internal.DaggerGenerated;
import dagger.internal.InjectedFieldSignature;
import dagger.internal.QualifierMetadata;

import javax.inject.Provider;

@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class UnifiedAlarmService_MembersInjector implements MembersInjector<UnifiedAlarmService> {
  private final Provider<AlarmPreferences> alarmPreferencesProvider;

  private final Provider<VoiceResourceManager> voiceResourceManagerProvider;

  public UnifiedAlarmService_MembersInjector(Provider<AlarmPreferences> alarmPreferencesProvider,
      Provider<VoiceResourceManager> voiceResourceManagerProvider) {
    this.alarmPreferencesProvider = alarmPreferencesProvider;
    this.voiceResourceManagerProvider = voiceResourceManagerProvider;
  }

  public static MembersInjector<UnifiedAlarmService> create(
      Provider<AlarmPreferences> alarmPreferencesProvider,
      Provider<VoiceResourceManager> voiceResourceManagerProvider) {
    return new UnifiedAlarmService_MembersInjector(alarmPreferencesProvider, voiceResourceManagerProvider);
  }

  @Override
  public void injectMembers(UnifiedAlarmService instance) {
    // Each injection asks the providers again, so whether the service shares these objects with
    // others depends on each provider's scope. The preferences are set before the voice manager.
    injectAlarmPreferences(instance, alarmPreferencesProvider.get());
    injectVoiceResourceManager(instance, voiceResourceManagerProvider.get());
  }

  @InjectedFieldSignature("com.renvoro.timer.service.UnifiedAlarmService.alarmPreferences")
  public static void injectAlarmPreferences(UnifiedAlarmService instance,
      AlarmPreferences alarmPreferences) {
    // Assigns the field directly, so the field must be visible to this package rather than
    // private.
    instance.alarmPreferences = alarmPreferences;
  }

  @InjectedFieldSignature("com.renvoro.timer.service.UnifiedAlarmService.voiceResourceManager")
  public static void injectVoiceResourceManager(UnifiedAlarmService instance,
      VoiceResourceManager voiceResourceManager) {
    instance.voiceResourceManager = voiceResourceManager;
  }
}
