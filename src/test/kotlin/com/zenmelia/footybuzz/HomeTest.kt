/*
 * Robolectric tests of the home screen. They check that tabs, pager and toolbar title stay in
 * step, cover the drawer's rows and share intent and the request dialog shown on each create, and
 * run launch ads for several PREF_HI values. They also check that a premium entitlement switches
 * ads off. Each test reads Stand.backend before building a fresh HomeActivity, and helpers advance
 * the main looper by fixed amounts. tearDown clears the granted entitlement so that it does not
 * carry into the next test.
 */
package com.zenmelia.footybuzz

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.core.view.children
import androidx.drawerlayout.widget.DrawerLayout
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.revenuecat.purchases.Purchases
import com.zenmelia.footybuzz.Utils.Api.Constants
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class HomeTest {

    @After
    fun tearDown() {
        // Clears the entitlement that the premium test grants, so later tests start without a
        // purchase.
        Purchases.grantedEntitlementForTest = null
    }

    /**
     * Advances the main looper's clock by one second and runs every task due in that span.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    private fun home(): HomeActivity {
        // Its value is unused; it is read only so that it is evaluated before the activity is
        // built.
        Stand.backend
        return Robolectric.buildActivity(HomeActivity::class.java).setup().get()
    }

    // Robolectric draws no frames: drawing the window moves the drawer's slide on
    private fun HomeActivity.settle() = repeat(6) {
        // Six rounds of 100 ms looper time, each followed by a software draw, give the drawer's
        // slide six frames over 600 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // The 320 by 480 bitmap only serves as a drawing target; its pixels are never read.
        window.decorView.draw(Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888)))
    }

    private fun HomeActivity.title() = findViewById<TextView>(R.id.toolbar_title).text.toString()

    private fun HomeActivity.tab(id: Int) {
        findViewById<BottomNavigationView>(R.id.tabLayout).findViewById<View>(id).performClick()
        idle()
    }

    /**
     * Returns pager page, selected tab and title as one value, so each assertion checks all three
     * together.
     */
    private fun HomeActivity.state() = Triple(
        findViewById<ViewPager>(R.id.viewPager).currentItem,
        findViewById<BottomNavigationView>(R.id.tabLayout).selectedItemId,
        title()
    )

    /**
     * Returns the most recently created dialog; the cast throws if that dialog is not an
     * AlertDialog.
     */
    private fun requestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun goPremium(home: HomeActivity) {
        // Fires the toolbar menu item directly, without opening the overflow menu.
        home.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.go_premium, 0)
        idle()
    }

    @Test
    fun homeFromStart() {
        val home = Stand.startApp()
        val dialog = requestDialog()
        assertTrue(dialog.isShowing)
        // The positive button must close the dialog before the tabs are used below.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertFalse(dialog.isShowing)
        home.tab(R.id.news)
        assertEquals(Triple(1, R.id.news, "News"), home.state())
        // Drawer child 0 is the header, so child 4 is the About row.
        home.findViewById<ListView>(R.id.left_drawer).getChildAt(4).performClick()
        assertEquals("About", home.title())
    }

    @Test
    fun tabsPagesAndTitleStayInStep() {
        val home = home()
        val pager = home.findViewById<ViewPager>(R.id.viewPager)
        home.tab(R.id.news)
        assertEquals(Triple(1, R.id.news, "News"), home.state())
        home.tab(R.id.home)
        assertEquals(Triple(0, R.id.home, "Home"), home.state())
        // Setting the page directly checks the other direction: the pager must move both the tab
        // and the title.
        pager.currentItem = 1
        idle()
        assertEquals(Triple(1, R.id.news, "News"), home.state())
        pager.currentItem = 2
        idle()
        // Page 2 has no tab of its own, so the News tab and title stay selected.
        assertEquals(Triple(2, R.id.news, "News"), home.state())
        pager.currentItem = 0
        idle()
        assertEquals(Triple(0, R.id.home, "Home"), home.state())
    }

    @Test
    fun drawerRowsSelectCloseAndShare() {
        val home = home()
        val list = home.findViewById<ListView>(R.id.left_drawer)
        val drawer = home.findViewById<DrawerLayout>(R.id.drawer_layout)
        val row = { i: Int -> list.getChildAt(i) }
        assertEquals("FootyBuzz", (row(0) as TextView).text.toString())
        assertEquals(listOf("Home", "Other Apps", "Share App", "About"),
            (1..4).map { row(it).findViewById<TextView>(R.id.text).text.toString() })
        // createdFromResId records which drawable resource each icon was loaded from.
        assertEquals(listOf(R.drawable.ic_home, R.drawable.ic_settings, R.drawable.ic_share, R.drawable.ic_info),
            (1..4).map { shadowOf(row(it).findViewById<ImageView>(R.id.icon).drawable).createdFromResId })
        // The toolbar's navigation button is its first ImageButton child; clicking it must open
        // and then close the drawer.
        val menu = home.findViewById<Toolbar>(R.id.toolbar).children.filterIsInstance<ImageButton>().first()
        menu.performClick()
        home.settle()
        assertTrue(drawer.isDrawerOpen(GravityCompat.START))
        menu.performClick()
        home.settle()
        assertFalse(drawer.isDrawerVisible(GravityCompat.START))
        // Each pair is a drawer row index and the title it must set. The rows are visited out of
        // order, so the highlight has to move both up and down.
        for ((i, title) in listOf(2 to "Other Apps", 4 to "About", 1 to "Home")) {
            drawer.openDrawer(GravityCompat.START)
            home.settle()
            row(i).performClick()
            home.settle()
            assertEquals(title, home.title())
            assertFalse(drawer.isDrawerVisible(GravityCompat.START))
            // The chosen row gets one colour and every other row gets the other, so a highlight
            // left from the previous pick fails here.
            assertEquals((1..4).map { if (it == i) 0xFFEA8D04.toInt() else 0xFF1B1B1B.toInt() },
                (1..4).map { (row(it).findViewById<View>(R.id.highlight).background as ColorDrawable).color })
        }
        // Row 3 shares instead of selecting; it must start a plain-text ACTION_SEND with non-blank
        // text.
        row(3).performClick()
        val share = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("text/plain", share.type)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.isNotBlank())
    }

    @Test
    fun requestDialogOnEveryCreateAndOnlyOkayClosesIt() {
        Stand.backend
        val controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        requestDialog().onBackPressed()
        assertTrue(requestDialog().isShowing)
        // recreate runs a full destroy and create, so the dialog must come back with the new
        // activity.
        controller.recreate()
        val again = requestDialog()
        assertTrue(again.isShowing)
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertFalse(again.isShowing)
    }

    @Test
    fun launchAdByPrefHiLeavesHomeUsable() {
        // These Constants are global and are set before any Home is built; the loop reuses them
        // for each PREF_HI value.
        Constants.LAUNCH_AD_ENABLED = true
        Constants.SHOW_ADS = true
        Constants.FALLBACK_TO_DFP = true
        for (hi in listOf(0, 2, 3, 4)) {
            Constants.PREF_HI = hi
            val home = home()
            idle()
            // Whatever launch-ad path the value takes, Home must stay open and its tabs must still
            // work.
            assertFalse(home.isFinishing)
            home.tab(R.id.news)
            assertEquals("News", home.title())
            home.onBackPressed()
            // One back press must then finish Home, with nothing left open in front of it.
            assertTrue(home.isFinishing)
        }
    }

    @Test
    fun goPremiumRefusedKeepsAdsGrantedDropsThem() {
        val home = Stand.startApp()
        goPremium(home)
        // With no entitlement granted, the purchase attempt must leave ads on.
        assertTrue(Constants.SHOW_ADS)
        Purchases.grantedEntitlementForTest = "Ads_free"
        goPremium(home)
        // Once "Ads_free" is set on Purchases, the same menu action must turn ads off.
        assertFalse(Constants.SHOW_ADS)
    }
}
