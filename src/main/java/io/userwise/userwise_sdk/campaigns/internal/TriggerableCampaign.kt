/*
 * Models a campaign that, once triggered, activates its game events, messages, offers and surveys
 * and writes the campaign's variable values into the matching known variables. fromJSONObject
 * builds it from a JSON object and drops entries that are not objects or fail to parse. It returns
 * null only when the trigger is missing or cannot be parsed. toJSONObject writes out the same keys
 * fromJSONObject reads. triggerData and the impression id serve the Triggerable contract, and
 * trigger() hands each item to the matching UserWise manager.
 */
package io.userwise.userwise_sdk.campaigns.internal

import io.userwise.userwise_sdk.UserWise
import io.userwise.userwise_sdk.events.GameEvent
import io.userwise.userwise_sdk.internal.triggers.TriggerData
import io.userwise.userwise_sdk.internal.triggers.Triggerable
import io.userwise.userwise_sdk.internal.utils.DateTimeUtils
import io.userwise.userwise_sdk.messages.Message
import io.userwise.userwise_sdk.offers.Offer
import io.userwise.userwise_sdk.surveys.Survey
import io.userwise.userwise_sdk.variables.VariableType
import org.json.JSONArray
import org.json.JSONObject

/**
 * rawVariablesData holds JSON objects that map variable names to values. They are matched against
 * the known variables only when trigger() runs, so names with no matching variable are kept but
 * have no effect.
 */
internal data class TriggerableCampaign(
    val id: String,
    val name: String,
    val events: List<GameEvent>,
    val messages: List<Message>,
    val offers: List<Offer>,
    val surveys: List<Survey>,
    val rawVariablesData: List<JSONObject>,
    override val triggerData: TriggerData,
    private val campaignImpressionId: String
) : Triggerable {
    override val triggerableImpressionId get() = campaignImpressionId

    /**
     * The variable groups are written out as the raw objects they were parsed from. Events,
     * messages, offers, surveys and the trigger are written through their own toJSONObject.
     */
    fun toJSONObject() = JSONObject(mapOf(
        "id" to id,
        "name" to name,
        "events" to events.map { it.toJSONObject() },
        "messages" to messages.map { it.toJSONObject() },
        "offers" to offers.map { it.toJSONObject() },
        "surveys" to surveys.map { it.toJSONObject() },
        "variables" to rawVariablesData,
        "trigger" to triggerData.toJSONObject(),
        "campaign_impression_id" to campaignImpressionId
    ))

    /**
     * Items are activated in a fixed order: events, messages, offers, surveys, then variables.
     * Within each list, items keep their JSON order.
     */
    override fun trigger() {
        for (event in events)
            UserWise.events.addGameEventAsActive(event)

        for (message in messages)
            UserWise.messages.addMessageAsActive(message)

        for (offer in offers)
            UserWise.offers.addOfferAsActive(offer)

        for (survey in surveys)
            UserWise.surveys.addSurveyAsActive(survey)

        // Apply each variable value from the campaign to the known variable of the same name
        val allVariables = UserWise.variables.getAllVariables()
        // Groups and keys are applied in order, so a name that appears in several groups gets the
        // last group's value. For example, [{"a":1},{"a":2}] calls updateCurrentValue with 1 and
        // then with 2.
        for (variablesGroup in rawVariablesData) {
            for (key in variablesGroup.keys()) {
                val variable = allVariables
                    .find { it.name == key } ?: continue
                // opt returns null only for a missing key, so an explicit JSON null
                // (JSONObject.NULL) is still passed on. Floats and dates are stored as
                // setVariablesFromAPI stores them; other values are passed on as they are.
                val raw = variablesGroup.opt(key)
                // Example: an integer 3 for a FLOAT variable becomes 3.0f. For a DATETIME
                // variable, a string is parsed as ISO 8601, and if parsing yields null the
                // original string is passed on. A non-string value is passed on unchanged.
                val value = when (variable.type) {
                    VariableType.FLOAT -> (raw as? Number)?.toFloat() ?: raw
                    VariableType.DATETIME -> (raw as? String)?.let { DateTimeUtils.dateFromISO8601(it) } ?: raw
                    else -> raw
                }
                if (value != null) {
                    variable.updateCurrentValue(value)
                }
            }
        }
    }

    companion object {
        fun fromJSONObject(obj: JSONObject): TriggerableCampaign? {
            val events = buildList {
                // A missing array counts as empty. Elements that are not objects, or whose
                // fromJSONObject returns null, are skipped, so the campaign can hold fewer items
                // than the JSON lists. The other three lists below follow the same rule.
                val eventsArray = obj.optJSONArray("events") ?: JSONArray()
                for (i in 0 until eventsArray.length()) {
                    val eventObj = eventsArray.optJSONObject(i) ?: continue
                    val event = GameEvent.fromJSONObject(eventObj) ?: continue
                    add(event)
                }
            }

            val messages = buildList {
                val messagesArray = obj.optJSONArray("messages") ?: JSONArray()
                for (i in 0 until messagesArray.length()) {
                    val messageObj = messagesArray.optJSONObject(i) ?: continue
                    val message = Message.fromJSONObject(messageObj) ?: continue
                    add(message)
                }
            }

            val offers = buildList {
                val offersArray = obj.optJSONArray("offers") ?: JSONArray()
                for (i in 0 until offersArray.length()) {
                    val offersObj = offersArray.optJSONObject(i) ?: continue
                    val offer = Offer.fromJSONObject(offersObj) ?: continue
                    add(offer)
                }
            }

            val surveys = buildList {
                val surveysArray = obj.optJSONArray("surveys") ?: JSONArray()
                for (i in 0 until surveysArray.length()) {
                    val surveyObj = surveysArray.optJSONObject(i) ?: continue
                    val survey = Survey.fromJSONObject(surveyObj) ?: continue
                    add(survey)
                }
            }

            // Variable groups are only checked for being objects. Their names and value types are
            // not checked here.
            val variables = buildList {
                val variablesArray = obj.optJSONArray("variables") ?: JSONArray()
                for (i in 0 until variablesArray.length()) {
                    val variableObj = variablesArray.optJSONObject(i) ?: continue
                    add(variableObj)
                }
            }

            // id, name and campaign_impression_id default to an empty string when absent. Only a
            // missing or unparsable "trigger" makes the whole campaign null.
            return TriggerableCampaign(
                id = obj.optString("id", ""),
                name = obj.optString("name", ""),
                events = events,
                messages = messages,
                offers = offers,
                surveys = surveys,
                rawVariablesData = variables,
                triggerData = TriggerData.fromJSONObject(
                    obj.optJSONObject("trigger") ?: return null
                ) ?: return null,
                campaignImpressionId = obj.optString("campaign_impression_id", "")
            )
        }
    }
}
