/*
 * Walks the app screen by screen under Robolectric. main points the app's URLs at a local Backend
 * through system properties and runs run() through JUnit. run() prints each screen and each pager
 * page, then follows every started activity until none is left. settle() runs between steps so
 * that replies land before anything is printed.
 */
package com.zenmelia.footybuzz

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import backend.Backend
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import kotlin.system.exitProcess

/**
 * The start command's host, not a test: starts the launcher activity, runs the main looper while
 * replies arrive, starts each activity the app asks for and prints every screen it reaches.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {

    @Test
    fun run() {
        var activity: Activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        while (true) {
            settle()
            printScreen(activity)
            val pager = activity.findViewById<ViewPager>(R.id.viewPager)
            // Page 0 was printed above; a missing pager or adapter gives a count of 0, so the loop
            // is skipped.
            for (page in 1 until (pager?.adapter?.count ?: 0)) {
                pager.setCurrentItem(page, false)
                settle()
                printScreen(activity, " page ${page + 1}")
            }
            // nextStartedActivity consumes the recorded intent, so each intent is followed once;
            // when there is none, the walk ends.
            val next = shadowOf(activity).nextStartedActivity ?: break
            // The intent goes to the controller so that the new activity sees its extras.
            activity = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next)
                .setup().get()
        }
    }

    /** Runs the looper until nothing has changed on it for a second. */
    private fun settle() {
        var quiet = 0
        while (quiet < 100) {
            val looper = shadowOf(Looper.getMainLooper())
            // 100 idle checks in a row, 10 ms apart, make up the quiet second; any pending work
            // resets the count to 0.
            if (looper.isIdle) quiet++ else quiet = 0
            looper.idle()
            Thread.sleep(10)
        }
    }

    private fun printScreen(activity: Activity, page: String = "") {
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        // When there is no toolbar title, this falls back to the first text under the content
        // view, then to an empty string.
        val title = activity.findViewById<TextView>(R.id.toolbar_title)?.text
            ?: Stand.texts(content).firstOrNull() ?: ""
        println("== ${activity.javaClass.simpleName}$page \"$title\"${if (activity.isFinishing) " (finished)" else ""}")
        printRows(activity.window.decorView)
    }

    private fun printRows(root: View) {
        if (root.visibility != View.VISIBLE) return
        // Each list row prints on one line with its texts joined by bars, instead of recursing
        // into it.
        if (root is RecyclerView) {
            for (i in 0 until root.childCount) println("  | " + Stand.texts(root.getChildAt(i)).joinToString(" | "))
        } else if (root is ViewPager) {
            // only the page on screen
            for (i in 0 until root.childCount) if (root.getChildAt(i).left == root.scrollX) printRows(root.getChildAt(i))
        } else if (root is ViewGroup) {
            for (i in 0 until root.childCount) printRows(root.getChildAt(i))
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val backend = Backend()
            val base = backend.start()
            // Set before runClasses, so these properties are in place before any activity is
            // built.
            System.setProperty("footybuzz.base_url", base)
            System.setProperty("footybuzz.geo_url", base + "json")
            System.setProperty("robolectric.usePreinstrumentedJars", "false")
            println("backend stand-in at $base")
            val result = JUnitCore.runClasses(AppLauncher::class.java)
            result.failures.forEach { println(it.trace) }
            backend.stop()
            // The exit code is 0 only when the run had no failures.
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
