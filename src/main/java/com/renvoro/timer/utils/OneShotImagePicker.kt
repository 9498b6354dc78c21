/*
 * Lets any FragmentActivity open the system content picker for images and receive one Uri, or
 * null, through a callback, without registering a result launcher itself. pickImage removes any
 * earlier picker fragment under the same tag and commits a new fragment with no UI. That fragment
 * registers the launcher in onCreate, launches it, passes the result to the callback and then
 * removes itself.
 */
package com.renvoro.timer.utils

import android.net.Uri
import android.os.Bundle

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

object OneShotImagePicker {
    fun pickImage(activity: FragmentActivity, onResult: (Uri?) -> Unit) {
        val tag = "OneShotImagePickerFragment"
        val fm = activity.supportFragmentManager
        // 清理同名旧Fragment
        fm.findFragmentByTag(tag)?.let { old ->
            try { fm.beginTransaction().remove(old).commitNowAllowingStateLoss() } catch (_: Exception) {}
        }
        // 创建新的临时Fragment
        val fragment = PickerFragment(onResult)
        // commitNow brings the fragment up to the activity's state before returning.
        // AllowingStateLoss lets the commit go through even after the activity has saved its
        // state.
        fm.beginTransaction()
            .add(fragment, tag)
            .commitNowAllowingStateLoss()
    }

    /**
     * The framework uses the no-arg constructor when it recreates the fragment, and then callback
     * stays null.
     */
    class PickerFragment : Fragment {
        private var launcher: ActivityResultLauncher<String>? = null
        private var callback: ((Uri?) -> Unit)? = null

        constructor()
        constructor(onResult: (Uri?) -> Unit) {
            callback = onResult
        }

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // Registering here, before the fragment starts, is what the Activity Result API
            // requires.
            launcher = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
                try {
                    callback?.invoke(uri)
                } finally {
                    // 一次性用完即销毁，避免泄漏或与其他选择冲突
                    callback = null
                    // Runs even if the callback throws, so removal is attempted every time and a
                    // later pickImage finds no leftover fragment.
                    try {
                        parentFragmentManager.beginTransaction()
                            .remove(this)
                            .commitNowAllowingStateLoss()
                    } catch (_: Exception) {}
                }
            }
            // Launches only on first creation, so a recreated fragment does not reopen the picker.
            // Its callback is null, so any result it gets is dropped.
            if (savedInstanceState == null) launcher?.launch("image/*")
        }
    }
}
