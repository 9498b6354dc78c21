/*
 * Calls the wrapped producer anew on each invocation to obtain the owner.
 */
package com.renvoro.timer.ui.main

import androidx.lifecycle.ViewModelStoreOwner

class ViewModelStoreOwnerProducer(private val ownerProducer: () -> ViewModelStoreOwner) : Function0<ViewModelStoreOwner> {
    override fun invoke(): ViewModelStoreOwner = ownerProducer()
}
