package com.renvoro.timer.ui.main

import kotlin.jvm.internal.Ref

/**
 * Throws UninitializedPropertyAccessException if the captured renderList is still unassigned when
 * this is called.
 */
internal suspend fun TimerFragment.invokeRenderList(renderListRef: Ref.ObjectRef<(() -> Unit)?>) {
    // renderList is a lateinit local captured by reference
    (renderListRef.element
        ?: throw UninitializedPropertyAccessException("lateinit property renderList has not been initialized")).invoke()
}
