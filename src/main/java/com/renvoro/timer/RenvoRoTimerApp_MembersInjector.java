/*
 * Writes the app object's alarmPreferences and workerFactory fields: injectMembers takes one value
 * from each provider and hands it to a static setter, and those setters can also be called
 * directly with ready-made values.
 */
package com.renvoro.timer;

import androidx.hilt.work.HiltWorkerFactory;

import com.renvoro.timer.data.local.AlarmPreferences;

import dagger.MembersInjector;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class RenvoRoTimerApp_MembersInjector implements MembersInjector<RenvoRoTimerApp> {
  private final Provider<AlarmPreferences> alarmPreferencesProvider;

  private final Provider<HiltWorkerFactory> workerFactoryProvider;

  public RenvoRoTimerApp_MembersInjector(Provider<AlarmPreferences> alarmPreferencesProvider,
      Provider<HiltWorkerFactory> workerFactoryProvider) {
    this.alarmPreferencesProvider = alarmPreferencesProvider;
    this.workerFactoryProvider = workerFactoryProvider;
  }

  public static MembersInjector<RenvoRoTimerApp> create(
      Provider<AlarmPreferences> alarmPreferencesProvider,
      Provider<HiltWorkerFactory> workerFactoryProvider) {
    return new RenvoRoTimerApp_MembersInjector(alarmPreferencesProvider, workerFactoryProvider);
  }

  @Override
  public void injectMembers(RenvoRoTimerApp instance) {
    // Each get() runs at injection time, so the fields receive whatever the providers yield then,
    // alarm preferences first.
    injectAlarmPreferences(instance, alarmPreferencesProvider.get());
    injectWorkerFactory(instance, workerFactoryProvider.get());
  }

  public static void injectAlarmPreferences(RenvoRoTimerApp instance,
      AlarmPreferences alarmPreferences) {
    // Direct field writes need the fields to be visible from this package, not private.
    instance.alarmPreferences = alarmPreferences;
  }

  public static void injectWorkerFactory(RenvoRoTimerApp instance, HiltWorkerFactory workerFactory) {
    instance.workerFactory = workerFactory;
  }
}
