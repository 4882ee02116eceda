/*
 * Builds an alert dialog from the "title", "body_text" and "action" arguments. Its one button
 * opens the action URL with an ACTION_VIEW intent, so the arguments must be set before the dialog
 * is shown.
 */
package com.zenmelia.footybuzz.Fragments

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

/**
 * Arguments: "title", "body_text" and "action", the URL that the button opens.
 */
class FootyDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // requireArguments throws if the fragment was created without a Bundle.
        val args = requireArguments()
        return AlertDialog.Builder(requireContext())
            .setTitle(args.getString("title"))
            .setMessage(args.getString("body_text"))
            .setPositiveButton("Update") { _, _ ->
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(args.getString("action"))))
            }
            .create()
    }
}
