/*
 * Returns the view model store of a lazily resolved owner, resolving that owner on first use and
 * reusing it on later calls.
 */
package com.renvoro.timer.ui.main

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

class ViewModelStoreProvider(private val ownerDelegate: Lazy<ViewModelStoreOwner>) :
    () -> ViewModelStore {
    override fun invoke(): ViewModelStore = ownerDelegate.value.viewModelStore
}
