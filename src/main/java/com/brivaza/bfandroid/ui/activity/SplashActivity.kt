/*
 * Starts the app: it fades in the splash image, starts crash and analytics reporting, on some
 * build flavors sets up Firebase messaging and checks Google Play services, then fetches the app
 * configuration in a coroutine. When the fetch succeeds, the configuration is stored, a
 * ParentActivity is started with a menu, a content container and an empty right pane keyed by the
 * config's start screen, and the splash finishes. Any other result leaves the splash in place and
 * shows a network alert built from that result.
 */
package com.brivaza.bfandroid.ui.activity

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.animation.AlphaAnimation
import android.widget.ImageView

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope

import com.brivaza.bfandroid.BuildConfig
import com.brivaza.bfandroid.R
import com.brivaza.bfandroid.utils.ConstructFragmentBundle
import com.brivaza.bfandroid.utils.ConstructIntent
import com.brivaza.bfcommon.BFApplication
import com.brivaza.bfcommon.BootStrapConfig
import com.brivaza.bfsdk.BFAlertCode
import com.brivaza.bfsdk.SettingsManager
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.google.firebase.messaging.FirebaseMessaging
import com.microsoft.appcenter.AppCenter
import com.microsoft.appcenter.analytics.Analytics
import com.microsoft.appcenter.crashes.AbstractCrashesListener
import com.microsoft.appcenter.crashes.Crashes

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 *  SplashActivity
 *
 *  handles the startup of the app, which includes:
 *  1. showing the SplashView
 *  2. fetching the appConfig from the network
 *  3. showing the main UI
 */
class SplashActivity : FragmentActivity(){

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // When this activity is not the root of its task it closes at once, and none of the setup
        // below runs.
        if(!isTaskRoot) {
            finish()
            return
        }

        setupUI()
        setupAppCenter()
        // Firebase and Play services setup run only for flavors whose name contains "android".
        if(BuildConfig.FLAVOR.contains("android")) {
            setupFireBase()
            setupPlayServices()
        }
        // lifecycleScope ties the fetch to this activity, so it is cancelled if the activity is
        // destroyed before the response arrives.
        lifecycleScope.launch {
            loadAppConfig(BootStrapConfig.getAppConfigURL(BootStrapConfig.getConfigType(), applicationContext), this)
        }
    }

    private fun setupPlayServices() {
        // The alert shows once while services stay unavailable: the saved flag blocks repeats
        // until a launch finds services available and clears it, after which a new loss warns
        // again.
        if(!checkPlayServicesAvailability() && !SettingsManager.fetchUserWarnedAboutGooglePlayServices(applicationContext)) {
            BFApplication.showAlert(supportFragmentManager, BFAlertCode.googlePlayServicesError)
            SettingsManager.saveUserWarnedAboutGoogleServices(applicationContext, true)
            return
        }
        if(checkPlayServicesAvailability()) SettingsManager.saveUserWarnedAboutGoogleServices(applicationContext, false)
    }

    private fun setupFireBase() {
        setFireBaseListeners()
        try {
            // Subscribes to a topic named after the app's package; an IllegalStateException here
            // is dropped, so startup carries on without the subscription.
            FirebaseMessaging.getInstance().subscribeToTopic(application.applicationContext.packageName)
        } catch (e:IllegalStateException){
        }
    }

    private fun checkPlayServicesAvailability(): Boolean {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS
    }

    private fun startRootActivity(viewModelKey: String) {
        // One key selects the view model for both the menu and the central container, and the
        // right pane gets an empty fragment.
        val leftBundle = ConstructFragmentBundle.forMenu(viewModelKey)
        val centralBundle = ConstructFragmentBundle.forContentContainer(viewModelKey, false)
        val rightBundle = ConstructFragmentBundle.forEmpty()
        startActivity(ConstructIntent.toParentActivity(this, leftBundle, centralBundle, rightBundle))
    }

    private fun setupUI() {
        setContentView(R.layout.activity_splash)
        // Fades from transparent to opaque over 500 ms; fillAfter keeps the image opaque once the
        // animation ends.
        val anim = AlphaAnimation(0.0f, 1.0f)
        anim.duration = 500
        anim.fillAfter = true
        findViewById<ImageView>(R.id.splashImage).startAnimation(anim)
    }

    private fun setupAppCenter() {
        AppCenter.start(application, "<APP_CENTER_SECRET>", Analytics::class.java, Crashes::class.java)
        // The listener overrides nothing, so every Crashes callback keeps its default behaviour.
        val customListener = object : AbstractCrashesListener() {}
        Crashes.setListener(customListener)
    }

    private fun setFireBaseListeners() {
        FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener(object: OnCompleteListener<InstanceIdResult> {
            override fun onComplete(task: Task<InstanceIdResult>) {
                // A failed token fetch is only logged, and startup is not affected.
                if (!task.isSuccessful) {
                    Log.d("Dev", "getInstanceId failed", task.exception)
                    return
                }
                // Get new Instance ID token
                val token = task.result?.token
                if(BuildConfig.APPLICATION_ID == "com.brivaza.bft") {
                    val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    val clip = ClipData.newPlainText("fcmToken", token)
                    clipboard.setPrimaryClip(clip)
                }

            }
        })
    }

    private fun loadAppConfig(appConfigURL: String, coroutineScope: CoroutineScope) {
        // Launches a child coroutine in the given scope, so it shares the caller's lifecycle-bound
        // cancellation.
        coroutineScope.launch {

            serviceCallResponse {
                BFAPIService(appConfigURL).getAppConfigData()
            }.let {
                // Only a successful APIResponse leaves early; an unsuccessful one and any other
                // result type fall through to the alert below.
                when (it) {
                    is APIResponse -> {
                        if (it.isSuccessful) {
                            AppConfig.setAppConfig((it.body as AppConfigResponse).appConfig)
                            startRootActivity(it.body.appConfig.appConfigMapping.startScreen)
                            // Finishing removes the splash from the stack, so backing out of the
                            // first ParentActivity does not return here.
                            finish()
                            return@launch
                        }
                    }
                }
                BFApplication.showNetworkAlert(supportFragmentManager,it)
            }
        }
    }

}
