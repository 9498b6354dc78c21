/*
 * Picks the ViewModelProvider.Factory for a ViewModel lookup, starting from a lazily resolved
 * owner.
 */
package com.renvoro.timer.ui.main

import androidx.fragment.app.Fragment
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import kotlin.Lazy

// 优先使用 owner 的默认 Factory，否则回退到 Fragment 的默认 Factory
internal class TimerFragmentViewModelFactoryLambda(
    private val fragment: Fragment,
    private val ownerDelegate: Lazy<ViewModelStoreOwner>
) : Function0<ViewModelProvider.Factory> {
    override fun invoke(): ViewModelProvider.Factory {
        val owner = ownerDelegate.value
        // This is null when the owner has no default factory. The code then falls through to the
        // fragment's own default factory.
        val factory = (owner as? HasDefaultViewModelProviderFactory)?.defaultViewModelProviderFactory
        return factory ?: fragment.defaultViewModelProviderFactory
    }
}
