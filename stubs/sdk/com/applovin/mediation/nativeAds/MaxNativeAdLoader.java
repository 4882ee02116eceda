// Stand-in for the AppLovin MAX SDK's native ad loader: loads never fill (onNativeAdLoadFailed
// on the main looper).
package com.applovin.mediation.nativeAds;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;

public class MaxNativeAdLoader {
    private final String adUnitId;
    private MaxNativeAdListener listener;

    public MaxNativeAdLoader(String adUnitId, Context context) {
        this.adUnitId = adUnitId;
    }

    public void setNativeAdListener(MaxNativeAdListener listener) {
        this.listener = listener;
    }

    /**
     * Every load fails with "No fill" and the view is ignored, whereas the SDK fetches an ad and
     * renders it into that view.
     */
    public void loadAd(MaxNativeAdView adView) {
        final MaxNativeAdListener l = listener;
        if (l != null) {
            new Handler(Looper.getMainLooper()).post(() -> l.onNativeAdLoadFailed(adUnitId, new MaxError("No fill")));
        }
    }

    public void destroy(MaxAd ad) {
    }
}
