package io.userwise.userwise_sdk.internal

/**
 * Holds the SDK's session state: the debug flag, the API key, the external id, the session id
 * assigned on initialization, whether the session is initialized, and the poll interval.
 **/
internal data class SessionData(
    internal var isDebugMode: Boolean = false,
    internal var apiKey: String? = null,
    internal var externalId: String? = null,
    internal var initializedExternalId: String? = null,
    internal var sessionId: String? = null,
    internal var isInitialized: Boolean = false,
    internal var pollInterval: Int = 30,
) {
    /** Clears the values set on initialization and restores the default poll interval.  **/
    fun resetInitializedData() {
        // isInitialized is cleared together with the ids so they never disagree.
        sessionId = null
        initializedExternalId = null
        isInitialized = false
        // Must match the constructor default of 30.
        pollInterval = 30
    }
}
