package com.zenmelia.footybuzz

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import backend.Backend
import com.zenmelia.footybuzz.Utils.Api
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.file.Files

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
    fun idleUntil(timeoutMs: Long = 30_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out")
            Thread.sleep(10)
        }
    }

    /** Builds and sets up the activity that [from] (or anything) started last. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Activity> follow(from: Activity): T {
        val next = shadowOf(from).nextStartedActivity ?: throw AssertionError("no activity started")
        return Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<T>, next).setup().get()
    }

    /** The app's start as a user has it: the launcher, then the activity it moves on to. */
    fun startApp(): HomeActivity {
        backend
        Api.Constants.SHOW_ADS = true
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        idleUntil { shadowOf(splash).peekNextStartedActivity() != null }
        return follow(splash)
    }

    /** Points the backend at a copy of its data with [files] rewritten (null: removed) while [block] runs. */
    fun withData(files: Map<String, String?>, block: () -> Unit) {
        val dir = Files.createTempDirectory("backend").toFile()
        File("stubs/backend/data").copyRecursively(File(dir, "data"))
        files.forEach { (name, text) -> File(dir, "data/$name").let { if (text == null) it.delete() else it.writeText(text) } }
        val old = backend.dataDir
        backend.dataDir = dir
        try {
            block()
        } finally {
            backend.dataDir = old
            dir.deleteRecursively()
        }
    }

    /** The text of every visible, non-blank TextView under [view], in layout order. */
    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
