// Stand-in for the maker's SDK: the app's analytics events, handed to AppCenter Analytics.
package com.brivaza.bfcommon

import com.brivaza.bfsdk.models.api.BFBroadcast
import com.microsoft.appcenter.analytics.Analytics

sealed class BFAnalytics(val name: String, val properties: Map<String, String> = emptyMap()) {

    sealed class Shown(name: String) : BFAnalytics(name) {
        object ContentContainer : Shown("Shown Content Container")
        object BroadcastContainer : Shown("Shown Broadcast Container")
    }

    sealed class Tapped(name: String, properties: Map<String, String> = emptyMap()) : BFAnalytics(name, properties) {
        object Back : Tapped("Tapped Back")
        object Search : Tapped("Tapped Search")
        class Broadcast(broadcast: BFBroadcast) : Tapped("Tapped Broadcast", mapOf("id" to broadcast.id.toString(), "title" to broadcast.title))
        class MenuItem(title: String?) : Tapped("Tapped Menu Item", mapOf("title" to title.orEmpty()))
        class MenuItemWithLink(url: String) : Tapped("Tapped Menu Item With Link", mapOf("url" to url))
    }
}

object BFAnalyticsEventManager {
    fun sendEvent(event: BFAnalytics) {
        Analytics.trackEvent(event.name, event.properties)
    }
}
