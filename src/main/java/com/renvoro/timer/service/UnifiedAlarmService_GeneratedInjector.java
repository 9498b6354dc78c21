/*
 * Declares the Hilt entry point, installed in the service component, through which a
 * UnifiedAlarmService instance receives its injected members.
 */
package com.renvoro.timer.service;

import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.internal.GeneratedEntryPoint;

@OriginatingElement(
    topLevelClass = UnifiedAlarmService.class
)
@GeneratedEntryPoint
@InstallIn(ServiceComponent.class)
public interface UnifiedAlarmService_GeneratedInjector {
  /**
   * Fills the given service's injected fields.
   */
  void injectUnifiedAlarmService(UnifiedAlarmService unifiedAlarmService);
}
