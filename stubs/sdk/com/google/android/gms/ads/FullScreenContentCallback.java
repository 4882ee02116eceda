// Stand-in for the Google Mobile Ads SDK's full-screen callback: never called, since no
// interstitial ever loads.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() {
    }
}
