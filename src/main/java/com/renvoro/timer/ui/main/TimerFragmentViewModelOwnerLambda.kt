/*
 * Calls the given producer each time a ViewModelStoreOwner is requested.
 */
package com.renvoro.timer.ui.main

import androidx.lifecycle.ViewModelStoreOwner

internal class TimerFragmentViewModelOwnerLambda(private val ownerProducer: () -> ViewModelStoreOwner) : Function0<ViewModelStoreOwner> {
    override fun invoke(): ViewModelStoreOwner = ownerProducer()
}
