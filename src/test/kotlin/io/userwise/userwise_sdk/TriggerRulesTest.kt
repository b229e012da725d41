/*
 * Checks how triggerable campaigns decide to fire. Each test starts a session whose
 * triggerable_campaigns list is built from JSON fragments, feeds events, attributes or region
 * transitions, and compares the ids in offersAvailable in firing order. eventTrigger and rule
 * write the trigger logic, and campaign from the shared test base wraps it. startWith waits for
 * the campaigns to load before any input is sent. The cases cover the content and variables a
 * fired campaign activates, each data type and operator, event and region rules, and per-session,
 * total and cooldown limits.
 */
package io.userwise.userwise_sdk

import android.content.Context
import io.userwise.userwise_sdk.campaigns.CampaignEventListener
import io.userwise.userwise_sdk.events.GameEvent
import io.userwise.userwise_sdk.surveys.Survey
import io.userwise.userwise_sdk.surveys.SurveyEventListener
import io.userwise.userwise_sdk.variables.DateTimeVariable
import io.userwise.userwise_sdk.variables.FloatVariable
import io.userwise.userwise_sdk.variables.IntegerVariable
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList

class TriggerRulesTest : SdkTest() {
    /**
     * Offers are listened to before the session starts so no fire is missed; the extra 200 ms
     * after the campaigns request gives the SDK time to process the answer before inputs arrive.
     */
    private fun startWith(vararg campaigns: String) {
        listenToOffers()
        startSession(JSONObject("""{"triggerable_campaigns": [${campaigns.joinToString()}]}"""))
        runUntil { api.requests("triggerable_campaigns/").isNotEmpty() }
        runFor(200)
    }

    /**
     * Returns the inside of a trigger object, without braces, for one event id; attributes is
     * comma-joined rule text, and with none, as for on_login, the event alone fires the campaign.
     */
    private fun eventTrigger(eventId: String, attributes: String = "") =
        """"type": "event_trigger", "logic": {"external_event_id": "$eventId", "event_attributes": [$attributes]}"""

    /**
     * nameKey is attribute_name for attribute and event rules and metadata_name for region rules.
     * values is raw JSON array text, so element types reach the SDK as written; for example
     * ("attribute_name", "count", "integer", "greater_than", "[2]") gives {"attribute_name":
     * "count", "data_type": "integer", "operator": "greater_than", "values": [2]}.
     */
    private fun rule(nameKey: String, name: String, dataType: String, operator: String, values: String) =
        """{"$nameKey": "$name", "data_type": "$dataType", "operator": "$operator", "values": $values}"""

    @Test
    fun aFiredCampaignMakesItsContentActiveAndSetsItsVariables() {
        // The defaults here are what the fired campaign's variable values must replace.
        val coins = IntegerVariable("coins$tag", 1)
        val rate = FloatVariable("rate$tag", 1.0f)
        val endsAt = DateTimeVariable("ends_at$tag", Date(0))
        UserWise.variables.defineVariables(arrayOf(coins, rate, endsAt))
        val surveys = CopyOnWriteArrayList<String>()
        listenToMessages()
        UserWise.surveys.surveyListener = object : SurveyEventListener {
            override fun onSurveyAvailable(survey: Survey) { surveys += survey.id }
            override fun onSurveyUnavailable(survey: Survey) {}
        }
        // Besides its offer, the campaign carries an event, a message, a survey and one value for
        // each defined variable.
        startWith(campaign("c-$tag", eventTrigger("open_chest"), more = """, "events": [{"id": "e-$tag"}],
            "messages": [{"id": "m-$tag"}], "surveys": [{"id": "s-$tag"}], "variables": [{"coins$tag": 99, "rate$tag": 2.5, "ends_at$tag": "2030-01-01T00:00:00Z"}]"""))
        // Loaded campaigns are cached in shared preferences before anything fires.
        assertTrue(activity.getSharedPreferences("userwise_campaigns_$userId", Context.MODE_PRIVATE)
            .getString("triggerable_campaigns_", "")!!.contains("c-$tag"))

        // Only the open_chest event fires the campaign; the test then waits for its message before
        // checking the other content.
        UserWise.assignEvent(PlayerEvent("open_chest"), null)
        runUntil { messagesAvailable.isNotEmpty() }

        assertEquals(listOf("c-$tag"), offersAvailable)
        assertEquals(listOf("m-$tag"), messagesAvailable.map { it.id })
        assertEquals(listOf("s-$tag"), surveys)
        assertEquals(listOf("e-$tag"), UserWise.events.getAllActive().map(GameEvent::id))
        assertEquals(99, coins.value)
        assertEquals(2.5f, rate.value)
        // The DateTime variable keeps the UTC text the campaign sent.
        assertEquals("2030-01-01T00:00:00Z", endsAt.ISO8601)
    }

    @Test
    fun anEventAssignedWhenTheCampaignsLoadFiresThem() {
        // Assigning the event inside the loaded callback checks that campaigns can already fire
        // when that callback runs.
        UserWise.campaigns.campaignListener = object : CampaignEventListener {
            override fun onTriggeredCampaignsLoaded() { UserWise.assignEvent(PlayerEvent("login"), null) }
        }
        startWith(campaign("on_login", eventTrigger("login")))

        assertEquals(listOf("on_login"), offersAvailable)
    }

    @Test
    fun eachDataTypeAndOperatorDecidesAndAMalformedRuleNeverFires() {
        // name, data type, operator, rule values, the attribute's value, whether it fires
        val cases = listOf(
            listOf("string_equal", "string", "equal", """["gold", "silver"]""", "silver", true),
            listOf("string_contain", "string", "contain", """["gold"]""", "sword_gold", true),
            listOf("string_contain_miss", "string", "contain", """["gold"]""", "sword", false),
            listOf("boolean_equal", "boolean", "equal", "[true]", true, true),
            listOf("boolean_differs", "boolean", "equal", "[true]", false, false),
            listOf("float_greater", "float", "greater_than", "[2.0]", 2.5, true),
            listOf("float_less", "float", "less_than", "[2.0]", 2.5, false),
            listOf("float_between_inclusive", "float", "between", "[1.5, 2.5]", 2.5, true),
            listOf("float_equal_from_int", "float", "equal", "[3.0]", 3, true),
            listOf("integer_equal", "integer", "equal", "[5, 6]", 6, true),
            listOf("integer_greater_not_equal", "integer", "greater_than", "[5]", 5, false),
            listOf("integer_less", "integer", "less_than", "[5]", 4, true),
            listOf("integer_between_inclusive", "integer", "between", "[1, 5]", 5, true),
            listOf("integer_between_outside", "integer", "between", "[1, 5]", 6, false),
            listOf("datetime_equal", "datetime", "equal", """["2030-01-01T00:00:00Z"]""", "2030-01-01T00:00:00Z", true),
            listOf("datetime_after", "datetime", "greater_than", """["2030-01-01T00:00:00Z"]""", "2030-01-02T00:00:00Z", true),
            listOf("datetime_before", "datetime", "less_than", """["2030-01-01T00:00:00Z"]""", "2030-01-02T00:00:00Z", false),
            listOf("datetime_between", "datetime", "between", """["2030-01-01T00:00:00Z", "2030-02-01T00:00:00Z"]""", "2030-02-01T00:00:00Z", true),
            listOf("unknown_type", "color", "equal", """["red"]""", "red", false),
            listOf("unknown_operator", "integer", "roughly", "[5]", 5, false),
            listOf("value_of_another_shape", "integer", "equal", """["5"]""", 5, false),
            listOf("mixed_values", "float", "between", "[1, 2.5]", 2.0, false),
            listOf("non_utc_time", "datetime", "equal", """["2030-01-01T09:00:00+09:00"]""", "2030-01-01T00:00:00Z", false),
        )
        // One attribute_trigger campaign per case, named after the case and watching an attribute
        // of the same name; destructuring takes the first four columns.
        startWith(*cases.map { (name, type, operator, values) ->
            campaign(name as String, """"type": "attribute_trigger", "logic": ${rule("attribute_name", name, type as String, operator as String, values as String)}""")
        }.toTypedArray())

        // Every attribute is sent as STRING with its raw value, so the rule's data_type decides
        // how the value is compared; for example float_equal_from_int sends the Int 3 and fires
        // against [3.0].
        UserWise.setAttributes(cases.map { PlayerAttribute(it[0] as String, AttributableDataType.STRING, it[4]!!) }, null)

        // The expected list follows table order, so the assertion also requires firings in that
        // order. integer_greater_not_equal (5 > 5) stays silent while integer_between_inclusive (5
        // in [1, 5]) fires, so greater_than is strict and between is inclusive.
        // value_of_another_shape fails because "5" is a string where integer values are needed.
        assertEquals(cases.filter { it[5] == true }.map { it[0] }, offersAvailable)
    }

    @Test
    fun eventRulesCheckEveryAttributeAndRegionRulesEveryMetadataItem() {
        // crafted needs item equal to sword and count above 2 on a craft event; deep_cave needs
        // the cave region with depth between 10 and 20.
        startWith(
            campaign("crafted", eventTrigger("craft", rule("attribute_name", "item", "string", "equal", """["sword"]""") + ", " +
                rule("attribute_name", "count", "integer", "greater_than", "[2]"))),
            campaign("deep_cave", """"type": "region_trigger", "logic": {"region_name": "cave",
                "metadata": [${rule("metadata_name", "depth", "integer", "between", "[10, 20]")}]}"""))
        val sword = PlayerEventAttribute("item", AttributableDataType.STRING, "sword")

        // Each input misses one condition: count 1 too low, count absent, wrong event id, cave
        // without metadata, depth 30 out of range, right depth in the wrong region.
        UserWise.assignEvent(PlayerEvent("craft", listOf(sword, PlayerEventAttribute("count", AttributableDataType.INTEGER, 1))), null)
        UserWise.assignEvent(PlayerEvent("craft", listOf(sword)), null)
        UserWise.assignEvent(PlayerEvent("build", listOf(sword, PlayerEventAttribute("count", AttributableDataType.INTEGER, 3))), null)
        UserWise.transitionToRegion(Region("cave"), null)
        UserWise.transitionToRegion(Region("cave", listOf(RegionMetadata("depth", AttributableDataType.INTEGER, 30))), null)
        UserWise.transitionToRegion(Region("forest", listOf(RegionMetadata("depth", AttributableDataType.INTEGER, 15))), null)
        assertEquals(emptyList<String>(), offersAvailable)

        // Only inputs that meet every rule fire, once each.
        UserWise.assignEvent(PlayerEvent("craft", listOf(sword, PlayerEventAttribute("count", AttributableDataType.INTEGER, 3))), null)
        UserWise.transitionToRegion(Region("cave", listOf(RegionMetadata("depth", AttributableDataType.INTEGER, 15))), null)
        assertEquals(listOf("crafted", "deep_cave"), offersAvailable)
    }

    @Test
    fun sessionAndTotalQuotasAndTheCooldownLimitHowOftenACampaignFires() {
        startWith(
            campaign("two_a_session", eventTrigger("tap_a"), session = 2, total = 5),
            campaign("once_in_total", eventTrigger("tap_b"), session = 5, total = 1),
            campaign("cooling_down", eventTrigger("tap_c"), session = 5, total = 5, cooldown = 60))

        // Three rounds of the three taps: two_a_session fires in rounds one and two, once_in_total
        // only in round one, and cooling_down only in round one because its 60-second cooldown
        // outlasts the test. That gives the expected order a, b, c, a.
        repeat(3) {
            for (eventId in listOf("tap_a", "tap_b", "tap_c")) UserWise.assignEvent(PlayerEvent(eventId), null)
        }

        assertEquals(listOf("two_a_session", "once_in_total", "cooling_down", "two_a_session"), offersAvailable)
    }
}
