/*
 * Sends messages to the UserWiseSDK logger at info level only in debug mode, and skips any marked
 * sensitive.
 */
package io.userwise.userwise_sdk.internal.utils

import io.userwise.userwise_sdk.UserWise

object Logger {
    val logger: java.util.logging.Logger = java.util.logging.Logger.getLogger("UserWiseSDK")

    fun log(msg: String, sensitive: Boolean = false) {
        if (UserWise.debugMode && !sensitive) {
            logger.info(msg)
        }
    }
}
