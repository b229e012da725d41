/*
 * Session lifecycle callbacks with empty default bodies, so implementers override only the ones
 * they need.
 */
package io.userwise.userwise_sdk

interface UserWiseStateListener {

    fun onStart(sessionInitialized: Boolean) {}

    fun onSessionInitialized(sessionId: String) {}

    fun onStop() {}
}
