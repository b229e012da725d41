package io.userwise.userwise_sdk

import io.userwise.userwise_sdk.offers.Offer
import io.userwise.userwise_sdk.offers.OfferEventListener
import io.userwise.userwise_sdk.offers.OfferImpression
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

class PlayerActionsTest : SdkTest() {
    private val offersMadeAvailable = mutableListOf<String>()
    private val answers = mutableListOf<Boolean>()

    /** A campaign with one offer whose trigger is [trigger] (type and logic) with [quota] triggers a session. */
    private fun campaign(trigger: String, quota: Int = 1) = JSONObject("""{"triggerable_campaigns": [{"id": "c1",
        "name": "Campaign", "campaign_impression_id": "imp-$tag", "offers": [{"id": "campaign-offer"}],
        "trigger": {$trigger, "quota": {"total_remaining_triggers": 9, "session_remaining_triggers": $quota,
        "trigger_cooldown_seconds": 0}}}]}""")

    private fun startWith(content: JSONObject) {
        UserWise.offers.offerListener = object : OfferEventListener {
            override fun onOfferAvailable(offer: Offer) { offersMadeAvailable += offer.id }
            override fun onOfferUnavailable(offer: Offer) {}
            override fun onOfferImpressionInitialized(offerImpression: OfferImpression) {}
        }
        startSession(content)
        runUntil { api.requests("triggerable_campaigns/").isNotEmpty() }
        runFor(200)
    }

    private fun impressionIds(path: String) = api.requests(path).last().body!!.getJSONArray("triggered_campaign_impression_ids").toString()

    @Test
    fun anEventFiresItsCampaignThenIsSentWithTheImpressionIds() {
        startWith(campaign(""""type": "event_trigger", "logic": {"external_event_id": "level_completed",
            "event_attributes": [{"attribute_name": "level", "operator": "equal", "data_type": "integer", "values": [5]}]}"""))

        UserWise.assignEvent(PlayerEvent("level_completed", listOf(PlayerEventAttribute("level", AttributableDataType.INTEGER, 5)))) { answers += it }
        runUntil { answers.isNotEmpty() }

        assertEquals(listOf(false), answers)
        assertEquals(listOf("campaign-offer"), offersMadeAvailable)
        val sent = api.requests("/events").last().body!!
        assertEquals("level_completed", sent.getJSONArray("events").getJSONObject(0).getString("event_id"))
        assertEquals(JSONArray(listOf("imp-$tag")).toString(), impressionIds("/events"))
    }

    @Test
    fun attributesFireTheirCampaignThenAreSent() {
        startWith(campaign(""""type": "attribute_trigger",
            "logic": {"attribute_name": "vip", "operator": "equal", "data_type": "boolean", "values": [true]}"""))

        UserWise.setAttributes(listOf(PlayerAttribute("vip", AttributableDataType.BOOLEAN, true))) { answers += it }
        runUntil { answers.isNotEmpty() }

        assertEquals(listOf(false), answers)
        assertEquals(listOf("campaign-offer"), offersMadeAvailable)
        assertEquals("vip", api.requests("/attributes").last().body!!.getJSONArray("attributes").getJSONObject(0).getString("name"))
        assertEquals(JSONArray(listOf("imp-$tag")).toString(), impressionIds("/attributes"))
    }

    @Test
    fun eachRegionTransitionFiresItsCampaignOnceThenIsSent() {
        startWith(campaign(""""type": "region_trigger", "logic": {"region_name": "castle",
            "metadata": [{"metadata_name": "floor", "operator": "between", "data_type": "integer", "values": [1, 3]}]}""", quota = 2))
        val castle = Region("castle", listOf(RegionMetadata("floor", AttributableDataType.INTEGER, 2)))

        UserWise.transitionToRegion(castle) { answers += it }
        runUntil { answers.size == 1 }
        assertEquals(listOf("campaign-offer"), offersMadeAvailable)
        UserWise.transitionToRegion(castle) { answers += it }
        runUntil { answers.size == 2 }

        assertEquals(listOf(false, false), answers)
        assertEquals(listOf("campaign-offer", "campaign-offer"), offersMadeAvailable)
        assertEquals("castle", api.requests("regions/transition").last().body!!.getJSONObject("region").getString("name"))
        assertEquals(JSONArray(listOf("imp-$tag")).toString(), impressionIds("regions/transition"))
    }
}
