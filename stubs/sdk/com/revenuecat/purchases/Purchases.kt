// Stand-in for RevenueCat's Purchases SDK: answers unpaid (no active entitlement, purchases end in
// onError) unless a test sets Purchases.grantedEntitlementForTest; callbacks on the main looper.
package com.revenuecat.purchases

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.android.billingclient.api.Purchase
import com.revenuecat.purchases.interfaces.MakePurchaseListener
import com.revenuecat.purchases.interfaces.ReceiveOfferingsListener
import org.json.JSONObject

class Purchases private constructor() {

    fun getOfferings(listener: ReceiveOfferingsListener) {
        val offerings = Offerings(Offering(listOf(Package("default"))))
        onMainLooper { listener.onReceived(offerings) }
    }

    fun purchasePackage(activity: Activity, packageToPurchase: Package, listener: MakePurchaseListener) {
        if (grantedEntitlementForTest == null) {
            onMainLooper { listener.onError(PurchasesError("Not paid: there is no store behind this stand-in"), false) }
            return
        }
        val json = JSONObject()
            .put("orderId", "test-order")
            .put("packageName", activity.packageName)
            .put("productId", packageToPurchase.identifier)
            .put("purchaseTime", System.currentTimeMillis())
            .put("purchaseState", 0)
            .put("purchaseToken", "test-token")
            .put("acknowledged", true)
        val purchase = Purchase(json.toString(), "test-signature")
        val info = purchaserInfo()
        onMainLooper { listener.onCompleted(purchase, info) }
    }

    internal fun purchaserInfo(): PurchaserInfo {
        val granted = grantedEntitlementForTest
        val all = if (granted == null) emptyMap() else mapOf(granted to EntitlementInfo(true))
        return PurchaserInfo(EntitlementInfos(all))
    }

    companion object {
        private var shared: Purchases? = null

        /**
         * For tests only: the entitlement the store stand-in treats as paid for (e.g. "Ads_free"),
         * or null (the default) for unpaid. Nothing else changes it; set it back to null after the test.
         */
        @JvmStatic
        var grantedEntitlementForTest: String? = null

        @JvmStatic
        fun setDebugLogsEnabled(enabled: Boolean) {
        }

        @JvmStatic
        fun configure(context: Context, apiKey: String): Purchases {
            val purchases = Purchases()
            shared = purchases
            return purchases
        }

        @JvmStatic
        val sharedInstance: Purchases
            get() = shared ?: throw IllegalStateException("Purchases.configure has not been called")
    }
}

fun Purchases.getPurchaserInfoWith(onError: (PurchasesError) -> Unit, onSuccess: (PurchaserInfo) -> Unit) {
    val info = purchaserInfo()
    onMainLooper { onSuccess(info) }
}

private fun onMainLooper(block: () -> Unit) {
    Handler(Looper.getMainLooper()).post { block() }
}
