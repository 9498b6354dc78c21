/*
 * Declares one method that injects dependencies into a BootReceiver instance.
 */
package com.renvoro.timer.receiver;

public interface BootReceiver_GeneratedInjector {
  void injectBootReceiver(BootReceiver bootReceiver);
}
