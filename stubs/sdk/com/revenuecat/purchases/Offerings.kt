// Stand-in for RevenueCat's offerings: one current offering with one package, the only thing the
// billing screen buys.
package com.revenuecat.purchases

class Offerings internal constructor(val current: Offering?)

class Offering internal constructor(val availablePackages: List<Package>)

class Package internal constructor(internal val identifier: String)
