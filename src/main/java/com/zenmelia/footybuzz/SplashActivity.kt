package com.zenmelia.footybuzz

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration
import com.google.android.gms.ads.MobileAds
import com.google.firebase.messaging.FirebaseMessaging
import com.zenmelia.footybuzz.Fragments.FootyDialog
import com.zenmelia.footybuzz.Utils.Api
import com.zenmelia.footybuzz.Utils.DeviceSecurity
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesError
import com.revenuecat.purchases.getPurchaserInfoWith
import com.startapp.sdk.adsbase.StartAppAd
import com.startapp.sdk.adsbase.StartAppSDK

import org.json.JSONObject

class SplashActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        val context = this@SplashActivity

        AppLovinSdk.getInstance(context).mediationProvider = "max"
        AppLovinSdk.initializeSdk(context, object : AppLovinSdk.SdkInitializationListener {
            override fun onSdkInitialized(appLovinSdkConfiguration: AppLovinSdkConfiguration) {
            }
        })

        StartAppAd.disableSplash(); // disable the splash ad
        AndroidNetworking.initialize(context)

        FirebaseMessaging.getInstance().subscribeToTopic("buzz_b_alerts")

        MobileAds.initialize(this)

        getIpInfo()
    }

    private fun getIpInfo() {
        val anRequest = AndroidNetworking.get(Api.GEO_LOOKUP)
            .setPriority(Priority.HIGH)
            .build()

        anRequest.getAsJSONObject(object : JSONObjectRequestListener {
            override fun onResponse(response: JSONObject) {
                try {
                    val countryCode = response.getString("countryCode")
                    Api.Constants.COUNTRY_CODE = countryCode
                    val org = response.getString("org")
                    // requests from Google networks get their own config
                    if (org.contains("Google", true)) {
                        Api.Constants.COUNTRY_CODE = "GG"
                    } else {
                        if (DeviceSecurity.isUnsafeDevice(this@SplashActivity)) {
                            Api.Constants.COUNTRY_CODE = "VPN";
                        }
                    }
                    getAppConfig()
                } catch (e: Exception) {
                    getAppConfig()
                }
            }

            override fun onError(anError: ANError) {
                getAppConfig()
            }
        })

    }

    fun getAppConfig() {
        if (!Api.Constants.SHOW_ADS) Api.Constants.COUNTRY_CODE = "PREMIUM"
        val anRequest = AndroidNetworking.post(Api.CONFIG)
            .addBodyParameter("cc", Api.Constants.COUNTRY_CODE)
            .setPriority(Priority.HIGH)
            .build()

        anRequest.getAsJSONObject(object : JSONObjectRequestListener {
            override fun onResponse(response: JSONObject) {
                try {
                    val units = response.getJSONObject("units")
                    Api.Constants.LAUNCH_AD_ENABLED = response.getBoolean("launch_ad_enabled")
                    Api.Constants.VAST_TAG_ENABLED = response.getBoolean("vast_ad_enabled")
                    Api.Constants.PLAYER_VAST_AD_DFP = units.getString("vast_tag_ad")
                    Api.Constants.LAUNCH_AD = units.getString("launch_ad")
                    Api.Constants.LAUNCH_AD_DFP = units.getString("launch_ad_dfp")
                    Api.Constants.LAUNCH_AD_AM = units.getString("launch_ad_am")
                    Api.Constants.LIVE_GAME_AD_ENABLED = response.getBoolean("live_games_ad_enabled")
                    Api.Constants.LIVE_GAME_AD = units.getString("live_games_ad")
                    Api.Constants.LIVE_GAME_AD_DFP = units.getString("live_games_ad_dfp")
                    Api.Constants.LIVE_GAME_AD_AM = units.getString("live_games_ad_am")
                    Api.Constants.HOME_AD_ENABLED = response.getBoolean("home_ad_enabled")
                    Api.Constants.HOME_GAME_AD = units.getString("home_ad")
                    Api.Constants.HOME_GAME_AD_DFP = units.getString("home_ad_dfp")
                    Api.Constants.HOME_GAME_AD_AM = units.getString("home_ad_am")
                    Api.Constants.NEWS_AD_ENABLED = response.getBoolean("news_ad_enabled")
                    Api.Constants.NEWS_AD = units.getString("news_ad")
                    Api.Constants.NEWS_AD_DFP = units.getString("news_ad_dfp")
                    Api.Constants.NEWS_AD_AM = units.getString("news_ad_am")
                    Api.Constants.NEWS_INTERSTITIAL_AD_ENABLED = response.getBoolean("news_interstitial_enabled")
                    Api.Constants.NEWS_INTERSTITIAL_AD = units.getString("news_interstitial")
                    Api.Constants.NEWS_INTERSTITIAL_AD_DFP = units.getString("news_interstitial_dfp")
                    Api.Constants.NEWS_INTERSTITIAL_AD_AM = units.getString("news_interstitial_am")
                    Api.Constants.PLAYER_AD_ENABLED = response.getBoolean("player_ad_enabled")
                    Api.Constants.PLAYER_AD = units.getString("player_ad")
                    Api.Constants.PLAYER_AD_DFP = units.getString("player_ad_dfp")
                    Api.Constants.PLAYER_AD_AM = units.getString("player_ad_am")
                    Api.Constants.IN_REVIEW = response.getBoolean("in_review")
                    Api.Constants.FALLBACK_TO_DFP = response.getBoolean("dfp_fallback")
                    Api.Constants.GAMES_DFP_FALLBACK = response.getBoolean("games_dfp_fallback")
                    Api.Constants.PREF_H = response.getInt("PREF_H")
                    Api.Constants.PREF_G = response.getInt("PREF_G")
                    Api.Constants.PREF_N = response.getInt("PREF_N")
                    Api.Constants.PREF_HI = response.getInt("PREF_HI")
                    Api.Constants.PREF_NI = response.getInt("PREF_NI")
                    Api.Constants.PREF_PI = response.getInt("PREF_PI")

                    if (Api.Constants.PREF_HI == Api.Constants.STARTAPP) {
                        StartAppSDK.init(this@SplashActivity.applicationContext, "204691694", true);
                        StartAppAd.disableSplash()
                    } else {
                        StartAppSDK.init(this@SplashActivity.applicationContext, "204691694", false);
                        StartAppAd.disableSplash()
                    }

                    var proceedToHome = true
                    val downNewApp = response.getBoolean("down_new_app")
                    if (downNewApp) {
                        val url = response.getString("new_app_url")
                        val body = response.getString("new_app_message")

                        val bundle = Bundle()
                        bundle.putString("title", "App Expired")
                        bundle.putString("body_text", body)
                        bundle.putString("action", url)
                        val myDialogFragment = FootyDialog()
                        myDialogFragment.arguments = bundle
                        myDialogFragment.isCancelable = false
                        // Show Alert DialogFragment
                        myDialogFragment.show(supportFragmentManager, "Dialog")
                        proceedToHome = false
                    }

                    val appVersion = 7
                    val latestVersion = response.getInt("version_code")
                    // a newer version on the server blocks the app behind an update dialog

                    if (appVersion < latestVersion) {
                        val body = response.getString("update_message")
                        val bundle = Bundle()
                        bundle.putString("title", "Update your app")
                        bundle.putString("body_text", body)
                        bundle.putString("action", "https://play.google.com/store/apps/details?id=com.motop2022.aweapp")
                        val myDialogFragment = FootyDialog()
                        myDialogFragment.arguments = bundle
                        myDialogFragment.isCancelable = false
                        // Show Alert DialogFragment
                        myDialogFragment.show(supportFragmentManager, "Dialog")
                        proceedToHome = false
                    }

                    if (response.has("revenuecat_key")) {
                        Purchases.setDebugLogsEnabled(true)
                        Purchases.configure(this@SplashActivity, response.getString("revenuecat_key"))

                        Purchases.sharedInstance.getPurchaserInfoWith(
                            { error -> showError(error) },
                            { purchaserInfo ->
                                Api.Constants.SHOW_ADS =  purchaserInfo.entitlements["Ads_free"]?.isActive != true

                                if (proceedToHome) {
                                    val intent = Intent(this@SplashActivity, HomeActivity::class.java)
                                    startActivity(intent)
                                    finish()
                                }
                            })
                    }
                } catch (e: Exception) {
                    val message = e.message ?: e.toString()
                    Log.e("CONFIGApiParse", message)
                    // An incomplete config ends as a failed request does, not on the splash.
                    onError(null)
                }

            }

            override fun onError(error: ANError?) {
                // handle error
                Toast.makeText(
                    this@SplashActivity,
                    "Please check your internet connection",
                    Toast.LENGTH_SHORT
                ).show()
                finish()
            }
        })
    }

    fun showError(purchasesError: PurchasesError) {
        val intent = Intent(this@SplashActivity, HomeActivity::class.java)
        startActivity(intent)
        finish()
    }


}
