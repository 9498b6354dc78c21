/*
 * Declares one method that injects dependencies into a SettingsActivity instance.
 */
package com.renvoro.timer.ui.settings;

public interface SettingsActivity_GeneratedInjector {
  void injectSettingsActivity(SettingsActivity settingsActivity);
}
