package com.zenmelia.footybuzz

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    @Before
    fun setUp() {
        Stand.backend
    }

    @Test
    fun splashShowsItsLayout() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val root = splash.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as TextView
        assertEquals("FootyBuzz", root.text.toString())
    }

    @Test
    fun startReachesHome() {
        val home = Stand.startApp()
        assertEquals("Home", home.findViewById<TextView>(R.id.toolbar_title).text.toString())
    }
}
