package com.renvoro.timer.ui.main

import android.content.Context
import com.renvoro.timer.R
import com.renvoro.timer.utils.BroadcastConstants
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MyComponentVisibilityTest {

    @Test
    fun untickingACardHidesItForTheTabThatShowsIt() {
        val tab = MyTab()
        val prefs = tab.context.getSharedPreferences("ComponentVisibilityPrefs", Context.MODE_PRIVATE)

        tab.click(R.id.cbShowTimerCard)

        // HomeFragment reads this key and refreshes on the broadcast
        assertFalse(prefs.getBoolean("show_timer_card", true))
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents
            .any { it.action == BroadcastConstants.ACTION_USER_STATUS_CHANGED })
    }
}
