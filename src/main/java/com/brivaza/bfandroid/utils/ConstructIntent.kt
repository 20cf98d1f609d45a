/*
 * Builds the intents and browser tabs that the app navigates with. toParentActivity packs the
 * left, central and right pane bundles from ConstructFragmentBundle under fixed keys, and
 * toPlayerActivity packs the broadcast and its options for PlayerActivity, which reads the
 * broadcast and audioOnly extras back under the same names. The builders sit in a companion
 * object, so they are called on the class without an instance.
 */
package com.brivaza.bfandroid.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.browser.customtabs.CustomTabsIntent
import com.brivaza.bfandroid.R
import com.brivaza.bfandroid.ui.activity.ParentActivity
import com.brivaza.bfandroid.ui.activity.PlayerActivity
import com.brivaza.bfsdk.adapters.Location
import com.brivaza.bfsdk.authentication.LoginActivity
import com.brivaza.bfsdk.models.api.AppAuthLimits
import com.brivaza.bfsdk.models.api.BFBroadcast

class ConstructIntent {

    companion object {

        /**
         * Each bundle is one pane; pass ConstructFragmentBundle.forEmpty() for a pane that shows
         * nothing.
         */
        fun toParentActivity(context: Context, leftBundle: Bundle, centralBundle: Bundle, rightBundle: Bundle): Intent =
            Intent(context, ParentActivity::class.java)
                .putExtra("Left Bundle", leftBundle)
                .putExtra("Central Bundle", centralBundle)
                .putExtra("Right Bundle", rightBundle)

        fun toLogin(context: Context) = Intent(context, LoginActivity::class.java)

        fun toDebugLogin(context: Context) = Intent(context, LoginActivity::class.java)

        /**
         * A browser tab in the given toolbar colour that slides in from the right.
         */
        fun toWebBrowser(activity: Activity, toolbarColor: Int): CustomTabsIntent {
            val builder = CustomTabsIntent.Builder()
            builder.setToolbarColor(toolbarColor)
            builder.setShowTitle(true)
            builder.setStartAnimations(activity, R.anim.slide_in_right, R.anim.slide_out_left)
            // The exit animations reverse the start ones, sliding the tab back out to the right.
            builder.setExitAnimations(activity, R.anim.slide_in_left, R.anim.slide_out_right)
            return builder.build()
        }

        /**
         * BFBroadcast, AppAuthLimits and Location.Info go in through putExtra, so each must match
         * one of its overloads, such as Parcelable or Serializable.
         */
        fun toPlayerActivity(context: Context, viewModelKey: String, broadcast: BFBroadcast, audioOnly: Boolean, limits: AppAuthLimits, location: Location.Info): Intent =
            Intent(context, PlayerActivity::class.java)
                .putExtra("ViewModelKey", viewModelKey)
                .putExtra("broadcast", broadcast)
                .putExtra("audioOnly", audioOnly)
                .putExtra("limits", limits)
                .putExtra("location", location)
    }
}
