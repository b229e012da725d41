/*
 * Exposes push notification API calls as an SDK module. Marking a notification viewed sends a
 * request through an APIRequestor built from the session data, and a failed response is only
 * logged.
 */
package io.userwise.userwise_sdk.push_notifications

import android.content.Context
import android.content.SharedPreferences

import io.userwise.userwise_sdk.UserWise
import io.userwise.userwise_sdk.internal.Module
import io.userwise.userwise_sdk.internal.SessionData
import io.userwise.userwise_sdk.internal.api.APIRequestor
import io.userwise.userwise_sdk.internal.utils.Logger

internal const val MODULE_NAME = "PushNotificationsModule"
internal const val SHARED_PREFERENCES_NAME_PREFIX = "userwise_push_notifications_"

class PushNotificationsModule internal constructor(
        val userWise: UserWise,
        sessionData: SessionData
): Module {
    override val moduleName: String
        get() = MODULE_NAME

    private val apiRequestor: APIRequestor = APIRequestor(sessionData)

    fun setPushNotificationAsViewed(pushNotificationId: String) {
        apiRequestor.setCampaignPushNotificationAsViewed(pushNotificationId) { apiResponse ->
            if (apiResponse.isError) {
                Logger.log("Failed to set message $pushNotificationId as viewed", true)
            }
        }
    }

    /**
     * Returns null when UserWise has no context; the file name appends the user id to the prefix,
     * giving each user a separate preferences file.
     */
    private fun getSharedPrefs(): SharedPreferences?
            = userWise.context?.getSharedPreferences(SHARED_PREFERENCES_NAME_PREFIX + userWise.userId, Context.MODE_PRIVATE)
}
