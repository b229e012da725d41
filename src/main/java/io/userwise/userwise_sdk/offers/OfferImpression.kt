package io.userwise.userwise_sdk.offers

import io.userwise.userwise_sdk.UserWise

/**
 * One showing of an offer. The state field holds the state at creation and is not changed by
 * updateState.
 */
data class OfferImpression (
    val id: String,
    val state: OfferImpressionState,
    val offer: Offer,
) {
    /**
     * Updates the state of the offer impression.
     *
     * @param newState The new state of the offer impression.
     */
    fun updateState(newState: OfferImpressionState) {
        // Hands the change to the offers manager rather than changing this immutable copy.
        UserWise.offers.updateOfferImpressionState(this, newState)
    }
}
