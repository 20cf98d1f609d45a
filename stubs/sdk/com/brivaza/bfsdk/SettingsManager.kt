// Stand-in for the maker's SDK: the user's settings, kept in SharedPreferences.
package com.brivaza.bfsdk

import android.content.Context

object SettingsManager {

    private const val NOTIFICATION_TOPICS = "notificationTopics"
    private const val WARNED_ABOUT_PLAY_SERVICES = "userWarnedAboutGooglePlayServices"

    private fun preferences(context: Context) = context.getSharedPreferences("bfsdk.settings", Context.MODE_PRIVATE)

    private fun favoredSitesKey(domain: String) = "favoredSites.$domain"

    fun fetchFavoredSites(context: Context, domain: String): ArrayList<Long> =
        preferences(context).getString(favoredSitesKey(domain), "")!!.split(",").filter { it.isNotEmpty() }.map { it.toLong() }.toCollection(ArrayList())

    fun saveFavoredSites(context: Context, siteIds: List<Long>, domain: String) {
        preferences(context).edit().putString(favoredSitesKey(domain), siteIds.joinToString(",")).apply()
    }

    fun fetchNotificationTopics(context: Context): ArrayList<String> =
        preferences(context).getString(NOTIFICATION_TOPICS, "")!!.split("\n").filter { it.isNotEmpty() }.toCollection(ArrayList())

    fun saveNotificationTopics(context: Context, topics: List<String>) {
        preferences(context).edit().putString(NOTIFICATION_TOPICS, topics.joinToString("\n")).apply()
    }

    fun fetchUserWarnedAboutGooglePlayServices(context: Context): Boolean =
        preferences(context).getBoolean(WARNED_ABOUT_PLAY_SERVICES, false)

    fun saveUserWarnedAboutGoogleServices(context: Context, warned: Boolean) {
        preferences(context).edit().putBoolean(WARNED_ABOUT_PLAY_SERVICES, warned).apply()
    }

    fun reset(context: Context, domain: String) {
        preferences(context).edit().remove(favoredSitesKey(domain)).remove(NOTIFICATION_TOPICS).remove(WARNED_ABOUT_PLAY_SERVICES).apply()
    }
}
