/*
 * Resolves the API scheme and host on each read, preferring UserWise overrides over the https and
 * default-host fallbacks.
 */
package io.userwise.userwise_sdk.internal.utils

import io.userwise.userwise_sdk.UserWise

object APIConfiguration {
    val API_SCHEME: String
        get() {
            return UserWise.httpSchemeOverride ?: "https"
        }

    val API_HOST: String
        get() {
            return UserWise.hostOverride ?: "api.userwise.io"
        }
}
