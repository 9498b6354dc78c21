/*
 * Taps a notification sound on the My tab and checks that its preview wrote that sound, and no
 * other, into AssetDecryptor's mirror under filesDir.
 */
package com.renvoro.timer.ui.main

import com.renvoro.timer.R
import java.io.File
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MySoundPreviewTest {

    @Test
    fun tappingASoundPreviewsThatSound() {
        val tab = MyTab()
        // The mirror directory, under the app's files directory, is where the preview player's
        // reads leave a file.
        val mirror = File(tab.context.filesDir, "assets_mirror/sound/notification")

        tab.click(R.id.notificationSound3Radio)

        // the preview player reads the chosen sound (and only it) through AssetDecryptor's mirror
        assertTrue(File(mirror, "notification3.wav").exists())
        // The absence of notification1 shows that only the tapped sound was read, not every sound.
        assertFalse(File(mirror, "notification1.wav").exists())
    }
}
