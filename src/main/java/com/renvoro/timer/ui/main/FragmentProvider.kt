/*
 * Wraps one fragment as a function that returns that same instance on each call.
 */
package com.renvoro.timer.ui.main

import androidx.fragment.app.Fragment

private class FragmentProvider(private val fragment: Fragment) : () -> Fragment {
    override fun invoke(): Fragment = fragment
}
