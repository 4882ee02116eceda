/*
 * Extension functions on Activity for the player's touch gestures and for HTTP request headers.
 * The two tap helpers install a touch listener that feeds every event to a GestureDetector and
 * consumes it. The player variant sends double taps on the right or left half of the screen to
 * handleSeekFunction with the forward or backward controls. handleSeekFunction keeps the running
 * seek amount as text in a TextView and uses the shared Handler to delay, cancel and restart the
 * fade-out that finally reports the total to SeekListener. makeDataSourceFactoryFromHeaders parses
 * a header string into a factory's default request properties.
 */
package com.zenmelia.footybuzz.Utils

import android.app.Activity
import android.os.Handler
import android.util.DisplayMetrics
import android.util.Log
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.TextView

import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.zenmelia.footybuzz.R

fun Activity.onDoubleTapListener(view: View, listener: DoubleTapListener) {

    view.setOnTouchListener(object : View.OnTouchListener {
        private val gestureDetector =
            GestureDetector(view.context, object : GestureDetector.SimpleOnGestureListener() {
                override fun onDoubleTap(e: MotionEvent?): Boolean {
                    listener.onDoubleTap(view)
                    return super.onDoubleTap(e)
                }
            })

        // Returning true consumes every touch so the detector receives the whole gesture starting
        // from ACTION_DOWN, which it needs to recognise double taps; the view's own click handling
        // never runs.
        override fun onTouch(v: View?, event: MotionEvent?): Boolean {
            gestureDetector.onTouchEvent(event)
            return true
        }

    })
}

fun Activity.playerDoubleTapListener(
    handler: Handler,
    playerView: View,
    fSeekControls: View,
    fSeekTxtView: TextView,
    bSeekControls: View,
    bSeekTxtView: TextView,
    seekListener: SeekListener
) {
    playerView.setOnTouchListener(object : View.OnTouchListener {
        private val gestureDetector =
            GestureDetector(
                playerView.context,
                object : GestureDetector.SimpleOnGestureListener() {
                    override fun onDoubleTap(e: MotionEvent): Boolean {
                        // Display width is read at every double tap, so a rotation between taps is
                        // reflected.
                        val screenWidth =
                            DisplayMetrics().apply {
                                windowManager.defaultDisplay.getMetrics(
                                    this
                                )
                            }.widthPixels
                        // e.x is relative to playerView and is compared with half the display
                        // width: on a 1080-pixel display a tap at x=700 exceeds 540 and seeks
                        // forward.
                        if (e.x.toInt() > screenWidth / 2) {
                            handleSeekFunction(handler, fSeekControls, fSeekTxtView, seekListener)
                        } else {
                            handleSeekFunction(handler, bSeekControls, bSeekTxtView, seekListener)
                        }
                        return super.onDoubleTap(e)
                    }

                    // Fires only after the double-tap timeout passes without a second tap, so the
                    // first tap of a double tap does not also reach onSingleTap.
                    override fun onSingleTapConfirmed(e: MotionEvent?): Boolean {
                        seekListener.onSingleTap()
                        return super.onSingleTapConfirmed(e)
                    }
                })

        override fun onTouch(v: View?, event: MotionEvent?): Boolean {
            gestureDetector.onTouchEvent(event)
            return true
        }

    })
}


fun Activity.handleSeekFunction(
    handler: Handler,
    seekControls: View,
    seekTxtView: TextView,
    seekListener: SeekListener
) {
    val fadeOutAnim = AnimationUtils.loadAnimation(this, R.anim.fade_out)

    // The TextView must hold an integer such as "+15" or "-15"; its sign picks the slide
    // direction, and any non-numeric text makes toInt throw.
    val slideAnim = if (seekTxtView.text.toString().toInt() < 0) {
        AnimationUtils.loadAnimation(this, R.anim.slide_left)
    } else {
        AnimationUtils.loadAnimation(this, R.anim.slide_right)
    }

    // Invisible controls mean this is the first tap of a burst; visible controls mean a fade is
    // still pending and the tap adds to it.
    if (seekControls.visibility == View.INVISIBLE) {
        seekControls.visibility = View.VISIBLE

        seekTxtView.startAnimation(slideAnim)

        slideAnim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation?) {}

            override fun onAnimationEnd(animation: Animation?) {

                // One second after the slide ends, the controls fade out and a single ±15 step is
                // reported according to the sign of the text.
                handler.postDelayed(object : Runnable {
                    override fun run() {
                        Log.d("FadeAnim", "Runnable Executed")

                        fadeOutAnim.setAnimationListener(object : Animation.AnimationListener {
                            override fun onAnimationRepeat(animation: Animation?) {}

                            override fun onAnimationEnd(animation: Animation?) {
                                seekControls.visibility = View.INVISIBLE
                                seekListener.onSeek(if (seekTxtView.text.toString().toInt() < 0) -15 else 15)
                            }

                            override fun onAnimationStart(animation: Animation?) {}

                        })

                        seekControls.startAnimation(fadeOutAnim)

                    }

                }, 1000)

            }

            override fun onAnimationStart(animation: Animation?) {}

        })
    } else {
        // Passing null removes every pending callback and message on this handler, cancelling the
        // scheduled fade so the burst continues.
        handler.removeCallbacksAndMessages(null)
        Log.d("FadeAnim", "Cancelled")
        var seekInt = seekTxtView.text.toString().toInt()
        // Each extra tap grows the magnitude by 15 in the current direction: "+15" becomes "+30",
        // and "-30" becomes "-45".
        seekInt = if (seekInt < 0) seekInt - 15 else seekInt + 15
        // Positive values keep an explicit '+' so the next parse still reads the sign.
        val seek = if (seekInt > 0) "+$seekInt" else "$seekInt"
        seekTxtView.text = seek

        seekTxtView.startAnimation(slideAnim)

        // A repeat tap waits only 700 ms before the fade, shorter than the first tap's delay.
        handler.postDelayed(object : Runnable {
            override fun run() {
                Log.d("FadeAnim", "Runnable Executed 1")

                fadeOutAnim.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationRepeat(animation: Animation?) {}

                    override fun onAnimationEnd(animation: Animation?) {

                        seekControls.visibility = View.INVISIBLE
                        // The whole accumulated amount is reported at once, for example +45 after
                        // three right-side taps.
                        seekListener.onSeek(seekInt)

                        // Text is reset to a single step in the same direction for the next burst.
                        if (seekInt < 0) {
                            seekTxtView.text = "-15"
                        } else {
                            seekTxtView.text = "+15"
                        }

                    }

                    override fun onAnimationStart(animation: Animation?) {}

                })

                seekControls.startAnimation(fadeOutAnim)
            }

        }, 700)
    }


}


/**
 * Expects headers as "Name: value" entries separated by ';'. For example, "Referer: a;Origin: b"
 * sets two properties. The passed factory is filled in and returned, not a copy.
 */
fun Activity.makeDataSourceFactoryFromHeaders(
    headers: String,
    httpDataSourceFactory: DefaultHttpDataSourceFactory
): DefaultHttpDataSourceFactory {

    val requestProperties = httpDataSourceFactory.defaultRequestProperties

    // Line breaks are stripped first, so headers listed one per line still join into one entry
    // list.
    val replaced = headers.replace("\n", "").replace("\r", "")
    val split = replaced.split(";")

    for (pair in split) {
        val headerPair = pair.split(": ")
        // Entries without ": ", or with a second ": " in the value, split into other than two
        // parts and are skipped.
        if (headerPair.size == 2) {
            requestProperties[headerPair[0]] = headerPair[1]
        }
    }

    return httpDataSourceFactory
}
