// Stand-in for RevenueCat's offerings listener.
package com.revenuecat.purchases.interfaces

import com.revenuecat.purchases.Offerings
import com.revenuecat.purchases.PurchasesError

interface ReceiveOfferingsListener {
    fun onReceived(offerings: Offerings)

    fun onError(error: PurchasesError)
}
