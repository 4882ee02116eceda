/*
 * Drives the player screen under Robolectric against the local test backend, opening HLS playlists
 * it serves and checking playback, gestures, on-screen controls, lifecycle handling and the cast
 * hand-over. Each test reaches a playing activity through open or start, which wait on run until
 * the player reports playing. Gestures go through touch as timed MotionEvents, and run then
 * advances the clock so delayed UI work and the playback thread can catch up.
 */
package com.zenmelia.footybuzz

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.MotionEvent.ACTION_DOWN
import android.view.MotionEvent.ACTION_MOVE
import android.view.MotionEvent.ACTION_UP
import android.view.View
import android.view.ViewGroup
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ext.cast.SessionAvailabilityListener
import com.zenmelia.footybuzz.Fragments.SelectSourceDialog
import com.zenmelia.footybuzz.Models.Source
import com.zenmelia.footybuzz.Player.PlayerActivity
import com.zenmelia.footybuzz.Utils.Api
import kotlinx.android.synthetic.main.activity_player.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {

    /**
     * A getter, so Api.BASE_URL is read each time a test uses it, after Stand.backend has been
     * touched. The first test checks that both ';'-separated pairs reach the backend as request
     * headers.
     */
    private val headers get() = "Referer: ${Api.BASE_URL};X-Footy-Token: abc123"

    /** Advances the clock by up to [ms] in 10 ms steps, letting the playback thread work, until [done]. */
    private fun run(ms: Long, done: () -> Boolean = { false }) {
        var left = ms
        while (!done() && left > 0) {
            // idleFor moves Robolectric's clock 10 ms and runs main-looper tasks due by then, and
            // the real sleep gives background threads wall time. done is checked before each step,
            // so a 300 ms budget is at most 30 steps.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
            left -= 10
        }
    }

    /**
     * setup drives the activity to resumed, then waits up to 30 s for playback. A timeout does not
     * fail here, so callers assert the playing state themselves.
     */
    private fun start(intent: Intent): ActivityController<PlayerActivity> =
        Robolectric.buildActivity(PlayerActivity::class.java, intent).setup()
            .also { c -> run(30_000) { c.get().player_view.player!!.isPlaying } }

    private fun open(playlist: String): ActivityController<PlayerActivity> {
        // Touching the lazy backend starts the server before the intent's URL is built, and the
        // VAST flag is cleared before the activity exists.
        Stand.backend
        Api.Constants.VAST_TAG_ENABLED = false
        return start(Intent(RuntimeEnvironment.getApplication(), PlayerActivity::class.java)
            .setData(Uri.parse(Api.BASE_URL + "static/hls/" + playlist)).putExtra("stream_extras", headers))
    }

    private fun touch(a: PlayerActivity, x: Float, vararg moves: Pair<Int, Float>) {
        // Every event shares down time t and is stamped 60 ms after the one before, so a double
        // tap's second down comes 120 ms after the first.
        val t = SystemClock.uptimeMillis()
        moves.forEachIndexed { i, (action, y) -> a.dispatchTouchEvent(MotionEvent.obtain(t, t + 60L * i, action, x, y, 0)) }
    }

    private fun doubleTap(a: PlayerActivity, x: Float) {
        touch(a, x, ACTION_DOWN to 200f, ACTION_UP to 200f, ACTION_DOWN to 200f, ACTION_UP to 200f)
        run(300)
    }

    private fun swipe(a: PlayerActivity, x: Float, from: Float, to: Float) =
        touch(a, x, ACTION_DOWN to from, ACTION_MOVE to (from + to) / 2, ACTION_MOVE to to, ACTION_UP to to)

    @Test
    fun sourceRowPlaysStreamWithItsHeaders() {
        val home = Stand.startApp()
        Stand.backend.clear()
        val dialog = SelectSourceDialog()
        dialog.sources = arrayListOf(Source("pri", Api.BASE_URL + "static/hls/stream.m3u8", "Primary", headers, false))
        dialog.show(home.supportFragmentManager, null)
        Stand.idleUntil { dialog.view != null }
        (dialog.view as ViewGroup).getChildAt(0).performClick()
        assertTrue(Api.Constants.VAST_TAG_ENABLED && Api.Constants.SHOW_ADS)
        val a = start(shadowOf(home).nextStartedActivity).get()

        assertTrue(a.player_view.player is SimpleExoPlayer && a.player_view.player!!.isPlaying)
        assertEquals(View.GONE, a.progress_circular.visibility)
        for (file in listOf("stream.m3u8", "seg0.ts")) {
            // The last playlist request and the last segment request must each carry both source
            // headers and the browser-style User-Agent suffix.
            val req = Stand.backend.requests.last { it.path.endsWith("/hls/$file") }.headers
            assertEquals(Api.BASE_URL, req["Referer"])
            assertEquals("abc123", req["X-Footy-Token"])
            assertTrue(req["User-Agent"]!!.endsWith("Chrome/74.0.3729.169 Safari/537.36"))
        }
    }

    @Test
    fun seekTapsAddUpToOneSeekClampedToTheStream() {
        val a = open("long.m3u8").get()
        val p = a.player_view.player!!
        val seeks = mutableListOf<Long>()
        p.addListener(object : Player.Listener {
            override fun onPositionDiscontinuity(old: Player.PositionInfo, new: Player.PositionInfo, reason: Int) {
                // Only seek discontinuities are kept, so the list holds seek targets in the order
                // the player applied them.
                if (reason == Player.DISCONTINUITY_REASON_SEEK) seeks += new.positionMs
            }
        })
        a.exo_pause.performClick()

        a.exo_backward.performClick()
        run(1600)
        doubleTap(a, 300f)
        doubleTap(a, 300f)
        assertEquals(View.VISIBLE, a.seek_forward_controls.visibility)
        assertEquals("+30", a.seek_forward_txt.text.toString())
        assertEquals(listOf(0L), seeks)
        run(1000)
        // A second later the overlay hides, the counter is back to +15, and the combined 30 s seek
        // has been made.
        assertEquals(View.INVISIBLE, a.seek_forward_controls.visibility)
        assertEquals("+15", a.seek_forward_txt.text.toString())
        // Three forward presses 300 ms apart add up to one seek, which stops at p.duration.
        repeat(3) { a.exo_forward.performClick(); run(300) }
        run(1000)
        val end = p.currentPosition
        doubleTap(a, 100f)
        run(1600)
        // Expected trace: 0 from the backward press at the start, 30000 from two forward double
        // taps, the duration from the clamped presses, then 15 s back from the end for the
        // left-side double tap.
        assertEquals(listOf(0L, 30_000L, p.duration, end - 15_000), seeks)
    }

    @Test
    fun controlsPauseLockAspectAndClose() {
        val c = open("stream.m3u8")
        val a = c.get()
        val p = a.player_view.player!!

        a.exo_pause.performClick()
        assertFalse(p.playWhenReady)
        assertEquals(View.VISIBLE, a.exo_play.visibility)
        assertEquals(View.GONE, a.exo_pause.visibility)
        a.exo_play.performClick()
        assertTrue(p.playWhenReady)
        assertEquals(View.GONE, a.exo_play.visibility)
        assertEquals(View.VISIBLE, a.exo_pause.visibility)

        a.btn_lock.performClick()
        assertEquals(View.GONE, a.hideable_controls.visibility)
        assertEquals(View.GONE, a.ttitle.visibility)
        a.btn_lock.performClick()
        assertEquals(View.VISIBLE, a.hideable_controls.visibility)
        assertEquals(View.VISIBLE, a.ttitle.visibility)

        // Each press moves to the next mode, and the label, resize mode and icon are checked in
        // the order Fit, Fill, Stretch, Original.
        val icons = listOf(R.drawable.ic_ar_fit, R.drawable.ic_ar_fill, R.drawable.ic_ar_streatch, R.drawable.ic_ar_orignal)
        listOf("Fit", "Fill", "Stretch", "Original").forEachIndexed { i, label ->
            a.btn_aspect_ratio.performClick()
            assertEquals(label, a.ar_text_view.text.toString())
            assertEquals(listOf(1, 3, 4, 2)[i], a.player_view.resizeMode)
            assertEquals(icons[i], shadowOf(a.btn_aspect_ratio_dr.drawable).createdFromResId)
            run(1500)
        }
        // The label is still shown 1500 ms after the last press and gone 600 ms later.
        assertEquals(View.VISIBLE, a.ar_text_view.visibility)
        run(600)
        assertEquals(View.GONE, a.ar_text_view.visibility)

        // Stopping clears playWhenReady and restarting sets it again. Destroying after finish
        // leaves the player idle.
        c.pause().stop()
        assertFalse(p.playWhenReady)
        c.restart().resume()
        assertTrue(p.playWhenReady)
        a.btn_back.performClick()
        assertTrue(a.isFinishing)
        c.pause().stop().destroy()
        assertEquals(Player.STATE_IDLE, p.playbackState)
    }

    @Test
    fun leftVerticalSwipeSetsBrightnessWithinBounds() {
        val a = open("stream.m3u8").get()
        // At x 40, dragging down 300 px drives brightness to its 0.01 floor.
        swipe(a, 40f, 100f, 400f)
        assertEquals(0.01f, a.window.attributes.screenBrightness, 1e-5f)
        swipe(a, 40f, 400f, 100f)
        // Dragging up 300 px adds 300 / height / 10. On a 1000 px tall display that is 0.01 + 0.03
        // = 0.04. The same drag at x 200 then changes nothing.
        assertEquals(0.01f + 300f / a.resources.displayMetrics.heightPixels / 10, a.window.attributes.screenBrightness, 1e-4f)
        val before = a.window.attributes.screenBrightness
        swipe(a, 200f, 100f, 400f)
        assertEquals(before, a.window.attributes.screenBrightness)

        val b = open("stream.m3u8").get()
        b.window.attributes = b.window.attributes.apply { screenBrightness = 0.95f }
        swipe(b, 40f, 400f, 100f)
        assertEquals(1f, b.window.attributes.screenBrightness)
    }

    @Test
    fun endingACastSessionHandsPlaybackBackToTheLocalPlayer() {
        val c = open("long.m3u8")
        val a = c.get()
        val p = a.player_view.player!!
        // The private exoPlayerManager field is read by reflection and used as the session
        // listener, so the test can raise session events directly.
        val cast = PlayerActivity::class.java.getDeclaredField("exoPlayerManager").apply { isAccessible = true }.get(a) as SessionAvailabilityListener
        cast.onCastSessionAvailable()
        assertFalse(a.player_view.player is SimpleExoPlayer)
        cast.onCastSessionUnavailable()
        // Ending the session puts the same local player instance back in the view, and it resumes
        // playing.
        assertSame(p, a.player_view.player)
        run(30_000) { p.isPlaying }
        assertTrue(p.isPlaying)

        // A session that ends after the activity is destroyed must not throw.
        cast.onCastSessionAvailable()
        c.pause().stop().destroy()
        cast.onCastSessionUnavailable()
    }
}
