/*
 * Checks the three player actions against triggerable campaigns. startWith installs one campaign
 * built by campaign(). Each test sends a matching event, attribute or region transition and
 * expects the campaign's offer to become available. The sent request must carry the campaign's
 * impression id in triggered_campaign_impression_ids. Each callback's argument is collected in
 * answers and expected to be false.
 */
package io.userwise.userwise_sdk

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

class PlayerActionsTest : SdkTest() {
    private val answers = mutableListOf<Boolean>()

    private fun startWith(campaign: String) {
        listenToOffers()
        startSession(JSONObject("""{"triggerable_campaigns": [$campaign]}"""))
        // After the campaigns request is seen, a further 200 ms lets its response be handled
        // before the test acts.
        runUntil { api.requests("triggerable_campaigns/").isNotEmpty() }
        runFor(200)
    }

    /**
     * Returns the array as JSON text, so it compares with JSONArray(listOf(...)).toString() using
     * the same formatting.
     */
    private fun impressionIds(path: String) = api.requests(path).last().body!!.getJSONArray("triggered_campaign_impression_ids").toString()

    @Test
    fun anEventFiresItsCampaignThenIsSentWithTheImpressionIds() {
        startWith(campaign("c-$tag", """"type": "event_trigger", "logic": {"external_event_id": "level_completed",
            "event_attributes": [{"attribute_name": "level", "operator": "equal", "data_type": "integer", "values": [5]}]}"""))

        // Level 5 with data type integer matches the campaign's rule of equal to 5.
        UserWise.assignEvent(PlayerEvent("level_completed", listOf(PlayerEventAttribute("level", AttributableDataType.INTEGER, 5)))) { answers += it }
        runUntil { answers.isNotEmpty() }

        assertEquals(listOf(false), answers)
        // campaign() gives the offer the campaign's id, so c-$tag here shows the campaign fired.
        assertEquals(listOf("c-$tag"), offersAvailable)
        val sent = api.requests("/events").last().body!!
        assertEquals("level_completed", sent.getJSONArray("events").getJSONObject(0).getString("event_id"))
        assertEquals(JSONArray(listOf("c-$tag")).toString(), impressionIds("/events"))
    }

    @Test
    fun attributesFireTheirCampaignThenAreSent() {
        startWith(campaign("c-$tag", """"type": "attribute_trigger",
            "logic": {"attribute_name": "vip", "operator": "equal", "data_type": "boolean", "values": [true]}"""))

        UserWise.setAttributes(listOf(PlayerAttribute("vip", AttributableDataType.BOOLEAN, true))) { answers += it }
        runUntil { answers.isNotEmpty() }

        assertEquals(listOf(false), answers)
        assertEquals(listOf("c-$tag"), offersAvailable)
        assertEquals("vip", api.requests("/attributes").last().body!!.getJSONArray("attributes").getJSONObject(0).getString("name"))
        assertEquals(JSONArray(listOf("c-$tag")).toString(), impressionIds("/attributes"))
    }

    @Test
    fun eachRegionTransitionFiresItsCampaignOnceThenIsSent() {
        startWith(campaign("c-$tag", """"type": "region_trigger", "logic": {"region_name": "castle",
            "metadata": [{"metadata_name": "floor", "operator": "between", "data_type": "integer", "values": [1, 3]}]}""", session = 2))
        val castle = Region("castle", listOf(RegionMetadata("floor", AttributableDataType.INTEGER, 2)))

        UserWise.transitionToRegion(castle) { answers += it }
        runUntil { answers.size == 1 }
        assertEquals(listOf("c-$tag"), offersAvailable)
        UserWise.transitionToRegion(castle) { answers += it }
        runUntil { answers.size == 2 }

        assertEquals(listOf(false, false), answers)
        // The second transition fires the campaign again, adding c-$tag once more.
        assertEquals(listOf("c-$tag", "c-$tag"), offersAvailable)
        assertEquals("castle", api.requests("regions/transition").last().body!!.getJSONObject("region").getString("name"))
        // Only the last transition's request is checked.
        assertEquals(JSONArray(listOf("c-$tag")).toString(), impressionIds("regions/transition"))
    }
}
