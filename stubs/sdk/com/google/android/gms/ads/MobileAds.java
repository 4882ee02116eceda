// Stand-in for the Google Mobile Ads SDK's entry point: nothing to start; no ad ever loads
// (see README).
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context) {
    }
}
