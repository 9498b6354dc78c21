/*
 * Opens the app-info dialog on a bare Robolectric FragmentActivity and reads back every visible
 * text in its window. It checks that the device id from DeviceInfoManager and the not-activated
 * state are shown, and that no row beginning with the activation-method or order-number labels is
 * visible.
 */
package com.renvoro.timer.ui.dialog

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.renvoro.timer.utils.DeviceInfoManager
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The stand-alone app-info dialog (no screen of the app opens it): device id and the unpaid licence state. */
@RunWith(RobolectricTestRunner::class)
class AppInfoDialogTest {

    /**
     * Walks the view tree depth first and keeps the text of each visible TextView, which includes
     * EditText and Button since they extend TextView. Only the TextView's own visibility is
     * checked, so a visible TextView inside a GONE parent is still collected.
     */
    private fun texts(view: View): List<String> = when (view) {
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        is TextView -> if (view.visibility == View.VISIBLE) listOf(view.text.toString()) else emptyList()
        else -> emptyList()
    }

    @Test
    fun opensWithDeviceIdAndUnpaidState() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val dialog = AppInfoDialog(activity)
        dialog.show()
        assertTrue(dialog.isShowing)
        // The decorView is the window's root, so the walk covers the whole dialog, and the
        // collected list doubles as the failure message.
        val shown = texts(dialog.window!!.decorView)
        // `+` binds tighter than `in`, so the label and the id are joined first, and the result
        // must equal one TextView's whole text.
        assertTrue(shown.toString(), "本机设备号: " + DeviceInfoManager(activity).getDeviceId() in shown)
        assertTrue(shown.toString(), "激活状态: 未激活" in shown)
        assertTrue(shown.toString(), shown.none { it.startsWith("激活方式") || it.startsWith("订单号") })
        dialog.dismiss()
    }
}
