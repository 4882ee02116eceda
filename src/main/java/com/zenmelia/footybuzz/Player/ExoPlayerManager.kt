/*
 * Drives one PlayerView with either a local SimpleExoPlayer or a CastPlayer, switching between
 * them as cast sessions start and end. Media sources come from an ExoPlayerMediaSourceBuilder,
 * which init builds with the supplied HTTP factory or a default one. The host activity calls
 * onStart, onResume, onPause and onStop to create, resume, pause and release the local player.
 * addListener must run before any local player is built, because createFullPlayer attaches the
 * stored listener with !!. currentPlayer tracks what the view shows, and setCurrentPlayer carries
 * position and play state across a switch.
 */
package com.zenmelia.footybuzz.Player

import android.net.Uri

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ext.cast.CastPlayer
import com.google.android.exoplayer2.ext.cast.SessionAvailabilityListener
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.ExoTrackSelection
import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultAllocator
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.util.Log
import com.google.android.exoplayer2.util.Util
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaQueueItem
import com.google.android.gms.cast.framework.CastContext
import com.zenmelia.footybuzz.R
import kotlin.math.max
import kotlin.math.min

class ExoPlayerManager(private val playerView: PlayerView,private val path: Uri,private val context: AppCompatActivity, private val dataSourceFactory: DefaultHttpDataSourceFactory?,private val castContext: CastContext):SessionAvailabilityListener {
    /**
     * Local player; null before onStart and after onStop.
     */
    private var player:SimpleExoPlayer? =null
    private val mediaSourceBuilder : ExoPlayerMediaSourceBuilder
    /**
     * Kept so that every local player built later gets the same listener.
     */
    private  var eventListener:Player.EventListener? = null
    fun getPlaybackState():Int?{
        return player?.playbackState
    }

    fun addListener(eventListener: Player.EventListener) {
        this.eventListener = eventListener
        if(castPlayer!=null) {
            castPlayer!!.addListener(eventListener)
        }
        // Queues the constructor's path on the cast player as a buffered HLS item, not any Uri
        // later passed to play(Uri); each call appends another item.
        val mediaItem = MediaInfo.Builder(path.toString())
            .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
            .setContentType("application/x-mpegURL")
            .build()
        val mediaQueueItem = MediaQueueItem.Builder(mediaItem).build()
        castPlayer?.addItems(mediaQueueItem)
    }

    /**
     * setUri must come first, since createFullPlayer prepares with whatever source the builder
     * holds.
     */
    fun play(path: Uri) {
        mediaSourceBuilder.setUri(path)
        if (player == null) {
            player = createFullPlayer()
        }
        player?.prepare(mediaSourceBuilder.getOnlineMediaSource())
    }

    private fun setCurrentPlayer(currentPlayer: Player) {
        // Returns early on a repeated switch to the same player, so playback is not stopped and
        // restarted.
        if (this.currentPlayer == currentPlayer)
            return

        playerView.player = currentPlayer

        // Only the local player hides its controls on touch; for casting, a timeout of 0 keeps the
        // controller on screen and shows the cast artwork.
        playerView.controllerHideOnTouch = currentPlayer == player
        if(currentPlayer==castPlayer){
            playerView.controllerShowTimeoutMs=0
            playerView.showController()
            playerView.setDefaultArtwork(ResourcesCompat.getDrawable(context.resources, R.drawable.ic_baseline_cast_connected_24, null));
        }else{
            playerView.controllerShowTimeoutMs=PlayerControlView.DEFAULT_SHOW_TIMEOUT_MS
        }
        // Snapshot is null when there is no outgoing player or it has ended. Example: local player
        // at 45_000 ms and playing gives a snapshot that makes the cast player seek to 45_000 and
        // play.
        val state = if (this.currentPlayer == null)
            null
        else {
            when (this.currentPlayer!!.playbackState) {
                Player.STATE_ENDED -> null
                Player.STATE_IDLE, Player.STATE_BUFFERING, Player.STATE_READY -> PlaybackStateSnapshot(
                    this.currentPlayer!!.currentPosition,
                    this.currentPlayer!!.playWhenReady
                )
                else -> null
            }
        }

        // Stop the outgoing player first so local and cast playback never run together. The
        // incoming one goes on from the outgoing one's position and play state; the local player,
        // stopped when casting began, is prepared again.
        this.currentPlayer?.stop()
        this.currentPlayer = currentPlayer
        if (currentPlayer == player) player?.prepare()
        if (state != null) currentPlayer.seekTo(state.positionMs)
        // With no snapshot, the incoming player starts playing from its own position.
        this.currentPlayer?.playWhenReady = state?.playWhenReady ?: true
    }

    /**
     * Only points the builder back at the constructor's path; no player is prepared or started.
     */
    fun play(){
        mediaSourceBuilder.setUri(path)
    }

    /**
     * Skips creation when a local player survives, so repeated onStart calls do not rebuild it.
     */
    fun onStart() {
        if (this.player== null) createPlayers()
        Log.d("ExoDebug", "onStart()")
    }

    fun onResume() {
       if(player!=null){
           player?.playWhenReady=true
       }else{
           createFullPlayer()
       }
        Log.d("ExoDebug", "onResume()")
    }

    fun onPause() {
        player?.playWhenReady=false
        Log.d("ExoDebug", "onPause()")
    }

    /**
     * Only the local player is released; the cast player is kept.
     */
    fun onStop() {
        releasePlayers()
        Log.d("ExoDebug", "onStop()")
    }

    /**
     * Needs a live local player; it throws when called after onStop.
     */
    fun stopPreview(position: Long) {
        player!!.seekTo(position)
        player!!.playWhenReady = true
    }

    private fun releasePlayers() {
        if (player != null) {
            player?.release()
            player = null
        }
    }

    /**
     * Releases any existing local player before building the replacement.
     */
    private fun createPlayers() {

        if (player != null) {
            player?.release()
        }

        player = createFullPlayer()
        playerView.player=player
    }

    /**
     * Buffer durations in ms: minimum 2_000, maximum 120_000, 1500 before first playback, 2000
     * after a rebuffer. Byte target -1 (C.LENGTH_UNSET) lets the size target be computed from the
     * selected tracks, and time thresholds take priority over size.
     */
    private fun createFullPlayer(): SimpleExoPlayer? {
        val videoTrackSelectionFactory: ExoTrackSelection.Factory = AdaptiveTrackSelection.Factory()
        val trackSelector = DefaultTrackSelector(context, videoTrackSelectionFactory)
        val loadControl = DefaultLoadControl.Builder()
            .setAllocator(DefaultAllocator(true, 16))
            .setBufferDurationsMs(2_000, 120_000, 1500, 2000)
            .setTargetBufferBytes(-1)
            .setPrioritizeTimeOverSizeThresholds(true).createDefaultLoadControl()
        val exoPlayer = SimpleExoPlayer.Builder(context)
            .setLoadControl(loadControl)
            .setTrackSelector(trackSelector)
            .setBandwidthMeter(DefaultBandwidthMeter.Builder(context).build())
            .build()
        playerView.player = exoPlayer
        exoPlayer.prepare(mediaSourceBuilder.getOnlineMediaSource())
        exoPlayer.playWhenReady = true
        exoPlayer.addListener(eventListener!!)
        // Recording it as current lets a later cast switch read its position as the outgoing
        // player.
        currentPlayer = exoPlayer
        return exoPlayer
    }


    /**
     * Affects only the local player; the single-argument PlaybackParameters keeps the default
     * pitch.
     */
    fun setPlaybackSpeed(playbackSpeed: Float) {
        val param= PlaybackParameters(playbackSpeed)
        player?.playbackParameters=param
    }

    /**
     * Reports 0 when no local player exists.
     */
    fun getCurrentLocation() : Long {
        player?.let {
            return it.currentPosition
        }
        return 0L
    }

    /**
     * Clamps the target to [0, duration]. Examples: 10_000 − 15_000 → 0; with a 60_000 duration,
     * 55_000 + 10_000 → 60_000. When the duration is C.TIME_UNSET, only the lower bound applies.
     */
    fun seekToOffset(offsetMs: Long) {
        var positionMs = player!!.currentPosition + offsetMs

        val durationMs = player!!.duration
        if (durationMs != C.TIME_UNSET) {
            positionMs = min(positionMs, durationMs)
        }
        positionMs = max(positionMs, 0)
        Log.d("PlayerSeek","CurrentWindowIndex: ${player!!.currentWindowIndex}, Position: $positionMs, Seekable: ${player!!.isCurrentWindowSeekable}, Timeline: ${player!!.currentTimeline.isEmpty}")
        player?.seekTo(
            player!!.currentWindowIndex,
            positionMs
        )
    }


    /** Position and play state of the outgoing player when switching players. */
    private data class PlaybackStateSnapshot(
        val positionMs: Long,
        val playWhenReady: Boolean
    )

    private var currentPlayer: Player? = null
    private  var castPlayer: CastPlayer?=CastPlayer(castContext)
    /**
     * Property initializers above run before this block, so castPlayer already exists when the
     * listener is registered.
     */
    init {
        castPlayer?.setSessionAvailabilityListener(this)

        if(dataSourceFactory==null){
            // The user agent is derived from the app's package name.
            val defaultFactory=DefaultHttpDataSourceFactory(Util.getUserAgent(context, context.packageName))
            mediaSourceBuilder = ExoPlayerMediaSourceBuilder(playerView, defaultFactory)
        }else{
            mediaSourceBuilder = ExoPlayerMediaSourceBuilder(playerView, dataSourceFactory)
        }

    }

    override fun onCastSessionUnavailable() {
        // After onStop released the local player there is none to switch back to; onStart builds
        // a new one.
        this.player?.let { setCurrentPlayer(it) }
    }

    /**
     * Hands the view to the cast player, which resumes from the local player's snapshot.
     */
    override fun onCastSessionAvailable() {
        setCurrentPlayer(this.castPlayer!!)
    }
}
