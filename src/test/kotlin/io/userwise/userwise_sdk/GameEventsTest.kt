/*
 * Checks game events moving with time. After load, an event that began a minute ago is active and
 * one starting in five seconds is upcoming. Once the five- and six-second marks pass, the later
 * event becomes active, is fetched once from campaign_events/later, and the first event ends.
 */
package io.userwise.userwise_sdk

import io.userwise.userwise_sdk.events.GameEvent
import io.userwise.userwise_sdk.events.GameEventsListener
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.concurrent.CopyOnWriteArrayList

class GameEventsTest : SdkTest() {
    @Test
    fun eventsLoadAndAnUpcomingOneIsFetchedInFullAtItsStartWhileAnActiveOneEnds() {
        val heard = CopyOnWriteArrayList<String>()
        UserWise.events.eventsListener = object : GameEventsListener {
            override fun onEventsLoaded(fromCache: Boolean) { heard += "loaded $fromCache" }
            override fun onEventActive(event: GameEvent) { heard += "active ${event.id}" }
            override fun onEventInactive(event: GameEvent) { heard += "inactive ${event.id}" }
        }
        // The start and end times are only seconds away, so both transitions fall within
        // runUntil's ten-second default.
        startSession(JSONObject("""{"campaign_events": [
            {"id": "now", "name": "Double XP", "start_at": "${inSeconds(-60)}", "end_at": "${inSeconds(6)}"},
            {"id": "later", "name": "Halloween", "data": {"pumpkins": 3}, "start_at": "${inSeconds(5)}"}]}"""))
        runUntil { heard.contains("loaded false") }

        assertEquals(listOf("now"), UserWise.events.getAllActive().map { it.id })
        assertEquals(listOf("later"), UserWise.events.getAllUpcoming().map { it.id })
        // The upcoming event already has its name before the fetch made at its start.
        assertEquals("Halloween", UserWise.events.getEventById("later")!!.name)

        runUntil { heard.contains("active later") && heard.contains("inactive now") }
        assertEquals(1, api.requests("campaign_events/later").size)
        assertEquals(listOf("later"), UserWise.events.getAllActive().map { it.id })
        assertEquals(emptyList<GameEvent>(), UserWise.events.getAllUpcoming())
        // The data object from content is asserted only after the event has become active and been
        // fetched.
        assertEquals(3, UserWise.events.getEventById("later")!!.data!!.getInt("pumpkins"))
    }
}
