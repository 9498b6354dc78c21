/*
 * Declares one method that injects dependencies into a SettingsFragment instance.
 */
package com.renvoro.timer.ui.main;

public interface SettingsFragment_GeneratedInjector {
  void injectSettingsFragment(SettingsFragment settingsFragment);
}
