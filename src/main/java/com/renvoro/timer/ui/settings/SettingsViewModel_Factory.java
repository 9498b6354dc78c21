/*
 * Builds SettingsViewModel instances for dependency injection. get pulls an AlarmPreferences from
 * the provider and hands it to newInstance, which calls the constructor.
 */
package com.renvoro.timer.ui.settings;

import com.renvoro.timer.data.local.AlarmPreferences;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SettingsViewModel_Factory implements Factory<SettingsViewModel> {
  private final Provider<AlarmPreferences> alarmPreferencesProvider;

  public SettingsViewModel_Factory(Provider<AlarmPreferences> alarmPreferencesProvider) {
    this.alarmPreferencesProvider = alarmPreferencesProvider;
  }

  @Override
  public SettingsViewModel get() {
    // A new SettingsViewModel is made on each call; only the provider decides whether the
    // preferences object is shared.
    return newInstance(alarmPreferencesProvider.get());
  }

  public static SettingsViewModel_Factory create(
      Provider<AlarmPreferences> alarmPreferencesProvider) {
    return new SettingsViewModel_Factory(alarmPreferencesProvider);
  }

  public static SettingsViewModel newInstance(AlarmPreferences alarmPreferences) {
    return new SettingsViewModel(alarmPreferences);
  }
}
