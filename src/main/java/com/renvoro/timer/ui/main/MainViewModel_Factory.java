/*
 * Builds MainViewModel instances for dependency injection from two providers, one for the
 * Application and one for AlarmPreferences. get pulls a value from each provider and passes both
 * to newInstance, which calls the constructor.
 */
package com.renvoro.timer.ui.main;

import android.app.Application;

import com.renvoro.timer.data.local.AlarmPreferences;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class MainViewModel_Factory implements Factory<MainViewModel> {
  private final Provider<Application> applicationProvider;

  private final Provider<AlarmPreferences> alarmPreferencesProvider;

  public MainViewModel_Factory(Provider<Application> applicationProvider,
      Provider<AlarmPreferences> alarmPreferencesProvider) {
    this.applicationProvider = applicationProvider;
    this.alarmPreferencesProvider = alarmPreferencesProvider;
  }

  @Override
  public MainViewModel get() {
    // A new MainViewModel is made on every call; whether the application or preferences objects
    // are shared depends only on the providers.
    return newInstance(applicationProvider.get(), alarmPreferencesProvider.get());
  }

  public static MainViewModel_Factory create(Provider<Application> applicationProvider,
      Provider<AlarmPreferences> alarmPreferencesProvider) {
    return new MainViewModel_Factory(applicationProvider, alarmPreferencesProvider);
  }

  /**
   * Calls the constructor directly, so a caller that already holds both values needs no providers.
   */
  public static MainViewModel newInstance(Application application,
      AlarmPreferences alarmPreferences) {
    return new MainViewModel(application, alarmPreferences);
  }
}
