/*
 * Unticks the timer card under component management on the My tab and checks that the preference
 * is written at once. It then switches to the home tab and checks that the home fragment's timer
 * card is GONE.
 */
package com.renvoro.timer.ui.main

import android.content.Context
import android.view.View
import androidx.navigation.fragment.NavHostFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.renvoro.timer.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MyComponentVisibilityTest {

    @Test
    fun untickingACardHidesItOnItsTab() {
        val tab = MyTab()
        tab.click(R.id.componentManagementHeader)
        tab.click(R.id.cbShowTimerCard)
        // The read defaults to true, so false proves the click wrote the key, with no save button
        // involved.
        assertFalse(tab.context.getSharedPreferences("ComponentVisibilityPrefs", Context.MODE_PRIVATE).getBoolean("show_timer_card", true))

        // Selecting the bottom-navigation item navigates, and 500 ms of looper time lets the home
        // fragment build its view.
        tab.activity.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.homeFragment
        tab.idle(500)

        val host = tab.activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        // single() fails unless exactly one HomeFragment is in the host.
        val home = host.childFragmentManager.fragments.filterIsInstance<HomeFragment>().single()
        assertEquals(View.GONE, home.requireView().findViewById<View>(R.id.timerCard).visibility)
    }
}
