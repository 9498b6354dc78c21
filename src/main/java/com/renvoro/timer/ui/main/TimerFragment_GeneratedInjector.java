/*
 * Declares the hook that injects dependencies into a TimerFragment.
 */
package com.renvoro.timer.ui.main;

public interface TimerFragment_GeneratedInjector {
  void injectTimerFragment(TimerFragment timerFragment);
}
