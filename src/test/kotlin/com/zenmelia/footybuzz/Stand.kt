package com.zenmelia.footybuzz

import android.os.Looper
import backend.Backend
import org.robolectric.Shadows.shadowOf

/**
 * The backend stand-in, started once per sandbox on a free port; Api's settings point at it.
 */
object Stand {
    val backend: Backend by lazy {
        Backend().also {
            val base = it.start()
            System.setProperty("footybuzz.base_url", base)
            System.setProperty("footybuzz.geo_url", base + "json")
        }
    }

    /** Runs the main looper until [done] holds, while replies arrive on other threads. */
    fun idleUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out")
            Thread.sleep(10)
        }
    }
}
