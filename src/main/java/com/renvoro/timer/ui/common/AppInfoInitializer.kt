/*
 * Runs the component's app info initialization as a plain function, swallowing any thrown
 * exception.
 */
package com.renvoro.timer.ui.common

internal class AppInfoInitializer(
    private val component: OtherSettingsComponent
) : () -> Unit {
    override fun invoke() {
        try {
            component.initializeAppInfo();
        } catch (e: Exception) {
            // 忽略异常
        }
    }
}
