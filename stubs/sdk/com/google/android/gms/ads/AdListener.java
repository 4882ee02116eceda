// Stand-in for the Google Mobile Ads SDK's ad listener: told when a native ad load fails,
// which here is every time.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(LoadAdError adError) {
    }
}
