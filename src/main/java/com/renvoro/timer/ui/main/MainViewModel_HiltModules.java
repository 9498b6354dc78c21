/*
 * Registers MainViewModel for injection. BindsModule puts it into a map of ViewModels keyed by its
 * fully qualified class name, and KeyModule adds that same name to a string set.
 */
package com.renvoro.timer.ui.main;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class MainViewModel_HiltModules {
  private MainViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @StringKey("com.renvoro.timer.ui.main.MainViewModel")
    public abstract ViewModel binds(MainViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoSet
    public static String provide() {
      // Must match the StringKey used in BindsModule, or the set entry and the map entry will not
      // refer to the same ViewModel.
      return "com.renvoro.timer.ui.main.MainViewModel";
    }
  }
}
