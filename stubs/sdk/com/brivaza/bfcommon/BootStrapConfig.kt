// Stand-in for the maker's SDK: where the app config comes from. The URL is a setting whose default is this machine's
// loopback; setAppConfigURL points it elsewhere (the tests and the start command point it at the running server).
package com.brivaza.bfcommon

import android.content.Context

object BootStrapConfig {

    enum class ConfigType { Production }

    const val DEFAULT_APP_CONFIG_URL = "http://127.0.0.1:8080/appconfig"
    private const val APP_CONFIG_URL = "appConfigURL"

    private fun preferences(context: Context) = context.getSharedPreferences("bfcommon.bootstrap", Context.MODE_PRIVATE)

    fun getConfigType() = ConfigType.Production

    fun getAppConfigURL(type: ConfigType, context: Context): String =
        preferences(context).getString(APP_CONFIG_URL, DEFAULT_APP_CONFIG_URL)!!

    fun setAppConfigURL(context: Context, url: String) {
        preferences(context).edit().putString(APP_CONFIG_URL, url).apply()
    }
}
