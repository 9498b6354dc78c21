/*
 * Packages fragment.requestBatteryOptimizationExemption as a no-argument function object that
 * calls it on each invoke.
 */
package com.renvoro.timer.ui.main

internal class XiaomiBatteryOptimizationRequester(private val fragment: TimerFragment) : () -> Unit {
    override fun invoke() {
        fragment.requestBatteryOptimizationExemption()
    }
}
