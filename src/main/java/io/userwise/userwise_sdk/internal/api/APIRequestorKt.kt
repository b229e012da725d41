@file:JvmName("APIRequestorKt")

package io.userwise.userwise_sdk.internal.api

/**
 * Ten seconds, in milliseconds.
 */
const val DEFAULT_TIMEOUT_MS = 10000
