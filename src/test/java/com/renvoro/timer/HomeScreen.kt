package com.renvoro.timer

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.navigation.fragment.NavHostFragment
import org.robolectric.RuntimeEnvironment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.renvoro.timer.ui.main.HomeFragment
import com.renvoro.timer.ui.main.MainActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * The Home tab as a user reaches it: privacy already agreed, MainActivity started, then the
 * bottom navigation's Home item selected.
 */
class HomeScreen {
    private val controller = run {
        // Frames come only as the test moves the clock: the Home tab's endless animations would
        // otherwise keep the clock running by themselves.
        ShadowChoreographer.setPaused(true)
        RuntimeEnvironment.getApplication()
            .getSharedPreferences("app_settings", Context.MODE_PRIVATE)
            .edit().putBoolean("privacy_policy_agreed", true).commit()
        Robolectric.buildActivity(MainActivity::class.java).setup()
    }
    val activity: MainActivity get() = controller.get()

    init {
        switchTo(R.id.homeFragment)
    }

    /** Taps a bottom-navigation tab and lets the switch finish. */
    fun switchTo(tabId: Int) {
        activity.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = tabId
        idle(Duration.ofSeconds(1))
        // Frames come only with the clock: give the new tab frames until it is laid out.
        val host = activity.findViewById<View>(R.id.nav_host_fragment)
        for (frame in 1..50) {
            if (!host.isLayoutRequested && (tabId != R.id.homeFragment || home.requireView().width > 0)) break
            idle(Duration.ofMillis(20))
        }
    }

    val home: HomeFragment
        get() = (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment)
            .childFragmentManager.fragments.filterIsInstance<HomeFragment>().first { it.view != null }

    fun <T : View> find(id: Int): T = home.requireView().findViewById(id)

    companion object {
        /** Every view of a type under a root, depth first. */
        inline fun <reified T : View> all(root: View): List<T> = tree(root).filterIsInstance<T>()

        fun tree(root: View): List<View> =
            listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { tree(g.getChildAt(it)) } } ?: emptyList())

        fun latestDialogView(): View = ShadowDialog.getLatestDialog().window!!.decorView
    }

    fun idle(time: Duration = Duration.ofMillis(100)) {
        shadowOf(Looper.getMainLooper()).idleFor(time)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
