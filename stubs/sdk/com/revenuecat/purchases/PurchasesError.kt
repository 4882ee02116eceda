// Stand-in for RevenueCat's error: what an unpaid purchase ends in.
package com.revenuecat.purchases

class PurchasesError(val message: String)
