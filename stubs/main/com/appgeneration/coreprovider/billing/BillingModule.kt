/* Stand-in for the billing service: the app stays unpaid; only a test's own call reports a purchase. */
package com.appgeneration.coreprovider.billing

class BillingModule {
    interface PurchaseListener {
        fun onAppPurchased()
    }

    private val listeners = mutableSetOf<PurchaseListener>()

    fun addPurchaseListener(listener: PurchaseListener) = listeners.add(listener)

    fun removePurchaseListener(listener: PurchaseListener) = listeners.remove(listener)

    fun reportAppPurchased() = listeners.toList().forEach { it.onAppPurchased() }
}
