/*
 * Adds offer page lifecycle and user-choice callbacks to the general web view listener callbacks.
 */
package io.userwise.userwise_sdk.offers.internal.views

import io.userwise.userwise_sdk.internal.views.UserWiseWebViewListener

internal interface OfferWebViewListener : UserWiseWebViewListener {

    fun onOfferLoading()
    fun onOfferLoaded()
    fun onOfferAccepted()
    fun onOfferDismissed()
}
