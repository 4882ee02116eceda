/*
 * Callback that reports a purchase's outcome: success, or an error message.
 */
package com.zenmelia.footybuzz.Utils

interface OnPurchaseResponse {
    fun onPurchaseSuccessful()
    fun onPurchaseError(error: String)
}
