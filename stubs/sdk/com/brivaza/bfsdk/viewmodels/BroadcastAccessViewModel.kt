// Stand-in for the maker's SDK: decides whether a broadcast may be watched now. Nobody can sign in or buy a pass
// with this stand-in.
package com.brivaza.bfsdk.viewmodels

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.brivaza.bfsdk.BFAlertCode
import com.brivaza.bfsdk.adapters.Location
import com.brivaza.bfsdk.authentication.BroadcastPresentation
import com.brivaza.bfsdk.clientapi.BFClientAPI
import com.brivaza.bfsdk.models.api.AppAuthLimits
import com.brivaza.bfsdk.models.api.BFBroadcast

sealed class BroadcastAccessError {
    class FailWithAuthCode(val code: Int) : BroadcastAccessError()
    class PresentAlert(val code: BFAlertCode) : BroadcastAccessError()
    class PresentAlertWithCustomMessage(val code: BFAlertCode, val message: String) : BroadcastAccessError()
    object PresentAccessPassPurchaser : BroadcastAccessError()
}

class BroadcastAccessViewModel(private val context: Context, val domain: String) : ViewModel() {

    private val mutableAccessErrorEvent = MutableLiveData<BroadcastAccessError>()
    val accessErrorEvent: LiveData<BroadcastAccessError> = mutableAccessErrorEvent
    private val mutablePresentBroadcastEvent = MutableLiveData<BroadcastPresentation>()
    val presentBroadcastEvent: LiveData<BroadcastPresentation> = mutablePresentBroadcastEvent

    fun checkBroadcastAccessStatus(broadcast: BFBroadcast, isAudioOnly: Boolean) {
        val limits = AppAuthLimits()
        val location = Location(context).lastKnown()
        val error = when {
            broadcast.requireLogin == BFBroadcast.BFRequireLogin.PPV -> BroadcastAccessError.PresentAccessPassPurchaser
            broadcast.requireLogin == BFBroadcast.BFRequireLogin.Login && !limits.isSignedIn -> BroadcastAccessError.PresentAlert(BFAlertCode.loginRequired)
            broadcast.isRegionBlocking && !location.isKnown -> BroadcastAccessError.PresentAlert(BFAlertCode.locationRequired)
            else -> null
        }
        if (error != null) {
            mutableAccessErrorEvent.value = error
        } else {
            mutablePresentBroadcastEvent.value = BroadcastPresentation(broadcast, isAudioOnly, limits, location)
        }
    }
}

class BroadcastAccessViewModelFactory(private val client: BFClientAPI, private val context: Context, private val domain: String) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = BroadcastAccessViewModel(context, domain) as T
}
