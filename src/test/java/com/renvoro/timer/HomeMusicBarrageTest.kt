/*
 * Robolectric tests of the Home tab's music and barrage cards; each card is switched on through
 * shared preferences first. The music test stubs MediaPlayer so every track lasts 2 seconds and
 * records each data source. It then drives play, auto-advance to the next favourite, pause and
 * local-file import by clicking row buttons and moving the clock. row returns a list row only once
 * it is stably bound. The barrage test reads the JSON config handed to BarrageActivity, starts
 * that activity, and checks that its close button finishes it.
 */
package com.renvoro.timer

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import com.google.gson.JsonParser
import com.renvoro.timer.ui.BarrageActivity
import com.renvoro.timer.view.MusicView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class HomeMusicBarrageTest {

    /** Music and barrage cards are off by default; the user turns them on (My tab, components). */
    private fun showCard(key: String) {
        // commit writes synchronously, so the flag is stored before HomeScreen builds the
        // activity.
        RuntimeEnvironment.getApplication().getSharedPreferences("ComponentVisibilityPrefs", Context.MODE_PRIVATE)
            .edit().putBoolean(key, true).commit()
    }

    private fun playButtonShows(row: View, icon: Int) =
        shadowOf(row.findViewById<ImageButton>(R.id.ibPlayMusic).drawable).createdFromResId == icon

    /** The row bound at a list position, scrolled into view (a changed row briefly shows twice). */
    private fun row(screen: HomeScreen, list: RecyclerView, position: Int, name: String): View {
        list.scrollToPosition(position)
        // The playing row is re-bound every half second; wait for a frame with no update pending.
        var holder = list.findViewHolderForAdapterPosition(position)
        // At most 30 steps of 20 ms, about 0.6 s of clock; if no holder is bound by then, the !!
        // below throws.
        for (frame in 1..30) {
            if (holder != null && !list.hasPendingAdapterUpdates()) break
            screen.idle(Duration.ofMillis(20))
            holder = list.findViewHolderForAdapterPosition(position)
        }
        return holder!!.itemView.also {
            // The name check confirms the expected track sits at that position.
            assertEquals(name, it.findViewById<TextView>(R.id.tvMusicName).text.toString())
        }
    }

    @Test
    fun musicPlaysATrackMovesToTheNextPausesAndPlaysLocalAudio() {
        val played = CopyOnWriteArrayList<DataSource>()
        // Each prepared source is recorded and reported as 2000 ms long, so a track ends within
        // the 3 seconds idled later.
        ShadowMediaPlayer.setMediaInfoProvider { played.add(it); ShadowMediaPlayer.MediaInfo(2000, 0) }
        showCard("show_music_player_card")
        val screen = HomeScreen()
        screen.idle(Duration.ofSeconds(3))
        val list = screen.find<RecyclerView>(R.id.musicList)

        row(screen, list, 0, "纯音乐一").findViewById<View>(R.id.ibPlayMusic).performClick()
        screen.idle()
        assertTrue(MusicView.isGlobalMusicPlaying())
        assertTrue(playButtonShows(row(screen, list, 0, "纯音乐一"), R.drawable.ic_pause))

        // The 2-second track ends and the next one starts: the next favourite, and 纯音乐七 is
        // the favourite a new user has.
        screen.idle(Duration.ofSeconds(3))
        assertTrue(playButtonShows(row(screen, list, 6, "纯音乐七"), R.drawable.ic_pause))
        assertTrue(playButtonShows(row(screen, list, 0, "纯音乐一"), R.drawable.ic_play))

        row(screen, list, 6, "纯音乐七").findViewById<View>(R.id.ibPlayMusic).performClick()
        screen.idle()
        assertFalse(MusicView.isGlobalMusicPlaying())
        assertTrue(playButtonShows(row(screen, list, 6, "纯音乐七"), R.drawable.ic_play))

        // Local audio: the file picker hands back a file, which is listed and played.
        screen.find<RadioButton>(R.id.rbLocalRingtone).isChecked = true
        screen.idle(Duration.ofSeconds(4))
        screen.find<View>(R.id.addMusicButton).performClick()
        // The add button must launch a document picker for a result; the test answers it with a
        // file URI.
        val pick = shadowOf(screen.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
        // A real audio asset is copied into the cache, so the returned URI points to an existing
        // file.
        val file = File(screen.activity.cacheDir, "song.wav").apply { writeBytes(screen.activity.assets.open("count/sjd.wav").readBytes()) }
        shadowOf(screen.activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        screen.idle()
        row(screen, list, 0, "本地音频").findViewById<View>(R.id.ibPlayMusic).performClick()
        screen.idle()
        assertTrue(MusicView.isGlobalMusicPlaying())
        // The last source handed to the player must be the picked file.
        assertEquals(DataSource.toDataSource(screen.activity, Uri.fromFile(file)), played.last())
    }

    @Test
    fun barrageTextOpensFullScreen() {
        showCard("show_barrage_card")
        val screen = HomeScreen()
        screen.find<EditText>(R.id.etBarrageText).setText("生日快乐")
        screen.find<View>(R.id.btnFullscreenPlay).performClick()

        val intent = shadowOf(screen.activity).nextStartedActivity
        assertEquals(BarrageActivity::class.java.name, intent.component!!.className)
        val config = JsonParser.parseString(intent.getStringExtra("barrage_config")).asJsonObject
        assertTrue(config.toString(), config.toString().contains("生日快乐"))

        // setup drives the activity to resumed; the close click must make it finish, and the
        // controller is then torn down.
        val barrage = Robolectric.buildActivity(BarrageActivity::class.java, intent).setup()
        assertFalse(barrage.get().isFinishing)
        barrage.get().findViewById<View>(R.id.btnBarrageClose).performClick()
        assertTrue(barrage.get().isFinishing)
        barrage.pause().stop().destroy()
    }
}
