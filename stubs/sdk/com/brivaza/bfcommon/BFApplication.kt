// Stand-in for the maker's SDK: the Application class. It initialises Firebase, and holds the screens' view models,
// the domain, the navigation lock and the API client, and shows the app's alerts.
package com.brivaza.bfcommon

import android.app.AlertDialog
import android.app.Application
import android.app.Dialog
import android.content.Context
import android.content.res.Resources
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.brivaza.bfandroid.BuildConfig
import com.brivaza.bfandroid.ui.activity.APIResponse
import com.brivaza.bfandroid.ui.activity.AppConfig
import com.brivaza.bfsdk.BFAlertCode
import com.brivaza.bfsdk.clientapi.BFClientAPI
import com.brivaza.bfsdk.clientapi.BFError
import com.brivaza.bfsdk.clientapi.BFResponse
import com.brivaza.bfsdk.clientapi.Callback
import com.brivaza.bfsdk.clientapi.inBackground
import com.brivaza.bfsdk.clientapi.request.BroadcastRequest
import com.brivaza.bfsdk.models.api.BFBroadcast
import com.brivaza.bfsdk.viewmodels.ContentViewModel
import com.google.firebase.FirebaseApp

class BFApplication : Application() {

    // Kept on the instance, so a new process (or test) starts without the last one's screens.
    private val viewModels = HashMap<String, ContentViewModel>()
    private var client: BFClientAPI? = null
    private var navigationLocked = false
    private var domain = ""

    override fun onCreate() {
        super.onCreate()
        instance = this
        FirebaseApp.initializeApp(this)
    }

    /** An alert with a title, a message and an OK button. */
    class AlertDialogFragment : DialogFragment() {
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = AlertDialog.Builder(requireContext())
            .setTitle(requireArguments().getString("title"))
            .setMessage(requireArguments().getString("message"))
            .setPositiveButton(android.R.string.ok, null)
            .create()
    }

    companion object {
        private lateinit var instance: BFApplication

        var navigationLocked: Boolean
            get() = instance.navigationLocked
            set(value) {
                instance.navigationLocked = value
            }
        var domain: String
            get() = instance.domain
            set(value) {
                instance.domain = value
            }

        fun applicationContext(): Context = instance.applicationContext

        @JvmName("domainName")
        fun getDomain() = domain

        fun getStatusBarHeight(resources: Resources): Int {
            val id = resources.getIdentifier("status_bar_height", "dimen", "android")
            return if (id > 0) resources.getDimensionPixelSize(id) else 0
        }

        /** The client of the API that the stored app config names, made anew when the config changes. */
        fun getClientAPIInstance(context: Context): BFClientAPI {
            val baseURL = AppConfig.current!!.apiBaseURL
            return instance.client?.takeIf { it.baseURL == baseURL }
                ?: BFClientAPI(context.applicationContext, baseURL, domain).also { instance.client = it }
        }

        fun setClientWithDomain(domain: String) {
            instance.client?.domain = domain
        }

        fun setDomainFrom(viewModel: ContentViewModel) {
            domain = viewModel.domain
            setClientWithDomain(domain)
        }

        fun saveViewModel(key: String, viewModel: ContentViewModel) {
            instance.viewModels[key] = viewModel
        }

        fun getViewModelFromKey(key: String): ContentViewModel? = instance.viewModels[key]

        /** The view model saved under the bundle's key, else a new one for that key from the app config, configured. */
        fun getViewModelFromBundle(bundle: Bundle): ContentViewModel {
            val key = bundle.getString("ViewModelKey")!!
            return instance.viewModels[key] ?: ContentViewModel(getClientAPIInstance(instance), instance, AppConfig.current!!, key).also {
                saveViewModel(key, it)
                it.configure()
            }
        }

        fun getBroadcasts(request: BroadcastRequest, callback: Callback<BFResponse<BFBroadcast>>) {
            val client = getClientAPIInstance(instance)
            inBackground({ client.getBroadcasts(request) }) { result ->
                result.onSuccess { callback.onResult(null, BFResponse(it)) }
                    .onFailure { callback.onResult(it as? BFError ?: BFError(0, it.message), null) }
            }
        }

        fun showAlert(fragmentManager: FragmentManager, code: BFAlertCode) {
            showAlert(fragmentManager, code.title, code.message)
        }

        fun showAlertWithCustomMessage(fragmentManager: FragmentManager, code: BFAlertCode, message: String) {
            showAlert(fragmentManager, code.title, message)
        }

        fun showNetworkAlert(fragmentManager: FragmentManager, response: APIResponse) {
            val reason = response.error?.message ?: "HTTP ${response.code}"
            showAlert(fragmentManager, BFAlertCode.networkError.title, "${BFAlertCode.networkError.message}\n($reason)")
        }

        fun showSupportAlert(fragmentManager: FragmentManager) {
            val url = BootStrapConfig.getAppConfigURL(BootStrapConfig.getConfigType(), instance)
            showAlert(fragmentManager, "Support", "App: ${BuildConfig.APPLICATION_ID}\nVersion: ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})\nApp Config URL: $url")
        }

        fun showAlert(fragmentManager: FragmentManager, title: String, message: String?) {
            AlertDialogFragment().apply {
                arguments = Bundle().apply {
                    putString("title", title)
                    putString("message", message)
                }
            }.show(fragmentManager, "BFAlert")
        }
    }
}
