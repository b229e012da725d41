package io.userwise.userwise_sdk.offers

/**
 * Enum representing the possible reasons for a failed offer view attempt.
 */
enum class OfferViewAttemptFailedReason {
    /**
     * Indicates that the offer view attempt failed because the Android context is missing.
     */
    MISSING_ANDROID_CONTEXT,

    /**
     * Indicates that the offer is already active.
     */
    OFFER_ALREADY_ACTIVE,

    /**
     * Indicates a server error occurred during the offer view attempt.
     */
    SERVER_ERROR
}
