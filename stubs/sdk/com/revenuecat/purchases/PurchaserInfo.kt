// Stand-in for RevenueCat's purchaser info: its entitlements are empty unless a test has set
// Purchases.grantedEntitlementForTest.
package com.revenuecat.purchases

class PurchaserInfo internal constructor(val entitlements: EntitlementInfos)

class EntitlementInfos internal constructor(private val all: Map<String, EntitlementInfo>) {
    operator fun get(identifier: String): EntitlementInfo? = all[identifier]
}

class EntitlementInfo internal constructor(val isActive: Boolean)
