/*
 * Builds, in code, a dialog that cannot be cancelled, with a spinner beside a fixed loading label.
 * It keeps no state and closes only when the caller dismisses it.
 */
package com.zenmelia.footybuzz.Fragments

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment

/**
 * Shown while an ad loads, before the next screen opens; the caller dismisses it.
 */
class LoadingAdDialog : DialogFragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // With cancel off, neither back nor an outside touch closes the dialog, so only the
        // caller's dismiss ends it.
        isCancelable = false
        val layout = LinearLayout(requireContext())
        layout.gravity = Gravity.CENTER_VERTICAL
        layout.setPadding(48, 48, 48, 48)
        layout.addView(ProgressBar(requireContext()))
        val text = TextView(requireContext())
        text.text = "Loading Ad..."
        text.setPadding(32, 0, 0, 0)
        layout.addView(text)
        return layout
    }
}
