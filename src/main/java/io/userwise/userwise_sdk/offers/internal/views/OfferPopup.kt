/*
 * Shows an offer page full screen in a transparent dialog, and the Manager companion tracks at
 * most one popup at a time. showOffer builds a popup and calls show, which creates a WebView that
 * starts loading the offer URL and a dialog holding it. The dialog appears only once the page-load
 * callback reports success. Page events and bridge messages both reach the nested
 * OfferWebViewHandler, which shows the dialog, updates the impression or hands accept and dismiss
 * to UserWise.offers. A failed load calls Manager.hideOffer, which destroys the WebView, dismisses
 * the dialog and clears the tracked popup.
 */
package io.userwise.userwise_sdk.offers.internal.views

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebView

import io.userwise.userwise_sdk.R
import io.userwise.userwise_sdk.UserWise
import io.userwise.userwise_sdk.internal.utils.Logger
import io.userwise.userwise_sdk.offers.OfferImpression
import io.userwise.userwise_sdk.offers.OfferImpressionState

/**
 * Responsible for managing the actual modal thats shown to the user
 * and loading/ showing it correctly
 */
internal class OfferPopup(private val context: Context, val offerImpression: OfferImpression, val offerUrl: String) {

    private var webView: WebView? = null
    private var dialog: Dialog? = null
    /**
     * Shared by the WebViewClient and the JS bridge, so page events and offer messages reach one
     * handler.
     */
    private val webViewHandler = OfferWebViewHandler(this)

    fun show() {
        this.webView = this.buildWebView()
        this.dialog = this.buildDialog()
        // The dialog is built but not shown here; didPageLoadSuccessfully shows it after the page
        // loads.
        this.dialog?.setContentView(this.webView!!)
    }

    // Hidden - private
    @SuppressLint("SetJavaScriptEnabled")
    private fun buildWebView(): WebView {
        val webView = WebView(this.context)
        webView.webViewClient = io.userwise.userwise_sdk.internal.views.WebViewClient(this.webViewHandler)
        webView.setBackgroundColor(Color.TRANSPARENT)
        webView.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        )
        val jsBridge = JSBridge(this.webViewHandler)
        webView.settings.javaScriptEnabled = true
        // Page scripts reach JSBridge.postMessage through the global object named
        // UserWiseAndroidBridge.
        webView.addJavascriptInterface(jsBridge, "UserWiseAndroidBridge")
        webView.loadUrl(this.offerUrl)
        return webView
    }

    private fun buildDialog(): Dialog {
        return Dialog(this.context, R.style.UserWise_OfferPopupTheme).apply {
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        }
    }

    fun hide() {
        Logger.log("Hiding dialog")
        this.webView?.destroy()
        this.dialog?.dismiss()
    }

    class OfferWebViewHandler(private val offerPopup: OfferPopup): OfferWebViewListener {

        private val offerImpression: OfferImpression = offerPopup.offerImpression

        override fun didPageLoadSuccessfully() {
            offerPopup.dialog?.show()
        }

        override fun didPageLoadFail() {
            // Releases the popup, so that another offer can be shown.
            OfferPopup.Manager.hideOffer()
        }

        override fun onOfferLoading() {
        }

        override fun onOfferLoaded() {
            offerImpression.updateState(OfferImpressionState.VIEWED)
        }

        override fun onOfferAccepted() {
            UserWise.offers.acceptOffer(offerImpression)
        }

        override fun onOfferDismissed() {
            UserWise.offers.dismissOffer(offerImpression)
        }
    }


    companion object Manager {
        private var offerPopup: OfferPopup? = null

        /**
         * Attempts to show an offer to the user. Will corrently manage
         * only showing it if not already being displayed
         */
        fun showOffer(context: Context,
                      offerImpression: OfferImpression,
                      offerUrl: String
        ): OfferPopup? {
            // Returns null without building anything while a popup is tracked, so a second offer
            // is ignored until hideOffer clears the slot.
            if (isAnOfferDisplayed()) {
                return null
            }
            OfferPopup(context, offerImpression = offerImpression, offerUrl = offerUrl).apply {
                // The slot is set before show, so isAnOfferDisplayed is already true while the
                // page is still loading.
                offerPopup = this
                this.show()
            }
            return offerPopup
        }

        fun hideOffer() {
            offerPopup?.hide()
            offerPopup = null
        }

        fun isAnOfferDisplayed(): Boolean {
            return offerPopup != null
        }
    }
}
