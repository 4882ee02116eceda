// Stand-in for the AppLovin MAX SDK's loaded ad: never made, since no ad ever loads.
package com.applovin.mediation;

public interface MaxAd {
}
