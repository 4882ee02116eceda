package com.zenmelia.footybuzz

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.airbnb.lottie.LottieAnimationView
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONArrayRequestListener
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.nativeAds.MaxNativeAdListener
import com.applovin.mediation.nativeAds.MaxNativeAdLoader
import com.applovin.mediation.nativeAds.MaxNativeAdView
import com.applovin.mediation.nativeAds.MaxNativeAdViewBinder
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.nativead.NativeAd
import com.zenmelia.footybuzz.Adapters.GamesAdapter
import com.zenmelia.footybuzz.Models.Game
import com.zenmelia.footybuzz.Models.Source
import com.zenmelia.footybuzz.Utils.Api
import com.zenmelia.footybuzz.Utils.Api.Constants.Companion.ADMOB
import com.zenmelia.footybuzz.Utils.Api.Constants.Companion.APPLOVIN
import com.zenmelia.footybuzz.Utils.Api.Constants.Companion.COUNTRY_CODE
import com.zenmelia.footybuzz.Utils.Api.Constants.Companion.DFP
import com.zenmelia.footybuzz.Utils.Api.Constants.Companion.GAMES_DFP_FALLBACK
import com.zenmelia.footybuzz.Utils.Api.Constants.Companion.LIVE_GAME_AD
import com.zenmelia.footybuzz.Utils.Api.Constants.Companion.LIVE_GAME_AD_AM
import com.zenmelia.footybuzz.Utils.Api.Constants.Companion.LIVE_GAME_AD_DFP
import com.zenmelia.footybuzz.Utils.Api.Constants.Companion.LIVE_GAME_AD_ENABLED
import com.zenmelia.footybuzz.Utils.Api.Constants.Companion.PREF_G
import com.zenmelia.footybuzz.Utils.Api.Constants.Companion.SHOW_ADS
import com.zenmelia.footybuzz.Utils.Api.Constants.Companion.STARTAPP
import com.zenmelia.footybuzz.Widgets.GoogleRegularTextView
import com.startapp.sdk.adsbase.StartAppAd

import java.util.TimeZone

import java.text.SimpleDateFormat

import org.json.JSONArray

/**
 * Holds Game rows plus at most one ad object (NativeAd or MaxNativeAdView), which is why it is
 * typed Any. The adapter reads this same instance, so it is filled in place and never replaced.
 */
class GamesActivity : AppCompatActivity() {
    val mList: ArrayList<Any> = ArrayList()
    /**
     * AD_LOADED and GAMES_LOADED form a two-way handshake. The games fetch and the ad path each
     * set their own flag, and whichever finishes second hides the spinner and refreshes the list.
     */
    var AD_LOADED = false
    var GAMES_LOADED = false
    private var loadedNativeAd: MaxAd? = null
    private var maxNativeAdView: MaxNativeAdView? = null
    private var nativeAdLoader: MaxNativeAdLoader? = null
    private var nativeAd: NativeAd? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE blocks screenshots and screen recording of this screen and blanks it in the
        // recents view.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE)
        setContentView(R.layout.activity_games)
        setSupportActionBar(findViewById(R.id.toolbar))
        val upArrow = ResourcesCompat.getDrawable(resources, R.drawable.ic_baseline_arrow_back_24, null)
        supportActionBar?.setHomeAsUpIndicator(upArrow)
        supportActionBar?.title = ""
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        findViewById<GoogleRegularTextView>(R.id.toolbar_title).text = intent.getStringExtra("name")
        findViewById<RecyclerView>(R.id.gamesRecyclerView).layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        findViewById<RecyclerView>(R.id.gamesRecyclerView).adapter = GamesAdapter(mList, this)
        fetchGames()
        // With ads turned off, the ad side counts as done at once, so the games response alone
        // ends the loading state.
        if (SHOW_ADS && LIVE_GAME_AD_ENABLED) {
            when (PREF_G) {
                ADMOB -> loadAdmobAd()
                // No network uses 1, so the ad side is done at once.
                1 -> AD_LOADED = true
                DFP -> loadDFPAd()
                STARTAPP -> {
                    StartAppAd.showAd(this)
                    // The interstitial is shown without waiting for a load callback, so the ad
                    // side is marked finished right away.
                    AD_LOADED = true

                    if (GAMES_LOADED) {
                        findViewById<LottieAnimationView>(R.id.loading)?.cancelAnimation()
                        findViewById<LottieAnimationView>(R.id.loading)?.visibility = View.GONE
                        if (mList.size == 0) {
                            findViewById<LinearLayout>(R.id.noDataLayout)?.visibility = View.VISIBLE
                        }
                        findViewById<RecyclerView>(R.id.gamesRecyclerView)?.adapter?.notifyDataSetChanged()
                    }
                }
                APPLOVIN -> loadNativeAd()
            }
        } else {
            AD_LOADED = true
        }
    }

    private fun fetchGames() {
        AndroidNetworking.post(Api.GAME_BY_LEAGUE_ID).addBodyParameter(
            "country_restriction",
                    COUNTRY_CODE
        ).addBodyParameter(
            "package_id", "com.motop2022.aweapp"
        )
            .addBodyParameter("league_id", intent.getIntExtra("league_id", 3).toString())
            .setPriority(Priority.HIGH)
            .build()
            .getAsJSONArray(object : JSONArrayRequestListener {
                override fun onResponse(response: JSONArray) {
                    val temp: ArrayList<Game> = ArrayList()
                    for (i in 0 until response.length()) {
                        // Every field is read with get*, so one missing or mistyped key throws and
                        // no game from this response reaches the list.
                        val jsonObject = response.getJSONObject(i)
                        val source: ArrayList<Source> = ArrayList()
                        val jsonArray = jsonObject.getJSONArray("sources")
                        // The channel's own stream always comes first, with id "pri". Only this
                        // source can carry allow_free; the extra sources are always built with
                        // false.
                        val primary =
                            Source("pri", jsonObject.getJSONObject("channel").getString("stream"), "Primary",
                                jsonObject.getString("primary_headers"),jsonObject.getJSONObject("channel").getInt("allow_free")==1)
                        source.add(primary)
                        for (j in 0 until jsonArray.length()) {
                            val data = jsonArray.getJSONObject(j)
                            val s = Source(data.getInt("id").toString(), data.getString("stream"),
                                    data.getString("title"), data.getString("headers"),false)
                            source.add(s)
                        }
                        val game = Game(
                                jsonObject.getJSONObject("league").getString("name"),
                                jsonObject.getJSONObject("league").getString("icon"),
                                jsonObject.getJSONObject("team_one").getString("name"),
                                jsonObject.getJSONObject("team_two").getString("name"),
                                jsonObject.getJSONObject("team_one").getString("logo"),
                                jsonObject.getJSONObject("team_two").getString("logo"),
                                localDateTime(jsonObject.getString("date") + " " + jsonObject.getString(
                                        "time"
                                )),
                                jsonObject.getString("venue"),
                                jsonObject.getString("scores"),
                                jsonObject.getString("highlights_url"),
                                source,
                            jsonObject.getInt("is_live")==1,
                            jsonObject.getString("noti_img")
                        )
                        temp.add(game)
                    }
                    // Live games first
                    mList.addAll(temp.sortedWith(Comparator { game1, game2 ->
                        if (game1.isLive == game2.isLive) {
                            0
                        } else if (game2.isLive && !game1.isLive) {
                            1
                        } else {
                            -1
                        }
                    }))


                    GAMES_LOADED = true

                    // If the ad side has not finished yet, the spinner stays up and the ad
                    // callback does the refresh later.
                    if (AD_LOADED) {
                        findViewById<LottieAnimationView>(R.id.loading)?.cancelAnimation()
                        findViewById<LottieAnimationView>(R.id.loading)?.visibility = View.GONE
                        // This checks the raw response, not mList, so an empty response shows the
                        // no-data view even though an ad may be inserted later.
                        if (response.length() == 0) {
                            findViewById<LinearLayout>(R.id.noDataLayout)?.visibility = View.VISIBLE
                        }
                        // An ad that came in before the games goes in now, by the same index rule.
                        (nativeAd ?: maxNativeAdView)?.let { mList.add(if (mList.size == 0) 0 else 1, it) }
                        findViewById<RecyclerView>(R.id.gamesRecyclerView)?.adapter?.notifyDataSetChanged()
                    }

                }

                // The spinner is hidden without checking AD_LOADED. GAMES_LOADED stays false, so
                // later ad callbacks neither insert an ad nor refresh the list.
                override fun onError(anError: ANError) {
                    findViewById<LottieAnimationView>(R.id.loading)?.cancelAnimation()
                    findViewById<LottieAnimationView>(R.id.loading)?.visibility = View.GONE
                    Toast.makeText(this@GamesActivity, "Network error", Toast.LENGTH_SHORT).show()
                }
            })
    }

    /**
     * Reads the server's "yyyy-MM-dd HH:mm:ss" as Asia/Karachi time (UTC+5) and returns epoch
     * milliseconds. For example, 20:00:00 there is 15:00:00 UTC. Any parse failure returns 0.
     */
    fun localDateTime(serverDate: String): Long {
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        var returnDate: Long = 0
        sdf.timeZone = TimeZone.getTimeZone("Asia/Karachi")
        try {
            returnDate = sdf.parse(serverDate).time
        } catch (e: Exception) {
        }
        return returnDate
    }

    private fun loadDFPAd() {
        val adLoader: AdLoader = AdLoader.Builder(this@GamesActivity, LIVE_GAME_AD_DFP)
            .forNativeAd(NativeAd.OnNativeAdLoadedListener { nativeAd ->
                AD_LOADED = true
                this.nativeAd = nativeAd

                // An ad that arrives before the games is kept, and the games response puts it in
                // the list.
                if (GAMES_LOADED) {
                    findViewById<LottieAnimationView>(R.id.loading)?.cancelAnimation()
                    findViewById<LottieAnimationView>(R.id.loading)?.visibility = View.GONE
                    if (mList.size == 0) {
                        findViewById<LinearLayout>(R.id.noDataLayout)?.visibility = View.VISIBLE

                        // With no games, the ad becomes the only row. Otherwise it goes at index
                        // 1, just below the first game, which is a live one when any exist.
                        mList.add(0, nativeAd)
                    } else {
                        mList.add(1, nativeAd)
                    }




                    findViewById<RecyclerView>(R.id.gamesRecyclerView)?.adapter?.notifyDataSetChanged()
                }
            }).withAdListener(object : AdListener() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    AD_LOADED = true

                    if (GAMES_LOADED) {
                        findViewById<LottieAnimationView>(R.id.loading)?.cancelAnimation()
                        findViewById<LottieAnimationView>(R.id.loading)?.visibility = View.GONE
                        if (mList.size == 0) {
                            findViewById<LinearLayout>(R.id.noDataLayout)?.visibility = View.VISIBLE
                        }
                        findViewById<RecyclerView>(R.id.gamesRecyclerView)?.adapter?.notifyDataSetChanged()
                    }
                }
            })
            .build()

        adLoader.loadAd(AdManagerAdRequest.Builder().build())
    }

    private fun loadAdmobAd() {
        val adLoader = AdLoader.Builder(this@GamesActivity, LIVE_GAME_AD_AM)
                .forNativeAd { nativeAd ->
                    AD_LOADED = true
                    this.nativeAd = nativeAd
    
                    if (GAMES_LOADED) {
                        findViewById<LottieAnimationView>(R.id.loading)?.cancelAnimation()
                        findViewById<LottieAnimationView>(R.id.loading)?.visibility = View.GONE
                        if (mList.size == 0) {
                            findViewById<LinearLayout>(R.id.noDataLayout)?.visibility = View.VISIBLE
                            mList.add(0, nativeAd)
                        } else {
                            mList.add(1, nativeAd)
                        }
                        findViewById<RecyclerView>(R.id.gamesRecyclerView)?.adapter?.notifyDataSetChanged()

                    }
                }
                .withAdListener(object : AdListener() {
                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        // When fallback is on, the ad-side flag is left for loadDFPAd's callbacks
                        // to set, so the spinner waits for that second request.
                        if (GAMES_DFP_FALLBACK) {
                            loadDFPAd()
                        } else {
                            AD_LOADED = true

                            if (GAMES_LOADED) {
                                findViewById<LottieAnimationView>(R.id.loading)?.cancelAnimation()
                                findViewById<LottieAnimationView>(R.id.loading)?.visibility = View.GONE
                                if (mList.size == 0) {
                                    findViewById<LinearLayout>(R.id.noDataLayout)?.visibility = View.VISIBLE
                                }
                                findViewById<RecyclerView>(R.id.gamesRecyclerView)?.adapter?.notifyDataSetChanged()
                            }
                        }
                    }
                })
                .build()

        adLoader.loadAd(AdRequest.Builder().build())
    }

    //applovin
    private fun loadNativeAd() {
        // Create a native ad loader
        val nativeAdLoader = MaxNativeAdLoader(LIVE_GAME_AD, this).also { this.nativeAdLoader = it }

        nativeAdLoader.setNativeAdListener(object : MaxNativeAdListener() {
            override fun onNativeAdLoaded(nativeAdView: MaxNativeAdView?, ad: MaxAd) {
                // Clean up any pre-existing native ad to prevent memory leaks.
                if (loadedNativeAd != null) {
                    // Only one AppLovin ad is held at a time. The previous one is destroyed before
                    // the new one replaces it.
                    nativeAdLoader.destroy(loadedNativeAd)
                }

                // Save ad for cleanup.
                loadedNativeAd = ad

                // Save ad view to add to the layout later.
                maxNativeAdView = nativeAdView
                // The same index 0 or 1 insertion rule as the Google native paths applies here,
                // using the stored ad view.
                AD_LOADED = true

                if (GAMES_LOADED) {
                    findViewById<LottieAnimationView>(R.id.loading)?.cancelAnimation()
                    findViewById<LottieAnimationView>(R.id.loading)?.visibility = View.GONE
                    if (mList.size == 0) {
                        findViewById<LinearLayout>(R.id.noDataLayout)?.visibility = View.VISIBLE
                        mList.add(0, maxNativeAdView!!)
                    } else {
                        mList.add(1, maxNativeAdView!!)
                    }
                    findViewById<RecyclerView>(R.id.gamesRecyclerView)?.adapter?.notifyDataSetChanged()
                }
                
            }

            override fun onNativeAdLoadFailed(adUnitId: String, error: MaxError) {
                // Native ad load failed

                AD_LOADED = true

                if (GAMES_LOADED) {
                    findViewById<LottieAnimationView>(R.id.loading)?.cancelAnimation()
                    findViewById<LottieAnimationView>(R.id.loading)?.visibility = View.GONE
                    if (mList.size == 0) {
                        findViewById<LinearLayout>(R.id.noDataLayout)?.visibility = View.VISIBLE
                    }
                    findViewById<RecyclerView>(R.id.gamesRecyclerView)?.adapter?.notifyDataSetChanged()
                }
                
            }
        })

        // Load a native ad.
        nativeAdLoader.loadAd(createAppLovinNativeAdView())
    }

    /**
     * The binder maps the views in applovin_native_ad to the ad's assets. The view is handed to
     * loadAd, so the SDK renders into it.
     */
    private fun createAppLovinNativeAdView(): MaxNativeAdView {
        // Create a native ad view
        val binder =
            MaxNativeAdViewBinder.Builder(R.layout.applovin_native_ad).setTitleTextViewId(R.id.title_text_view)
                .setBodyTextViewId(R.id.body_text_view).setAdvertiserTextViewId(R.id.advertiser_textView)
                .setIconImageViewId(R.id.icon_image_view).setMediaContentViewGroupId(R.id.media_view_container)
                .setOptionsContentViewGroupId(R.id.options_view).setCallToActionButtonId(R.id.cta_button).build()

        return MaxNativeAdView(binder, this)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Every menu item, including the home/up arrow, closes this screen.
        finish()
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        super.onDestroy()
        nativeAd?.destroy()
        loadedNativeAd?.let { nativeAdLoader?.destroy(it) }
    }
    
}
