/*
 * Robolectric tests of the leagues list on Home, the games list of one league, and the source
 * picker that starts a player. Helpers set ad flags on Constants, build an activity after reading
 * Stand.backend, and wait with Stand.idleUntil until spinners end or rows appear. Rows are
 * compared as lists of their visible texts. A game row click shows a dialog tagged "Loading" and
 * then a SelectSourceDialog tagged "Op". A TextView row of that dialog is clicked by its label,
 * and the started intent is read back. Constants are global, so each test sets the flags it
 * depends on.
 */
package com.zenmelia.footybuzz

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.applovin.mediation.nativeAds.MaxNativeAdView
import com.revenuecat.purchases.Purchases
import com.zenmelia.footybuzz.Adapters.GamesAdapter
import com.zenmelia.footybuzz.Adapters.LeaguesAdapter
import com.zenmelia.footybuzz.Fragments.LiveFragment
import com.zenmelia.footybuzz.Fragments.SelectSourceDialog
import com.zenmelia.footybuzz.Player.PlayerActivity
import com.zenmelia.footybuzz.Player.WebViewPlayer
import com.zenmelia.footybuzz.Utils.Api
import com.zenmelia.footybuzz.Utils.Api.Constants as C
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LeaguesGamesTest {

    /**
     * A getter, so the URL follows Api.BASE_URL at the moment each assertion runs.
     */
    private val hls get() = Api.BASE_URL + "static/hls/stream.m3u8"
    /**
     * The expected stream_extras value: name-and-value headers separated by semicolons.
     */
    private val hlsHeaders get() = "Referer: ${Api.BASE_URL};X-Footy-Token: abc123"

    /**
     * One list of texts per attached child, so rows scrolled off screen are not included.
     */
    private fun rows(rv: RecyclerView) = (0 until rv.childCount).map { Stand.texts(rv.getChildAt(it)) }

    private fun shown(a: android.app.Activity, id: Int) = a.findViewById<View>(id).visibility == View.VISIBLE

    /**
     * Turns launch ads off so that only the leagues ad path chosen by prefH runs.
     */
    private fun homeController(prefH: Int, fallback: Boolean = false): ActivityController<HomeActivity> {
        Stand.backend
        C.SHOW_ADS = true; C.HOME_AD_ENABLED = true; C.LAUNCH_AD_ENABLED = false
        C.PREF_H = prefH; C.FALLBACK_TO_DFP = fallback
        return Robolectric.buildActivity(HomeActivity::class.java).setup()
    }

    private fun home(prefH: Int, fallback: Boolean = false) = homeController(prefH, fallback).get()

    /**
     * Looks the fragment up on the given activity, so after recreate it finds the new LiveFragment
     * rather than the old one.
     */
    private fun live(a: HomeActivity) = a.supportFragmentManager.fragments.filterIsInstance<LiveFragment>().first().requireView()

    private fun games(leagueId: Int, name: String = ""): GamesActivity {
        Stand.backend
        val intent = Intent(RuntimeEnvironment.getApplication(), GamesActivity::class.java)
            .putExtra("league_id", leagueId).putExtra("name", name)
        // league_id and name are passed as extras, the same league_id that Home's league click
        // sends.
        return Robolectric.buildActivity(GamesActivity::class.java, intent).setup().get()
    }

    private fun loaded(a: GamesActivity): List<List<String>> {
        // Rows are read only after the loading view is hidden, so an empty list means no data
        // rather than not loaded yet.
        Stand.idleUntil { !shown(a, R.id.loading) }
        return rows(a.findViewById(R.id.gamesRecyclerView))
    }

    private fun op(a: GamesActivity) = a.supportFragmentManager.findFragmentByTag("Op") as SelectSourceDialog?

    private fun sources(a: GamesActivity, row: Int): SelectSourceDialog {
        // Dismisses any dialog left from a previous pick and flushes the transaction, so the wait
        // below sees only the new dialog.
        op(a)?.dismiss()
        a.supportFragmentManager.executePendingTransactions()
        a.findViewById<RecyclerView>(R.id.gamesRecyclerView).getChildAt(row).performClick()
        Stand.idleUntil { op(a)?.view != null }
        return op(a)!!
    }

    private fun choose(a: GamesActivity, op: SelectSourceDialog, label: String): Intent? {
        val rows = op.requireView() as ViewGroup
        (0 until rows.childCount).map { rows.getChildAt(it) as TextView }.first { it.text == label }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Null when the choice starts nothing, as for Premium while ads are on.
        return shadowOf(a).nextStartedActivity
    }

    private fun pick(a: GamesActivity, row: Int, label: String) = choose(a, sources(a, row), label)

    @Test
    fun homeLeagueGameSourceStartsPlayer() {
        val home = Stand.startApp()
        val leagues = home.findViewById<RecyclerView>(R.id.leaguesRecyclerView)
        // Waits for all three league rows so that the click lands on a bound row.
        Stand.idleUntil { leagues.childCount == 3 }
        leagues.getChildAt(0).performClick()
        // peek leaves the intent in place for Stand.follow to use.
        val started = shadowOf(home).peekNextStartedActivity()
        assertEquals(11, started.getIntExtra("league_id", 0))
        val games = Stand.follow<GamesActivity>(home)
        assertEquals("Premier Division", games.findViewById<TextView>(R.id.toolbar_title).text.toString())
        val list = games.findViewById<RecyclerView>(R.id.gamesRecyclerView)
        Stand.idleUntil { list.childCount > 0 }
        // Row 0 holds the live game, so the other fixture is in row 1.
        assertEquals(listOf("Northbridge FC Eastport United"), rows(list)[1])
        list.getChildAt(1).performClick()
        games.supportFragmentManager.executePendingTransactions()
        // The loading dialog must appear right after the click and be gone once the player intent
        // starts.
        assertTrue(games.supportFragmentManager.findFragmentByTag("Loading") != null)
        Stand.idleUntil { op(games)?.view != null }
        val player = choose(games, op(games)!!, "Primary")!!
        assertNull(games.supportFragmentManager.findFragmentByTag("Loading"))
        assertEquals(PlayerActivity::class.java.name, player.component!!.className)
        assertEquals(hls, player.dataString)
        assertEquals(hlsHeaders, player.getStringExtra("stream_extras"))
    }

    @Test
    fun leaguesShowAfterEveryAdSlotWithLogosButNotInReview() {
        // Each pair is a PREF_H value and a fallback flag; 0 runs both with and without fallback.
        for ((pref, fallback) in listOf(0 to true, 0 to false, 1 to false, 2 to false, 3 to false, 4 to false)) {
            val a = home(pref, fallback)
            val rv = a.findViewById<RecyclerView>(R.id.leaguesRecyclerView)
            Stand.idleUntil { rv.childCount == 3 }
            assertEquals("PREF_H $pref", listOf("Premier Division", "Continental Cup", "Coastal League"), rows(rv).flatten())
            assertFalse(shown(a, R.id.loading))
            // Icons arrive after the rows, so the test waits separately for every icon drawable.
            Stand.idleUntil { (0 until 3).all { rv.getChildAt(it).findViewById<ImageView>(R.id.icon).drawable != null } }
        }
        // Clears the backend's state first, so the check below covers only the in-review run.
        Stand.backend.clear()
        C.IN_REVIEW = true
        // finally restores IN_REVIEW even when an assertion fails, because Constants outlive the
        // test.
        try {
            val news = home(2).findViewById<RecyclerView>(R.id.newsRecyclerView)
            // Waiting for news gives any leagues request time to be sent before the request log is
            // checked.
            Stand.idleUntil { news.childCount > 0 }
            assertFalse(Stand.backend.requests.any { it.path.endsWith("api/leagues") })
        } finally { C.IN_REVIEW = false }
    }

    @Test
    fun leaguesShowAgainAfterRotationWithTheAppLovinSlot() {
        val c = homeController(4)
        Stand.idleUntil { live(c.get()).findViewById<RecyclerView>(R.id.leaguesRecyclerView).childCount == 3 }
        // recreate replaces the activity and its fragments, so live() is called again to reach the
        // new ones.
        c.recreate()
        val rv = live(c.get()).findViewById<RecyclerView>(R.id.leaguesRecyclerView)
        Stand.idleUntil { rv.childCount == 3 }
        assertEquals(View.GONE, live(c.get()).findViewById<View>(R.id.loading).visibility)
    }

    @Test
    fun appLovinAdViewMovesToEachHolderItIsBoundTo() {
        val a = games(13)
        // One ad view is shared by two holders; since a View has a single parent, binding the
        // second must move it there.
        val ad = MaxNativeAdView(null, a)
        // Position 0 is the ad slot in both adapters, and both are given the same ad view.
        for (adapter in listOf(GamesAdapter(arrayListOf(ad), a), LeaguesAdapter(arrayListOf("Ad"), maxNativeAdView = ad))) {
            val holders = List(2) { adapter.onCreateViewHolder(FrameLayout(a), adapter.getItemViewType(0)) }
            holders.forEach { adapter.onBindViewHolder(it, 0) }
            assertSame(holders[1].itemView.findViewById<View>(R.id.ad_view), ad.parent)
        }
    }

    @Test
    fun leaguesEmptyShowsNoDataAndFailureToasts() {
        // An empty leagues array must show the no-data layout with no rows; a null entry must show
        // a Network error toast and hide the spinner.
        Stand.withData(mapOf("leagues.json" to "[]")) {
            val a = home(2)
            Stand.idleUntil { shown(a, R.id.noDataLayout) }
            assertEquals(0, a.findViewById<RecyclerView>(R.id.leaguesRecyclerView).childCount)
        }
        Stand.withData(mapOf("leagues.json" to null)) {
            val a = home(2)
            Stand.idleUntil { ShadowToast.getTextOfLatestToast() == "Network error" }
            assertEquals(View.GONE, live(a).findViewById<View>(R.id.loading).visibility)
        }
    }

    @Test
    fun gamesLiveFirstWithoutRestrictedAndBackCloses() {
        // COUNTRY_CODE is sent as country_restriction; GB must give the live game first and the
        // other game after it.
        C.SHOW_ADS = false; C.COUNTRY_CODE = "GB"
        val a = games(11, "Premier Division")
        assertEquals(listOf(listOf("Riverside Athletic Hillcrest Rovers", "LIVE"), listOf("Northbridge FC Eastport United")), loaded(a))
        // The last gamesByLeagueId request carries the league id and country as form fields.
        val form = Stand.backend.requests.last { it.path.endsWith("gamesByLeagueId") }.form
        assertEquals("11" to "GB", form["league_id"] to form["country_restriction"])
        // The toolbar's home button must close the activity.
        shadowOf(a).clickMenuItem(android.R.id.home)
        assertTrue(a.isFinishing)
    }

    @Test
    fun gamesEmptyShowsNoDataAndFailureToasts() {
        C.SHOW_ADS = false
        val empty = games(13)
        // League 13 returns no games, so the list is empty and the no-data layout shows.
        assertEquals(emptyList<Any>(), loaded(empty))
        assertTrue(shown(empty, R.id.noDataLayout))
        Stand.withData(mapOf("games.json" to null)) {
            loaded(games(11))
            assertEquals("Network error", ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun gamesEveryAdSlotEndsSpinner() {
        C.SHOW_ADS = true; C.LIVE_GAME_AD_ENABLED = true; C.COUNTRY_CODE = "PK"
        for ((pref, fallback) in listOf(0 to true, 0 to false, 1 to false, 2 to false, 3 to false, 4 to false)) {
            C.PREF_G = pref; C.GAMES_DFP_FALLBACK = fallback
            // Every PREF_G and fallback pair must end the spinner with three rows loaded.
            assertEquals("PREF_G $pref", 3, loaded(games(11)).size)
        }
    }

    @Test
    fun gameRowRunsEachPlayerAdThenListsSources() {
        C.SHOW_ADS = true; C.PLAYER_AD_ENABLED = true; C.COUNTRY_CODE = "PK"; C.PREF_G = 2
        val a = games(11)
        loaded(a)
        // Each PREF_PI path must end with the source list shown and no loading dialog left.
        for ((pref, fallback) in listOf(0 to true, 0 to false, 2 to false, 3 to false, 4 to true, 4 to false)) {
            C.PREF_PI = pref; C.FALLBACK_TO_DFP = fallback
            assertEquals("PREF_PI $pref", listOf("Primary", "Web Player"), Stand.texts(sources(a, 1).requireView()))
            shadowOf(Looper.getMainLooper()).idle()
            assertNull(a.supportFragmentManager.findFragmentByTag("Loading"))
        }
        // Row 0, the live game, offers its own three sources.
        assertEquals(listOf("Premium", "Backup HD", "DASH"), Stand.texts(sources(a, 0).requireView()))
    }

    @Test
    fun sourcesRouteByStreamTypeAndPremiumNeedsPurchase() {
        C.SHOW_ADS = true; C.PLAYER_AD_ENABLED = false; C.COUNTRY_CODE = "PK"; C.PREF_G = 2
        // Purchases is configured before the Premium choice is used.
        Purchases.configure(RuntimeEnvironment.getApplication(), "key")
        val a = games(11)
        loaded(a)
        val dash = pick(a, 0, "DASH")!!
        assertEquals(PlayerActivity::class.java.name to Api.BASE_URL + "static/dash/match.mpd", dash.component!!.className to dash.dataString)
        // The DASH source has no headers, so no stream_extras extra is set.
        assertFalse(dash.hasExtra("stream_extras"))
        val web = pick(a, 1, "Web Player")!!
        // The web source's intent is run to check which URL the WebView loads and that JavaScript
        // is enabled.
        val page = Robolectric.buildActivity(WebViewPlayer::class.java, web).setup().get()
        val view = page.findViewById<WebView>(R.id.webPlayerView)
        assertEquals(Api.BASE_URL + "static/player.html", shadowOf(view).lastLoadedUrl)
        assertTrue(view.settings.javaScriptEnabled)
        // With ads on, Premium starts no player and ads stay on; once ads are off, it starts the
        // HLS stream with headers.
        assertNull(pick(a, 0, "Premium"))
        assertTrue(C.SHOW_ADS)
        C.SHOW_ADS = false
        val premium = pick(a, 0, "Premium")!!
        assertEquals(hls to hlsHeaders, premium.dataString to premium.getStringExtra("stream_extras"))
        // League 12's Primary source has null headers, so stream_extras must be absent.
        val nullHeaders = pick(games(12).also { loaded(it) }, 1, "Primary")!!
        assertEquals(hls, nullHeaders.dataString)
        assertFalse(nullHeaders.hasExtra("stream_extras"))
    }
}
