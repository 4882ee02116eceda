/*
 * Hosts the main screen: a two-page pager kept in step with a bottom navigation bar and a toolbar
 * title, a side drawer list, a premium purchase menu item, and an optional full-screen ad on
 * launch. onCreate wires every view, and the drawer adapter only gets its click listener after the
 * listener field is set, so that order must hold. The launch ad choice reads shared flags in
 * Constants. The purchase callback writes SHOW_ADS into that same object, so it changes later
 * reads, not the ad already requested in onCreate. A dialog that can't be cancelled is shown at
 * the end of every onCreate.
 */
package com.zenmelia.footybuzz

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.AdapterView.OnItemClickListener
import android.widget.ListView

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.viewpager.widget.ViewPager

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxInterstitialAd
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomnavigation.BottomNavigationView.OnNavigationItemSelectedListener
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.zenmelia.footybuzz.Adapters.NavigationDrawerAdapter
import com.zenmelia.footybuzz.Adapters.ViewPagerAdapter
import com.zenmelia.footybuzz.Utils.Api.Constants
import com.zenmelia.footybuzz.Utils.BillingManager
import com.zenmelia.footybuzz.Utils.OnPurchaseResponse
import com.zenmelia.footybuzz.Widgets.GoogleRegularTextView
import com.startapp.sdk.adsbase.StartAppAd

class HomeActivity : AppCompatActivity(), OnNavigationItemSelectedListener {
    /**
     * Shared by the drawer list and its adapter, it forwards the tapped row position to
     * onNavItemSelected. It stays null until it is assigned in onCreate, and setUpDrawer
     * dereferences it with !!, so setUpDrawer must run after that assignment.
     */
    var mItemsClickListener: OnItemClickListener? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE makes the system treat the window's content as secure, which blocks
        // screenshots and display on non-secure screens.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        setContentView(R.layout.activity_home)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        val viewPager = findViewById<ViewPager>(R.id.viewPager)
        // The page listener below and onNavigationItemSelected only handle positions 0 and 1.
        viewPager.adapter = ViewPagerAdapter(supportFragmentManager, Constants.IN_REVIEW)
        val drawerLayout = findViewById<DrawerLayout>(R.id.drawer_layout)
        val mDrawerToggle = ActionBarDrawerToggle(this, drawerLayout,
                toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        val navigation = findViewById<BottomNavigationView>(R.id.tabLayout)
        navigation.setOnNavigationItemSelectedListener(this)
        val drawable = ResourcesCompat.getDrawable(resources, R.drawable.ic_menu, null)
        // The stock drawer indicator is turned off and replaced by ic_menu. With the indicator
        // disabled, the toggle no longer opens the drawer itself, so the click listener below does
        // it by checking whether the start drawer is visible.
        mDrawerToggle.isDrawerIndicatorEnabled = false
        mDrawerToggle.setHomeAsUpIndicator(drawable)
        mDrawerToggle.setToolbarNavigationClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
                if(drawer.isDrawerVisible(GravityCompat.START)){
                    drawer.closeDrawer(GravityCompat.START)
                }else{
                    drawer.openDrawer(GravityCompat.START)
                }
            }
        })
        findViewById<DrawerLayout>(R.id.drawer_layout).addDrawerListener(mDrawerToggle)
        mItemsClickListener = OnItemClickListener { parent, view, position, id -> onNavItemSelected(position) }
        // syncState runs after the toggle is registered as a drawer listener, so the icon matches
        // the drawer's current state.
        mDrawerToggle.syncState()
        // The built-in title is blanked and headings go through the toolbar_title view, which
        // every navigation path below updates.
        setTitle("")
        findViewById<GoogleRegularTextView>(R.id.toolbar_title).setText("Home")
        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        findViewById<ViewPager>(R.id.viewPager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            // Keeps the title and the checked bottom-bar item in step when the user swipes. For
            // example, swiping to position 1 sets "News" and checks the news item. Any other
            // position changes neither.
            override fun onPageSelected(position: Int) {
                when (position) {
                    0 -> {
                        findViewById<GoogleRegularTextView?>(R.id.toolbar_title)!!.setText("Home")
                        findViewById<BottomNavigationView?>(R.id.tabLayout)!!.getMenu()
                                .findItem(R.id.home)
                                .isChecked = true
                    }
                    1 -> {
                        findViewById<GoogleRegularTextView?>(R.id.toolbar_title)!!.setText("News")
                        findViewById<BottomNavigationView?>(R.id.tabLayout)!!.getMenu()
                                .findItem(R.id.news)
                                .isChecked = true
                    }
                }
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })

        /**
         * setting drawer
         */
        setUpDrawer()

        // Both flags must be true for any launch ad. Each branch below starts one ad attempt on
        // every onCreate.
        if (Constants.LAUNCH_AD_ENABLED) {
            if (Constants.SHOW_ADS) {
                // PREF_HI picks the launch ad network: 3 is StartApp, 0 is AdMob with an
                // optional Ad Manager fallback, 4 is AppLovin MAX, and 2 is Ad Manager with LAUNCH_AD_DFP.
                // Any other value shows no ad.
                when (Constants.PREF_HI) {
                    Constants.STARTAPP -> {
                        StartAppAd.showAd(this)
                    }
                    Constants.ADMOB -> {
                        loadAdmobInterstitial()
                    }
                    Constants.APPLOVIN -> {

                        // The listener shows the ad in onAdLoaded after checking isReady. The
                        // other callbacks only log under the MaxDebug tag, so a failed load or
                        // display shows nothing and is not retried.
                        val interstitialAd = MaxInterstitialAd(Constants.LAUNCH_AD, this)

                        interstitialAd.setListener(object : MaxAdListener {
                            override fun onAdLoaded(ad: MaxAd?) {
                                if(interstitialAd.isReady()){
                                    interstitialAd.showAd()
                                }
                            }

                            override fun onAdDisplayed(ad: MaxAd?) {
                                Log.d("MaxDebug","onAdDisplayed")
                            }

                            override fun onAdHidden(ad: MaxAd?) {
                                Log.d("MaxDebug","onAdHidden")
                            }

                            override fun onAdClicked(ad: MaxAd?) {
                                Log.d("MaxDebug","onAdClicked")
                            }

                            override fun onAdLoadFailed(adUnitId: String?, error: MaxError?) {
                                Log.d("MaxDebug","onAdLoadFailed")
                            }

                            override fun onAdDisplayFailed(ad: MaxAd?, error: MaxError?) {
                                Log.d("MaxDebug","onAdDisplayFailed")
                            }
                        })
                        // loadAd is called after setListener, so the load result reaches the
                        // listener above.
                        interstitialAd.loadAd()

                    }
                    Constants.DFP -> {
                        loadDFPInterstitial()
                    }
                }
            }
        }


        showRequestDialog()


    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.pre_menu, menu)
        return true
    }

    /**
     * Only go_premium acts. The method returns true for every item and never calls the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.go_premium) {
            // A new BillingManager is created on each tap, and startPurchase is called on it at
            // once. Its result only rewrites Constants.SHOW_ADS: success turns ads off and an
            // error turns them back on. This affects later checks, such as the launch-ad branch on
            // the next onCreate.
            BillingManager(this, object : OnPurchaseResponse {
                override fun onPurchaseSuccessful() {
                    Constants.SHOW_ADS = false
                }

                override fun onPurchaseError(error: String) {
                    Constants.SHOW_ADS = true
                }
            }).also {
                it.startPurchase()
            }
        }
        return true
    }

    /**
     * Requests an Ad Manager interstitial for LAUNCH_AD_DFP and shows it over this activity as
     * soon as it loads. It is reached directly for the DFP choice or as the AdMob fallback. A
     * failed load ends the attempt with no retry.
     */
    fun loadDFPInterstitial() {
        val adRequest = AdManagerAdRequest.Builder().build()

        AdManagerInterstitialAd.load(this, Constants.LAUNCH_AD_DFP, adRequest, object : AdManagerInterstitialAdLoadCallback() {
            override fun onAdFailedToLoad(adError: LoadAdError) {

            }

            override fun onAdLoaded(interstitialAd: AdManagerInterstitialAd) {
                interstitialAd.fullScreenContentCallback =
                        object : FullScreenContentCallback() {
                            override fun onAdDismissedFullScreenContent() {

                            }
                        }
                interstitialAd.show(this@HomeActivity)
            }
        })
    }

    /**
     * Loads the interstitial for LAUNCH_AD_AM with an AdManagerAdRequest and shows it on load. On
     * failure it hands over to loadDFPInterstitial only when FALLBACK_TO_DFP is set. That gives at
     * most one fallback attempt, since loadDFPInterstitial has no fallback of its own.
     */
    fun loadAdmobInterstitial() {
        val adRequest = AdManagerAdRequest.Builder().build()

        InterstitialAd.load(this, Constants.LAUNCH_AD_AM, adRequest, object : InterstitialAdLoadCallback() {
            override fun onAdFailedToLoad(adError: LoadAdError) {
                if (Constants.FALLBACK_TO_DFP) {
                    loadDFPInterstitial()
                }
            }

            override fun onAdLoaded(interstitialAd: InterstitialAd) {
                interstitialAd.show(this@HomeActivity)
            }
        })
    }

    /**
     * Handles drawer row taps by list position: 1, 2 and 4 only retitle the toolbar, and 3 sends a
     * plain-text ACTION_SEND intent. Any other position, including 0, does nothing but close the
     * drawer. For example, tapping row 2 shows "Other Apps" and closes the drawer, but the pager
     * page does not change.
     */
    fun onNavItemSelected(index: Int) {
        when (index) {
            1 -> findViewById<GoogleRegularTextView>(R.id.toolbar_title).setText("Home")
            2 -> findViewById<GoogleRegularTextView>(R.id.toolbar_title).setText("Other Apps")

            3 -> {
                val sendIntent = Intent()
                sendIntent.action = Intent.ACTION_SEND
                sendIntent.putExtra(Intent.EXTRA_TEXT, "I'm enjoying this amazing Football App. Pleas check it out here: https://play.google.com/store/apps/details?id=com.motop2022.aweapp")
                sendIntent.type = "text/plain"
                startActivity(sendIntent)
            }
            4 -> findViewById<GoogleRegularTextView>(R.id.toolbar_title).setText("About")
        }
        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
    }

    /**
     * method for setting up navigation drawer
     */
    private fun setUpDrawer() {
        // The shadow drawable is applied to the start-edge drawer, which is the one the toolbar
        // button and onNavItemSelected open and close.
        findViewById<DrawerLayout>(R.id.drawer_layout).setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START)
        // The shared listener goes into the adapter and is also set on the ListView itself, so
        // both paths route taps to onNavItemSelected.
        val navigationDrawerAdapter = NavigationDrawerAdapter(
                this, R.layout.navigation_item,
                mItemsClickListener!!)
        findViewById<ListView?>(R.id.left_drawer)!!.setAdapter(navigationDrawerAdapter)
        findViewById<ListView?>(R.id.left_drawer)!!.onItemClickListener = mItemsClickListener
    }

    /**
     * Shows request_dialog_layout in a dialog that back presses and outside taps can't cancel, so
     * the OKAY button is the only way to dismiss it.
     */
    fun showRequestDialog() {
        MaterialAlertDialogBuilder(this, R.style.Theme_FootyBuzz_Dialog)
                .setView(R.layout.request_dialog_layout)
                .setPositiveButton("OKAY") { di, _ ->
                    di?.dismiss()
                }
                .setCancelable(false)
                .show()
    }

    override fun onBackPressed() {
        // StartAppAd.onBackPressed is called only when StartApp is the chosen network, and it runs
        // before super so it acts before the activity handles back.
        if (Constants.PREF_HI == Constants.STARTAPP) {
            StartAppAd.onBackPressed(this)
        }
        super.onBackPressed()
    }

    /**
     * For bottom-bar taps, home and news set the title, smooth-scroll the pager and return true so
     * the item shows as selected. If the page changes, onPageSelected then sets the same title and
     * checked item again. Any other item returns false and is not selected.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when(item.itemId){
            R.id.home -> {
                findViewById<GoogleRegularTextView>(R.id.toolbar_title).setText("Home")
                findViewById<ViewPager>(R.id.viewPager).setCurrentItem(0, true)
                return true;
            }
            R.id.news ->{
                findViewById<GoogleRegularTextView>(R.id.toolbar_title).setText("News")
                findViewById<ViewPager>(R.id.viewPager).setCurrentItem(1, true)
                return true;
            }
        }
        return false;
    }


}
