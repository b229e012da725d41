/*
 * Runs three sessions in a row. The first, for userId, serves full content; the second, for
 * another user, and the third, for userId again, serve an empty object. Callback lists are cleared
 * between sessions, so the assertions see only the third session. Every load in that session
 * reports fromCache true and still yields the first session's offer, message, event, variable
 * value and triggerable campaign.
 */
package io.userwise.userwise_sdk

import io.userwise.userwise_sdk.campaigns.CampaignEventListener
import io.userwise.userwise_sdk.events.GameEvent
import io.userwise.userwise_sdk.events.GameEventsListener
import io.userwise.userwise_sdk.variables.IntegerVariable
import io.userwise.userwise_sdk.variables.VariablesEventListener
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.concurrent.CopyOnWriteArrayList

class CacheFallbackTest : SdkTest() {
    @Test
    fun whenTheApiFailsEachModuleLoadsWhatTheLastSessionCached() {
        val loads = CopyOnWriteArrayList<String>()
        val coins = IntegerVariable("coins$tag", 1)
        UserWise.variables.defineVariable(coins)
        listenToOffers()
        listenToMessages()
        UserWise.events.eventsListener = object : GameEventsListener {
            override fun onEventsLoaded(fromCache: Boolean) { loads += "events $fromCache" }
            override fun onEventActive(event: GameEvent) {}
            override fun onEventInactive(event: GameEvent) {}
        }
        UserWise.variables.variableListener = object : VariablesEventListener {
            override fun onVariablesLoaded(fromCache: Boolean) { loads += "variables $fromCache" }
        }
        UserWise.campaigns.campaignListener = object : CampaignEventListener {
            override fun onTriggeredCampaignsLoaded() { loads += "campaigns" }
        }
        // loads gathers only events, variables and campaigns. Offers and messages report into
        // SdkTest's own lists, so the check reads three lists.
        val everyModuleLoaded = { loads.size == 3 && offersLoaded.size == 1 && messagesLoaded.size == 1 }

        startSession(JSONObject("""{"offers": [{"id": "o-$tag", "cost": 0.99}], "messages": [{"id": "m-$tag"}],
            "campaign_events": [{"id": "e-$tag"}], "variables": {"coins$tag": 40}, "triggerable_campaigns": [${campaign("c-$tag",
            """"type": "event_trigger", "logic": {"external_event_id": "open_chest"}""")}]}"""))
        val clear = { listOf(loads, offersLoaded, offersAvailable, messagesLoaded, messagesAvailable).forEach { it.clear() } }
        runUntil(done = everyModuleLoaded)
        clear()
        // The other user's session sits between the two sessions of userId. The final checks
        // therefore show that the first user's data outlives someone else's session.
        restartSession(JSONObject("{}"), "other-$tag")
        runUntil(done = everyModuleLoaded)
        clear()
        restartSession(JSONObject("{}"), userId)
        // Message availability is awaited as well, since the assertions below need it and not just
        // the load callbacks.
        runUntil { everyModuleLoaded() && messagesAvailable.isNotEmpty() }

        assertEquals(setOf("events true", "variables true", "campaigns"), loads.toSet())
        assertEquals(listOf(true), messagesLoaded)
        assertEquals(listOf(true), offersLoaded)
        assertEquals(listOf("o-$tag"), offersAvailable)
        assertEquals(listOf("m-$tag"), messagesAvailable.map { it.id })
        assertEquals(listOf("e-$tag"), UserWise.events.getAllActive().map { it.id })
        // 40 comes from the first session's variables; the default given when the variable was
        // defined is 1.
        assertEquals(40, coins.value)
        UserWise.assignEvent(PlayerEvent("open_chest"), null)
        // The cached campaign's external_event_id is open_chest, so this event fires it.
        // campaign() gives its offer the campaign's id, which adds c-$tag after the cached offer.
        assertEquals(listOf("o-$tag", "c-$tag"), offersAvailable)
    }
}
