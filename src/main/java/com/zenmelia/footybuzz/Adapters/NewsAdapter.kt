/*
 * Shows a mixed list of news articles and ad slots in a RecyclerView, and when an article is
 * tapped it can show a full-screen ad before opening the article in a Custom Tab. Entries that are
 * Strings become native-ad rows, using the Ad Manager native ad if one was passed in and otherwise
 * the AppLovin view; all other entries are treated as news rows. A tap first shows a
 * LoadingAdDialog, then showAd picks an ad network from PREF_NI. Each network branch ends by
 * dismissing that dialog through dismissWithExceptionHandling and launching the URL. An AppLovin
 * load or display failure can hand off to loadDFP when FALLBACK_TO_DFP is set.
 */
package com.zenmelia.footybuzz.Adapters

import android.net.Uri
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.browser.customtabs.CustomTabsIntent
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxInterstitialAd
import com.applovin.mediation.nativeAds.MaxNativeAdView
import com.bumptech.glide.Glide
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.zenmelia.footybuzz.Fragments.LoadingAdDialog
import com.zenmelia.footybuzz.Models.NewsAr
import com.zenmelia.footybuzz.R
import com.zenmelia.footybuzz.Utils.Api.Constants.Companion.ADMOB
import com.zenmelia.footybuzz.Utils.Api.Constants.Companion.APPLOVIN
import com.zenmelia.footybuzz.Utils.Api.Constants.Companion.DFP
import com.zenmelia.footybuzz.Utils.Api.Constants.Companion.FALLBACK_TO_DFP
import com.zenmelia.footybuzz.Utils.Api.Constants.Companion.NEWS_INTERSTITIAL_AD
import com.zenmelia.footybuzz.Utils.Api.Constants.Companion.NEWS_INTERSTITIAL_AD_AM
import com.zenmelia.footybuzz.Utils.Api.Constants.Companion.NEWS_INTERSTITIAL_AD_DFP
import com.zenmelia.footybuzz.Utils.Api.Constants.Companion.NEWS_INTERSTITIAL_AD_ENABLED
import com.zenmelia.footybuzz.Utils.Api.Constants.Companion.PREF_NI
import com.zenmelia.footybuzz.Utils.Api.Constants.Companion.SHOW_ADS
import com.zenmelia.footybuzz.Utils.Api.Constants.Companion.STARTAPP
import com.startapp.sdk.adsbase.StartAppAd

/**
 * The fragment supplies the child FragmentManager for the loading dialog and the context for ads
 * and Custom Tabs; list holds NewsAr items mixed with String placeholders for ad slots.
 */
class NewsAdapter(
    val fragment: Fragment,
    val list: ArrayList<Any>,
    val nativeAd: NativeAd? = null,
    var maxNativeAdView: MaxNativeAdView? = null
) : RecyclerView.Adapter<RecyclerView.ViewHolder?>() {

    /**
     * getItemViewType returns these codes and onCreateViewHolder and onBindViewHolder branch on
     * them, so the three values must stay distinct.
     */
    val VIEW_TYPE_DFP_AD = 0
    val VIEW_TYPE_APPLOVIN_AD = 1
    val VIEW_TYPE_NEWS = 2

    /**
     * Looks up the row's views once when the holder is created, so binding only sets text and
     * images.
     */
    class NewsViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView
        val source: TextView
        val time: TextView
        val image: ImageView

        init {
            title = view.findViewById(R.id.newsTitle)
            source = view.findViewById(R.id.newsSource)
            time = view.findViewById(R.id.newsTime)
            image = view.findViewById(R.id.newsImage)
        }
    }


    /**
     * Any code other than news or AppLovin gets the Ad Manager layout; the ad holder classes are
     * shared with LeaguesAdapter and GamesAdapter.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == VIEW_TYPE_NEWS) {
            val view =
                LayoutInflater.from(parent.context).inflate(R.layout.news_list_item, parent, false)
            NewsViewHolder(view)
        } else if (VIEW_TYPE_APPLOVIN_AD == viewType) {
            val adLayout = LayoutInflater.from(parent.context).inflate(R.layout.applovin_native_ad, parent, false)
            LeaguesAdapter.AppLovinAdViewHolder(adLayout)
        } else {
            val adLayout = LayoutInflater.from(parent.context)
                .inflate(R.layout.games_native_ad_dfp, parent, false)
            GamesAdapter.DFPAdViewHolder(adLayout)
        }
    }

    /**
     * A String entry takes the Ad Manager type when both ads are present, so for ["ad", article]
     * with nativeAd set the types are 0 and 2. A String with neither ad falls to VIEW_TYPE_NEWS,
     * and onBindViewHolder leaves that row's views untouched because it is not a NewsAr.
     */
    override fun getItemViewType(position: Int): Int {
        return if (list[position] is String && nativeAd != null) {
            VIEW_TYPE_DFP_AD
        } else if (list[position] is String && maxNativeAdView != null) {
            VIEW_TYPE_APPLOVIN_AD
        } else {
            VIEW_TYPE_NEWS
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Both checks are needed, because a String entry can also get VIEW_TYPE_NEWS when no ad
        // was supplied.
        if (VIEW_TYPE_NEWS == getItemViewType(position) && list[position] is NewsAr) {
            val ar: NewsAr = list[position] as NewsAr
            (holder as NewsViewHolder).title.text = ar.title
            holder.time.text = ar.updatedAt
            holder.source.text = ar.source
            // Image links without a scheme are loaded over http
            if (ar.image.startsWith("http://") || ar.image.startsWith("https://")) {
                Glide.with(holder.itemView).load(ar.image).into(holder.image)
            } else {
                Glide.with(holder.itemView).load("http://" + ar.image).into(holder.image)
            }
            // The listener captures this row's article, so a recycled holder gets a new listener
            // on each bind.
            holder.itemView.setOnClickListener {
                val url = ar.url
                val loadingAdDialog = LoadingAdDialog()
                // The dialog is shown before showAd so that it covers the wait while an ad loads;
                // the showAd branches are what dismiss it.
                loadingAdDialog.show(fragment.childFragmentManager, "Loading")
                showAd(fragment,loadingAdDialog, url)
            }
        } else if (getItemViewType(position) == VIEW_TYPE_APPLOVIN_AD) {
            val holder = holder as LeaguesAdapter.AppLovinAdViewHolder
            // The one ad view may still sit in another slot's holder.
            (maxNativeAdView?.parent as? ViewGroup)?.removeView(maxNativeAdView)
            // A View can have only one parent, and addView throws if the removal above is skipped
            // while the ad view is still attached elsewhere.
            holder.adContainer.addView(maxNativeAdView)
        } else if (getItemViewType(position) == VIEW_TYPE_DFP_AD) {
            // getItemViewType returns VIEW_TYPE_DFP_AD only when nativeAd is non-null, so the !!
            // holds on this path.
            populateDFP(nativeAd!!, (holder as GamesAdapter.DFPAdViewHolder).adView)
        }
    }

    /**
     * Copies the ad's text assets into the layout's registered views. The optional icon and
     * advertiser views are made INVISIBLE rather than GONE when absent, so they still keep their
     * space in the layout.
     */
    private fun populateDFP(nativeAd: NativeAd, adView: NativeAdView) {
        (adView.headlineView as TextView).text = nativeAd.headline
        (adView.callToActionView as TextView).text = nativeAd.callToAction
        (adView.bodyView as TextView).text = nativeAd.body
        val icon = nativeAd.icon
        if (icon == null) {
            adView.iconView.visibility = View.INVISIBLE
        } else {
            (adView.iconView as ImageView).setImageDrawable(icon.drawable)
            adView.iconView.visibility = View.VISIBLE
        }
        if (nativeAd.advertiser == null) {
            adView.advertiserView.visibility = View.INVISIBLE
        } else {
            (adView.advertiserView as TextView).text = nativeAd.advertiser
            adView.advertiserView.visibility = View.VISIBLE
        }
        // The ad is attached to the view only after all asset views are filled.
        adView.setNativeAd(nativeAd)

    }

    /**
     * Opens url, first trying an interstitial from the network chosen by PREF_NI when news
     * interstitials and ads are both switched on.
     */
    fun showAd(fragment: Fragment, loadingAdDialog: LoadingAdDialog, url: String) {
        if (NEWS_INTERSTITIAL_AD_ENABLED && SHOW_ADS) {
            when (PREF_NI) {
                ADMOB -> loadAdmob(fragment,loadingAdDialog, url)
                DFP -> loadDFP(fragment, loadingAdDialog, url)
                // The StartApp ad is shown without waiting for a load callback, and the article
                // opens right after it.
                STARTAPP -> {
                    StartAppAd.showAd(fragment.context)
                    dismissWithExceptionHandling(loadingAdDialog)
                    val customTabsIntent = CustomTabsIntent.Builder().build()
                    customTabsIntent.launchUrl(fragment.context!!, Uri.parse(url))
                }
                // A new interstitial is built on each tap and destroyed once it is hidden or
                // fails, so one instance never serves two taps.
                APPLOVIN -> {
                    val interstitialAd = MaxInterstitialAd(NEWS_INTERSTITIAL_AD,fragment.activity)
                    interstitialAd.setListener(object : MaxAdListener {
                        override fun onAdLoaded(ad: MaxAd) {
                            // When isReady is false the ad is skipped, but the dialog is still
                            // dismissed and the article still opens.
                            if (interstitialAd.isReady) interstitialAd.showAd()
                            dismissWithExceptionHandling(loadingAdDialog)
                            val customTabsIntent = CustomTabsIntent.Builder().build()
                            customTabsIntent.launchUrl(fragment.context!!, Uri.parse(url))
                        }

                        override fun onAdDisplayed(ad: MaxAd) {
                            Log.d("MaxDebug", "onAdDisplayed")
                        }

                        override fun onAdHidden(ad: MaxAd) {
                            Log.d("MaxDebug", "onAdHidden")
                            interstitialAd.destroy()
                        }

                        override fun onAdClicked(ad: MaxAd) {
                            Log.d("MaxDebug", "onAdClicked")

                        }

                        // On a failed load the dialog stays up while loadDFP tries Ad Manager;
                        // without that fallback the article opens at once.
                        override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
                            interstitialAd.destroy()
                            if (FALLBACK_TO_DFP) loadDFP(fragment, loadingAdDialog, url) else {
                                dismissWithExceptionHandling(loadingAdDialog)
                                val customTabsIntent = CustomTabsIntent.Builder().build()
                                customTabsIntent.launchUrl(fragment.context!!, Uri.parse(url))
                            }
                        }

                        override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
                            interstitialAd.destroy()
                            if (FALLBACK_TO_DFP) loadDFP(fragment, loadingAdDialog, url) else {
                                dismissWithExceptionHandling(loadingAdDialog)
                                val customTabsIntent = CustomTabsIntent.Builder().build()
                                customTabsIntent.launchUrl(fragment.context!!, Uri.parse(url))
                            }
                        }
                    })
                    // Nothing is shown until loadAd triggers one of the listener callbacks above.
                    interstitialAd.loadAd()
                }
            }
        } else {
            // With ads switched off, the dialog shown by the click listener is closed and the
            // article opens directly.
            dismissWithExceptionHandling(loadingAdDialog)
            val customTabsIntent = CustomTabsIntent.Builder().build()
            customTabsIntent.launchUrl(fragment.context!!, Uri.parse(url))
        }
    }

    /**
     * Called both for the DFP preference and as the AppLovin fallback; whether the load succeeds
     * or fails, it dismisses the dialog and opens the article.
     */
    fun loadDFP(fragment: Fragment, loadingAdDialog: LoadingAdDialog, url: String) {
        val dfpadRequest = AdManagerAdRequest.Builder().build()
        AdManagerInterstitialAd.load(fragment.context!!,
            NEWS_INTERSTITIAL_AD_DFP,
            dfpadRequest,
            object : AdManagerInterstitialAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    dismissWithExceptionHandling(loadingAdDialog)
                    val customTabsIntent = CustomTabsIntent.Builder().build()
                    customTabsIntent.launchUrl(fragment.context!!, Uri.parse(url))
                }

                override fun onAdLoaded(interstitialAd: AdManagerInterstitialAd) {
                    dismissWithExceptionHandling(loadingAdDialog)
                    val customTabsIntent = CustomTabsIntent.Builder().build()
                    customTabsIntent.launchUrl(fragment.context!!, Uri.parse(url))
                    // The Custom Tab is launched first and the interstitial is shown afterwards on
                    // the fragment's activity.
                    interstitialAd.show(fragment.requireActivity())
                }
            })
    }

    /**
     * Follows the same flow as loadDFP but loads the Admob interstitial unit through
     * InterstitialAd, passing an AdManagerAdRequest as its request.
     */
    private fun loadAdmob(fragment: Fragment, loadingAdDialog: LoadingAdDialog, url: String) {
        val admobAdRequest = AdManagerAdRequest.Builder().build()
        InterstitialAd.load(fragment.context!!,
            NEWS_INTERSTITIAL_AD_AM,
            admobAdRequest,
            object : InterstitialAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    dismissWithExceptionHandling(loadingAdDialog)
                    val customTabsIntent = CustomTabsIntent.Builder().build()
                    customTabsIntent.launchUrl(fragment.context!!, Uri.parse(url))
                }

                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                    dismissWithExceptionHandling(loadingAdDialog)
                    val customTabsIntent = CustomTabsIntent.Builder().build()
                    customTabsIntent.launchUrl(fragment.context!!, Uri.parse(url))
                    interstitialAd.show(fragment.requireActivity())
                }
            })
    }

    /**
     * Ignores any exception from dismissing, including the one from a null dialog, so the caller
     * still goes on to launch the URL.
     */
    fun dismissWithExceptionHandling(dialog: DialogFragment?) {
        try { dialog!!.dismiss() } catch (e: Exception) { }
    }


    /**
     * The count includes the ad placeholder entries, since each list entry is one row.
     */
    override fun getItemCount(): Int {
        return list.size
    }

}
