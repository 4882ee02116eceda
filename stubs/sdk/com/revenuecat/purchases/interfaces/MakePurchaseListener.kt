// Stand-in for RevenueCat's purchase listener: onError unless a test has granted an entitlement.
package com.revenuecat.purchases.interfaces

import com.android.billingclient.api.Purchase
import com.revenuecat.purchases.PurchaserInfo
import com.revenuecat.purchases.PurchasesError

interface MakePurchaseListener {
    fun onCompleted(purchase: Purchase, purchaserInfo: PurchaserInfo)

    fun onError(error: PurchasesError, userCancelled: Boolean)
}
