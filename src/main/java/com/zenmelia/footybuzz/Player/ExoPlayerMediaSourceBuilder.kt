/*
 * Builds ExoPlayer media sources for a PlayerView from a URI that setUri must store first, since
 * both getters dereference it with a non-null assertion. getOnlineMediaSource picks a DASH,
 * SmoothStreaming, HLS or progressive source from the URI's inferred content type, loading through
 * a factory that wraps the injected HTTP factory with a shared bandwidth meter. When both API ad
 * flags are on, it wraps that source in an AdsMediaSource driven by one ImaAdsLoader kept across
 * calls. getOfflineMediaSource reads the same URI progressively through a plain default data
 * source.
 */
package com.zenmelia.footybuzz.Player

import android.content.Context
import android.net.Uri

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.drm.DrmSessionManager
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.drm.DrmSessionManagerProvider
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.extractor.mp4.Mp4Extractor
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.MediaSourceFactory
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.ads.AdsLoader
import com.google.android.exoplayer2.source.ads.AdsMediaSource
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.zenmelia.footybuzz.Utils.Api

class ExoPlayerMediaSourceBuilder(private val playerView: PlayerView, private val httpDataSourceFactory: DefaultHttpDataSourceFactory) {

    private val context: Context = playerView.context
    /**
     * One meter is shared by every factory the dataSourceFactory getter creates.
     */
    private val bandwidthMeter: DefaultBandwidthMeter = DefaultBandwidthMeter.Builder(context).build()
    private var uri: Uri? = null

    private var streamType: Int = 0
    private val extractorsFactory = DefaultExtractorsFactory()
    /**
     * Stays null until the first ad-wrapped source is built, then is reused by later calls.
     */
    var adsLoader: ImaAdsLoader? = null

    /**
     * A URI with no path segment makes lastPathSegment null, so this throws.
     */
    fun setUri(uri: Uri) {
        this.uri = uri
        this.streamType = Util.inferContentType(this.uri!!.lastPathSegment!!)
    }

    fun getOnlineMediaSource(): MediaSource {
        // The shared extractors factory is changed here, before createLeafMediaSource reads it, so
        // progressive MP4 content ignores edit lists.
        extractorsFactory.setMp4ExtractorFlags(Mp4Extractor.FLAG_WORKAROUND_IGNORE_EDIT_LISTS)
        var mediaSource: MediaSource? = createLeafMediaSource(this.uri!!, null)
        if (Api.Constants.VAST_TAG_ENABLED && Api.Constants.SHOW_ADS) {
            val adTagUri = Uri.parse(Api.Constants.PLAYER_VAST_AD_DFP)
            mediaSource = createAdsMediaSource(mediaSource!!, adTagUri)
        }
        return mediaSource!!
    }

    /**
     * Returns null only when a ClassNotFoundException is caught. Any other exception is rethrown
     * wrapped in a RuntimeException.
     */
    private fun createAdsMediaSource(mediaSource: MediaSource, adTagUri: Uri): MediaSource? {
        var adsMediaSource: MediaSource? = null
        try {
            // Only the first call's ad tag reaches the loader. Later calls pass their adTagUri to
            // AdsMediaSource alone.
            if (null == adsLoader) {
                adsLoader = ImaAdsLoader(context, adTagUri)
                adsLoader?.setPlayer(playerView.player)
            }

            // AdsMediaSource uses this factory to build ad media. Every URI goes through
            // createLeafMediaSource, so ads load through the same data source factories as
            // content.
            val factory = object : MediaSourceFactory {

                private var drmSessionManager: DrmSessionManager? = DrmSessionManager.getDummyDrmSessionManager()

                override fun setDrmSessionManager(drmSessionManager: DrmSessionManager?): MediaSourceFactory {
                    this.drmSessionManager = drmSessionManager
                    return this
                }

                override fun setDrmSessionManagerProvider(provider: DrmSessionManagerProvider?) = this
                override fun setDrmHttpDataSourceFactory(factory: HttpDataSource.Factory?) = this
                override fun setDrmUserAgent(userAgent: String?) = this
                override fun setLoadErrorHandlingPolicy(policy: LoadErrorHandlingPolicy?) = this
                // A MediaItem without playback properties throws here.
                override fun createMediaSource(mediaItem: MediaItem) = createMediaSource(mediaItem.playbackProperties!!.uri)

                override fun createMediaSource(uri: Uri): MediaSource {
                    val mediaSource = createLeafMediaSource(uri, null)
                    return mediaSource!!
                }

                // These are the four types createLeafMediaSource handles.
                override fun getSupportedTypes(): IntArray {
                    return intArrayOf(C.TYPE_DASH, C.TYPE_SS, C.TYPE_HLS, C.TYPE_OTHER)
                }

            }
            // The player view also serves as the view the ads are shown in.
            adsMediaSource = AdsMediaSource(mediaSource, DataSpec(adTagUri), adTagUri, factory, adsLoader as AdsLoader, playerView)
        } catch (e: ClassNotFoundException) {
            //no op
        } catch (e: Exception) {
            throw RuntimeException(e)
        }

        return adsMediaSource
    }

    private fun createLeafMediaSource(uri: Uri, extension: String?): MediaSource? {
        // With no extension, the type comes from the URI path. For example, .mpd gives DASH, .m3u8
        // gives HLS, and .mp4 gives OTHER, which is handled progressively.
        @C.ContentType val type = Util.inferContentType(uri, extension)
        when (type) {
            C.TYPE_DASH -> return DashMediaSource.Factory(dataSourceFactory).createMediaSource(uri)
            C.TYPE_SS -> return SsMediaSource.Factory(dataSourceFactory).createMediaSource(uri)
            C.TYPE_HLS -> return HlsMediaSource.Factory(dataSourceFactory).createMediaSource(uri)
            C.TYPE_OTHER -> return ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory).createMediaSource(uri)
            else -> throw IllegalStateException("Unsupported type: $type")
        }
    }


    /**
     * Neither the bandwidth meter nor the injected HTTP factory is used here. The user agent is
     * built from the package name.
     */
    fun getOfflineMediaSource(): MediaSource {
        return ProgressiveMediaSource.Factory(DefaultDataSourceFactory(context, Util.getUserAgent(context, context.packageName), null))
                .createMediaSource(uri!!)
    }

    /**
     * A new factory is built on each read, while the meter and HTTP factory are shared.
     */
    private val dataSourceFactory: DataSource.Factory
        get() = DefaultDataSourceFactory(context, bandwidthMeter, httpDataSourceFactory)
}
