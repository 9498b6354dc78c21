/*
 * Supplies CreationExtras for a ViewModel lookup, taking the first source that is available.
 */
package com.renvoro.timer.ui.main

import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras
import kotlin.Lazy

internal class TimerFragmentViewModelExtrasLambda(
    private val extrasProducer: (() -> CreationExtras)?,
    private val ownerDelegate: Lazy<ViewModelStoreOwner>
) : Function0<CreationExtras> {
    override fun invoke(): CreationExtras {
        // Caller-provided extras win, and the owner is not resolved at all when they are non-null.
        val result = extrasProducer?.invoke()
        if (result != null) return result
        val owner = ownerDelegate.value
        // An owner without default extras falls back to an empty set.
        return if (owner is HasDefaultViewModelProviderFactory)
            owner.defaultViewModelCreationExtras
        else
            CreationExtras.Empty
    }
}
