/*
 * Process-wide holder of the analytics and billing objects, reached statically through
 * getInstance.
 */
package com.appgeneration.ituner

import android.app.Application
import com.appgeneration.coreprovider.billing.BillingModule
import com.appgeneration.ituner.analytics.AnalyticsManager

class MyApplication : Application() {
    val analyticsManager = AnalyticsManager()
    val billingModule = BillingModule()

    /**
     * Set during construction, so getInstance throws before any instance exists and afterwards
     * returns the latest one constructed.
     */
    init { instance = this }

    companion object {
        private lateinit var instance: MyApplication

        fun getInstance() = instance
    }
}
