package io.userwise.userwise_sdk.offers

/**
 * A listener interface for offer events.
 */
interface OfferEventListener {
    /**
     * Called when an offer becomes available.
     *
     * @param offer The offer that can be shown.
     */
    fun onOfferAvailable(offer: Offer)

    /**
     * Called when an offer is no longer available.
     *
     * @param offer The offer that can no longer be shown.
     */
    fun onOfferUnavailable(offer: Offer)

    /**
     * Called when an offer impression has been initialized. The app can use the OfferImpression object
     * received from this callback to update the offer state.
     *
     * @param offerImpression The view of the displayed offer.
     */
    fun onOfferImpressionInitialized(offerImpression: OfferImpression)

    /**
     * Called when initializing an offer impression failed.
     *
     * @param offerId The ID of the offer which impression failed to be initialized
     */
    fun onOfferImpressionInitializationFailed(offerId: String) {
        // Optional to implement
        // Do nothing
    }

    /**
     * Called when an offer is dismissed.
     *
     * @param offerImpression The view of the dismissed offer.
     */
    fun onOfferDismissed(offerImpression: OfferImpression) {
        // Optional to implement
        // Do nothing
    }

    /**
     * Called when an offer is accepted.
     *
     * @param offerImpression The view of the accepted offer.
     */
    fun onOfferAccepted(offerImpression: OfferImpression) {
        // Optional to implement
        // Do nothing
    }

    /**
     * Called when offers information is loaded.
     *
     * @param fromCache Indicates whether the offers came from the local cache.
     */
    fun onOffersLoaded(fromCache: Boolean) {
        // Optional to implement
        // Do nothing
    }
}
