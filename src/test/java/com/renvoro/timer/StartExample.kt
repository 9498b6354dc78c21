/*
 * Walks the app's launch path under Robolectric with native graphics. It starts the stub AppServer
 * and launches the manifest's launcher activity. It clicks agree on the first dialog fragment, if
 * any, then builds whatever activity that recorded. show prints visible texts from the activity
 * window and every dialog fragment's window, then renders the last of these roots to a PNG.
 */
package com.renvoro.timer

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.renvoro.stubserver.AppServer
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The host's part of a start (README: the start command): launches the manifest's launcher activity, prints the
 * activity on screen and its visible texts, agrees to the privacy dialog as a user would, prints the next screen and
 * saves pictures of both under target/. Not a test: surefire runs it only when named (-Dtest=StartExample).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartExample {

    @Test
    fun start() {
        // AppServer is running before any activity starts.
        AppServer.ensureStarted()
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val launcher = Class.forName(launch.component!!.className).asSubclass(Activity::class.java)
        val welcome = Robolectric.buildActivity(launcher, launch).setup().get()
        idle(500)
        show(welcome, "start-welcome.png")

        val dialog = (welcome as FragmentActivity).supportFragmentManager.fragments
            .filterIsInstance<DialogFragment>().firstOrNull()
        // With no dialog fragment, the null-safe chain skips the click and the run goes on.
        dialog?.dialog?.window?.decorView?.findViewById<View>(R.id.btn_agree)?.performClick()
        idle(2500)
        // Robolectric only records the started intent, so the next activity is built from it; if
        // none was recorded, the run ends with a message.
        val next: Intent = shadowOf(welcome).nextStartedActivity ?: return println("No activity started after agreeing.")
        val main = Robolectric.buildActivity(Class.forName(next.component!!.className).asSubclass(Activity::class.java), next)
            .setup().get()
        idle(1500)
        show(main, "start-main.png")
    }

    private fun idle(ms: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS)
    }

    private fun show(activity: Activity, picture: String) {
        println("On screen: ${activity.javaClass.name}")
        val roots = mutableListOf(activity.window.decorView)
        (activity as? FragmentActivity)?.supportFragmentManager?.fragments?.filterIsInstance<DialogFragment>()
            ?.mapNotNullTo(roots) { it.dialog?.window?.decorView }
        roots.forEach { root -> texts(root).forEach { println("  text: $it") } }
        // The last root is a dialog's window when one is listed, otherwise the activity's decor
        // view.
        val root = roots.last()
        // Sizes are raised to at least 1, since a bitmap can't have a zero dimension.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // Relative to the working directory; the target directory must exist for the stream to
        // open.
        val file = File("target", picture)
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  picture: ${file.path}")
    }

    /**
     * Hidden subtrees are dropped whole; newlines become spaces, so each text prints on one line.
     */
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString().replace('\n', ' '))
        else -> emptyList()
    }
}
