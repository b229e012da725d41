/*
 * Checks that a message already started is reported available on load and gets an impression
 * initialized on the server. Once marked viewed, it leaves activeMessages. A message starting four
 * seconds later becomes available without further calls.
 */
package io.userwise.userwise_sdk

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class MessagesTest : SdkTest() {
    @Test
    fun activeMessagesAreInitializedAndUpcomingOnesBecomeActiveAtTheirStart() {
        val available = messagesAvailable
        listenToMessages()
        startSession(JSONObject("""{"messages": [{"id": "now", "title": "Welcome", "start_at": "${inSeconds(-60)}"},
            {"id": "later", "title": "Sale", "start_at": "${inSeconds(4)}"}]}"""))
        runUntil { available.isNotEmpty() }

        // false means this load came from the server, not from cache.
        assertEquals(listOf(false), messagesLoaded)
        assertEquals(listOf("now"), available.map { it.id })
        assertEquals("now", api.requests("message_impressions/initialize").single().query["message_id"])
        UserWise.messages.setMessageAsViewed(available[0])
        runUntil { api.requests("message_impressions/update_state").isNotEmpty() }
        // The state update carries the message id, the state and the current session id as query
        // parameters.
        assertEquals(mapOf("message_id" to "now", "state" to "viewed", "session_id" to UserWise.sessionId),
            api.requests("message_impressions/update_state").single().query)
        assertFalse(UserWise.messages.activeMessages.contains(available[0]))

        // A size of two means later has joined now after its four-second start time.
        runUntil { available.size == 2 }
        assertEquals("later", available[1].id)
    }
}
