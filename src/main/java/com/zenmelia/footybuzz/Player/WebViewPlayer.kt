/*
 * Full-screen activity that loads the URL passed in the launching intent's "url" extra into a
 * JavaScript-enabled WebView and keeps the system bars hidden. The system bars are hidden once on
 * create and again each time the window regains focus. The WebView's pause and resume follow the
 * activity's own lifecycle, called by name through reflection. On destroy the page is blanked and
 * the WebView torn down.
 */
package com.zenmelia.footybuzz.Player

import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity

import com.google.android.exoplayer2.util.Log
import com.zenmelia.footybuzz.R
import kotlinx.android.synthetic.main.activity_web_view_player.*

class WebViewPlayer : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view_player)
        hideSystemUI()
        webPlayerView.settings.javaScriptEnabled = true
        webPlayerView.webViewClient = WebViewClient()
        webPlayerView.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
        webPlayerView.webChromeClient = WebChromeClient()
        // The launching intent must carry a "url" string extra; without it the !! throws and
        // onCreate fails.
        webPlayerView.loadUrl(intent.getStringExtra("url")!!)

    }

    private fun hideSystemUI() {
        // These immersive flags hide both status and navigation bars while the layout keeps using
        // the full screen, so content does not shift when the bars reappear after a swipe.
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)

    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        Log.d("FocusDebug", "onFocusChanged($hasFocus)")
        // Only on regaining focus are the flags re-applied, so full screen returns after the
        // window was covered or the bars were shown.
        if (hasFocus) {
            hideSystemUI()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Loading a blank page before destroy() unloads the current page and whatever it was
        // playing.
        webPlayerView.loadUrl("about:blank")
        webPlayerView.stopLoading()
        webPlayerView.webChromeClient = null
        webPlayerView.destroy()
    }

    override fun onPause() {
        super.onPause()
        pause()
    }

    override fun onResume() {
        super.onResume()
        resume()
    }

    private fun pause() {
        try {
            // The public WebView.onPause is looked up by name; any lookup or invoke failure is
            // printed and ignored so the activity's own onPause still completes.
            val pause = WebView::class.java.getMethod("onPause")
            pause.invoke(webPlayerView)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun resume() {
        try {
            val resume = WebView::class.java.getMethod("onResume")
            resume.invoke(webPlayerView)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }
}
