// Stand-in for the maker's SDK: the alerts that the app and the view models raise, each with its title and message.
package com.brivaza.bfsdk

enum class BFAlertCode(val title: String, val message: String) {
    googlePlayServicesError("Google Play Services", "Google Play Services are not available on this device, so notifications cannot be received."),
    failedToLoadBroadcastSet("Unable to Load", "The broadcasts could not be loaded. Please try again later."),
    failedToLoadBroadcast("Unable to Load", "The broadcast could not be loaded. Please try again later."),
    failedToLoadContent("Unable to Load", "The content could not be loaded. Please try again later."),
    loginRequired("Login Required", "Please log in to watch this broadcast."),
    locationRequired("Location Required", "This broadcast is only available in some regions. Allow access to your location to watch it."),
    networkError("Network Error", "The app could not reach the server. Please check your connection and try again.")
}
