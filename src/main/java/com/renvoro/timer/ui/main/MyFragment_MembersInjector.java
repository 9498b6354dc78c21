/*
 * Fills MyFragment's feedbackRepository and alarmPreferences fields from two providers. create
 * builds the injector, and injectMembers takes one value from each provider and passes it to the
 * matching static setter. Each setter writes the field directly, so those fields must be reachable
 * from this package.
 */
package com.renvoro.timer.ui.main;

import com.renvoro.timer.data.FeedbackRepository;
import com.renvoro.timer.data.local.AlarmPreferences;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class MyFragment_MembersInjector implements MembersInjector<MyFragment> {
  private final Provider<FeedbackRepository> feedbackRepositoryProvider;

  private final Provider<AlarmPreferences> alarmPreferencesProvider;

  public MyFragment_MembersInjector(Provider<FeedbackRepository> feedbackRepositoryProvider,
      Provider<AlarmPreferences> alarmPreferencesProvider) {
    this.feedbackRepositoryProvider = feedbackRepositoryProvider;
    this.alarmPreferencesProvider = alarmPreferencesProvider;
  }

  public static MembersInjector<MyFragment> create(
      Provider<FeedbackRepository> feedbackRepositoryProvider,
      Provider<AlarmPreferences> alarmPreferencesProvider) {
    return new MyFragment_MembersInjector(feedbackRepositoryProvider, alarmPreferencesProvider);
  }

  @Override
  public void injectMembers(MyFragment instance) {
    // The feedback repository is set before the alarm preferences, and each injectMembers call
    // pulls new values from both providers.
    injectFeedbackRepository(instance, feedbackRepositoryProvider.get());
    injectAlarmPreferences(instance, alarmPreferencesProvider.get());
  }

  /**
   * The setters can also be called on their own to assign a single field without providers.
   */
  public static void injectFeedbackRepository(MyFragment instance,
      FeedbackRepository feedbackRepository) {
    instance.feedbackRepository = feedbackRepository;
  }

  public static void injectAlarmPreferences(MyFragment instance,
      AlarmPreferences alarmPreferences) {
    instance.alarmPreferences = alarmPreferences;
  }
}
