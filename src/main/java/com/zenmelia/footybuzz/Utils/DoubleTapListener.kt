/*
 * Callback that receives the view that was double-tapped.
 */
package com.zenmelia.footybuzz.Utils

import android.view.View

interface DoubleTapListener {
    fun onDoubleTap(view: View)
}
