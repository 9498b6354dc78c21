package com.renvoro.timer.ui.main

import androidx.fragment.app.Fragment

// 默认的 owner 即 Fragment 自身
internal class TimerFragmentViewModelParentLambda(private val fragment: Fragment) : Function0<Fragment> {
    /**
     * The ViewModel is scoped to this fragment itself.
     */
    override fun invoke(): Fragment = fragment
}
