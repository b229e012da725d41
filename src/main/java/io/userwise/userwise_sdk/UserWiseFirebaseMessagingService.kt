/*
 * Receives each refreshed Firebase Cloud Messaging token, logs it, and passes it to
 * UserWise.registerDeviceToken; the class is open, so apps can subclass it.
 */
package io.userwise.userwise_sdk

import com.google.firebase.messaging.FirebaseMessagingService

import io.userwise.userwise_sdk.internal.utils.Logger

open class UserWiseFirebaseMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        Logger.log("Refreshed token: $token")
        registerDeviceToken(token)
    }

    private fun registerDeviceToken(token: String?) {
        token?.let { UserWise.registerDeviceToken(it) }
    }
}
