/*
 * Declares one method that injects dependencies into a TimeChangedReceiver instance.
 */
package com.renvoro.timer.receiver;

public interface TimeChangedReceiver_GeneratedInjector {
  void injectTimeChangedReceiver(TimeChangedReceiver timeChangedReceiver);
}
