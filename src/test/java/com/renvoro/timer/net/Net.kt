package com.renvoro.timer.net

import android.app.Dialog
import android.content.Context
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.renvoro.stubserver.AppServer
import com.renvoro.timer.R
import com.renvoro.timer.ui.common.OtherSettingsComponent
import com.renvoro.timer.ui.main.MainActivity
import com.renvoro.timer.utils.DeviceInfoManager
import com.renvoro.timer.utils.PaymentManager
import java.io.DataInputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Test support for the jobs that talk to the app's server: the running stand-in, a device of its own for each
 * test (a fresh Android ID, so the stand-in's records of earlier tests don't meet it), main-looper idling and
 * bounded waits for the app's background threads.
 */
internal object Net {
    val app: Context get() = RuntimeEnvironment.getApplication()

    /** Starts the stand-in and gives this test a device of its own; returns its device id. */
    fun start(): String {
        AppServer.ensureStarted()
        // PaymentManager keeps the first context it was given; start each test from this one.
        PaymentManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, UUID.randomUUID().toString().take(16))
        return DeviceInfoManager(app).getDeviceId()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * A server of plain HTTP only, on the loopback address: answers every request with [body] as [contentType] and
     * hangs up on a TLS hello. Returns its address, "http://127.0.0.1:port".
     */
    fun plainHttpServer(contentType: String, body: ByteArray): String {
        val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        thread(isDaemon = true) {
            while (true) server.accept().use { socket ->
                val input = DataInputStream(socket.getInputStream().buffered())
                input.mark(1)
                if (input.read() == 0x16) return@use
                input.reset()
                var length = 0L
                while (true) {
                    @Suppress("DEPRECATION") val line = input.readLine()
                    if (line.isNullOrEmpty()) break
                    if (line.startsWith("Content-Length:", ignoreCase = true)) length = line.substringAfter(':').trim().toLong()
                }
                input.skipNBytes(length)
                val head = "HTTP/1.1 200 OK\r\nContent-Type: $contentType\r\nContent-Length: ${body.size}\r\nConnection: close\r\n\r\n"
                socket.getOutputStream().write(head.toByteArray() + body)
            }
        }
        return "http://${server.inetAddress.hostAddress}:${server.localPort}"
    }

    fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS)

    fun waitUntil(what: String, timeoutMs: Long = 20_000, condition: () -> Boolean) {
        val end = System.nanoTime() + timeoutMs * 1_000_000
        while (true) {
            idle()
            if (condition()) return
            check(System.nanoTime() < end) { "not reached in ${timeoutMs}ms: $what" }
            Thread.sleep(20)
        }
    }

    /** Runs a suspending call of the app off the main thread (it may hop to Main) and waits for its result. */
    fun <T> await(what: String, block: suspend () -> T): T {
        var result: Result<T>? = null
        CoroutineScope(Dispatchers.IO).launch { result = runCatching { block() } }
        waitUntil(what) { result != null }
        return result!!.getOrThrow()
    }

    /** MainActivity after the privacy consent, on the My tab; returns its other-settings card. */
    fun myTabCard(): OtherSettingsComponent {
        app.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putBoolean("privacy_policy_agreed", true).commit()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.myFragment
        idleFor(1000)
        return main.findViewById(R.id.other_settings_component)
    }

    /** The dialog shown last that holds a view with this id. */
    fun dialogWith(id: Int): Dialog = ShadowDialog.getShownDialogs().last { it.isShowing && it.findViewById<View>(id) != null }

    fun <T : View> Dialog.view(id: Int): T = findViewById(id)

    fun type(dialog: Dialog, id: Int, text: String) = dialog.view<TextView>(id).setText(text)

    fun click(view: View) {
        view.performClick()
        idle()
    }

    /** Visible texts under a view, in layout order. */
    fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
        else -> emptyList()
    }
}
