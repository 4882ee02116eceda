/*
 * Shows a list of football leagues fetched from a JSON endpoint, with one native ad placed among
 * them, behind a looping loading animation. onViewCreated starts the leagues request and,
 * depending on PREF_H, one ad request; the two run independently and share the adLoaded and
 * leaguesFetched flags, mList and the ad fields. Each callback marks its own side done and then
 * checks the other flag, so whichever finishes second hides the spinner and sets a fresh
 * LeaguesAdapter. The string "Ad" in mList marks the ad's slot, at index 1 or at 0 when there are
 * no leagues. Held ads are released in onDestroy.
 */
package com.zenmelia.footybuzz.Fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Toast

import androidx.fragment.app.Fragment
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
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.zenmelia.footybuzz.Adapters.LeaguesAdapter
import com.zenmelia.footybuzz.Models.League
import com.zenmelia.footybuzz.R
import com.zenmelia.footybuzz.Utils.Api
import com.zenmelia.footybuzz.Utils.Api.Constants.Companion.ADMOB
import com.zenmelia.footybuzz.Utils.Api.Constants.Companion.APPLOVIN
import com.zenmelia.footybuzz.Utils.Api.Constants.Companion.DFP
import com.zenmelia.footybuzz.Utils.Api.Constants.Companion.FALLBACK_TO_DFP
import com.zenmelia.footybuzz.Utils.Api.Constants.Companion.HOME_AD_ENABLED
import com.zenmelia.footybuzz.Utils.Api.Constants.Companion.HOME_GAME_AD
import com.zenmelia.footybuzz.Utils.Api.Constants.Companion.HOME_GAME_AD_AM
import com.zenmelia.footybuzz.Utils.Api.Constants.Companion.HOME_GAME_AD_DFP
import com.zenmelia.footybuzz.Utils.Api.Constants.Companion.IN_REVIEW
import com.zenmelia.footybuzz.Utils.Api.Constants.Companion.PREF_H
import com.zenmelia.footybuzz.Utils.Api.Constants.Companion.SHOW_ADS
import com.zenmelia.footybuzz.Utils.Api.Constants.Companion.STARTAPP
import com.startapp.sdk.adsbase.StartAppAd

import java.util.ArrayList

import org.json.JSONArray

class LiveFragment : Fragment() {

    /**
     * The Google native ad from the AdMob or Ad Manager path. It is handed to each adapter and
     * destroyed in onDestroy.
     */
    var nativeAd: NativeAd? = null
    /**
     * The AppLovin ad currently held. It is destroyed through nativeAdLoader before a newer one
     * replaces it, and again in onDestroy.
     */
    private var loadedNativeAd: MaxAd? = null
    /**
     * The view AppLovin rendered its ad into; the adapter gets this view, not the ad.
     */
    private var maxNativeAdView: MaxNativeAdView? = null
    private var nativeAdLoader: MaxNativeAdLoader? = null
    /**
     * True once the ad side has finished: loaded, failed, or no ad to wait for. Paired with
     * leaguesFetched, it decides which callback builds the adapter.
     */
    var adLoaded = false
    var leaguesFetched = false

    /**
     * Holds League objects plus at most one "Ad" marker string. The same list instance is given to
     * every adapter built here.
     */
    val mList = ArrayList<Any>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Only inflates; the views are set up in onViewCreated, once they exist.
        return inflater.inflate(R.layout.fragment_live, container, false)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<RecyclerView>(R.id.leaguesRecyclerView)
            .setNestedScrollingEnabled(false)

        requireView().findViewById<RecyclerView>(R.id.leaguesRecyclerView)
            .setLayoutManager(LinearLayoutManager(context, RecyclerView.VERTICAL, false))
        // The animation keeps running until both the leagues reply and the ad side are done.
        requireView().findViewById<LottieAnimationView>(R.id.loading)
            .playAnimation()

        // With IN_REVIEW the leagues are never requested, so leaguesFetched stays false, and no
        // code in this class hides the spinner or sets an adapter.
        if (!IN_REVIEW) {
            fetchLeagues()
        }
        // With ads off, adLoaded is set at once, so the leagues reply alone finishes loading.
        if (SHOW_ADS && HOME_AD_ENABLED) {
            when (PREF_H) {
                APPLOVIN -> {
                    loadNativeAd()
                }
                ADMOB -> {
                    loadAdmobAd()
                }
                DFP -> {
                    loadDFPAd()
                }
                STARTAPP -> {
                    // StartApp shows its own ad outside the list, so nothing here waits for it.
                    StartAppAd.showAd(context)
                    adLoaded = true
                }
                // No network uses 1 or any other value, so there is no ad to wait for.
                else -> adLoaded = true
            }
        } else
            adLoaded = true
    }

    /**
     * Requests an Ad Manager native ad for HOME_GAME_AD_DFP. It is called from onViewCreated and
     * also as the fallback when the AdMob request fails.
     */
    private fun loadDFPAd() {
        val adLoader = AdLoader.Builder(context, HOME_GAME_AD_DFP)
        adLoader.forNativeAd(NativeAd.OnNativeAdLoadedListener { nativeAd ->
            if (context != null && isVisible) {
                adLoaded = true
                this.nativeAd = nativeAd
                if (leaguesFetched) {
                    view?.findViewById<LottieAnimationView>(R.id.loading)
                        ?.cancelAnimation()
                    view?.findViewById<LottieAnimationView>(R.id.loading)
                        ?.visibility = View.GONE

                    // The ad goes after the first league when there is one
                    val adPosition = if (mList.size > 0) 1 else 0
                    if (!mList.contains("Ad")) mList.add(adPosition, "Ad")
                    view?.findViewById<RecyclerView>(R.id.leaguesRecyclerView)
                        ?.adapter = LeaguesAdapter(
                        mList, nativeAd
                    )
                }
            } else {
                nativeAd.destroy()
            }
        })
        // Video ads start with sound on.
        val videoOptions = VideoOptions.Builder()
            .setStartMuted(false)
            .build()
        adLoader.withNativeAdOptions(
            NativeAdOptions.Builder()
                .setVideoOptions(videoOptions)
                .build()
        )

        adLoader.withAdListener(object : AdListener() {
            // Marks the ad side done and, if the leagues are in, shows them without a marker.
            // nativeAd here is the fragment's field, which is null unless an ad was stored
            // earlier.
            override fun onAdFailedToLoad(adError: LoadAdError) {
                adLoaded = true
                if (leaguesFetched) {
                    view?.findViewById<LottieAnimationView>(R.id.loading)
                        ?.cancelAnimation()
                    view?.findViewById<LottieAnimationView>(R.id.loading)
                        ?.visibility = View.GONE
                    view?.findViewById<RecyclerView>(R.id.leaguesRecyclerView)
                        ?.adapter = LeaguesAdapter(
                        mList, nativeAd
                    )
                }
            }
        }).build().loadAd(AdManagerAdRequest.Builder().build())
    }

    /**
     * Same flow as loadDFPAd, but for the AdMob unit HOME_GAME_AD_AM with a plain AdRequest. A
     * failure may pass the work on to the Ad Manager request.
     */
    private fun loadAdmobAd() {
        val adLoader = AdLoader.Builder(context, HOME_GAME_AD_AM)
        adLoader.forNativeAd(NativeAd.OnNativeAdLoadedListener { nativeAd ->
            if (context != null && isVisible) {
                adLoaded = true
                this.nativeAd = nativeAd
                if (leaguesFetched) {
                    view?.findViewById<LottieAnimationView>(R.id.loading)
                        ?.cancelAnimation()
                    view?.findViewById<LottieAnimationView>(R.id.loading)
                        ?.visibility = View.GONE
                    // With three leagues the list becomes [league, "Ad", league, league]. With
                    // none, the marker is the only item. A marker the leagues reply already
                    // placed is kept.
                    val adPosition = if (mList.size > 0) 1 else 0
                    if (!mList.contains("Ad")) mList.add(adPosition, "Ad")
                    view?.findViewById<RecyclerView>(R.id.leaguesRecyclerView)
                        ?.adapter = LeaguesAdapter(
                        mList, nativeAd
                    )
                }
            } else {
                nativeAd.destroy()
            }
        })
        val videoOptions = VideoOptions.Builder()
            .setStartMuted(false)
            .build()
        adLoader.withNativeAdOptions(
            NativeAdOptions.Builder()
                .setVideoOptions(videoOptions)
                .build()
        )

        adLoader.withAdListener(object : AdListener() {
            override fun onAdFailedToLoad(adError: LoadAdError) {
                // On fallback adLoaded stays false until the Ad Manager request ends, so the
                // spinner keeps waiting for it.
                if (FALLBACK_TO_DFP) {
                    loadDFPAd()
                } else {
                    adLoaded = true
                    if (leaguesFetched) {
                        view?.findViewById<LottieAnimationView>(R.id.loading)
                            ?.cancelAnimation()
                        view?.findViewById<LottieAnimationView>(R.id.loading)
                            ?.visibility = View.GONE
                        view?.findViewById<RecyclerView>(R.id.leaguesRecyclerView)
                            ?.adapter = LeaguesAdapter(
                            mList, nativeAd
                        )
                    }
                }
            }
        }).build().loadAd(AdRequest.Builder().build())
    }

    /**
     * Requests an AppLovin native ad for HOME_GAME_AD_HOME_GAME_AD. The SDK renders it into a view
     * built by createAppLovinNativeAdView.
     */
    private fun loadNativeAd() {

        // Only loads while the fragment is attached. Its view may not be in a window yet (a
        // restored page is created before that), so visibility is not asked.
        if (!isAdded) {
            return
        }

        // The loader is kept in a field so onDestroy can destroy the held ad through it.
        val nativeAdLoader = MaxNativeAdLoader(HOME_GAME_AD, context).also { this.nativeAdLoader = it }
        nativeAdLoader.setNativeAdListener(object : MaxNativeAdListener() {
            override fun onNativeAdLoaded(nativeAdView: MaxNativeAdView?, ad: MaxAd) {
                // Clean up any pre-existing native ad to prevent memory leaks.
                if (loadedNativeAd != null) {
                    nativeAdLoader.destroy(loadedNativeAd)
                }
                loadedNativeAd = ad
                // The adapter is given this rendered view, which is why it is stored, not just the
                // ad.
                maxNativeAdView = nativeAdView
                adLoaded = true
                if (leaguesFetched) {
                    view?.findViewById<LottieAnimationView>(R.id.loading)
                        ?.cancelAnimation()
                    view?.findViewById<LottieAnimationView>(R.id.loading)
                        ?.visibility = View.GONE
                    val adPosition = if (mList.size > 0) 1 else 0
                    if (!mList.contains("Ad")) mList.add(adPosition, "Ad")
                    view?.findViewById<RecyclerView>(R.id.leaguesRecyclerView)
                        ?.adapter = LeaguesAdapter(
                        mList, maxNativeAdView = maxNativeAdView
                    )
                }
            }

            override fun onNativeAdLoadFailed(adUnitId: String?, error: MaxError) {
                adLoaded = true
                if (leaguesFetched) {
                    view?.findViewById<LottieAnimationView>(R.id.loading)
                        ?.cancelAnimation()
                    view?.findViewById<LottieAnimationView>(R.id.loading)
                        ?.visibility = View.GONE
                    // A failed AppLovin load shows the leagues with no ad view. The nativeAd field
                    // passed here is null on this path unless set earlier.
                    view?.findViewById<RecyclerView>(R.id.leaguesRecyclerView)
                        ?.adapter = LeaguesAdapter(
                        mList, nativeAd
                    )
                }

            }

        })
        // A fresh view is built for each request; the loaded callback receives it back filled in.
        nativeAdLoader.loadAd(createAppLovinNativeAdView())
    }

    /**
     * Maps each ad asset (title, body, advertiser, icon, media, options, call to action) to its
     * view id in the applovin_native_ad layout.
     */
    private fun createAppLovinNativeAdView(): MaxNativeAdView {
        val binder: MaxNativeAdViewBinder = MaxNativeAdViewBinder.Builder(R.layout.applovin_native_ad)
            .setTitleTextViewId(R.id.title_text_view).setBodyTextViewId(R.id.body_text_view)
            .setAdvertiserTextViewId(R.id.advertiser_textView).setIconImageViewId(R.id.icon_image_view)
            .setMediaContentViewGroupId(R.id.media_view_container).setOptionsContentViewGroupId(R.id.options_view)
            .setCallToActionButtonId(R.id.cta_button).build()

        return MaxNativeAdView(binder, context)
    }

    /**
     * Fetches the leagues as a JSON array at high priority. It is started only when IN_REVIEW is
     * false.
     */
    private fun fetchLeagues() {
        AndroidNetworking.get(Api.LEAGUES)
            .setPriority(Priority.HIGH)
            .build()
            .getAsJSONArray(object : JSONArrayRequestListener {
                override fun onResponse(response: JSONArray?) {
                    // Set before the context check, so even a reply to a detached fragment counts
                    // as fetched.
                    leaguesFetched = true
                    // A detached fragment stops here and keeps its old list.
                    if (context == null) return
                    // Clearing drops any earlier leagues and any "Ad" marker. The marker is added
                    // again below if an ad is held.
                    mList.clear()
                    // An empty array shows noDataLayout. The loop then adds nothing, and the list
                    // may end up holding only the ad marker.
                    if (response!!.length() == 0) {
                        view?.findViewById<LinearLayout>(R.id.noDataLayout)
                            ?.visibility = View.VISIBLE
                    } else {
                        mList.clear()
                    }

                    for (i in 0 until response.length()) {
                        val jsonObject = response.getJSONObject(i)
                        // Each object must carry an int "id" and string "icon" and "name".
                        // org.json throws JSONException when one is missing or of the wrong type.
                        mList.add(
                            League(
                                jsonObject.getInt("id"),
                                jsonObject.getString("icon"),
                                jsonObject.getString("name")
                            )
                        )
                    }
                    // If the ad side is not done yet, its callback builds the adapter later and
                    // places the marker itself.
                    if (adLoaded) {
                        view?.findViewById<LottieAnimationView>(R.id.loading)
                            ?.cancelAnimation()
                        view?.findViewById<LottieAnimationView>(R.id.loading)
                            ?.visibility = View.GONE
                        // An ad that came in before this reply takes its slot now.
                        if (nativeAd != null || maxNativeAdView != null) {
                            // With two leagues the list becomes [league, "Ad", league]. With none,
                            // the marker is the only item.
                            mList.add(if (mList.size > 0) 1 else 0, "Ad")
                        }
                        // Both ad holders are passed; the one from the network not in use is null.
                        view?.findViewById<RecyclerView>(R.id.leaguesRecyclerView)
                            ?.adapter = LeaguesAdapter(
                            mList, nativeAd, maxNativeAdView
                        )
                    }
                }


                override fun onError(anError: ANError?) {
                    // An error also counts as fetched, so a later ad callback hides the spinner
                    // and shows the list as it stands. If the ad side is done already, it is
                    // hidden here.
                    leaguesFetched = true
                    if (adLoaded) {
                        view?.findViewById<LottieAnimationView>(R.id.loading)?.cancelAnimation()
                        view?.findViewById<LottieAnimationView>(R.id.loading)?.visibility = View.GONE
                    }
                    if (context != null)
                        // The toast is shown only while attached, since it needs a context.
                        Toast.makeText(
                            context,
                            "Network error",
                            Toast.LENGTH_SHORT
                        ).show()
                }
            })
    }

    /**
     * Releases the Google ad, and the AppLovin ad through the loader that loaded it. Either may be
     * null, and is then skipped.
     */
    override fun onDestroy() {
        super.onDestroy()
        nativeAd?.destroy()
        loadedNativeAd?.let { nativeAdLoader?.destroy(it) }
    }
}
