/*
 * Plays a video full screen. onCreate builds an HTTP data source factory, replaces it with one
 * built from the "stream_extras" extra when that extra is present, and passes it to
 * ExoPlayerManager along with the intent's URI and the shared CastContext. It then wires the
 * controls and starts playback. Button clicks and tap callbacks drive the manager through
 * seekToOffset and playWhenReady, and the activity's lifecycle callbacks are forwarded to it.
 * onVisibilityChange keeps controllerVisible current for the single-tap toggle, and
 * mDefaultAspectRatio indexes three parallel arrays. Every touch also goes to a
 * ScrollGestureDetector, whose vertical swipes come back through onVerticalScroll to set window
 * brightness.
 */
package com.zenmelia.footybuzz.Player

import android.os.Bundle
import android.os.Handler
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.util.Log
import com.google.android.gms.cast.framework.CastContext
import com.zenmelia.footybuzz.R
import com.zenmelia.footybuzz.Utils.handleSeekFunction
import com.zenmelia.footybuzz.Utils.makeDataSourceFactoryFromHeaders
import com.zenmelia.footybuzz.Utils.playerDoubleTapListener
import com.zenmelia.footybuzz.Utils.SeekListener
import kotlinx.android.synthetic.main.activity_player.*

class PlayerActivity : AppCompatActivity(), Player.EventListener, PlayerControlView.VisibilityListener,
    ScrollGestureDetector.VideoGestureListener {

    // Used only for the aspect ratio label, so removeCallbacksAndMessages(null) drops that label's
    // pending hide without touching work posted to handler.
    var mArHandler = Handler()

    // Called once from onCreate, after setContentView and after the manager is created. It ends by
    // applying index 0 so the icon and resize mode match from the start.
    fun setListeners() {

        exo_play.setOnClickListener {
            // The play and pause buttons swap visibility, so only one of them shows at a time.
            player_view.player?.playWhenReady = true
            exo_play.visibility = View.GONE
            exo_pause.visibility = View.VISIBLE

        }
        exo_pause.setOnClickListener {
            player_view.player?.playWhenReady = false
            exo_play.visibility = View.VISIBLE
            exo_pause.visibility = View.GONE

        }

        playerDoubleTapListener(
            handler, player_view,
            seek_forward_controls, seek_forward_txt,
            seek_backward_controls, seek_backward_txt, object : SeekListener {
                override fun onSeek(seekDuration: Int) {
                    // The listener reports whole seconds, which become milliseconds: 10 gives
                    // 10000. Int times Long yields a Long, so large offsets do not overflow Int.
                    exoPlayerManager?.seekToOffset(seekDuration * 1000.toLong())
                }

                override fun onSingleTap() {
                    // This relies on controllerVisible, which onVisibilityChange keeps in step
                    // with the real controller state.
                    if (controllerVisible) {
                        player_view.hideController()
                    } else {
                        player_view.showController()
                    }
                }

            })

        btn_back.setOnClickListener {
            this@PlayerActivity.finish()
        }

        exo_backward.setOnClickListener {
            handleSeekFunction(handler, seek_backward_controls, seek_backward_txt, object : SeekListener {
                override fun onSeek(seekDuration: Int) {
                    exoPlayerManager?.seekToOffset(seekDuration * 1000.toLong())
                }

                override fun onSingleTap() {

                }
            })
        }

        exo_forward.setOnClickListener {
            handleSeekFunction(handler, seek_forward_controls, seek_forward_txt, object : SeekListener {
                override fun onSeek(seekDuration: Int) {
                    exoPlayerManager?.seekToOffset(seekDuration * 1000.toLong())
                }

                override fun onSingleTap() {

                }
            })
        }

        btn_lock.setOnClickListener {
            // Locking hides hideable_controls and the title. Unlocking shows them again and also
            // sets btn_lock's radius to 0.
            isLocked = !isLocked
            if (!isLocked) {
                btn_lock.setRadius(0f)
                hideable_controls.visibility = View.VISIBLE
                ttitle.visibility = View.VISIBLE
            } else {
                hideable_controls.visibility = View.GONE
                ttitle.visibility = View.GONE
            }
        }

        title_txt.text = intent.getStringExtra("ep_name")


        btn_aspect_ratio.setOnClickListener {
            // With four modes the index wraps, so taps cycle 0, 1, 2, 3, 0.
            if (mDefaultAspectRatio >= mAspectRatios.size - 1)
                mDefaultAspectRatio = 0
            else
                mDefaultAspectRatio++

            ar_text_view.visibility = View.VISIBLE
            ar_text_view.text = mAspectRatiosTxt[mDefaultAspectRatio]
            // Clearing the earlier hide keeps the label visible for a full 2000 ms after the last
            // of several quick taps.
            mArHandler.removeCallbacksAndMessages(null)
            mArHandler.postDelayed({
                ar_text_view.visibility = View.GONE
            }, 2000)
            updateAspectRatio()
        }
        updateAspectRatio()

    }


    var handler = Handler()

    var isLocked: Boolean = false

    // mAspectRatioImages, mAspectRatios and mAspectRatiosTxt share the index mDefaultAspectRatio,
    // so they must stay the same length and in matching order.
    val mAspectRatioImages = arrayOf<Int>(R.drawable.ic_ar_orignal, R.drawable.ic_ar_fit, R.drawable.ic_ar_fill, R.drawable.ic_ar_streatch)

    var mDefaultAspectRatio = 0

    val mAspectRatios = arrayOf(
        AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT,
        AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH,
        AspectRatioFrameLayout.RESIZE_MODE_FILL,
        AspectRatioFrameLayout.RESIZE_MODE_ZOOM
    )

    val mAspectRatiosTxt = arrayOf("Original", "Fit", "Fill", "Stretch")


    var castContext: CastContext? = null

    private var exoPlayerManager: ExoPlayerManager? = null
    var controllerVisible: Boolean = false
    var playing: Int = 0
    var currentPlayerPos: Long = 0;

    var isHDAvailable = true

    // The value -1f means the starting brightness has not been read from the window yet.
    var mCurBrightness = -1f

    private val scrollGestureDetector by lazy { GestureDetector(this, ScrollGestureDetector(this)) }

    // The manager receives this factory when it is constructed, so replacing it after onCreate
    // would not affect playback.
    var dataSourceFactory = DefaultHttpDataSourceFactory(
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/74.0.3729.169 Safari/537.36"
    )

    // Immersive flags are reapplied each time the controller shows or hides.
    override fun onVisibilityChange(visibility: Int) {
        controllerVisible = visibility == View.VISIBLE
        hideSystemUI()
    }



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE blocks screenshots and blocks showing the window on non-secure displays.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )
        setContentView(R.layout.activity_player)
        castContext = CastContext.getSharedInstance(this)
        hideSystemUI()


        // The header-based factory has to exist before ExoPlayerManager is built, because the
        // manager takes the factory at construction.
        if (intent.hasExtra("stream_extras")) {
            dataSourceFactory =
                makeDataSourceFactoryFromHeaders(intent.getStringExtra("stream_extras")!!, dataSourceFactory)
        }
        // Both !! operators throw a NullPointerException if the intent has no URI or the cast
        // context is null.
        exoPlayerManager =
                ExoPlayerManager(player_view, intent.data!!, this, dataSourceFactory, castContext!!)

        setListeners()
        startPlayback()
    }

    fun startPlayback() {
        Log.d("PlayerActivity", "in startPlayback")
        // The listener is registered before play() so that onIsPlayingChanged receives the first
        // state change.
        exoPlayerManager?.addListener(this)
        player_view.setControllerVisibilityListener(this)

        exoPlayerManager?.play()
    }


    private fun updateAspectRatio() {
        btn_aspect_ratio_dr.setImageResource(mAspectRatioImages[mDefaultAspectRatio])
        player_view.resizeMode = mAspectRatios[mDefaultAspectRatio]
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        Log.d("FocusDebug", "onFocusChanged($hasFocus)")

        if (hasFocus) {
            hideSystemUI()
        }
    }

    private fun hideSystemUI() {
        // With SYSTEM_UI_FLAG_IMMERSIVE, an edge swipe brings the bars back and clears these
        // flags. That is why they are reapplied when focus returns and when the controller
        // changes.
        window.decorView.systemUiVisibility =
                (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_IMMERSIVE)
    }

    // When playback starts the spinner stops, and a positive currentPlayerPos is applied once,
    // then reset to 0 so later play events do not repeat the seek. When playback stops, the
    // spinner starts only if the state is buffering, so a user pause leaves it unchanged.
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        if (isPlaying){
            progress_circular.stop()
            if (currentPlayerPos > 0) {
                exoPlayerManager?.seekToOffset(currentPlayerPos)
                currentPlayerPos = 0
            }
            Log.d("CPTest", "Running")
        }else {
            if (exoPlayerManager!!.getPlaybackState() == Player.STATE_BUFFERING) {
                progress_circular.start()
                Log.d("CPTest", "Buffering")
            }
        }

    }


    override fun onStart() {
        super.onStart()
        exoPlayerManager?.onStart()
    }

    // onStop and onPause both pause the manager, and only onDestroy calls the manager's onStop.
    override fun onStop() {
        super.onStop()
        exoPlayerManager?.onPause()
    }


    override fun onDestroy() {
        super.onDestroy()
        exoPlayerManager?.onStop()
    }

    override fun onPause() {
        super.onPause()
        exoPlayerManager?.onPause()
    }

    override fun onResume() {
        super.onResume()
        exoPlayerManager?.onResume()
    }

    // Every touch reaches the swipe detector first: player_view's double tap listener consumes them.
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        scrollGestureDetector.onTouchEvent(ev)
        return super.dispatchTouchEvent(ev)
    }

    override fun onVerticalScroll(percent: Float) {
        updateBrightness(percent)
    }

    private fun updateBrightness(percent: Float) {
        // On the first call, a value of -1, meaning no override, or anything below 0.01 becomes
        // 0.01. That base is kept for later calls, and percent is added to it rather than to the
        // last result. Example: base 0.01 plus 0.05 gives 0.06, and the result is clamped to the
        // range 0.01 to 1.0.
        if (mCurBrightness == -1f) {
            mCurBrightness = window.attributes.screenBrightness
            if (mCurBrightness <= 0.01f) mCurBrightness = 0.01f
        }
        val lpa = window.attributes
        lpa.screenBrightness = mCurBrightness + percent
        if (lpa.screenBrightness >= 1.0f) {
            lpa.screenBrightness = 1.0f
        } else if (lpa.screenBrightness <= 0.01f) {
            lpa.screenBrightness = 0.01f
        }
        window.attributes = lpa
    }

}
