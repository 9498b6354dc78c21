package com.renvoro.timer.ui.main

import androidx.fragment.app.Fragment

/** Default view model store owner: the fragment itself. */
class ViewModelFragmentProvider(private val fragment: Fragment) : () -> Fragment {
    /**
     * Always returns the same fragment it was built with.
     */
    override fun invoke(): Fragment = fragment
}
