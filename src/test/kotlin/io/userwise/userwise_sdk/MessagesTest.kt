package io.userwise.userwise_sdk

import io.userwise.userwise_sdk.messages.Message
import io.userwise.userwise_sdk.messages.MessageEventListener
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import java.util.concurrent.CopyOnWriteArrayList

class MessagesTest : SdkTest() {
    @Test
    fun activeMessagesAreInitializedAndUpcomingOnesBecomeActiveAtTheirStart() {
        val loaded = CopyOnWriteArrayList<Boolean>()
        val available = CopyOnWriteArrayList<Message>()
        UserWise.messages.messageListener = object : MessageEventListener {
            override fun onMessagesLoaded(fromCache: Boolean) { loaded += fromCache }
            override fun onMessageAvailable(message: Message) { available += message }
            override fun onMessageUnavailable(message: Message) {}
        }
        startSession(JSONObject("""{"messages": [{"id": "now", "title": "Welcome", "start_at": "${inSeconds(-60)}"},
            {"id": "later", "title": "Sale", "start_at": "${inSeconds(4)}"}]}"""))
        runUntil { available.isNotEmpty() }

        assertEquals(listOf(false), loaded)
        assertEquals(listOf("now"), available.map { it.id })
        assertEquals("now", api.requests("message_impressions/initialize").single().query["message_id"])
        UserWise.messages.setMessageAsViewed(available[0])
        runUntil { api.requests("message_impressions/update_state").isNotEmpty() }
        assertEquals(mapOf("message_id" to "now", "state" to "viewed", "session_id" to UserWise.sessionId),
            api.requests("message_impressions/update_state").single().query)
        assertFalse(UserWise.messages.activeMessages.contains(available[0]))

        runUntil { available.size == 2 }
        assertEquals("later", available[1].id)
    }
}
