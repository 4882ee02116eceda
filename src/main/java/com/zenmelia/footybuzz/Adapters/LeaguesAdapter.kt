/*
 * Feeds a RecyclerView from a mixed list in which League objects become tappable league cards and
 * String entries become native ad slots. getItemViewType picks each row's type from the element's
 * class and from which ad object is currently set. onCreateViewHolder inflates the matching
 * layout, and onBindViewHolder fills it. League cards get a background and an icon through Glide
 * and open GamesActivity with the league's id and name. Ad rows show either the shared AppLovin
 * view or the Google native ad filled by populateDFP.
 */
package com.zenmelia.footybuzz.Adapters

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.applovin.mediation.nativeAds.MaxNativeAdView
import com.bumptech.glide.Glide
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.zenmelia.footybuzz.GamesActivity
import com.zenmelia.footybuzz.Models.League
import com.zenmelia.footybuzz.R
import com.zenmelia.footybuzz.Utils.Api

/**
 * mList is held by reference, so edits by the caller show up only after a RecyclerView notify
 * call. Both ad fields are mutable, and row types follow whichever ad is set when a row is laid
 * out.
 */
class LeaguesAdapter(val mList: ArrayList<Any>, var nativeAd: NativeAd? = null, var maxNativeAdView: MaxNativeAdView? = null): RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var VIEW_TYPE_LEAGUE = 0
    private val VIEW_TYPE_DFP_AD: Int = 1
    private val VIEW_TYPE_APPLOVIN_AD: Int = 2

    /**
     * The league bind picks an entry by a random index from 0 to 4, which matches the five entries
     * here.
     */
    val backgrounds = arrayOf(
        "https://cdn.discordapp.com/attachments/949048014062878772/949049963873185872/BKhlZo.jpg",
        "https://cdn.discordapp.com/attachments/949048014062878772/949049963873185872/BKhlZo.jpg",
        "https://cdn.discordapp.com/attachments/949048014062878772/949049963873185872/BKhlZo.jpg",
        "https://cdn.discordapp.com/attachments/949048014062878772/949049963873185872/BKhlZo.jpg",
        "https://cdn.discordapp.com/attachments/949048014062878772/949049963873185872/BKhlZo.jpg"
    )

    class LeaguesViewHolder(view: View): RecyclerView.ViewHolder(view){
        val name: TextView = view.findViewById(R.id.name)
        val image: ImageView = view.findViewById(R.id.image)
        val icon: ImageView = view.findViewById(R.id.icon)
    }

    class AppLovinAdViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val adContainer: FrameLayout = view.findViewById(R.id.ad_view)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // The view type chooses the layout. Any type other than league or AppLovin gets the DFP
        // layout, whose holder class comes from GamesAdapter.
        return if (VIEW_TYPE_LEAGUE == viewType) {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.league_item_view,parent,false)
        LeaguesViewHolder(view)
    } else if (VIEW_TYPE_APPLOVIN_AD == viewType) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.applovin_native_ad, parent, false)
            AppLovinAdViewHolder(view)
        } else {
            val inflater = LayoutInflater.from(parent.context)
            val view = inflater.inflate(R.layout.games_native_ad_dfp,parent,false)
            GamesAdapter.DFPAdViewHolder(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // This type is returned only while nativeAd is non-null, which is what the !! below relies
        // on.
        if (getItemViewType(position) == VIEW_TYPE_DFP_AD) {
            populateDFP(
                nativeAd!!,
                (holder as GamesAdapter.DFPAdViewHolder)
                    .adView,
            )
        } else if (getItemViewType(position) == VIEW_TYPE_APPLOVIN_AD) {
            val adHolder = holder as AppLovinAdViewHolder
            // On a rebind, maxNativeAdView is still a child of this container, or of another
            // holder's. Clearing it first prevents addView from failing on a view that already has
            // a parent.
            if (adHolder.adContainer.childCount > 0) {
                adHolder.adContainer.removeAllViews()
            }
            (maxNativeAdView?.parent as? ViewGroup)?.removeView(maxNativeAdView)
            adHolder.adContainer.addView(maxNativeAdView)
        } else if (mList[position] is League) {
            val leagueHolder = holder as LeaguesViewHolder
            val league = mList[position] as League

            // A new index is drawn on every bind, so a league card can get a different background
            // each time it scrolls back into view.
            val random = (0..4).random()

            leagueHolder.name.text = league.name
            Glide.with(leagueHolder.image).load(backgrounds[random])
                .into(leagueHolder.image)
            // league.image is a path that is appended to Api.BASE_URL, not a full URL.
            Glide.with(leagueHolder.image).load(Api.BASE_URL+league.image)
                .into(leagueHolder.icon)

            // The lambda captures this bind's league, so a recycled holder that is rebound for
            // another row gets a listener for the new league.
            leagueHolder.itemView.setOnClickListener{
                val context = it.context
                val intent = Intent(it.context,GamesActivity::class.java)
                intent.putExtra("league_id",league.id)
                intent.putExtra("name",league.name)
                context.startActivity(intent)
            }
        }
    }


    override fun getItemViewType(position: Int): Int {
        // AppLovin takes priority over DFP when both are set. A String with neither ad set gets
        // the league layout, but onBindViewHolder binds only League items.
        return if (mList[position] is String && maxNativeAdView != null) {
            VIEW_TYPE_APPLOVIN_AD
        } else if (mList[position] is String && nativeAd != null) {
            VIEW_TYPE_DFP_AD
        } else {
            VIEW_TYPE_LEAGUE
        }
    }

    override fun getItemCount(): Int {
        return mList.size
    }

    /**
     * Copies headline, call-to-action and body text into the ad view's asset views. It hides the
     * icon and advertiser views when the ad lacks them, and INVISIBLE keeps their space in the
     * layout. setNativeAd is called last, after every asset view has been filled.
     */
    private fun populateDFP(nativeAd: NativeAd, adView: NativeAdView) {
        val headlineView = adView.headlineView as TextView
        headlineView.text = nativeAd.headline
        val callToActionButton = adView.callToActionView as TextView
        callToActionButton.text = nativeAd.callToAction
        val descriptionView = adView.bodyView as TextView
        descriptionView.text = nativeAd.body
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
            val advertiserView = adView.advertiserView as TextView
            advertiserView.text = nativeAd.advertiser
            adView.advertiserView.visibility = View.VISIBLE
        }
        adView.setNativeAd(nativeAd)
    }
}
