/*
 * Forwards each invoke to the owner producer, calling it afresh every time.
 */
package com.renvoro.timer.ui.main

import androidx.lifecycle.ViewModelStoreOwner

private class OwnerProvider(private val ownerProducer: () -> ViewModelStoreOwner) :
    () -> ViewModelStoreOwner {
    override fun invoke(): ViewModelStoreOwner = ownerProducer()
}
