/*
 * Robolectric tests of the news tab. They cover rows and the articles they open, news under each
 * native ad choice, interstitials before an article, rotation, noon timestamps, failed replies and
 * ad slot binding. newsOf switches the pager to page 1 and returns the news list, and page reaches
 * the current NewsFragment's view. homeWithNewsFirst builds Home step by step so that a fragment
 * callback can hold the main thread until the news HTTP call ends.
 */
package com.zenmelia.footybuzz

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.androidnetworking.common.ANRequest
import com.applovin.mediation.nativeAds.MaxNativeAdView
import com.zenmelia.footybuzz.Adapters.NewsAdapter
import com.zenmelia.footybuzz.Fragments.NewsFragment
import com.zenmelia.footybuzz.Utils.Api
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.ocpsoft.prettytime.PrettyTime
import java.text.SimpleDateFormat
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class NewsTest {
    private fun newsOf(home: Activity): RecyclerView {
        // Page 1 is the News page; with smooth scroll off, no animation needs idling.
        home.findViewById<ViewPager>(R.id.viewPager).setCurrentItem(1, false)
        return home.findViewById(R.id.newsRecyclerView)
    }

    private fun page(home: HomeActivity) = home.supportFragmentManager.fragments.filterIsInstance<NewsFragment>().first().requireView()

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** A new Home whose news reply is in before any ad callback runs, as with a real ad network, slower than the backend. */
    private fun homeWithNewsFirst(): HomeActivity {
        val home = Robolectric.buildActivity(HomeActivity::class.java).create()
        // Registered after create and before start; false limits it to this FragmentManager's own
        // fragments and leaves out nested ones.
        home.get().supportFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentViewCreated(fm: FragmentManager, f: Fragment, v: View, s: Bundle?) {
                // Reads ANRequest's static CLIENT field by reflection to watch its in-flight
                // calls.
                val http = ANRequest::class.java.getDeclaredField("CLIENT").apply { isAccessible = true }.get(null) as OkHttpClient
                val end = System.currentTimeMillis() + 10_000
                // Blocks the main thread for the news fragment while calls are running, for at
                // most 10 seconds.
                while (f is NewsFragment && http.dispatcher().runningCallsCount() > 0 && System.currentTimeMillis() < end) Thread.sleep(10)
            }
        }, false)
        // The remaining lifecycle steps that setup() would run, done by hand once the callback is
        // in place.
        return home.start().postCreate(null).resume().visible().get()
    }

    @Test
    fun rowOpensItsArticleInCustomTab() {
        val home = Stand.startApp()
        val news = newsOf(home)
        // Also waits for the image, so the row is fully bound before its texts are read.
        Stand.idleUntil { news.childCount > 0 && news.getChildAt(0).findViewById<ImageView>(R.id.newsImage).drawable != null }
        assertEquals(4, news.adapter!!.itemCount)
        val row = news.getChildAt(0)
        assertEquals("Northbridge edge Eastport in late thriller", row.text(R.id.newsTitle))
        assertEquals("Footy Wire", row.text(R.id.newsSource))
        assertTrue(row.text(R.id.newsTime).endsWith(" ago"))
        // Taken before the click so that the loading dialog it creates can be told apart from an
        // older one.
        val before = ShadowDialog.getLatestDialog()
        row.performClick()
        Stand.idleUntil { shadowOf(home).peekNextStartedActivity() != null }
        val article = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, article.action)
        assertEquals("https://news.example/articles/northbridge-edge-eastport", article.dataString)
        val loading = ShadowDialog.getLatestDialog()
        assertNotSame(before, loading)
        // The loading dialog must already be closed once the article opens.
        assertFalse(loading.isShowing)
    }

    @Test
    fun newsShowsOnceEachAdChoiceHasFailedWithNoEmptyAdSlot() {
        Stand.startApp()
        Api.Constants.NEWS_AD_ENABLED = true
        // Each pair sets PREF_N and the fallback flag on a fresh Home; the count must stay 4, so a
        // failed ad leaves no empty slot.
        for ((n, fallback) in listOf(0 to true, 0 to false, 1 to false, 2 to false, 3 to false, 4 to false)) {
            Api.Constants.PREF_N = n
            Api.Constants.FALLBACK_TO_DFP = fallback
            val news = newsOf(homeWithNewsFirst())
            Stand.idleUntil { news.childCount > 0 }
            assertEquals("PREF_N $n fallback $fallback", 4, news.adapter!!.itemCount)
            assertEquals("Northbridge edge Eastport in late thriller", news.getChildAt(0).text(R.id.newsTitle))
        }
    }

    @Test
    fun everyInterstitialChoiceEndsInTheArticle() {
        val home = Stand.startApp()
        val news = newsOf(home)
        Stand.idleUntil { news.childCount > 0 }
        Api.Constants.NEWS_INTERSTITIAL_AD_ENABLED = true
        Api.Constants.FALLBACK_TO_DFP = true
        for (ni in listOf(2, 3, 4)) {
            Api.Constants.PREF_NI = ni
            news.getChildAt(1).performClick()
            var article = shadowOf(home).nextStartedActivity
            var tasks = 0
            // Runs one task at a time, at most 500, and stops as soon as the article intent
            // appears, so the dialog check sees the state at that moment.
            while (article == null && tasks++ < 500) {
                shadowOf(Looper.getMainLooper()).runOneTask()
                article = shadowOf(home).nextStartedActivity
            }
            assertEquals("PREF_NI $ni", "https://news.example/articles/riverside-sign-winger", article?.dataString)
            assertFalse(ShadowDialog.getLatestDialog().isShowing)
        }
    }

    @Test
    fun newsShowsAgainAfterRotationWhateverTheAdChoice() {
        Stand.startApp()
        Api.Constants.NEWS_AD_ENABLED = true
        Api.Constants.FALLBACK_TO_DFP = false
        // Each PREF_N gets a fresh Home and then a recreate; the new NewsFragment's spinner must
        // be hidden.
        for (n in listOf(0, 2, 4)) {
            Api.Constants.PREF_N = n
            val c = Robolectric.buildActivity(HomeActivity::class.java).setup()
            Stand.idleUntil { newsOf(c.get()).childCount > 0 }
            c.recreate()
            Stand.idleUntil { newsOf(c.get()).childCount > 0 }
            assertEquals("PREF_N $n", View.GONE, page(c.get()).findViewById<View>(R.id.loading).visibility)
        }
    }

    @Test
    fun noonTimesReadAsNoonAndAFailedReplyEndsTheSpinner() {
        // A 12:30 time today; if the hour were read on a 12-hour clock it would land at 00:30 and
        // give a different relative text.
        val noon = SimpleDateFormat("yyyy-MM-dd").format(Date()) + " 12:30:00"
        val item = """[{"title": "Noon", "image": "i", "source": "s", "url": "u", "updated_at": "$noon"}]"""
        Stand.withData(mapOf("news.json" to item)) {
            val at = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(noon)
            // Formatted before and after the load, so the row still matches if a minute boundary
            // passes in between.
            val before = PrettyTime().format(at)
            val news = newsOf(Stand.startApp())
            Stand.idleUntil { news.childCount > 0 }
            assertTrue(news.getChildAt(0).text(R.id.newsTime) in setOf(before, PrettyTime().format(at)))
        }
        // A null news entry must show a Network error toast and hide the spinner.
        Stand.withData(mapOf("news.json" to null)) {
            val home = Stand.startApp()
            Stand.idleUntil { ShadowToast.getTextOfLatestToast() == "Network error" }
            assertEquals(View.GONE, page(home).findViewById<View>(R.id.loading).visibility)
        }
    }

    @Test
    fun adSlotsBindWithoutAnAdAndTheAppLovinViewMovesToEachSlot() {
        val home = Stand.startApp()
        val f = home.supportFragmentManager.fragments.filterIsInstance<NewsFragment>().first()
        val ad = MaxNativeAdView(null, home)
        // The first adapter has a lone ad slot and no ad view; the second has two slots that share
        // the ad view given as its fourth argument.
        for (adapter in listOf(NewsAdapter(f, arrayListOf("Ad")), NewsAdapter(f, arrayListOf("Ad", "Ad"), null, ad))) {
            // Each position gets its own holder, created for that position's view type and bound
            // right away.
            val holders = List(adapter.itemCount) { i -> adapter.onCreateViewHolder(FrameLayout(home), adapter.getItemViewType(i)).also { adapter.onBindViewHolder(it, i) } }
            // After both slots are bound, the shared view must sit in the second holder's ad_view.
            if (adapter.maxNativeAdView != null) assertSame(holders[1].itemView.findViewById<View>(R.id.ad_view), ad.parent)
        }
    }
}
