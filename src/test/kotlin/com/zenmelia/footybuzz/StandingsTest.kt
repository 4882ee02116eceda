/*
 * Exercises the standings page, the third page of Home's ViewPager, against tables served by the
 * local test backend. Helpers open the page, read row and group views, and pick a league through
 * the popup menu, and openCup builds on them to reach the grouped league. Stand.idleUntil pumps
 * the main looper until replies from the backend's threads have become rows. Stand.withData swaps
 * the backend's files to test other table shapes and failed loads.
 */
package com.zenmelia.footybuzz

import android.graphics.BlendModeColorFilter
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.zenmelia.footybuzz.Fragments.StandingsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StandingsTest {
    private fun openStandings(): View {
        val home = Stand.startApp()
        home.findViewById<ViewPager>(R.id.viewPager).setCurrentItem(2, false)
        return home.supportFragmentManager.fragments.filterIsInstance<StandingsFragment>().first().requireView()
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Only rows the RecyclerView has laid out as children are returned, not every adapter item.
     * The counts asserted below are of these children.
     */
    private fun View.rows() = findViewById<RecyclerView>(R.id.standingsRecyclerView).let { rv -> (0 until rv.childCount).map { rv.getChildAt(it) } }
    private fun View.groups() = findViewById<LinearLayout>(R.id.groups_buttons_container).let { g -> (0 until g.childCount).map { g.getChildAt(it) as TextView } }
    /**
     * A button counts as highlighted only when its background's private blend-mode filter, read by
     * reflection, carries exactly that color.
     */
    private fun highlighted(b: TextView) = (GradientDrawable::class.java.getDeclaredField("mBlendModeColorFilter")
        .apply { isAccessible = true }.get(b.background) as BlendModeColorFilter).color == 0xffff3600.toInt()

    private fun pickLeague(page: View, name: String) {
        page.findViewById<View>(R.id.showLeagues).performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        val item = (0 until menu.menu.size()).map { menu.menu.getItem(it) }.first { it.title == name }
        // The listener is called directly with the matching item, as a click on the shown menu
        // would. first throws if no title matches.
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(item)
    }

    /** The standings page switched to the grouped league, its first group shown. */
    private fun openCup(): View {
        val page = openStandings()
        // Waits for the first table before switching leagues, then for both the group buttons and
        // the cup's rows.
        Stand.idleUntil { page.rows().isNotEmpty() }
        pickLeague(page, "Continental Cup")
        Stand.idleUntil { page.groups().isNotEmpty() && page.rows().isNotEmpty() }
        return page
    }

    @Test
    fun thirdPageShowsTheFirstTable() {
        val page = openStandings()
        Stand.idleUntil { page.rows().isNotEmpty() && page.rows()[0].findViewById<ImageView>(R.id.team_logo).drawable != null }
        assertEquals("Premier Division", page.text(R.id.league_name))
        val row = page.rows()[0]
        assertEquals(listOf("1", "Northbridge FC", "16", "9"), listOf(R.id.sr, R.id.team_name, R.id.pts, R.id.gd).map { row.text(it) })
        assertEquals(6, page.rows().size)
        assertTrue(page.groups().isEmpty())
        assertEquals(View.GONE, page.findViewById<View>(R.id.loading).visibility)
        assertEquals(View.GONE, page.findViewById<View>(R.id.native_banner_ad_container).visibility)
        page.findViewById<View>(R.id.showLeagues).performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu().menu
        // Menu entries come from the home reply's table names, in the order listed.
        assertEquals(listOf("Premier Division", "Continental Cup", "Coastal League"), (0 until menu.size()).map { menu.getItem(it).title })
    }

    @Test
    fun leagueSwitchLoadsItsTableAndGroupsShowOneAtATime() {
        val page = openCup()
        assertEquals("Continental Cup", page.text(R.id.league_name))
        assertTrue(Stand.backend.requests.any { it.path == "/public/api/league/tables/102" })
        assertEquals(listOf("A", "B"), page.groups().map { it.text })
        // The first group starts highlighted with its rows shown. Clicking B moves the highlight
        // and replaces the rows.
        assertEquals(listOf(true, false), page.groups().map { highlighted(it) })
        assertEquals(listOf("Southmoor Albion", "Eastport United", "Lakeside Town"), page.rows().map { it.text(R.id.team_name) })
        page.groups()[1].performClick()
        Stand.idleUntil { page.rows().isNotEmpty() }
        assertEquals(listOf(false, true), page.groups().map { highlighted(it) })
        assertEquals(listOf("Granite City", "Hillcrest Rovers", "Old Harbour FC"), page.rows().map { it.text(R.id.team_name) })
        pickLeague(page, "Coastal League")
        // The ungrouped Coastal League loads four rows and clears the cup's group buttons.
        Stand.idleUntil { page.text(R.id.league_name) == "Coastal League" && page.rows().size == 4 }
        assertTrue(page.groups().isEmpty())
    }

    @Test
    fun rowButtonExpandsAndCollapsesTheDetails() {
        val page = openStandings()
        Stand.idleUntil { page.rows().isNotEmpty() }
        val row = page.rows()[0]
        val details = row.findViewById<View>(R.id.collapsedView)
        row.findViewById<View>(R.id.viewStandings).performClick()
        // Advancing the clock a second lets the expand finish before the visibility check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(View.VISIBLE, details.visibility)
        // Wins, draws, losses, goals for and against of the leader: 5 × 3 + 1 = 16 points and 14 −
        // 5 = 9 goal difference agree with the row shown.
        assertEquals(listOf("5", "1", "0", "14", "5"), listOf(R.id.w, R.id.d, R.id.l, R.id.gf, R.id.ga).map { row.text(it) })
        row.findViewById<View>(R.id.viewStandings).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(View.GONE, details.visibility)
    }

    @Test
    fun anExpandedRowStaysExpandedWhenItsGroupIsShownAgain() {
        val page = openCup()
        // Expands the second row of group A, then leaves for group B and comes back.
        page.rows()[1].findViewById<View>(R.id.viewStandings).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        page.groups()[1].performClick()
        page.groups()[0].performClick()
        Stand.idleUntil { page.rows().size == 3 }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // After the return, the first two rows are expected to show their details and the third to
        // stay collapsed.
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.GONE), page.rows().map { it.findViewById<View>(R.id.collapsedView).visibility })
    }

    @Test
    fun groupNamesWithoutASpaceAfterTheColonStillSplit() {
        // Removing the space after every "Group:" in the table data must still yield group names A
        // and B.
        val tables = File("stubs/backend/data/tables.json").readText().replace("Group: ", "Group:")
        Stand.withData(mapOf("tables.json" to tables)) {
            val page = openCup()
            assertEquals(listOf("A", "B"), page.groups().map { it.text })
        }
    }

    @Test
    fun failedLoadShowsNetworkErrorToast() {
        // With tables.json removed, reading it throws in the backend, which replies 500, so the
        // home table load fails.
        Stand.withData(mapOf("tables.json" to null)) {
            openStandings()
            Stand.idleUntil { ShadowToast.getTextOfLatestToast()?.let { it.startsWith("Network error") && it.contains("tables/home") } == true }
            ShadowToast.reset()
            // A fresh Home is torn down right after its request goes out. Once that one request is
            // logged and its reply has had half a second to arrive, no toast may appear.
            Stand.backend.clear()
            val home = Robolectric.buildActivity(HomeActivity::class.java).setup()
            home.get().findViewById<ViewPager>(R.id.viewPager).setCurrentItem(2, false)
            home.pause().stop().destroy()
            Stand.idleUntil { Stand.backend.requests.count { it.path.endsWith("tables/home") } == 1 }
            Thread.sleep(500)
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(null, ShadowToast.getTextOfLatestToast())
        }
    }
}
