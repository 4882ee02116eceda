/*
 * Runs the splash start-up against altered geo and config data. It checks the country code
 * start-up settles on, the cc posted to the config endpoint and the flags the reply sets. It also
 * checks where start-up ends: Home, a blocking dialog, or a toast and finish.
 */
package com.zenmelia.footybuzz

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.zenmelia.footybuzz.Utils.Api.Constants
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StartUpTest {

    private fun splash(): SplashActivity {
        Stand.backend
        val s = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Start-up ends either by finishing or by showing the fragment tagged Dialog, so waiting
        // on both covers every outcome tested here.
        Stand.idleUntil { s.isFinishing || s.supportFragmentManager.findFragmentByTag("Dialog") != null }
        return s
    }

    private fun sentCc() = Stand.backend.requests.last { it.path.endsWith("/config") }.form["cc"]

    @Test
    fun googleOrgAndPremiumGetTheirOwnConfig() {
        Constants.SHOW_ADS = true
        // The backend picks the geo row keyed by the caller's address, so this row answers the
        // app's own lookup. The Google org is expected to yield cc GG and review mode.
        Stand.withData(mapOf("geo.json" to """{"127.0.0.1": {"countryCode": "US", "org": "Google LLC"}}""")) {
            val s = splash()
            assertEquals("GG", Constants.COUNTRY_CODE)
            assertEquals("GG", sentCc())
            assertTrue(Constants.IN_REVIEW)
            assertFalse(Constants.LAUNCH_AD_ENABLED)
            assertEquals(HomeActivity::class.java.name, shadowOf(s).nextStartedActivity.component!!.className)
        }
        // Outside withData the stock data is back. With SHOW_ADS off beforehand the posted cc is
        // PREMIUM, and the reply turns SHOW_ADS back on.
        Constants.SHOW_ADS = false
        val s = splash()
        assertEquals("PREMIUM", sentCc())
        assertFalse(Constants.HOME_AD_ENABLED)
        assertTrue(Constants.SHOW_ADS)
        assertEquals(HomeActivity::class.java.name, shadowOf(s).nextStartedActivity.component!!.className)
    }

    @Test
    fun movedOrOutdatedAppStopsOnItsDialog() {
        Constants.SHOW_ADS = true
        // a geo reply without org, then a failing geo lookup: both still post the config with the cc held
        val cases = listOf(
            Triple("""{"127.0.0.1": {"countryCode": "XA"}}""", "XA", "App Expired"),
            Triple("not json", "XB", "Update your app")
        )
        for ((geo, cc, title) in cases) Stand.withData(mapOf("geo.json" to geo)) {
            // Preset so the failing lookup has a code to keep. The reply without org replaces it
            // with XA.
            Constants.COUNTRY_CODE = "XB"
            val s = splash()
            assertEquals(cc, sentCc())
            val fragment = s.supportFragmentManager.findFragmentByTag("Dialog") as DialogFragment
            val dialog = fragment.dialog as AlertDialog
            assertEquals(title, dialog.findViewById<TextView>(R.id.alertTitle)!!.text.toString())
            val body = if (cc == "XA") "This app has moved. Install the new app to keep watching."
                else "A new version is available. Please update to continue."
            assertEquals(body, dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
            // Back neither dismisses the dialog nor finishes the splash, and nothing is started
            // until the positive button is pressed.
            dialog.onBackPressed()
            assertTrue(dialog.isShowing)
            assertFalse(s.isFinishing)
            assertNull(shadowOf(s).nextStartedActivity)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            val open = shadowOf(s).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, open.action)
            // The XA case opens the new app's address, and the other case opens a store details
            // page.
            if (cc == "XA") assertEquals("https://example.com/apps/new-footy-app", open.dataString)
            else assertTrue(open.dataString!!.startsWith("https://play.google.com/store/apps/details?id="))
        }
    }

    @Test
    fun failingOrIncompleteConfigToastsAndFinishes() {
        // Malformed config JSON makes the backend answer 500. The second reply parses but carries
        // only in_review. Both must end with the connection toast and no next activity.
        for (config in listOf("{", """{"defaults": {"in_review": false}, "overrides": {}}""")) Stand.withData(mapOf("config.json" to config)) {
            val s = splash()
            assertEquals("Please check your internet connection", ShadowToast.getTextOfLatestToast())
            assertTrue(s.isFinishing)
            assertNull(shadowOf(s).nextStartedActivity)
        }
    }
}
