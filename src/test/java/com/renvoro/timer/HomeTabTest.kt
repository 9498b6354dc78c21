/*
 * Robolectric tests of Home tab navigation and content. Back from Home must return to the timer
 * destination with the bottom bar following. Home must show its cards, and a user name that only
 * raises a toast when tapped.
 */
package com.renvoro.timer

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.navigation.fragment.NavHostFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class HomeTabTest {

    @Test
    fun backReturnsToTheTimerTabAndTheBarFollowsSoTheHomeTabOpensAgain() {
        val screen = HomeScreen()
        val bar = screen.activity.findViewById<BottomNavigationView>(R.id.bottom_navigation)
        val nav = (screen.activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController
        // The bar must also move to the timer item, or selecting Home again would not change
        // destination; the last assert checks that.
        screen.activity.onBackPressedDispatcher.onBackPressed()
        screen.idle(Duration.ofSeconds(1))
        assertEquals(R.id.timerFragment, nav.currentDestination?.id)
        assertEquals(R.id.timerFragment, bar.selectedItemId)
        screen.switchTo(R.id.homeFragment)
        assertEquals(R.id.homeFragment, nav.currentDestination?.id)
    }

    @Test
    fun opensWithItsCardsAndTheReadOnlyUserCard() {
        // Stored before the screen is built, so the user card reads it when created.
        RuntimeEnvironment.getApplication().getSharedPreferences("UserInfoPrefs", Context.MODE_PRIVATE)
            .edit().putString("user_name", "小明").commit()
        val screen = HomeScreen()
        for (card in listOf(R.id.timerCard, R.id.calendarCard, R.id.dateReminderCard, R.id.holidayCountdownCard)) {
            assertEquals(View.VISIBLE, screen.find<View>(card).visibility)
        }
        // The tools card need only exist, not be visible.
        assertNotNull(screen.find<View>(R.id.timeToolsCard))

        val name = screen.find<TextView>(R.id.user_name_text)
        assertEquals("小明", name.text.toString())
        // Taps are debounced for two seconds after the clock's start.
        screen.idle(Duration.ofSeconds(3))
        name.performClick()
        assertEquals("请在\"我的\"菜单页更换用户名", ShadowToast.getTextOfLatestToast())
    }
}
