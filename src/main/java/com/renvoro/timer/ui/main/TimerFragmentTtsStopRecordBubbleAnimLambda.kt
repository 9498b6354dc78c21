/*
 * A no-op callback that satisfies a Function0<Unit> parameter.
 */
package com.renvoro.timer.ui.main

// 空回调
internal object TimerFragmentTtsStopRecordBubbleAnimLambda : Function0<Unit> {
    override fun invoke() { }
}
