/*
 * Suspend wrapper that calls handleActivationTransitionIfNeeded once on the app instance.
 */
package com.renvoro.timer

/**
 * 执行一次激活状态切换检测。
 */
suspend fun RenvoRoTimerApp.runActivationTransitionCheck() {
    handleActivationTransitionIfNeeded()
}
