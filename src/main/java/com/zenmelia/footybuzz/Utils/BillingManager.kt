/*
 * Buys the current offering's first package through the RevenueCat shared instance and reports the
 * outcome to an OnPurchaseResponse listener. Both steps are asynchronous: the offerings are
 * fetched, then the purchase is started inside that callback. A successful purchase also turns off
 * the global Api.Constants.SHOW_ADS flag.
 */
package com.zenmelia.footybuzz.Utils

import android.app.Activity
import com.android.billingclient.api.Purchase
import com.revenuecat.purchases.Offerings
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchaserInfo
import com.revenuecat.purchases.PurchasesError
import com.revenuecat.purchases.interfaces.MakePurchaseListener
import com.revenuecat.purchases.interfaces.ReceiveOfferingsListener

class BillingManager(
    private val mActivity: Activity,
    internal val listener: OnPurchaseResponse
) {

    /**
     * Purchases.sharedInstance must already be configured before this is called.
     */
    fun startPurchase() {
        Purchases.sharedInstance.getOfferings(object : ReceiveOfferingsListener {
            override fun onReceived(offerings: Offerings) {
                // When the offerings have no current offering, nothing is bought and the listener
                // receives no callback at all.
                offerings.current?.let { offering ->
                    Purchases.sharedInstance.purchasePackage(
                        mActivity,
                        offering.availablePackages[0],
                        object : MakePurchaseListener {
                        // SHOW_ADS is cleared before the listener runs, so the listener already
                        // sees ads turned off.
                        override fun onCompleted(purchase: Purchase, purchaserInfo: PurchaserInfo) {
                            Api.Constants.SHOW_ADS = false
                            listener.onPurchaseSuccessful()
                        }

                        // A cancellation by the user also arrives here and is reported as an
                        // error. The listener runs before SHOW_ADS is set back to true, so it
                        // still sees the old value.
                        override fun onError(error: PurchasesError, userCancelled: Boolean) {
                            listener.onPurchaseError(error.message)
                            Api.Constants.SHOW_ADS = true
                        }
                    })
                }
            }

            // This is a failure to fetch offerings, before any purchase has begun; SHOW_ADS is
            // left unchanged here.
            override fun onError(error: PurchasesError) {
                listener.onPurchaseError(error.message)
            }
        })
    }

}
