/* Stand-in for the analytics service: it keeps the events it is sent. */
package com.appgeneration.ituner.analytics

class AnalyticsManager {
    val events = mutableListOf<String>()

    fun clickedRegionList() = events.add("clickedRegionList")
}
