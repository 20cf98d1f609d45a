package com.brivaza.bfandroid.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import com.brivaza.bfsdk.models.appconfig.BFEmbeddedApp

/**
 * The embedded app's page, in a web view over the whole container.
 */
class EmbeddedAppCellContainerFragment : CellContainerFragment() {

    private lateinit var webView: WebView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState) as ViewGroup
        webView = WebView(requireContext())
        // Links stay inside the web view instead of opening a browser.
        webView.webViewClient = WebViewClient()
        webView.settings.javaScriptEnabled = true
        // Fills the container over its list and message. The inflated root must be a ViewGroup, or
        // the cast throws.
        view.addView(webView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // Must come after webView is set, since refresh loads into it.
        refresh()
        return view
    }

    override fun refresh() {
        // Throws if the arguments have no "embeddedAppParams". Every refresh reloads the page from
        // that URL.
        webView.loadUrl(requireArguments().getParcelable<BFEmbeddedApp>("embeddedAppParams")!!.url)
    }
}
