// Stand-in for the AppLovin MAX SDK's configuration handed to the init listener: carries nothing.
package com.applovin.sdk;

public class AppLovinSdkConfiguration {
    AppLovinSdkConfiguration() {
    }
}
