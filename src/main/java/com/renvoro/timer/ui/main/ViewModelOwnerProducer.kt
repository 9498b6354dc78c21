/*
 * Wraps an owner-producing lambda as a named function class, calling it again on every invoke
 * without caching what it returns.
 */
package com.renvoro.timer.ui.main

import androidx.lifecycle.ViewModelStoreOwner

class ViewModelOwnerProducer(private val ownerProducer: () -> ViewModelStoreOwner) :
    () -> ViewModelStoreOwner {
    override fun invoke(): ViewModelStoreOwner = ownerProducer()
}
