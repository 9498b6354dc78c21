/*
 * A no-op callback for places that require a Function0<Unit>.
 */
package com.renvoro.timer.ui.main

// 空回调
internal object TimerFragmentTtsPersistAndSyncLambda : Function0<Unit> {
    override fun invoke() { }
}
