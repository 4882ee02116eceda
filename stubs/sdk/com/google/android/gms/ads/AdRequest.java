// Stand-in for the Google Mobile Ads SDK's ad request: carries nothing, since no ad is ever
// asked for.
package com.google.android.gms.ads;

public class AdRequest {
    protected AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
