/*
 * Registers SettingsViewModel for injection. BindsModule adds it to a map of ViewModels keyed by
 * its fully qualified class name, and KeyModule contributes that same name to a string set.
 */
package com.renvoro.timer.ui.settings;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class SettingsViewModel_HiltModules {
  private SettingsViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @StringKey("com.renvoro.timer.ui.settings.SettingsViewModel")
    public abstract ViewModel binds(SettingsViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoSet
    public static String provide() {
      // Must equal the StringKey in BindsModule, so the set entry and the map entry name the same
      // ViewModel.
      return "com.renvoro.timer.ui.settings.SettingsViewModel";
    }
  }
}
