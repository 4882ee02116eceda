/*
 * Turns scroll gestures into brightness changes for the hosting activity, which must implement
 * VideoGestureListener or construction throws a ClassCastException. For each scroll event it
 * measures the raw movement since the gesture began and ignores moves of 60 pixels or less on the
 * dominant axis. Horizontal moves are only logged. Vertical moves that began in the left two
 * fifths of the screen are passed to onVerticalScroll as a fraction of screen height.
 */
package com.zenmelia.footybuzz.Player

import android.content.Context
import android.util.DisplayMetrics
import android.util.Log
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity

class ScrollGestureDetector(private val context: AppCompatActivity) : GestureDetector.SimpleOnGestureListener() {


    interface VideoGestureListener {
        fun onVerticalScroll(percent: Float)
    }

    private val listener: VideoGestureListener = context as VideoGestureListener

    companion object {
        private const val TAG = "ViewGestureListener"

        fun getDeviceWidth(context: Context): Int {
            val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val displayMetrics = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(displayMetrics)
            return displayMetrics.widthPixels
        }

        fun getDeviceHeight(context: Context): Int {
            val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val displayMetrics = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(displayMetrics)
            return displayMetrics.heightPixels
        }

        private const val SWIPE_THRESHOLD = 60
    }

    override fun onScroll(e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {

        // e1 is the gesture's down event, so these deltas are totals for the whole gesture. A
        // positive deltaYVideo means the finger moved up.
        val deltaXVideo = e1.rawX - e2.rawX
        val deltaYVideo = e1.rawY - e2.rawY

        if (Math.abs(deltaXVideo) > Math.abs(deltaYVideo)) {
            if (Math.abs(deltaXVideo) > SWIPE_THRESHOLD)
                Log.i(TAG, "Seeking -> $deltaXVideo")
        } else {
            if (Math.abs(deltaYVideo) > SWIPE_THRESHOLD) {
                Log.v(TAG, "Gesure happened")
                // Only the left part of the screen controls brightness
                if (e1.x < getDeviceWidth(context) * 2.0 / 5) {
                    Log.v(TAG, "Gesure updated ${(deltaYVideo / getDeviceHeight(context)) / 10}")
                    // Example: the finger moves up 400 px on a 2000 px screen, so 400 / 2000 / 10
                    // gives 0.02.
                    listener.onVerticalScroll(deltaYVideo / getDeviceHeight(context) / 10)
                }
            }
        }
        // It always returns true, including for moves under the threshold.
        return true
    }

}
