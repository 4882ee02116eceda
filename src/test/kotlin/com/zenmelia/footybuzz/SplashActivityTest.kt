/*
 * Checks the launch screen and the start path from it to Home, with the local test backend
 * supplying geo and config replies.
 */
package com.zenmelia.footybuzz

import android.widget.TextView
import com.zenmelia.footybuzz.Utils.Api.Constants
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    @Before
    fun setUp() {
        // Touching the lazy backend starts the server before any activity is built.
        Stand.backend
    }

    @Test
    fun splashShowsItsLayout() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val root = splash.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as TextView
        assertEquals("FootyBuzz", root.text.toString())
    }

    @Test
    fun startReachesHome() {
        // Preset to PK. After startup the code reads VPN, and VPN is the cc posted to /config.
        Constants.COUNTRY_CODE = "PK"
        val home = Stand.startApp()
        assertEquals("Home", home.findViewById<TextView>(R.id.toolbar_title).text.toString())
        assertEquals("VPN", Constants.COUNTRY_CODE)
        assertEquals("VPN", Stand.backend.requests.last { it.path.endsWith("/config") }.form["cc"])
        with(Constants) {
            // These values are what the backend's config reply yields for cc VPN.
            assertEquals(listOf(0, 0, 0, 0, 0, 0), listOf(PREF_H, PREF_G, PREF_N, PREF_HI, PREF_NI, PREF_PI))
            assertEquals("am-vpn-home-native", HOME_GAME_AD_AM)
            assertEquals("max-launch-interstitial", LAUNCH_AD)
            assertTrue(LAUNCH_AD_ENABLED && FALLBACK_TO_DFP && GAMES_DFP_FALLBACK && !IN_REVIEW && SHOW_ADS)
        }
    }
}
