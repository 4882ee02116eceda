/*
 * Shows a list of news stories fetched as JSON, with an ad from the network chosen by
 * Api.Constants.PREF_N. The news request and the ad request run at the same time. The flags
 * adLoaded and newsFetched record which one has finished, and whichever callback sees both set
 * hides the loading animation and builds a NewsAdapter over list. A Google native ad takes row
 * index min(3, size) and an AppLovin ad takes row 0 or 1, marked in the list by the string "Ad".
 * onDestroy releases whichever native ad is still held.
 */
package com.zenmelia.footybuzz.Fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.airbnb.lottie.LottieAnimationView
import com.androidnetworking.AndroidNetworking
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
import com.zenmelia.footybuzz.Adapters.NewsAdapter
import com.zenmelia.footybuzz.Models.NewsAr
import com.zenmelia.footybuzz.R
import com.zenmelia.footybuzz.Utils.Api
import com.startapp.sdk.adsbase.StartAppAd

import java.text.SimpleDateFormat
import java.util.ArrayList

import org.json.JSONArray
import org.ocpsoft.prettytime.PrettyTime

class NewsFragment : Fragment() {
    /**
     * AppLovin's rendered ad view, handed to NewsAdapter. When it is non-null, onResponse knows an
     * AppLovin ad arrived before the news.
     */
    private var maxNativeAdView: MaxNativeAdView? = null
    /**
     * The current AppLovin ad, kept so that a newer load or onDestroy can free it through
     * nativeAdLoader.
     */
    private var loadedNativeAd: MaxAd? = null
    /**
     * Kept in a field so onDestroy can reach the loader that owns loadedNativeAd.
     */
    private var nativeAdLoader: MaxNativeAdLoader? = null
    /**
     * Set once the ad side is finished, whether an ad loaded, failed or none was wanted. Together
     * with newsFetched it decides which callback shows the list.
     */
    var adLoaded = false
    /**
     * Set by both the success reply and the error reply of fetchNews.
     */
    var newsFetched = false
    /**
     * The Google native ad from AdMob or Ad Manager. When it is non-null, onResponse inserts its
     * slot.
     */
    var nativeAd: NativeAd? = null
    /**
     * Rows for NewsAdapter: NewsAr items, plus the string "Ad" where an ad row goes.
     */
    val list = ArrayList<Any>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        return inflater.inflate(R.layout.fragment_news, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<RecyclerView>(R.id.newsRecyclerView)?.apply {
            layoutManager = LinearLayoutManager(this@NewsFragment.context, RecyclerView.VERTICAL, false)
        }
        // The list does not take part in nested scrolling with its parent views.
        requireView().findViewById<RecyclerView>(R.id.newsRecyclerView)?.setNestedScrollingEnabled(
            false
        )

        // The news request starts before the ad request, so both run at once and neither callback
        // can assume the other has finished.
        fetchNews()

        if (Api.Constants.SHOW_ADS && Api.Constants.NEWS_AD_ENABLED) {
            when (Api.Constants.PREF_N) {
                Api.Constants.ADMOB -> loadAdmobAd()
                Api.Constants.DFP -> loadDFPAd()
                Api.Constants.STARTAPP -> {
                    // StartApp's ad is shown on its own rather than as a list row, so there is
                    // nothing to wait for and the list appears as soon as the news arrives.
                    StartAppAd.showAd(context)
                    adLoaded = true
                }
                Api.Constants.APPLOVIN -> {
                    loadNativeAd()
                }
                // No network uses 1 or any other value, so there is no ad to wait for.
                else -> adLoaded = true
            }
        } else {
            // With ads off, the fragment waits only for the news.
            adLoaded = true
        }
    }

    /**
     * Fetches the news array and rebuilds list from it. The list is shown here only if the ad side
     * has already finished; otherwise the later ad callback shows it.
     */
    private fun fetchNews() {
        AndroidNetworking.get(Api.NEWS).setTag("News").build()
            .getAsJSONArray(object : JSONArrayRequestListener {
                override fun onResponse(response: JSONArray) {
                    Log.d("MaxAdsDebug", "onResponse")
                    // Clearing first means the list holds only the stories from this reply.
                    list.clear()
                    newsFetched = true

                    // PrettyTime turns each updated_at into relative text such as "3 hours ago",
                    // measured from the current time.
                    val p = PrettyTime()

                    (0 until response.length()).forEach {
                        // Each object must carry title, image, source, url and updated_at.
                        // updated_at is parsed with the pattern yyyy-MM-dd HH:mm:ss in the
                        // device's default time zone.
                        val obj = response.getJSONObject(it)
                        list.add(
                            NewsAr(
                                obj.getString("title"),
                                obj.getString("image"),
                                obj.getString("source"),
                                obj.getString("url"),
                                p.format(
                                    SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(
                                        obj.getString("updated_at")
                                    )
                                )
                            )
                        )
                    }

                    if (adLoaded) {
                        view?.findViewById<LottieAnimationView>(R.id.loading)?.visibility = View.GONE
                        // An ad that came in before this reply takes its slot now, by the same
                        // rules as in the ad callbacks.
                        if (nativeAd != null) {
                            // Example: with 10 stories the ad becomes the fourth row (index 3);
                            // with 2 stories it goes last at index 2; with none it is the only
                            // row.
                            list.add(minOf(3, list.size), "Ad")
                        } else if (maxNativeAdView != null) {
                            // The AppLovin slot is the second row, or the first row when there are
                            // no stories.
                            list.add(if (list.size <= 0) 0 else 1, "Ad")
                        }
                        view?.findViewById<RecyclerView>(R.id.newsRecyclerView)?.adapter =
                            NewsAdapter(
                                this@NewsFragment,
                                list,
                                nativeAd,
                                maxNativeAdView,
                            )
                    }
                }

                override fun onError(anError: ANError?) {
                    Log.d("MaxAdsDebug", "onError")
                    // Marks the fetch as done with an empty list so the ad callback can still
                    // finish loading. If the ad side is done already, the spinner ends here.
                    newsFetched = true
                    if (adLoaded) view?.findViewById<LottieAnimationView>(R.id.loading)?.visibility = View.GONE
                    if (context != null) Toast.makeText(context, "Network error", Toast.LENGTH_SHORT).show()
                }

            })
    }

    /**
     * Requests a Google Ad Manager native ad. The loaded and failed callbacks both end the ad side
     * and show the list if the news is already in.
     */
    private fun loadDFPAd() {
        // Attached is enough: a restored page is created before its view is in a window.
        if (!isAdded) {
            return
        }

        var adLoader = AdLoader.Builder(
            context,
            Api.Constants.NEWS_AD_DFP
        )
        adLoader.forNativeAd(object : NativeAd.OnNativeAdLoadedListener {
            override fun onNativeAdLoaded(ad: NativeAd) {
                // An ad that arrives after the fragment is detached or hidden is freed at once,
                // and the method returns without setting adLoaded.
                if (context == null || !isVisible) {
                    ad.destroy()
                    return
                }
                adLoaded = true
                nativeAd = ad
                // If the news is already in, this callback finishes second and shows the list.
                // Otherwise onResponse inserts the slot later from nativeAd.
                if (newsFetched) {
                    view?.findViewById<LottieAnimationView>(R.id.loading)?.visibility =
                        View.GONE
                    list.add(minOf(3, list.size), "Ad")


                    view?.findViewById<RecyclerView>(R.id.newsRecyclerView)?.adapter =
                        NewsAdapter(
                            this@NewsFragment,
                            list,
                            ad,
                        )
                }
            }
        })

        // Video ads start with sound on.
        val videoOptions = VideoOptions.Builder().setStartMuted(false).build()
        adLoader.withNativeAdOptions(
            NativeAdOptions.Builder()
                .setVideoOptions(videoOptions)
                .build()
        )

        adLoader.withAdListener(object : AdListener() {
            override fun onAdFailedToLoad(adError: LoadAdError) {
                if (!isVisible) {
                    return
                }
                // A failed ad still ends the ad side, so the list is shown without an ad row.
                adLoaded = true
                if (newsFetched) {
                    view?.findViewById<LottieAnimationView>(R.id.loading)?.visibility = View.GONE
                    view?.findViewById<RecyclerView>(R.id.newsRecyclerView)?.adapter = NewsAdapter(
                        this@NewsFragment,
                        list,
                        nativeAd
                    )
                }
            }
        })
            .build()
            .loadAd(AdManagerAdRequest.Builder().build())
    }

    /**
     * Follows the same flow as loadDFPAd, but uses the AdMob unit and a plain AdRequest, and can
     * retry through Ad Manager.
     */
    private fun loadAdmobAd() {
        // Attached is enough: a restored page is created before its view is in a window.
        if (!isAdded) {
            return
        }

        var adLoader = AdLoader.Builder(
            context,
            Api.Constants.NEWS_AD_AM
        )
        adLoader.forNativeAd(object : NativeAd.OnNativeAdLoadedListener {
            override fun onNativeAdLoaded(ad: NativeAd) {
                if (context == null || !isVisible) {
                    ad.destroy()
                    return
                }
                adLoaded = true
                nativeAd = ad
                if (newsFetched) {
                    view?.findViewById<LottieAnimationView>(R.id.loading)?.visibility =
                        View.GONE
                    list.add(minOf(3, list.size), "Ad")


                    view?.findViewById<RecyclerView>(R.id.newsRecyclerView)?.adapter =
                        NewsAdapter(
                            this@NewsFragment,
                            list,
                            ad,
                        )
                }
            }
        })

        val videoOptions = VideoOptions.Builder().setStartMuted(false).build()
        adLoader.withNativeAdOptions(
            NativeAdOptions.Builder()
                .setVideoOptions(videoOptions)
                .build()
        )

        adLoader.withAdListener(object : AdListener() {
            override fun onAdFailedToLoad(adError: LoadAdError) {
                if (!isVisible) {
                    return
                }
                // On failure the ad side is handed to loadDFPAd, so adLoaded stays false until
                // that request ends.
                if (Api.Constants.FALLBACK_TO_DFP) {
                    loadDFPAd()
                } else {
                    adLoaded = true
                    if (newsFetched) {
                        view?.findViewById<LottieAnimationView>(R.id.loading)?.visibility =
                            View.GONE
                        view?.findViewById<RecyclerView>(R.id.newsRecyclerView)?.adapter =
                            NewsAdapter(
                                this@NewsFragment,
                                list,
                                nativeAd
                            )
                    }
                }
            }
        })
            .build()
            .loadAd(AdRequest.Builder().build())
    }

    /**
     * Loads an AppLovin MAX native ad into the template from createAppLovinNativeAdView. Its
     * callbacks follow the same two-flag rule as the Google loaders, but insert the ad at index 0
     * or 1.
     */
    private fun loadNativeAd() {
        if (!isAdded) {

            return
        }
        val nativeAdLoader = MaxNativeAdLoader(Api.Constants.NEWS_AD, context).also { this.nativeAdLoader = it }
        nativeAdLoader.setNativeAdListener(object : MaxNativeAdListener() {
            override fun onNativeAdLoaded(
                nativeAdView: MaxNativeAdView?,
                maxAd: MaxAd
            ) {
                Log.d("MaxAdsDebug", "onNativeAdLoaded")
                adLoaded = true
                // A previous ad from this loader is destroyed before it is replaced, so only the
                // newest ad is held.
                loadedNativeAd?.let {
                    nativeAdLoader.destroy(it)
                }
                loadedNativeAd = maxAd
                maxNativeAdView = nativeAdView
                // Save ad for cleanup
                if (newsFetched) {
                    view?.findViewById<LottieAnimationView>(R.id.loading)?.visibility = View.GONE
                    // Example: 10 stories put the ad at index 1, the second row; an empty list
                    // puts it at index 0.
                    val index = if (list.size <= 0) 0 else 1
                    list.add(index, "Ad")
                    view?.findViewById<RecyclerView>(R.id.newsRecyclerView)?.adapter = NewsAdapter(
                        this@NewsFragment,
                        list,
                        null,
                        maxNativeAdView,
                    )
                }

            }

            override fun onNativeAdLoadFailed(
                adUnitId: String?,
                error: MaxError?
            ) {
                Log.d("MaxAdsDebug", "onNativeAdLoadFailed")
                adLoaded = true
                if (newsFetched) {
                    view?.findViewById<LottieAnimationView>(R.id.loading)?.visibility = View.GONE
                    // The list is shown without an AppLovin view. It passes nativeAd, the Google
                    // field, which this path does not set.
                    view?.findViewById<RecyclerView>(R.id.newsRecyclerView)?.adapter = NewsAdapter(
                        this@NewsFragment,
                        list,
                        nativeAd,
                    )
                }
            }

        })
        nativeAdLoader.loadAd(createAppLovinNativeAdView())
    }

    /**
     * Returns a simple native ad view for use in AppLovin
     */
    private fun createAppLovinNativeAdView(): MaxNativeAdView {
        // Maps the views of applovin_native_ad to the ad's title, body, advertiser, icon, media,
        // options and call-to-action slots, so the loaded ad is rendered into them.
        val binder = MaxNativeAdViewBinder.Builder(R.layout.applovin_native_ad)
            .setTitleTextViewId(R.id.title_text_view)
            .setBodyTextViewId(R.id.body_text_view)
            .setAdvertiserTextViewId(R.id.advertiser_textView)
            .setIconImageViewId(R.id.icon_image_view)
            .setMediaContentViewGroupId(R.id.media_view_container)
            .setOptionsContentViewGroupId(R.id.options_view)
            .setCallToActionButtonId(R.id.cta_button)
            .build()

        return MaxNativeAdView(binder, context)
    }

    /**
     * Frees the Google ad, and frees the AppLovin ad through the loader that made it; each step is
     * skipped when its value is null.
     */
    override fun onDestroy() {
        super.onDestroy()
        nativeAd?.destroy()
        loadedNativeAd?.let { nativeAdLoader?.destroy(it) }
    }
}
