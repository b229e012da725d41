/*
 * OfferImpressionState pairs each impression state with a lowercase string and parses such strings
 * back, falling back to UNKNOWN.
 */
package io.userwise.userwise_sdk.offers

enum class OfferImpressionState(val state: String) {
    INITIALIZED("initialized"),
    VIEWED("viewed"),
    DISMISSED("dismissed"),
    ACCEPTED("accepted"),
    PURCHASE_FAILED("purchase_failed"),
    PURCHASED("purchased"),
    UNKNOWN("unknown");

    companion object {
        /**
         * Matching is exact and case-sensitive, so "Viewed", "unknown" or any other unlisted
         * string becomes UNKNOWN.
         */
        fun fromString(state: String): OfferImpressionState {
            return when (state) {
                "initialized" -> INITIALIZED
                "viewed" -> VIEWED
                "dismissed" -> DISMISSED
                "accepted" -> ACCEPTED
                "purchased" -> PURCHASED
                "purchase_failed" -> PURCHASE_FAILED
                else -> UNKNOWN
            }
        }
    }
}
