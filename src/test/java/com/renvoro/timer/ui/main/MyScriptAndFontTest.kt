/*
 * Checks two display settings under the font section of the My tab, each applied on the spot
 * without a save. Choosing the traditional script stores it and changes the bottom-navigation
 * titles. Moving the font slider stores the scale, applies it to the activity's configuration, and
 * updates the section title.
 */
package com.renvoro.timer.ui.main

import android.content.Context
import android.widget.SeekBar
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.renvoro.timer.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MyScriptAndFontTest {

    @Test
    fun traditionalScriptChangesTheTabTitles() {
        val tab = MyTab()
        val menu = tab.activity.findViewById<BottomNavigationView>(R.id.bottom_navigation).menu
        // Before the change, the timer tab title is in the simplified form.
        assertEquals("报时", menu.findItem(R.id.timerFragment).title.toString())

        tab.click(R.id.fontSizeHeader)
        // The radio click alone stores "traditional" and retitles the menu item.
        tab.click(R.id.rbFontStyleTraditional)

        assertEquals("traditional", tab.context.getSharedPreferences("font_scale_prefs", Context.MODE_PRIVATE)
            .getString("font_chinese_style", null))
        assertEquals("報時", menu.findItem(R.id.timerFragment).title.toString())
    }

    @Test
    fun draggingTheFontSliderPreviewsAndSavesTheScale() {
        val tab = MyTab()
        tab.click(R.id.fontSizeHeader)
        val slider = tab.view<SeekBar>(R.id.fontSizeSeekBar)

        // The progress is set, and then onProgressChanged is called with fromUser true to act as a
        // drag, because a change made from code reports fromUser as false.
        slider.progress = 5
        shadowOf(slider).onSeekBarChangeListener.onProgressChanged(slider, 5, true)

        // At progress 5 the scale must be 1.3, and the stored value, the activity's configuration
        // and the title all agree on it.
        assertEquals(1.3f, tab.context.getSharedPreferences("font_scale_prefs", Context.MODE_PRIVATE).getFloat("font_scale", 0f), 0.001f)
        assertEquals(1.3f, tab.activity.resources.configuration.fontScale, 0.001f)
        assertEquals("软件字体大小:1.3x", tab.view<TextView>(R.id.tvFontSizeTitle).text.toString())
    }
}
