/*
 * Fills a BootReceiver's alarmPreferences field for Dagger. injectMembers asks the provider for an
 * AlarmPreferences on each call and passes it to the static injectAlarmPreferences, which assigns
 * the field directly, so that field must be reachable from this package.
 */
package com.renvoro.timer.receiver;

import com.renvoro.timer.data.local.AlarmPreferences;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class BootReceiver_MembersInjector implements MembersInjector<BootReceiver> {
  private final Provider<AlarmPreferences> alarmPreferencesProvider;

  public BootReceiver_MembersInjector(Provider<AlarmPreferences> alarmPreferencesProvider) {
    this.alarmPreferencesProvider = alarmPreferencesProvider;
  }

  public static MembersInjector<BootReceiver> create(
      Provider<AlarmPreferences> alarmPreferencesProvider) {
    return new BootReceiver_MembersInjector(alarmPreferencesProvider);
  }

  @Override
  public void injectMembers(BootReceiver instance) {
    injectAlarmPreferences(instance, alarmPreferencesProvider.get());
  }

  /**
   * Can be called on its own to set the field without going through a provider.
   */
  public static void injectAlarmPreferences(BootReceiver instance,
      AlarmPreferences alarmPreferences) {
    instance.alarmPreferences = alarmPreferences;
  }
}
