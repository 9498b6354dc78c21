package com.renvoro.timer.ui.main

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.navigation.fragment.NavHostFragment
import org.robolectric.RuntimeEnvironment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.renvoro.timer.R
import com.renvoro.timer.data.local.AlarmPreferences
import com.renvoro.timer.data.model.AlarmSettings
import com.renvoro.timer.utils.DebounceUtils
import com.renvoro.timer.utils.PaymentManager
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The My tab as a user reaches it: privacy agreed, MainActivity started, the "我的" tab selected.
 * Test support for the My*Test classes.
 */
internal class MyTab(initial: AlarmSettings = AlarmSettings()) {
    val context: Context = RuntimeEnvironment.getApplication()
    val activity: MainActivity
    val fragment: MyFragment

    init {
        // PaymentManager keeps the first context it was given; start each test from this one.
        PaymentManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // DebounceUtils keeps click times per view id across tests, while each test's clock starts anew.
        (DebounceUtils::class.java.getDeclaredField("lastClickTimeMap").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        runBlocking { AlarmPreferences(context).updateAlarmSettings(initial) }
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
            .putBoolean("privacy_policy_agreed", true).commit()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.myFragment
        idle()
        val host = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        fragment = host.childFragmentManager.fragments.filterIsInstance<MyFragment>().single()
        waitUntil { fragment.viewModel.alarmSettings.value == storedSettings() }
    }

    fun <T : View> view(id: Int): T = fragment.requireView().findViewById(id)

    /** A user's tap: only on a view that is on screen (a folded section's views are not). */
    fun click(id: Int) {
        val v = view<View>(id)
        check(v.isShown) { "${context.resources.getResourceEntryName(id)} is hidden" }
        v.performClick()
        idle()
    }

    /** The checkbox placed next to the label [text] (the hour picker's "7点", "21点半", …). */
    fun checkBoxLabelled(text: String, root: View = fragment.requireView()): CheckBox? {
        if (root is LinearLayout) {
            val label = (0 until root.childCount).map { root.getChildAt(it) }.firstOrNull { it is TextView && it !is CheckBox && it.text == text }
            if (label != null) return (0 until root.childCount).map { root.getChildAt(it) }.filterIsInstance<CheckBox>().firstOrNull()
        }
        if (root is ViewGroup) for (i in 0 until root.childCount) checkBoxLabelled(text, root.getChildAt(i))?.let { return it }
        return null
    }

    fun storedSettings(): AlarmSettings = runBlocking { AlarmPreferences(context).alarmSettings.first() }

    /** Service intents the app started, oldest first. */
    fun startedServices(): List<Intent> {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        return generateSequence { app.nextStartedService }.toList()
    }

    fun idle(ms: Long = 50) = shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS)

    fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not met in ${timeoutMs}ms" }
            idle()
            Thread.sleep(10)
        }
    }
}
