/*
 * Feeds a RecyclerView from one mixed list holding match entries, Google native ads and AppLovin
 * native ad views, choosing a layout and holder for each item by its runtime type. getItemViewType
 * and onCreateViewHolder must agree on the three view type codes, and onBindViewHolder casts each
 * item to the type that code implies. Tapping a match opens a loading dialog, then showAd runs an
 * interstitial from the provider named by the global PREF_PI setting. Each of the four provider
 * branches, and the path with ads off, ends by dismissing the loading dialog and showing the
 * source picker, with AdMob and AppLovin failures able to pass to loadDFP.
 */
package com.zenmelia.footybuzz.Adapters

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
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
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.zenmelia.footybuzz.Fragments.LoadingAdDialog
import com.zenmelia.footybuzz.Fragments.SelectSourceDialog
import com.zenmelia.footybuzz.Models.Game
import com.zenmelia.footybuzz.R
import com.zenmelia.footybuzz.Utils.Api
import com.zenmelia.footybuzz.Utils.Api.Constants.Companion.ADMOB
import com.zenmelia.footybuzz.Utils.Api.Constants.Companion.APPLOVIN
import com.zenmelia.footybuzz.Utils.Api.Constants.Companion.DFP
import com.zenmelia.footybuzz.Utils.Api.Constants.Companion.FALLBACK_TO_DFP
import com.zenmelia.footybuzz.Utils.Api.Constants.Companion.NEWS_INTERSTITIAL_AD_DFP
import com.zenmelia.footybuzz.Utils.Api.Constants.Companion.PLAYER_AD
import com.zenmelia.footybuzz.Utils.Api.Constants.Companion.PLAYER_AD_AM
import com.zenmelia.footybuzz.Utils.Api.Constants.Companion.PLAYER_AD_ENABLED
import com.zenmelia.footybuzz.Utils.Api.Constants.Companion.PREF_PI
import com.zenmelia.footybuzz.Utils.Api.Constants.Companion.SHOW_ADS
import com.zenmelia.footybuzz.Utils.Api.Constants.Companion.STARTAPP
import com.startapp.sdk.adsbase.StartAppAd

/**
 * mList is read by position on every bind and type lookup, so games and ads share one index space;
 * activity supplies the fragment manager for both dialogs and the context for every interstitial.
 */
class GamesAdapter(val mList: ArrayList<Any>, val activity: AppCompatActivity) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * View type codes returned by getItemViewType; any item that is neither a Game nor a NativeAd
     * gets VIEW_TYPE_AD and is cast to MaxNativeAdView on bind.
     */
    private val VIEW_TYPE_GAME = 0
    private val VIEW_TYPE_DFP_AD = 1
    private val VIEW_TYPE_AD = 2

    // create new views
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // viewType comes from getItemViewType, so any value other than 0 or 1 gets the AppLovin
        // container layout.
        return if (viewType == VIEW_TYPE_GAME) {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.games_list_item, parent, false)

            GamesViewHolder(view)
        }else if (viewType == VIEW_TYPE_DFP_AD) {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.games_native_ad_dfp, parent, false)
            DFPAdViewHolder(view)
        }else{
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.applovin_native_ad, parent, false)
            AdViewHolder(view)
        }
    }

    // binds the list items to a view
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val data: Any = mList[position]

        if (data is Game && holder is GamesViewHolder) {
            // Picks an index into the five entries of backgrounds; the bound 0..4 must change if
            // that array changes size.
            val rnd = (0..4).random()


            // The two names are joined by one space, so "Home" and "Away" show as "Home Away".
            holder.name.text = data.teamOneName + " " + data.teamTwoName

            holder.liveTxt.visibility = if (data.isLive) View.VISIBLE else View.GONE

            Glide.with(holder.image).load(backgrounds[rnd]).into(holder.image)

            // Team icons are paths relative to Api.BASE_URL, so each full image address is the
            // base followed by the icon string.
            Glide.with(holder.teamOneLogo).load(Api.BASE_URL + data.teamOneIcon).into(holder.teamOneLogo)
            Glide.with(holder.teamTwoLogo).load(Api.BASE_URL + data.teamTwoIcon).into(holder.teamTwoLogo)

            Glide.with(holder.image).load(backgrounds[rnd]).into(holder.image)

            // A new listener is set on every bind, replacing the one from the holder's previous
            // item, so a tap acts on the Game shown now.
            holder.itemView.setOnClickListener(object: View.OnClickListener{
                override fun onClick(view: View?) {
                    val bundle = Bundle()

                    val sourceDialog = SelectSourceDialog()
                    // The picker gets this game's sources directly and is shown only when the ad
                    // flow in showAd finishes.
                    sourceDialog.sources = data.sources
                    sourceDialog.arguments = bundle

                    // The loading dialog goes up before any ad request; showAd and its callbacks
                    // must dismiss it on every path they take.
                    val loadingAdDialog = LoadingAdDialog()
                    loadingAdDialog.show(activity.supportFragmentManager,"Loading")

                    showAd(activity, loadingAdDialog, sourceDialog)
                }
            })

        }else if (getItemViewType(position) == VIEW_TYPE_DFP_AD) {
            populateDFP(mList[position] as NativeAd,
                (holder as DFPAdViewHolder).adView)
        }else{
            // Any item reaching this branch is treated as a MaxNativeAdView; another type would
            // throw a ClassCastException here.
            val view = mList[position] as MaxNativeAdView
            val adHolder = holder as AdViewHolder
            // A recycled holder can still contain the ad view from its last bind, and the ad view
            // can still sit in another holder. Clearing both first keeps exactly one ad here.
            if (adHolder.adContainer.childCount > 0) {
                adHolder.adContainer.removeAllViews()
            }
            (view.parent as? ViewGroup)?.removeView(view)
            adHolder.adContainer.addView(view)
        }
    }

    /**
     * Tests run in the order Game, NativeAd, then anything else, and must line up with the casts
     * in onBindViewHolder.
     */
    override fun getItemViewType(position: Int): Int {

        return if (mList[position] is Game) {
            VIEW_TYPE_GAME
        }else if (mList[position] is NativeAd) {
            VIEW_TYPE_DFP_AD
        }else{
            VIEW_TYPE_AD
        }

    }

    private fun showAd(context: AppCompatActivity,loadingAdDialog: LoadingAdDialog, dialog: SelectSourceDialog) {
        // Ads run only when both PLAYER_AD_ENABLED and SHOW_ADS are true; otherwise the else
        // branch goes straight to the source picker.
        if (PLAYER_AD_ENABLED && SHOW_ADS) {
            when (PREF_PI) {
                ADMOB -> {
                    loadAdmob(context, loadingAdDialog, dialog)
                }
                DFP -> {
                    loadDFP(context,loadingAdDialog,dialog)
                }

                STARTAPP -> {
                    // No callback is awaited here, so the loading dialog closes and the picker
                    // opens right after the show call.
                    StartAppAd.showAd(context)
                    dismissWithExceptionHandling(loadingAdDialog)
                    dialog.show(context.supportFragmentManager, "Op")

                }
                APPLOVIN -> {
                    // A new interstitial is built for each tap and destroyed once hidden or when
                    // loading or display fails.
                    val interstitialAd = MaxInterstitialAd(PLAYER_AD, context)
                    interstitialAd.setListener(object : MaxAdListener {
                        override fun onAdLoaded(ad: MaxAd) {
                            interstitialAd.run {
                                // If the loaded ad is not ready it is skipped without notice, yet
                                // the loading dialog still closes and the picker still opens.
                                if (interstitialAd.isReady)
                                    interstitialAd.showAd()
                            }

                                    dismissWithExceptionHandling(loadingAdDialog)

                                    dialog.show(context.supportFragmentManager, "Op")

                        }

                        override fun onAdDisplayed(ad: MaxAd) {
                            Log.d("MaxDebug","onAdDisplayed")
                        }

                        override fun onAdHidden(ad: MaxAd) {
                            Log.d("MaxDebug","onAdHidden")
                            interstitialAd.destroy()
                        }

                        override fun onAdClicked(ad: MaxAd) {
                            Log.d("MaxDebug","onAdClicked")
                        }

                        // The ad is destroyed before anything else; with FALLBACK_TO_DFP set,
                        // loadDFP takes over and becomes responsible for closing the loading
                        // dialog and opening the picker.
                        override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
                            interstitialAd.destroy()
                            if (FALLBACK_TO_DFP) {
                                this@GamesAdapter.loadDFP(context, loadingAdDialog, dialog)

                            }else{
                                dismissWithExceptionHandling(loadingAdDialog)

                                dialog.show(context.supportFragmentManager, "Op")

                            }
                        }

                        override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
                            interstitialAd.destroy()
                            if (FALLBACK_TO_DFP) {
                                this@GamesAdapter.loadDFP(context, loadingAdDialog, dialog)

                            }else{
                                dismissWithExceptionHandling(loadingAdDialog)

                                dialog.show(context.supportFragmentManager, "Op")

                            }
                        }
                    })

                    interstitialAd.loadAd()
                }
            }
        } else {
            dismissWithExceptionHandling(loadingAdDialog)
            dialog.show(context.supportFragmentManager, "Op")
        }
    }

    /**
     * Loads the Ad Manager interstitial for NEWS_INTERSTITIAL_AD_DFP and is also where AdMob and
     * AppLovin failures go; both callbacks close the loading dialog and open the picker, the
     * success path showing the interstitial between those steps.
     */
    internal fun loadDFP(
        context: AppCompatActivity,
        loadingAdDialog: LoadingAdDialog,
        dialog: SelectSourceDialog
    ) {
        val adRequest = AdManagerAdRequest.Builder().build()

        AdManagerInterstitialAd.load(context,NEWS_INTERSTITIAL_AD_DFP, adRequest, object:
            AdManagerInterstitialAdLoadCallback() {
            override fun onAdFailedToLoad(adError: LoadAdError) {
                dismissWithExceptionHandling(loadingAdDialog)

                dialog.show(context.supportFragmentManager, "Op")

            }

            override fun onAdLoaded(interstitialAd: AdManagerInterstitialAd) {
                dismissWithExceptionHandling(loadingAdDialog)

                interstitialAd.show(context)

                dialog.show(context.supportFragmentManager, "Op")

            }
        })
    }


    /**
     * Uses the Ad Manager interstitial API with the PLAYER_AD_AM unit; a load failure either
     * passes to loadDFP or, with fallback off, goes straight to the picker.
     */
    private fun loadAdmob(context: AppCompatActivity, loadingAdDialog: LoadingAdDialog, dialog: SelectSourceDialog) {
        val adRequest = AdManagerAdRequest.Builder().build()

        AdManagerInterstitialAd.load(
            context,
            PLAYER_AD_AM,
            adRequest,
            object : AdManagerInterstitialAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    if (FALLBACK_TO_DFP) {
                        this@GamesAdapter.loadDFP(context, loadingAdDialog, dialog)

                    }else{
                        dismissWithExceptionHandling(loadingAdDialog)

                        dialog.show(context.supportFragmentManager, "Op")

                    }
                }

                override fun onAdLoaded(interstitialAd: AdManagerInterstitialAd) {
                    dismissWithExceptionHandling(loadingAdDialog)

                    interstitialAd.show(context)
                    dialog.show(context.supportFragmentManager, "Op")

                }
            })
    }

    /**
     * A null dialog throws at the !! and is swallowed by the same catch, so passing null does
     * nothing.
     */
    fun dismissWithExceptionHandling(dialog: DialogFragment?) {
        try {
            dialog!!.dismiss()
        }catch (ignored :java.lang.Exception){
            // the dialog may already be gone or its state saved
        }
    }


    // return the size of list
    override fun getItemCount(): Int {
        // Counts ad items along with games, since both live in mList.
        return mList.size
    }

    /**
     * Every child view is looked up once per holder, so each bind only sets content.
     */
    class GamesViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.name)
        val image: ImageView = view.findViewById(R.id.image)
        val liveTxt: TextView = view.findViewById(R.id.live_txt)
        val teamOneLogo: ImageView = view.findViewById(R.id.team_one_logo)
        val teamTwoLogo: ImageView = view.findViewById(R.id.team_two_logo)
    }

    /**
     * The casts rely on the DFPAdViewHolder init having registered TextViews as headline,
     * call-to-action and body views; a missing icon or advertiser is set INVISIBLE rather than
     * GONE, so its space in the layout stays reserved.
     */
    private fun populateDFP(nativeAd: NativeAd, adView: NativeAdView) {
        (adView.headlineView as TextView).text = nativeAd.headline
        (adView.callToActionView as TextView).text = nativeAd.callToAction
        (adView.bodyView as TextView).text = nativeAd.body

        // These assets aren't guaranteed to be in every native ad, so it's important to
        // check before trying to display them.
        if (nativeAd.icon == null) {
            adView.iconView.visibility = View.INVISIBLE
        } else {
            (adView.iconView as ImageView).setImageDrawable(nativeAd.icon!!.drawable)
            adView.iconView.visibility = View.VISIBLE
        }
        if (nativeAd.advertiser == null) {
            adView.advertiserView.visibility = View.INVISIBLE
        } else {
            (adView.advertiserView as TextView).text = nativeAd.advertiser
            adView.advertiserView.visibility = View.VISIBLE
        }

        // This method tells the Google Mobile Ads SDK that you have finished populating your
        // native ad view with this native ad.
        adView.setNativeAd(nativeAd)

    }

    /**
     * The init block registers each child with the NativeAdView, so populateDFP can reach them
     * through the adView properties and the ads SDK knows which views show which asset.
     */
    class DFPAdViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val adView: NativeAdView = view.findViewById(R.id.ad_view)
        val adIcon: ImageView = view.findViewById(R.id.ad_icon)
        val adHeadline: TextView = view.findViewById(R.id.ad_headline)
        val adAdvertiser: TextView = view.findViewById(R.id.ad_advertiser)
        val mediaView: MediaView = view.findViewById(R.id.ad_media)
        val callToAction: TextView = view.findViewById(R.id.ad_call_to_action)

        val adBody: TextView = view.findViewById(R.id.ad_body)
        init {
            adView.iconView = adIcon
            adView.headlineView = adHeadline
            adView.advertiserView = adAdvertiser
            adView.mediaView = mediaView
            adView.callToActionView = callToAction
            adView.bodyView = adBody
        }
    }

    /**
     * Holds only an empty container; the AppLovin native view itself is added during each bind.
     */
    class AdViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val adContainer: FrameLayout = view.findViewById(R.id.ad_view)
    }

    /**
     * Five entries to match the random index range 0..4 used in onBindViewHolder.
     */
    val backgrounds = arrayOf("https://cdn.discordapp.com/attachments/949048014062878772/949048283450450020/ntAS2s.jpg",
        "https://cdn.discordapp.com/attachments/949048014062878772/949048283450450020/ntAS2s.jpg",
        "https://cdn.discordapp.com/attachments/949048014062878772/949048283450450020/ntAS2s.jpg",
        "https://cdn.discordapp.com/attachments/949048014062878772/949048283450450020/ntAS2s.jpg",
        "https://cdn.discordapp.com/attachments/949048014062878772/949048283450450020/ntAS2s.jpg")

}
