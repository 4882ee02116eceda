// Stand-in for the AppLovin MAX SDK's native ad view: a plain FrameLayout; nothing is ever
// rendered into it, since no ad ever loads.
package com.applovin.mediation.nativeAds;

import android.content.Context;
import android.widget.FrameLayout;

public class MaxNativeAdView extends FrameLayout {
    public MaxNativeAdView(MaxNativeAdViewBinder binder, Context context) {
        super(context);
    }
}
