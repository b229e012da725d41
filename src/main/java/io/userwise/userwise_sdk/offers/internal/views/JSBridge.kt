/*
 * Receives string messages from offer page JavaScript and forwards the three known ones to an
 * OfferWebViewListener on the main thread; other messages are only logged.
 */
package io.userwise.userwise_sdk.offers.internal.views

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface

import io.userwise.userwise_sdk.internal.utils.Logger

internal class JSBridge(private val webViewListener: OfferWebViewListener) {

    @JavascriptInterface
    fun postMessage(msg: String?) {
        if (msg == null) {
            return
        }
        Logger.log("Received JS message over bridge: $msg", true)
        // JavaScript interface calls arrive off the main thread, so listener callbacks are posted
        // to the main looper.
        Handler(Looper.getMainLooper()).post {

            when (msg) {
                "offer_accepted" -> webViewListener.onOfferAccepted()
                "offer_dismissed" -> webViewListener.onOfferDismissed()
                "offer_loaded" -> webViewListener.onOfferLoaded()
            }
        }
    }
}
