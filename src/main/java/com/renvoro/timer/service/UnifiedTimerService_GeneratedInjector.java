/*
 * Declares the hook through which Hilt injects fields into a UnifiedTimerService instance.
 */
package com.renvoro.timer.service;

public interface UnifiedTimerService_GeneratedInjector {
  void injectUnifiedTimerService(UnifiedTimerService unifiedTimerService);
}
