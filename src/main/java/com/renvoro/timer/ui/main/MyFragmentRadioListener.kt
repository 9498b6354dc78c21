/*
 * Forwards RadioGroup check changes to the static MyFragment.onRadioChecked. It passes the
 * captured ref holders, value, preferences, key and fragment, plus the group and checked id.
 */
package com.renvoro.timer.ui.main

import android.content.SharedPreferences
import android.widget.RadioGroup
import kotlin.jvm.internal.Ref

class MyFragmentRadioListener(
    private val longRef: Ref.LongRef,
    private val longValue: Long,
    private val preferences: android.content.SharedPreferences,
    private val key: String,
    private val objectRef: Ref.ObjectRef<RadioGroup>,
    private val fragment: MyFragment
) : RadioGroup.OnCheckedChangeListener {
    override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
        MyFragment.onRadioChecked(longRef, longValue, preferences, key, objectRef, fragment, group, checkedId)
    }
}
