package com.brivaza.bfandroid.ui.activity

import com.brivaza.bfsdk.models.appconfig.BFAppConfig

/**
 * Holds the app config that the splash fetched, for every screen of the app.
 */
object AppConfig {

    /**
     * Null until setAppConfig runs, and only setAppConfig can change it.
     */
    var current: BFAppConfig? = null
        private set

    fun setAppConfig(appConfig: BFAppConfig) {
        current = appConfig
    }
}
