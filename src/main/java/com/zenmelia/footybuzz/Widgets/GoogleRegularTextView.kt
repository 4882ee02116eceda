/*
 * Adds nothing to AppCompatTextView; the JvmOverloads constructor lets XML layouts inflate it.
 */
package com.zenmelia.footybuzz.Widgets

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

class GoogleRegularTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatTextView(context, attrs)
