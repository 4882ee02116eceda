/*
 * Shows the playable sources passed in through `sources` as a column of tappable text rows in a
 * dialog, and dismisses itself right away if that list is null. Each row's tag is matched back to
 * its source on tap. A free source is played at once. A premium source starts a purchase while
 * `Api.Constants.SHOW_ADS` is true, and is played otherwise. `playLink` sends HLS or DASH streams
 * to `PlayerActivity` and any other URL to `WebViewPlayer`, then closes the dialog.
 */
package com.zenmelia.footybuzz.Fragments

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.util.Util
import com.zenmelia.footybuzz.Models.Source
import com.zenmelia.footybuzz.Player.PlayerActivity
import com.zenmelia.footybuzz.Player.WebViewPlayer
import com.zenmelia.footybuzz.R
import com.zenmelia.footybuzz.Utils.Api
import com.zenmelia.footybuzz.Utils.BillingManager
import com.zenmelia.footybuzz.Utils.OnPurchaseResponse

class SelectSourceDialog : DialogFragment() {

    /**
     * Must be assigned before the view is created, because `onViewCreated` reads it only once to
     * build the rows.
     */
    var sources: ArrayList<Source>? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_select_source_dialog, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Clears the window background so only the inflated layout's own background shows around
        // the rows.
        dialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
        super.onViewCreated(view, savedInstanceState)

        if (sources != null){
            for (source in sources!!){
                // Rows are inflated with `attachToRoot` false and added by hand further down. The
                // root view must be a `LinearLayout`, or the later cast throws.
                val v = LayoutInflater.from(context).inflate(R.layout.src_layout, view as ViewGroup, false) as TextView

                // Premium rows hide the source title and show only the fixed label.
                if (source.isPremium){
                    v.text = "Premium"
                }else{
                    v.text = source.title
                }

                // The click handler finds the source again by this tag, so two sources with equal
                // tags would both act on one tap.
                v.tag = source.tag

                v.setOnClickListener(object : View.OnClickListener{
                    override fun onClick(view: View?) {
                        for (source in sources!!){
                            if (view?.tag == source.tag){
                                if (!source.isPremium){
                                    playLink(source.stream, source.headers)
                                }else{
                                    // `SHOW_ADS` doubles as the "not purchased" flag. A successful
                                    // purchase clears it, but this tap only buys, so the premium
                                    // source plays on the next tap.
                                    if (Api.Constants.SHOW_ADS){
                                        // `activity!!` throws if the dialog is no longer attached
                                        // to an activity.
                                        BillingManager(activity!!, object : OnPurchaseResponse{
                                            override fun onPurchaseSuccessful() {
                                                Api.Constants.SHOW_ADS = false
                                            }

                                            override fun onPurchaseError(error: String) {
                                                Api.Constants.SHOW_ADS = true
                                            }
                                        }).startPurchase()
                                    }else{
                                        playLink(source.stream, source.headers)
                                    }
                                }
                            }

                        }
                    }
                })

                (view as LinearLayout).addView(v)
            }
        }else{
            dismiss()
        }
    }

    private fun playLink(stream: String, headers: String) {

        // With a null extension, ExoPlayer infers the type from the URI path, so a ".m3u8" URL
        // gives HLS and a ".mpd" URL gives DASH.
        when(Util.inferContentType(Uri.parse(stream), null)) {
            C.TYPE_HLS, C.TYPE_DASH -> {

                val playerIntent = Intent(context, PlayerActivity::class.java)

                playerIntent.data = Uri.parse(stream)

                // Skips both an empty headers string and the literal text "null", so the player
                // only gets real header data.
                if (headers.isNotEmpty() && headers != "null"){
                    playerIntent.putExtra("stream_extras", headers)
                }

                startActivity(playerIntent)
            }
            else -> {
                val webPlayerIntent = Intent(context, WebViewPlayer::class.java)
                webPlayerIntent.putExtra("url", stream)
                startActivity(webPlayerIntent)
            }
        }

        // Runs after either branch, so the dialog closes once a player has been launched.
        dismiss()
    }
}
