package com.zenmelia.footybuzz.Utils

/**
 * seekDuration is in seconds, negative for a backward seek.
 */
interface SeekListener {
    fun onSeek(seekDuration: Int)
    fun onSingleTap()
}
