/*
 * Checks device token registration and push view reporting. Starting a session registers the token
 * FirebaseMessaging holds, with device_type android. A new token passed to
 * UserWiseFirebaseMessagingService.onNewToken is registered again. setPushNotificationAsViewed
 * sends the id with state viewed.
 */
package io.userwise.userwise_sdk

import com.google.firebase.messaging.FirebaseMessaging
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric

class PushNotificationsTest : SdkTest() {
    @Test
    fun theTokenIsRegisteredOnStartAndAgainWhenRefreshed() {
        startSession(JSONObject())
        runUntil { api.requests("register_device_token").isNotEmpty() }
        val registered = api.requests("register_device_token").single().body!!
        // The registered token must equal the one FirebaseMessaging returns in this environment.
        assertEquals(FirebaseMessaging.getInstance().token.result, registered.getString("device_token"))
        assertEquals("android", registered.getString("device_type"))

        // The service is created through Robolectric, so onNewToken runs on a real service
        // instance.
        Robolectric.buildService(UserWiseFirebaseMessagingService::class.java).create().get().onNewToken("refreshed-$tag")
        runUntil { api.requests("register_device_token").size == 2 }
        // There are two requests in all, and the refreshed token is in the last one.
        assertEquals("refreshed-$tag", api.requests("register_device_token").last().body!!.getString("device_token"))
    }

    @Test
    fun aViewedPushNotificationIsReported() {
        startSession(JSONObject())

        UserWise.pushNotifications.setPushNotificationAsViewed("push-$tag")
        runUntil { api.requests("push_notifications/update_state").isNotEmpty() }

        val sent = api.requests("push_notifications/update_state").single().body!!
        assertEquals("push-$tag", sent.getString("push_notification_id"))
        assertEquals("viewed", sent.getString("state"))
    }
}
