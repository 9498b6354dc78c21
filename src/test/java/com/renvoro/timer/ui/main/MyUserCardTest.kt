/*
 * Types a name and a signature on the My tab's user card and checks that each is saved when focus
 * leaves its field. Each save gives its own toast, and both values end up in UserInfoPrefs.
 */
package com.renvoro.timer.ui.main

import android.content.Context
import android.widget.EditText
import com.renvoro.timer.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MyUserCardTest {

    @Test
    fun editedNameAndSignatureAreKept() {
        val tab = MyTab()
        val name = tab.view<EditText>(R.id.user_name_edit)
        val signature = tab.view<EditText>(R.id.user_signature_edit)

        // Focus moves are the trigger: focusing the signature saves the name, and focusing the
        // name again saves the signature.
        name.requestFocus()
        name.setText("小明")
        signature.requestFocus()
        assertEquals("用户名已自动保存", ShadowToast.getTextOfLatestToast())
        signature.setText("早睡早起")
        name.requestFocus()
        assertEquals("个性签名已自动保存", ShadowToast.getTextOfLatestToast())

        val prefs = tab.context.getSharedPreferences("UserInfoPrefs", Context.MODE_PRIVATE)
        assertEquals("小明", prefs.getString("user_name", null))
        assertEquals("早睡早起", prefs.getString("user_signature", null))
    }
}
